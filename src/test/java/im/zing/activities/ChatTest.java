package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import im.zing.R;

import java.util.Arrays;

import org.junit.Test;

/**
 * Chats with other people on the stand-in: opening, switching and closing them, sending and
 * receiving texts, typing and read ticks.
 */
public class ChatTest extends ChatJobTest {

	@Test
	public void openSwitchAndCloseChats() {
		signInWithContacts();
		// Set up before the chat opens: history Ann sent from elsewhere, already read by Bob, and
		// a line Bob sent earlier that Ann has not read.
		server.send(ANN, BOB, "Sent from my tablet");
		server.reads(BOB, ANN);
		long unread = server.sentEarlier(BOB, ANN, "Sent while you were away");
		openChat("Bob");
		assertTrue(device.waitFor(() -> server.chatting(ANN, BOB), WAIT));
		// Loaded history shows Bob's read state, 2.
		assertTrue("the chat's history, read by Bob", device.waitFor(() -> Integer.valueOf(2).equals(tick("Sent from my tablet")), WAIT));
		assertEquals("Bob", ((TextView) chat().findViewById(R.id.toptext)).getText().toString());
		openChat("Cy");
		device.tap(tab("Bob"));
		assertEquals("Bob", chat().contact.contactName);
		// The read receipt for the unread line is expected once Bob's tab is in front again.
		assertTrue("its unread line gets Ann's read receipt", device.waitFor(() -> server.isRead(unread), WAIT));
		// Back returns to the Home tab and leaves the chats open.
		device.key(KeyEvent.KEYCODE_BACK);
		assertEquals("tab_Home", home().getTabHost().getCurrentTabTag());

		device.tap(tab("Bob"));
		ViewGroup header = (ViewGroup) chat().findViewById(R.id.contactRow);
		// The last child of the header is the close button.
		device.tap(header.getChildAt(header.getChildCount() - 1)); // its X
		assertTrue(device.waitFor(() -> tab("Bob") == null && !server.chatting(ANN, BOB), WAIT));
		talkAgain("Bob", BOB);

		device.longPress(tab("Cy"));
		device.choose(string(R.string.MENU_CHAT_CLOSEALL));
		assertTrue(device.waitFor(() -> tab("Cy") == null && tab("Bob") == null && !server.chatting(ANN, CY), WAIT));
		// With every chat closed, only the two fixed tabs remain.
		assertEquals(2, home().getTabHost().getTabWidget().getTabCount());
		talkAgain("Cy", CY);
	}

	/**
	 * Opens a closed chat again by a touch on its Contacts row, then sends and receives a line in it.
	 */
	private void talkAgain(String name, String number) {
		assertEquals(home(), openChat(name).getParent());
		assertTrue(device.waitFor(() -> server.chatting(ANN, number), WAIT));
		send("Back again");
		server.send(number, ANN, "Welcome back");
		assertTrue(device.waitFor(() -> server.messages(ANN, number).contains("M Back again") && lines().contains("Welcome back"), WAIT));
	}

	@Test
	public void sendTexts() {
		signInWithContacts();
		openChat("Bob");
		// An empty text must not be sent.
		send("");
		device.click(R.id.btnExtra);
		// The first emoticon is put into the input; its text is read back as the smiley.
		device.tap(((ViewGroup) device.view(R.id.llEmoticons)).getChildAt(0));
		String smiley = input().getText().toString();
		send(input().getText() + " Hello");
		send("How are you?");
		assertTrue(device.waitFor(() -> server.messages(ANN, BOB).size() == 2, WAIT));
		assertEquals(Arrays.asList("M " + smiley + " Hello", "M How are you?"), server.messages(ANN, BOB));
		// Bob gets a UM event, an id and then the text.
		assertTrue(server.inbox(BOB).toString(), server.inbox(BOB).stream().anyMatch(e -> e.matches("UM \\d+\u001FHow are you\\?")));
		assertEquals("the empty text is not sent", Arrays.asList(smiley + " Hello", "How are you?"), lines());

		Spanned line = (Spanned) ((TextView) row(smiley + " Hello").findViewById(R.id.text)).getText();
		// The emoticon's text is drawn as exactly one ImageSpan.
		assertEquals("the emoticon is drawn", 1, line.getSpans(0, line.length(), ImageSpan.class).length);
		assertTrue(device.waitFor(() -> Integer.valueOf(1).equals(tick("How are you?")), WAIT));
	}

	@Test
	public void receiveTextsTypingAndReadTicks() {
		signInWithContacts();
		openChat("Bob");
		long id = server.send(BOB, ANN, "Are you there?");
		assertTrue(device.waitFor(() -> row("Are you there?") != null, WAIT));
		assertTrue("Ann's read receipt reaches the server", device.waitFor(() -> server.isRead(id), WAIT));

		server.info(ANN, BOB, "Bob is on a trip");
		assertTrue(device.waitFor(() -> lines().contains("Bob is on a trip"), WAIT));
		server.type(BOB, ANN);
		assertTrue(device.waitFor(() -> lines().stream().anyMatch(l -> l.startsWith(string(R.string.typing0))), WAIT));

		send("Yes");
		assertTrue(device.waitFor(() -> Integer.valueOf(1).equals(tick("Yes")), WAIT));
		server.reads(BOB, ANN);
		assertTrue(device.waitFor(() -> Integer.valueOf(2).equals(tick("Yes")), WAIT));

		server.send(CY, ANN, "Hi from Cy");
		// A line from Cy opens his tab with badge 1 and does not move Bob's chat from the front.
		assertTrue(device.waitFor(() -> tab("Cy") != null && badge("Cy").equals("1"), WAIT));
		assertEquals("Bob", chat().contact.contactName);
		assertFalse(lines().contains("Hi from Cy"));
		device.tap(tab("Cy"));
		// Opening the tab clears its badge.
		assertTrue(device.waitFor(() -> lines().equals(Arrays.asList("Hi from Cy")) && badge("Cy").isEmpty(), WAIT));
	}

	@Test
	public void nudgeBothWays() {
		signInWithContacts();
		openChat("Bob");
		option(NUDGE);
		assertTrue(lines().contains(string(R.string.nudgeSent)));
		// The nudge reaches Bob as a bare "UN " event.
		assertTrue(device.waitFor(() -> server.inbox(BOB).contains("UN "), WAIT));

		openChat("Cy");
		server.nudge(BOB, ANN);
		// A nudge to a chat in the background badges its tab.
		assertTrue(device.waitFor(() -> badge("Bob").equals("1"), WAIT));
		device.tap(tab("Bob"));
		assertTrue(lines().contains(String.format(string(R.string.nudgeReceived), "Bob")));
	}
}
