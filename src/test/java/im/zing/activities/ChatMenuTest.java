/*
 * Exercises actions on one message or on a whole chat, in an open chat with BOB, through the
 * simulated device. Each effect is checked both in the rows the phone shows and in the server's
 * record of messages. tapOpens() and button() find rows by their text or by a button label.
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import im.zing.R;

import java.util.Arrays;

import org.junit.Test;

/**
 * What the user does to a message or a whole chat: copy, send to, remove and resend a message,
 * clear and e-mail a chat; links, update lines and server buttons in a chat.
 */
public class ChatMenuTest extends ChatJobTest {

	@Test
	public void copySendToRemoveAndResendAMessage() throws Exception {
		signInWithContacts();
		openChat("Bob");
		send("Copy me");
		// The row's tick must read 1 before the long press, which is the same value a resent
		// message returns to.
		assertTrue(device.waitFor(() -> Integer.valueOf(1).equals(tick("Copy me")), WAIT));
		device.longPress(row("Copy me"));
		device.choose(string(R.string.Copy));
		assertEquals("Copy me", device.clipboard());

		device.longPress(row("Copy me"));
		device.choose(string(R.string.SendTo));
		Intent chooser = device.sent.get(device.sent.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Send to wraps a text intent in a chooser, and the shared text gains a trailing newline.
		assertEquals("Copy me\n", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		device.longPress(row("Copy me"));
		device.choose(string(R.string.Remove));
		assertNull(row("Copy me"));
		// Remove drops the row only; the server still lists the message with its M prefix.
		assertEquals("removed on the phone only", Arrays.asList("M Copy me"), server.messages(ANN, BOB));

		// While the server is stopped the tick reaches 3, given twice the usual wait; after a
		// restart, Resend delivers the message and the server lists both in the order they were
		// sent.
		server.stop();
		send("Lost");
		assertTrue(device.waitFor(() -> Integer.valueOf(3).equals(tick("Lost")), 2 * WAIT));
		server.start();
		device.tap(row("Lost"));
		device.choose(string(R.string.Resend));
		assertTrue(device.waitFor(() -> Integer.valueOf(1).equals(tick("Lost")), WAIT));
		assertEquals(Arrays.asList("M Copy me", "M Lost"), server.messages(ANN, BOB));
	}

	@Test
	public void clearAChat() {
		signInWithContacts();
		openChat("Bob");
		send("One");
		server.send(BOB, ANN, "Two");
		assertTrue(device.waitFor(() -> row("Two") != null && server.messages(ANN, BOB).size() == 2, WAIT));
		option(CLEAR);
		assertTrue(device.texts().contains(string(R.string.clearHistory)));
		// Cancelling the clearHistory prompt keeps both lines; confirming it empties the rows at
		// once and the server's list soon after.
		device.click(R.id.btnNegative);
		assertEquals(Arrays.asList("One", "Two"), lines());

		option(CLEAR);
		device.click(R.id.btnPositive);
		assertTrue(rows().isEmpty());
		assertTrue(device.waitFor(() -> server.messages(ANN, BOB).isEmpty(), WAIT));

		// server.send returns the message id that removeMessage needs, and a removal on the server
		// also deletes the row.
		long wrong = server.send(BOB, ANN, "Wrong");
		assertTrue(device.waitFor(() -> row("Wrong") != null, WAIT));
		server.removeMessage(ANN, BOB, wrong);
		assertTrue(device.waitFor(() -> row("Wrong") == null && server.messages(ANN, BOB).isEmpty(), WAIT));
		send("Three");
		// Both forms of a server-side clear empty the rows; after the form with true, the server
		// still counts the two as chatting.
		server.clearChat(ANN, BOB, false);
		assertTrue(device.waitFor(() -> rows().isEmpty(), WAIT));
		send("Four");
		server.clearChat(ANN, BOB, true);
		assertTrue(device.waitFor(() -> rows().isEmpty() && server.chatting(ANN, BOB), WAIT));
	}

	@Test
	public void emailTheChat() {
		signInWithContacts();
		openChat("Bob");
		option(EMAIL);
		// An empty chat only toasts emailEmpty and starts no intent, so the next mail is sent[0].
		assertTrue(toasted(R.string.emailEmpty));
		assertTrue(device.sent.isEmpty());

		send("Hello");
		server.send(BOB, ANN, "Hi Ann");
		assertTrue(device.waitFor(() -> row("Hi Ann") != null, WAIT));
		option(EMAIL);
		Intent mail = device.sent.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		// Each line reads sender: text, with You for this phone's own lines; the subject is
		// checked by prefix only, with an empty second format argument.
		assertEquals("You: Hello\nBob: Hi Ann\n", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(String.format(string(R.string.emailSubject), "Bob", "")));
	}

	@Test
	public void linksUpdateLinesAndServerButtons() {
		signInWithContacts();
		openChat("Bob");
		server.send(BOB, ANN, "Look at www.example.com/news");
		tapOpens("Look at www.example.com/news", "http://www.example.com/news");
		server.update(ANN, BOB, "ZiNG 1.1 is out", "http://www.example.com/update");
		tapOpens("ZiNG 1.1 is out", "http://www.example.com/update");

		// A server button is drawn in the row's btnDownload view; tapping it reports its id to the
		// server and disables it.
		server.button(ANN, BOB, "42", "Yes, please");
		assertTrue(device.waitFor(() -> button("Yes, please") != null, WAIT));
		device.tap(button("Yes, please"));
		assertTrue(device.waitFor(() -> server.pressed("42"), WAIT));
		assertFalse("pressed once", button("Yes, please").isEnabled());
	}

	/**
	 * Taps the row with this text, which opens the address in ViewWeb, then goes back.
	 */
	private void tapOpens(String text, String url) {
		assertTrue(device.waitFor(() -> row(text) != null, WAIT));
		device.tap(row(text).findViewById(R.id.text));
		assertTrue(device.waitFor(() -> device.top() instanceof ViewWeb, WAIT));
		assertEquals(url, shadowOf((WebView) device.view(R.id.webView)).getLastLoadedUrl());
		device.back();
		assertTrue(device.waitFor(() -> device.top() instanceof Home, WAIT));
	}

	private Button button(String label) {
		// Returns the first row's btnDownload whose text equals the label, or null so that waitFor
		// can poll.
		for (View row : rows())
			if (row.findViewById(R.id.btnDownload) != null && label.equals(((Button) row.findViewById(R.id.btnDownload)).getText().toString()))
				return (Button) row.findViewById(R.id.btnDownload);
		return null;
	}
}
