/*
 * Walks a signed-in user from Settings into support and troubleshooting. One test sends a query,
 * finds it pending in the history, then reaches the operator's answer again from the grouped
 * notification on Home. The other sends the troubleshooting log, which the server records per
 * number. Taps go to preference keys or visible texts, and each step waits for the expected
 * activity or text first.
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import im.zing.R;

import org.junit.Test;

/**
 * Support and troubleshooting, from Settings: send a query, read the history and the operator's
 * answer (also from its notification on Home), send the session log.
 */
public class SupportTest extends SettingsJobTest {

	@Test
	public void sendAQueryAndReadTheAnswer() {
		signIn("+27831000020", "Hal");
		openSettings();
		tap("support");
		// A new account has no queries, so supportNoSupport shows first, with a button to send
		// one.
		assertTrue(device.waitFor(() -> device.texts().contains(string(R.string.supportNoSupport)), WAIT));
		device.click(R.id.btnPositive); // Send a query
		assertTrue(device.waitFor(() -> device.top() instanceof Support, WAIT));
		assertFalse("an empty description", device.view(R.id.btnPositive).isEnabled());
		device.type(R.id.txtSettingsSupportQuery, "My messages do not arrive");
		device.click(R.id.btnPositive); // Send
		assertTrue(device.waitFor(() -> device.top() instanceof SupportList && device.texts().contains("My messages do not arrive"), WAIT));
		tapText("My messages do not arrive");
		// A pending query reads as the trimmed supportPending text, a blank line, then "Your
		// question (" and its details.
		assertTrue(device.texts().toString(), device.texts().toString().contains(string(R.string.supportPending).trim() + "\n\nYour question ("));
		device.click(R.id.btnPositive); // OK
		device.back();
		assertTrue(device.waitFor(() -> device.top() instanceof Preferences, WAIT));
		device.back();
		assertTrue(device.waitFor(this::atHome, WAIT));

		// answerSupport fills the oldest query that has no response date and queues an NP event;
		// Home shows it as one notification in a group titled notifications (1).
		server.answerSupport("+27831000020", "Sign out and in again");
		// support1 is a format taking a count; with one answer it gives the row to tap.
		String row = String.format(string(R.string.support1), 1);
		String group = string(R.string.notifications) + " (1)";
		assertTrue(device.waitFor(() -> device.texts().contains(group), WAIT));
		tapText(group); // opens the group
		assertTrue(device.waitFor(() -> device.texts().contains(row), WAIT));
		tapText(row);
		assertTrue(device.waitFor(() -> device.top() instanceof SupportList && device.texts().contains("My messages do not arrive"), WAIT));
		tapText("My messages do not arrive");
		assertTrue(device.texts().toString(), device.texts().toString().contains("Sign out and in again\n\nYour question ("));
	}

	@Test
	public void sendTheTroubleshootingLog() {
		signIn("+27831000021", "Ida");
		openSettings();
		tap("troubleshooting");
		assertTrue(device.waitFor(() -> device.top() instanceof Troubleshooting, WAIT));
		String log = text(R.id.text);
		assertTrue(log, log.contains("Detected platform"));
		device.click(R.id.btnPositive); // Send
		device.click(R.id.btnPositive); // Yes
		assertTrue(device.waitFor(() -> device.top() instanceof Preferences, WAIT));
		// After Yes the app is back on Preferences, and the newest text is the success message.
		assertEquals(string(R.string.settingsTroubleshootingSendSuccess), device.texts().get(device.texts().size() - 1));
		assertEquals(1, server.handsetLogs("+27831000021").size());
		// Each stored log is the platform info, a line break, then the log; the sent log must hold
		// the text shown on screen directly followed by its profileCache: section.
		assertTrue(server.handsetLogs("+27831000021").get(0).contains(log + "profileCache:"));
	}
}
