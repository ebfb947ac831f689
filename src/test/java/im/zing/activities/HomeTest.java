/*
 * Drives the Home tab through the scripted device and the test server that the tests inherit. Each
 * test first signs in through home(). It then has the server add accounts, contacts, notifications
 * or operator commands, and checks what Home shows and what the server receives back. Every step
 * is ordered: a server change must come before the tap or the wait that expects its effect. Each
 * wait polls until its condition holds or the shared WAIT time runs out.
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import im.zing.JobTest;
import im.zing.R;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The Home tab against the stand-in server: the overview, the notification rows and the
 * operator's dialogs.
 */
public class HomeTest extends JobTest {

	/**
	 * Three distinct numbers: one for the signed-in user and one for each of the two contacts. The
	 * tests pass them to the server calls as account keys.
	 */
	static final String ME = "+27820000020", ANN = "+27820000021", BOB = "+27820000022";

	/**
	 * Signs in with a number the stand-in knows (so no "SMS is late" toast comes 10 s later) and
	 * declines to look through the phone book: Home is in front.
	 */
	private void home() {
		server.account(ME, "");
		signIn(ME, "Me");
		device.tap(string(R.string.dialogNoButton));
	}

	@Test
	public void theOverviewAndItsSections() {
		home();
		server.account(ANN, "Ann");
		server.account(BOB, "Bob");
		// Links each of the two accounts with ME on the server, so the Contacts tab lists both of
		// them without the user adding them.
		server.addContact(ANN, ME);
		server.addContact(BOB, ME);
		device.tap("Contacts");
		sees("Ann", "Bob");
		for (String name : List.of("Ann", "Bob")) { // a chat with each: a line sent to each
			device.tap(name);
			device.type(R.id.text, "Hi " + name);
			device.click(R.id.btnNext);
			device.tap("Contacts");
		}
		device.tap("Home");
		// Two chats were started, so Recent chats counts (2). No zones or groups were made, so
		// those headers show (0).
		sees("Me", string(R.string.setStatus), string(R.string.recentChats) + " (2)", "Ann", "Bob", "Zones (0)", "Groups (0)");

		assertEquals("Ann's tab and row", 2, Collections.frequency(device.texts(), "Ann"));
		// Tapping the header collapses the section. The row goes and the tab stays, so the count
		// of "Ann" falls from 2 to 1.
		device.tap(string(R.string.recentChats) + " (2)");
		assertEquals("a collapsed section hides its rows", 1, Collections.frequency(device.texts(), "Ann"));
		// An empty section, once opened, shows the noGroups text in place of rows.
		device.tap("Groups (0)");
		sees(string(R.string.noGroups));
	}

	@Test
	public void notificationRows() throws Exception {
		home();
		device.tap("Contacts");
		// The ST entry later shows as a tip row and the NI entry as a notice row. All three are
		// queued while Contacts is in front, so the Home tab carries the badge.
		server.operator(ME, "ST", "1", "Hold a contact for its menu");
		server.notice(ME, "Maintenance", "We are down on Sunday", "Read more");
		server.operator(ME, "NI", "2", "Welcome");
		// The badge counts all three entries. The wait retries until it reads 3.
		assertTrue("a badge on the Home tab", device.waitFor(() -> shown(R.id.notification) && "3".equals(text(R.id.notification)), WAIT));
		device.tap("Home");
		device.tap(string(R.string.notifications) + " (3)");
		sees(string(R.string.tip) + " 1", "Maintenance", string(R.string.notice) + " 2", "Welcome");

		// The notice row opens no dialog, while the tip row opens a popup with its text. Once the
		// popup is closed, the header counts (2).
		device.tap("Welcome");
		assertEquals("a notice row does nothing", null, device.dialog());
		device.tap(string(R.string.tip) + " 1");
		sees(string(R.string.txtTipPopupTitle), "Hold a contact for its menu");
		device.tap(string(R.string.txtTipPopupClose));
		sees(string(R.string.notifications) + " (2)");

		// The plain notice opens with its body and with a button labelled by its fourth argument.
		device.tap("Maintenance");
		sees("We are down on Sunday");
		device.tap("Read more");
		// Read more opens a ViewWeb screen. The URL it loads ends with the connection's cached
		// token, and fetching that URL from the test server returns a page that holds the notice
		// body.
		assertTrue(device.waitFor(() -> device.top() instanceof ViewWeb, WAIT));
		String url = shadowOf((WebView) device.view(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.endsWith(app().connection.Cache.Token));
		assertTrue(new String(new URL(url).openStream().readAllBytes()).contains("We are down on Sunday"));
	}

	@Test
	public void theServersQuestionAndInputRequest() {
		home();
		// SD sends a question with two answers under id 7, and SI sends an input request under id
		// 8. The length limits of the SI request are checked further down.
		server.operator(ME, "SD", "", "7", "Survey", "Do you like ZiNG?", "Very much", "Not yet");
		server.operator(ME, "SI", "", "8", "Check", "Your year of birth", "", "N", "4", "4");
		sees("Survey", "Do you like ZiNG?");
		device.tap("Very much");
		// Tapping an answer sends it back, and the server records it against id 7.
		assertTrue(device.waitFor(() -> "Very much".equals(server.answer("7")), WAIT));

		sees("Check", "Your year of birth");
		// With two digits Submit stays disabled. Five digits are cut to the first four, the
		// longest the request allows.
		device.type(R.id.txtNumber, "19");
		assertFalse("too short: Submit is disabled", device.view(R.id.btnPositive).isEnabled());
		device.type(R.id.txtNumber, "19801");
		assertEquals("no more than the longest", "1980", text(R.id.txtNumber));
		device.click(R.id.btnPositive);
		assertTrue(device.waitFor(() -> "1980".equals(server.answer("8")), WAIT));
	}

	@Test
	public void shutdownAndLockout() {
		home();
		// SX brings up a system notice that offers Reconnect and Exit.
		server.operator(ME, "SX", "", "The service is down for an upgrade");
		sees(string(R.string.systemNoticeTitle), "The service is down for an upgrade", string(R.string.dialogReconnectButton), string(R.string.dialogExitButton));
		// After SL the lockout message shows and Reconnect is gone.
		server.operator(ME, "SL", "", "too many messages");
		sees(String.format(string(R.string.systemLockoutMsg), "too many messages"));
		assertFalse("a lockout only lets the user leave", device.texts().contains(string(R.string.dialogReconnectButton)));
		device.tap(string(R.string.dialogExitButton));
		// Exit closes the app, so no activity is left in front.
		assertTrue(device.waitFor(() -> device.top() == null, WAIT));
	}
}
