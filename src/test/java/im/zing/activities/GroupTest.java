package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import im.zing.R;

import java.util.List;

import org.junit.Test;

/**
 * Contact groups on Home's Groups section, against the stand-in, where Ann has Bob and Cy as
 * contacts: creating one, changing its members, a broadcast to it, and removing it.
 */
public class GroupTest extends ChatJobTest {

	/** Home's option: a new group. */
	static final int NEW_GROUP = 10;

	/**
	 * Creates Family and Work, then opens Family's change screen twice: once with no change, once
	 * unticking Cy.
	 */
	@Test
	public void createGroupsAndChangeTheirMembers() {
		signInWithContacts();
		create("Family", "Bob", "Cy");
		create("Work", "Bob");
		// The server lists each group as "name: members".
		assertEquals(List.of("Family: Bob, Cy", "Work: Bob"), server.groups(ANN));
		sees(string(R.string.groups) + " (2)");
		device.tap(string(R.string.groups) + " (2)");
		sees("Family (2)", "Bob, Cy", "Work (1)");

		device.longPress("Family (2)");
		device.choose(string(R.string.CONTEXTMENU_GROUP_CONTACT_CHANGE));
		device.click(R.id.btnPositive);
		assertTrue("nothing changed: closed with no word to the server", device.waitFor(() -> device.top() instanceof Home, WAIT));
		device.longPress("Family (2)");
		device.choose(string(R.string.CONTEXTMENU_GROUP_CONTACT_CHANGE));
		// Cy is already ticked, so this tap removes her: Family (2) becomes Family (1).
		device.tap("Cy");
		device.click(R.id.btnPositive);
		sees("Family (1)", String.format(string(R.string.groupChangeContactSuccess), "Family"));
		assertEquals(List.of("Family: Bob", "Work: Bob"), server.groups(ANN));
	}

	/**
	 * Creates a group from Home's options with a name of one letter first (Create stays
	 * disabled), then ticks its members in the screen that follows.
	 */
	private void create(String name, String... members) {
		option(NEW_GROUP);
		device.type(R.id.txtName, name.substring(0, 1));
		assertFalse(device.view(R.id.btnPositive).isEnabled());
		device.type(R.id.txtName, name);
		device.click(R.id.btnPositive);
		sees(String.format(string(R.string.changeMembersFor), name));
		for (String member : members)
			device.tap(member);
		device.click(R.id.btnPositive);
		assertTrue(device.waitFor(() -> device.top() instanceof Home, WAIT));
	}

	@Test
	public void broadcastToGroupsAndRemoveThem() {
		accounts();
		server.group(ANN, "Family", BOB, CY);
		server.group(ANN, "Work", CY);
		signInWithContacts();
		device.tap(string(R.string.groups) + " (2)");
		broadcast("Family (2)", "Dinner at six");
		broadcast("Work (1)", "Meeting moved");
		// Cy is in both groups, so her second message is the last one to wait for.
		assertTrue(device.waitFor(() -> server.messages(ANN, CY).size() == 2, WAIT));
		// Bob is only in Family, so he gets one message.
		assertEquals(List.of("M Dinner at six"), server.messages(ANN, BOB));
		assertEquals(List.of("M Dinner at six", "M Meeting moved"), server.messages(ANN, CY));

		device.longPress("Work (1)");
		device.choose(string(R.string.CONTEXTMENU_GROUP_REMOVE));
		// No keeps the group, so the next long-press still finds Work (1).
		device.tap(string(R.string.dialogNoButton));
		device.longPress("Work (1)");
		device.choose(string(R.string.CONTEXTMENU_GROUP_REMOVE));
		device.tap(string(R.string.dialogYesButton));
		sees(string(R.string.groupRemoveGroupSuccess), string(R.string.groups) + " (1)");
		device.longPress("Family (2)");
		device.choose(string(R.string.CONTEXTMENU_GROUP_REMOVE));
		device.tap(string(R.string.dialogYesButton));
		// With the last group gone, the section shows (0) and the no-groups text.
		sees(string(R.string.groups) + " (0)", string(R.string.noGroups));
		assertEquals(List.of(), server.groups(ANN));
	}

	/**
	 * Sends a text to a group's members from its menu: Send is disabled while the text is empty.
	 */
	private void broadcast(String group, String text) {
		sees(group);
		device.longPress(group);
		device.choose(string(R.string.CONTEXTMENU_BROADCAST));
		assertFalse(device.view(R.id.btnPositive).isEnabled());
		device.type(R.id.txtMessage, text);
		device.click(R.id.btnPositive);
	}
}
