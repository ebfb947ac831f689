package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import im.zing.host.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's commands to its background service, as the service does them.
 */
public class ServiceTest extends SettingsJobTest {

	/**
	 * @return Whether the phone holds the service's polling alarm
	 */
	private boolean polling() {
		// The polling alarm is matched by its intent's action, im.zing.bgAlarm.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms())
			if ("im.zing.bgAlarm".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return true;
		return false;
	}

	@Test
	public void theServiceDoesWhatTheAppTellsIt() throws Exception {
		// The server's certificate is trusted before sign-in, for the service's calls to it.
		Device.trust(server.certificate());
		signIn("+27831100001", "Ann");
		assertTrue("ED=true after sign-in", polling());
		openSettings();
		choose("pollService", "Never");
		assertFalse("ED=false", polling());
		choose("pollService", "Always");
		assertTrue("ED=true", polling());
		device.back(); // Settings
		device.later(120_000);
		device.run(6000); // a poll would take 5 s: the service tries the push host's addresses first
		// Polls are skipped while the app is in front.
		assertEquals("the app is in front: no poll", 0, server.polls("+27831100001"));
		device.back(); // 20003: the app is in the background
		device.later(120_000);
		assertTrue("a poll with the account's number and PIN", device.waitFor(() -> server.polls("+27831100001") == 1, WAIT));
	}
}
