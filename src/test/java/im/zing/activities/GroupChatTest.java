/*
 * Checks group chats from ANN's phone. The simulated server seeds accounts, saved groups and a
 * zone, and the device ticks contacts in the picker. Each check compares the tab that is shown
 * with the server's member list, message lines or inboxes. startWith() drives the group chat
 * picker from Home's options, and groupChat() waits for the resulting tab and builds the server's
 * id for it.
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * Group chats against the stand-in, where Ann chats with Bob and Cy: starting one (from Home, a
 * user chat or a saved group), inviting into it, its members, its messages, and leaving it.
 */
public class GroupChatTest extends ChatJobTest {

	/** Home's options for a chat tab: leave and invite (a group chat), start a group chat. */
	static final int LEAVE = 1, INVITE = 3, GROUP_CHAT = 30;

	@Test
	public void startAGroupChatFromHomeFromAChatAndFromASavedGroup() throws IOException {
		server.account("+27821110004", "Dee");
		accounts();
		server.group(ANN, "Family", BOB, CY);
		server.group(ANN, "Strangers", "+27821110004");
		server.zone("Jazz", "Jazz lovers", ANN);
		signInWithContacts();
		option(GROUP_CHAT);
		// Add stays disabled until a contact is ticked; the members come back as Ann first, then
		// the ticked contacts.
		assertFalse("nobody ticked", add().isEnabled());
		device.tap("Bob");
		device.tap("Cy");
		device.click(R.id.btnPositive);
		assertEquals(List.of("Ann", "Bob", "Cy"), server.members(groupChat("Ann, Bob, Cy")));

		openChat("Bob");
		option(GROUP_CHAT);
		// When the group chat is started from a user chat, that chat's contact is ticked and
		// cannot be unticked.
		assertFalse("Bob is ticked for good", box("Bob").isEnabled());
		assertTrue(box("Bob").isChecked());
		device.tap("Cy");
		device.click(R.id.btnPositive);
		assertTrue(device.waitFor(() -> chat() != null && chat().contact.type == 'C', WAIT));
		assertEquals(List.of("Ann", "Bob", "Cy"), server.members(groupChat("Ann, Bob, Cy")));

		device.tap("Home");
		// Saved groups are listed with member counts; Strangers, made with a single number, is
		// listed as 0.
		device.tap(string(R.string.groups) + " (2)");
		assertTrue(device.waitFor(() -> device.texts().containsAll(List.of("Family (2)", "Bob, Cy", "Strangers (0)")), WAIT));
		device.tap("Family (2)");
		// Opening a saved group's chat makes its members, plus Ann, the members of the chat.
		device.tap(string(R.string.CONTEXTMENU_CHANNEL_OPEN));
		assertEquals(List.of("Ann", "Bob", "Cy"), server.members(groupChat("Family")));
		device.tap("Home");
		device.tap(string(R.string.zones) + " (1)");
		assertTrue(device.waitFor(() -> device.texts().containsAll(List.of("Strangers (0)", "Jazz lovers")), WAIT));
		device.screenshot(new File("target/groups.png"));
		// A group listed as 0 can still be changed, but its menu has no group chat entry.
		device.longPress("Strangers (0)");
		assertTrue(device.texts().contains(string(R.string.CONTEXTMENU_GROUP_CONTACT_CHANGE)));
		assertFalse("a group of no contacts has no group chat", device.texts().contains(string(R.string.CONTEXTMENU_CHANNEL_OPEN)));
	}

	@Test
	public void inviteIntoAGroupChat() {
		signInWithContacts();
		String id = startWith("Bob");
		option(INVITE);
		device.tap("Cy");
		// Two taps tick Cy and then untick it, so the invite adds nobody and an errorTryAgainLater
		// message appears.
		device.tap("Cy");
		device.click(R.id.btnPositive);
		assertTrue("Bob alone is in it already", device.waitFor(() -> device.texts().stream().anyMatch(t -> t.startsWith(string(R.string.errorTryAgainLater))), WAIT));

		device.longPress(tab("Ann, Bob"));
		device.choose(string(R.string.MENU_INVITE_TO_GROUP));
		assertTrue(device.waitFor(() -> device.top() instanceof GroupInvite, WAIT));
		device.tap("Cy");
		device.click(R.id.btnPositive);
		assertTrue(device.waitFor(() -> toasted(R.string.contactAddGroupSuccess) && lines().contains("Ann added Cy"), WAIT));
		assertEquals(List.of("Ann", "Bob", "Cy"), server.members(id));
		assertTrue(server.inbox(CY).toString(), server.inbox(CY).stream().anyMatch(e -> e.startsWith("XS I\u001F") && e.endsWith("Ann added Cy")));
	}

	@Test
	public void membersMessagesAndLeaving() {
		signInWithContacts();
		String id = startWith("Bob", "Cy");
		// The avatar lists the members, and allContactsKnown shows because both are contacts.
		device.tap(chat().findViewById(R.id.avatar));
		assertTrue(device.waitFor(() -> device.top() instanceof GroupListContacts, WAIT));
		assertTrue(device.texts().containsAll(List.of(string(R.string.allContactsKnown), "Bob", "Cy")));
		device.click(R.id.btnPositive);

		Locale phone = Locale.getDefault();
		// The send runs under a locale whose digits are not ASCII; the finally restores the
		// default so that later tests are unaffected.
		Locale.setDefault(Locale.forLanguageTag("ar-EG")); // a phone whose digits are not ASCII
		try {
			send("Hello all");
			assertTrue(device.waitFor(() -> server.lines(id).contains("Ann: Hello all"), WAIT));
		} finally {
			Locale.setDefault(phone);
		}
		server.post(BOB, id, "Hi Ann");
		assertTrue(lines() + " " + server.lines(id) + server.inbox(ANN), device.waitFor(() -> lines().contains("Hi Ann") && server.lines(id).contains("Ann: Hello all"), WAIT));
		assertTrue(server.inbox(CY).stream().anyMatch(e -> e.startsWith("XM ") && e.contains("\u001FAnn\u001F") && e.endsWith("\u001FHello all")));

		server.leave(BOB, id);
		server.leave(CY, id);
		assertTrue(device.waitFor(() -> lines().containsAll(List.of("Bob left", "Cy left")), WAIT));
		// With every other member gone, the avatar has nobody to list and the screen stays at
		// Home.
		device.tap(chat().findViewById(R.id.avatar));
		assertTrue("nobody left to list", device.waitFor(() -> device.top() instanceof Home, WAIT));

		option(LEAVE);
		// Leaving removes the tab and takes Ann off the server's members; leaving from the tab
		// menu also sends the remaining member an XS S entry ending Ann left.
		assertTrue(device.waitFor(() -> tab("Ann, Bob, Cy") == null && !server.members(id).contains("Ann"), WAIT));
		String other = startWith("Bob");
		device.longPress(tab("Ann, Bob"));
		device.choose(string(R.string.MENU_LEAVE_GROUP));
		assertTrue(device.waitFor(() -> tab("Ann, Bob") == null && server.members(other).equals(List.of("Bob")), WAIT));
		assertTrue(server.inbox(BOB).stream().anyMatch(e -> e.startsWith("XS S\u001F") && e.endsWith("Ann left")));
	}

	/**
	 * Starts a group chat from Home's options with these contacts ticked.
	 * @return Its id on the stand-in
	 */
	private String startWith(String... names) {
		option(GROUP_CHAT);
		for (String name : names)
			device.tap(name);
		device.click(R.id.btnPositive);
		// The expected tab name is Ann followed by the given names in that order: startWith("Bob",
		// "Cy") waits for Ann, Bob, Cy.
		return groupChat("Ann, " + String.join(", ", names));
	}

	/**
	 * Waits for the group chat's tab to be in front.
	 * @return Its id on the stand-in
	 */
	private String groupChat(String name) {
		// Waits until the chat in front is a group (type 'C'), its tab has this name and its
		// member list is loaded; the id is C followed by contactID.
		assertTrue(device.waitFor(() -> chat() != null && chat().contact.type == 'C' && tab(name) != null && chat().contact.contacts != null, WAIT));
		return "C" + chat().contact.contactID;
	}

	private View add() {
		return device.view(R.id.btnPositive);
	}

	/**
	 * @return The tick box of the contact's row in the list in front
	 */
	private CheckBox box(String name) {
		ListView list = (ListView) device.view(android.R.id.list);
		// Only rows laid out as children are searched, so a row scrolled out of view gives null.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.toptext)).getText().toString().equals(name))
				return (CheckBox) list.getChildAt(i).findViewById(R.id.check);
		return null;
	}
}
