/*
 * Tests sharing from other apps and forwarding from a chat, with Ann signed in and Bob and Cy as
 * contacts. ShareWith2 takes shares from other apps and ShareWith takes forwards. Ticking contacts
 * enables the buttons. The positive button sends each ticked contact a copy, and a group chat
 * comes from the negative button for shares or from the group choice for forwards. The server's
 * messages, lines, members and inbox are then read to check what went out.
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import im.zing.R;
import im.zing.host.Device;

import java.util.List;

import org.junit.Test;

/**
 * Sharing with Ann's contacts Bob and Cy, against the stand-in: a text and a picture that
 * another app shares with the app, and a message forwarded from a chat, each to every contact
 * ticked (broadcast) or into a new group chat.
 */
public class ShareTest extends ChatJobTest {

	@Test
	public void shareATextAndAPictureFromAnotherApp() throws Exception {
		signInWithContacts();
		// A text share that carries no text opens no share screen, so Home stays in front.
		device.share(new Intent().setType("text/plain"));
		assertTrue("nothing to share: no screen", device.waitFor(() -> device.top() instanceof Home, WAIT));
		device.share(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"));
		assertTrue(device.waitFor(() -> device.top() instanceof ShareWith2, WAIT));
		// Both buttons stay disabled until a contact is ticked.
		assertFalse("nothing ticked", device.view(R.id.btnPositive).isEnabled() || device.view(R.id.btnNegative).isEnabled());
		tickBobAndCy(R.id.btnPositive);
		// Waits for Cy's message, then checks that each contact got exactly the text.
		assertTrue(device.waitFor(() -> server.messages(ANN, CY).size() == 1, WAIT));
		assertEquals(List.of("M Look at this"), server.messages(ANN, BOB));
		assertEquals(List.of("M Look at this"), server.messages(ANN, CY));

		// An 800 by 600 picture is shared, and the negative button turns it into a new group chat.
		device.share(new Intent().setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Device.picture(800, 600, Color.GREEN)));
		assertTrue(device.waitFor(() -> device.top() instanceof ShareWith2, WAIT));
		tickBobAndCy(R.id.btnNegative);
		assertTrue(device.waitFor(() -> chat() != null && chat().contact.type == 'C' && server.lines("C" + chat().contact.contactID).size() == 1, WAIT));
		String line = server.lines("C" + chat().contact.contactID).get(0);
		// The group's one line is Ann's picture message: a 36-character id of hex digits and
		// dashes, a number, then 640 and 480, where the shared picture was 800 by 600.
		assertTrue(line, line.matches("Ann: [0-9A-F-]{36}\u001D\\d+\u001D640\u001D480"));
		assertTrue(server.inbox(BOB).stream().anyMatch(e -> e.startsWith("XP ")));

		// The first group's id is kept so the next check can tell that a new group was made.
		int first = chat().contact.contactID;
		// A media URI that resolves to nothing still makes a group with all three members. Nothing
		// is sent, and shareFailed is toasted.
		device.share(new Intent().setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/internal/images/media/77")));
		assertTrue(device.waitFor(() -> device.top() instanceof ShareWith2, WAIT));
		tickBobAndCy(R.id.btnNegative);
		assertTrue("an unresolvable picture", device.waitFor(() -> chat() != null && chat().contact.type == 'C' && chat().contact.contactID != first, WAIT));
		assertEquals(List.of("Ann", "Bob", "Cy"), server.members("C" + chat().contact.contactID));
		assertTrue("nothing sent, and told so", toasted(R.string.shareFailed) && server.lines("C" + chat().contact.contactID).isEmpty());
	}

	/**
	 * Ticks Bob and Cy in the list in front, then taps the button.
	 */
	private void tickBobAndCy(int button) {
		device.tap("Bob");
		device.tap("Cy");
		device.click(button);
	}

	@Test
	public void forwardAMessageToAGroupAndByBroadcast() {
		signInWithContacts();
		openChat("Cy");
		// Bob's message arrives while Cy's chat is open, and then Bob's chat is opened to forward
		// it.
		server.send(BOB, ANN, "Party on Friday");
		openChat("Bob");
		assertTrue(device.waitFor(() -> row("Party on Friday") != null, WAIT));
		forward(R.string.shareWithBroadcast);
		assertFalse("nothing ticked", device.view(R.id.btnPositive).isEnabled());
		tickBobAndCy(R.id.btnPositive);
		assertTrue(device.waitFor(() -> server.messages(ANN, CY).equals(List.of("M Party on Friday")), WAIT));
		// broadcastSuccess reports 2 recipients.
		sees(String.format(string(R.string.broadcastSuccess), 2));
		device.tap("Cy");
		assertTrue("a copy in Cy's open chat", device.waitFor(() -> chat() != null && chat().contact.contactName.equals("Cy") && lines().contains("Party on Friday"), WAIT));

		device.tap("Bob");
		forward(R.string.shareWithGroup);
		// Through the group way, the positive button makes a group chat whose line is the
		// forwarded text under Ann's name. Cy's inbox gets an XM entry that ends with that text.
		tickBobAndCy(R.id.btnPositive);
		assertTrue(device.waitFor(() -> chat() != null && chat().contact.type == 'C', WAIT));
		assertEquals(List.of("Ann: Party on Friday"), server.lines("C" + chat().contact.contactID));
		assertTrue(server.inbox(CY).stream().anyMatch(e -> e.startsWith("XM ") && e.endsWith("\u001FParty on Friday")));
	}

	/**
	 * Chooses Share with, then the way, for the message in Bob's chat.
	 */
	private void forward(int way) {
		assertTrue(device.waitFor(() -> chat() != null && chat().contact.contactName.equals("Bob"), WAIT));
		// Long-pressing the row opens its menu. Share with, and then the chosen way, lead to
		// ShareWith.
		device.longPress(row("Party on Friday"));
		device.choose(string(R.string.shareWith));
		device.choose(string(way));
		assertTrue(device.waitFor(() -> device.top() instanceof ShareWith, WAIT));
	}
}
