/*
 * Drives Settings against the test server and checks each preference where it lands. That can be
 * the server's stored settings, the preference summaries, static fields of the application, or the
 * Intents sent to services. serviceCommands drains the services started since its last call, so
 * tests call it once before acting to discard what sign-in sent. One test exits and relaunches to
 * show that the details come back from storage.
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import im.zing.R;
import im.zing.cApplication;
import im.zing.data.HistoryMessage;
import im.zing.host.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Settings, from Home's menu, against the stand-in server: details, chat and connection
 * preferences, stored data, reset, About and the debug log.
 */
public class SettingsTest extends SettingsJobTest {

	/**
	 * Reads a summary from the Preferences screen in front. String.valueOf turns a null summary
	 * into "null" rather than throwing.
	 */
	private String summary(String key) {
		return String.valueOf(((Preferences) device.top()).findPreference(key).getSummary());
	}

	/**
	 * What the app has asked of other services since the last call: "action sender", or for its
	 * own service "name=value" (its reports of the app's state left out).
	 */
	private List<String> serviceCommands() {
		List<String> commands = new ArrayList<String>();
		// getNextStartedService removes each Intent it returns, so the loop empties the queue.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
			// An Intent without a component is recorded as its action and sender extra. For one
			// with a component, the first extra's key is taken as the command name, and bgINT
			// commands are dropped.
			String name = i.getComponent() == null ? null : i.getExtras().keySet().iterator().next();
			if (name == null)
				commands.add(i.getAction() + " " + i.getStringExtra("sender"));
			else if (!name.equals("bgINT"))
				commands.add(name + "=" + i.getStringExtra(name));
		}
		return commands;
	}

	@Test
	public void personalAndContactDetailsAreSavedOnBackAndShownAgain() throws Exception {
		signIn("+27831000001", "Ann");
		openSettings();
		// Back saves the edits. The server then holds the last name and keeps the region empty.
		enter("lastName", "Bell");
		device.back();
		assertTrue(device.waitFor(() -> "Bell".equals(server.setting("+27831000001", "lName")), WAIT));
		assertEquals("no region stays empty", "", server.setting("+27831000001", "reg"));
		assertTrue(device.waitFor(this::atHome, WAIT));
		openSettings();
		device.run(500);
		device.screenshot(new File("target/settings.png"));
		enter("displayName", "Ann");
		// Entering the current name again leaves the summary as it was.
		assertEquals("an unchanged value is ignored", "Ann", summary("displayName"));
		enter("displayName", "Annie B");
		enter("firstName", "Annie");
		choose("language", "Afrikaans");
		choose("region", "Western Cape");
		choose("age", "25 to 34");
		enter("email", "ann@example.org");
		// An edited value shows with an asterisk before it until Back saves it. After the relaunch
		// the summary is plain.
		assertEquals("* Annie", summary("firstName"));
		device.back();
		assertTrue(device.waitFor(() -> atHome() && ((TextView) device.view(R.id.youbar).findViewById(R.id.toptext)).getText().toString().equals("Annie B"), WAIT));

		shadowOf(device.top()).clickMenuItem(98); // Exit
		assertTrue(device.waitFor(() -> device.top() == null, WAIT));
		device = Device.launch();
		assertTrue(device.waitFor(this::atHome, WAIT));
		openSettings();
		assertEquals("Annie B", summary("displayName"));
		assertEquals("Annie", summary("firstName"));
		assertEquals("Afrikaans", summary("language"));
		// The region summary adds the country to the chosen label.
		assertEquals("Western Cape, South Africa", summary("region"));
		assertEquals("25 to 34", summary("age"));
		assertEquals("ann@example.org", summary("email"));
	}

	@Test
	public void chatDisplayAndAlertPreferencesTakeEffect() {
		signIn("+27831000002", "Ben");
		openSettings();
		// Discards the commands left over from sign-in, so the check below sees only the sound
		// command.
		serviceCommands();
		choose("swipeSensitivity", "Low");
		// Low sets the static swipe distance to 120.
		assertEquals(120, cApplication.SWIPE_MIN_DISTANCE);
		choose("chatShowAvatars", "On every message");
		// The summary shows the updated text rather than the chosen label, while the stored value
		// is "all".
		assertEquals(string(R.string.updated), summary("chatShowAvatars"));
		assertEquals("all", app().preferences.getString("chatShowAvatars", null));
		choose("chathistorylength", "25");
		tap("imagedownloads"); // light mode: no profile pictures
		tap("autotips"); // off
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The tone is picked before soundChat is tapped, and the service receives exactly one
		// SOUND command carrying that URI.
		device.pick(tone);
		tap("soundChat");
		assertEquals(List.of("SOUND=" + tone), serviceCommands());
		device.back();
		// Back sends the server the tips and images flags, off as "f", and the history length as
		// "25".
		assertTrue(device.waitFor(() -> "f".equals(server.setting("+27831000002", "showTips")), WAIT));
		assertEquals("25", server.setting("+27831000002", "len"));
		assertEquals("f", server.setting("+27831000002", "showImages"));
	}

	@Test
	public void pollingAndPushReachTheServiceAndThePushRegistration() {
		signIn("+27831000003", "Cy");
		openSettings();
		serviceCommands();
		choose("pollService", "Never");
		// Each polling choice sends ED and then WIFIONLY. Never gives ED=false and Always gives
		// ED=true.
		assertEquals(List.of("ED=false", "WIFIONLY=false"), serviceCommands());
		choose("pollService", "Always");
		assertEquals(List.of("ED=true", "WIFIONLY=false"), serviceCommands());
		tap("allowPush"); // off
		// Turning push off unregisters with no sender and sends NOPUSH=true. Turning it back on
		// registers with the configured sender and sends NOPUSH=false.
		assertEquals(List.of("com.google.android.c2dm.intent.UNREGISTER null", "NOPUSH=true"), serviceCommands());
		tap("allowPush"); // on
		assertEquals(List.of("com.google.android.c2dm.intent.REGISTER c2dm-sender@sender.example", "NOPUSH=false"), serviceCommands());
	}

	@Test
	public void clearEachCache() {
		signIn("+27831000004", "Di");
		// Items go straight into the cache so the summaries have known sizes. In both stores an
		// item counts 50 bytes more than its data: 100 shows as 150 and 200 as 250.
		app().cache.addItem("profileStore", "A1", new byte[100]);
		app().cache.addItem("blobs", "B1", new byte[200]);
		app().cache.addMessageHistory(7, 'U', new HistoryMessage(false, 1, "hello"), true);
		openSettings();
		assertEquals("1 items, 150 bytes", summary("cacheProfile"));
		assertEquals("1 items, 142 bytes", summary("cacheHistory"));
		assertEquals("1 items, 250 bytes", summary("cacheBlobs"));
		for (String cache : new String[] {"cacheProfile", "cacheHistory", "cacheBlobs"}) {
			// Each clear is confirmed with Yes, and its summary drops to zero items and zero
			// bytes.
			tap(cache);
			device.click(R.id.btnPositive); // Yes
			assertEquals("0 items, 0 bytes", summary(cache));
		}
	}

	@Test
	public void resetEverythingStartsAgainAtRegistration() {
		signIn("+27831000005", "Ed");
		openSettings();
		// Reset confirmed with Yes returns to Login with an empty phone number field.
		tap("resetAll");
		device.click(R.id.btnPositive); // Yes
		assertTrue(device.waitFor(() -> device.top() instanceof Login && shown(R.id.txtPhoneNumber), WAIT));
		assertEquals("", ((TextView) device.view(R.id.txtPhoneNumber)).getText().toString());
	}

	@Test
	public void aboutAndTheDebugLog() {
		signIn("+27831000006", "Flo");
		// Writes a line to the log directly, so the debug log has a known entry to find.
		app().dbLog(app(), 1, 4, "ProcessEvent", "a message arrived");
		openSettings();
		tap("about");
		assertTrue(device.waitFor(() -> device.top() instanceof About, WAIT));
		// About shows version 1.0.
		assertEquals("1.0", text(R.id.strAboutVer));
		device.back();
		assertTrue(device.waitFor(() -> device.top() instanceof Preferences, WAIT));
		tap("debugLog");
		assertTrue(device.waitFor(() -> device.top() instanceof DebugLog && device.texts().contains("a message arrived"), WAIT));
	}
}
