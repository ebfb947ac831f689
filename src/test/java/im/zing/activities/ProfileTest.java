/*
 * Exercises the signed-in user's own profile through the device and the test server. The you-bar
 * on Home opens the nick-and-status dialog and the picture screen, and Settings reopens the
 * picture screen and the PIN screen. Each change is checked on screen and in what the server then
 * holds. Each test signs in or registers its own number, and reads the server's profile back by
 * that number. publicProfile gives the nick, the status and the picture id in that order, as the
 * asserts index them.
 */
package im.zing.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import im.zing.R;
import im.zing.host.Device;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The user's own profile, from the you-bar on Home and from Settings: nick and status, picture,
 * PIN.
 */
public class ProfileTest extends SettingsJobTest {

	/**
	 * Finds a child of the you-bar by id, so the top text (the nick) and the bottom text (the
	 * status) can be read and clicked.
	 */
	private TextView youBar(int id) {
		return (TextView) device.view(R.id.youbar).findViewById(id);
	}

	@Test
	public void nickAndStatus() throws Exception {
		signIn("+27831000010", "Ann");
		// Either line of the you-bar opens the same UpdateStatusMessage dialog.
		youBar(R.id.toptext).performClick();
		assertTrue(device.waitFor(() -> device.top() instanceof UpdateStatusMessage && shown(R.id.txtNick), WAIT));
		// Confirming with nothing edited closes the dialog and sends no update, so the success
		// text never shows.
		device.click(R.id.btnPositive);
		assertTrue("nothing changed: it closes", device.waitFor(this::atHome, WAIT));
		assertFalse("without a call", device.texts().contains(string(R.string.updateNickSuccess)));

		youBar(R.id.bottomtext).performClick();
		assertTrue(device.waitFor(() -> device.top() instanceof UpdateStatusMessage && shown(R.id.txtNick), WAIT));
		// The positive button stays disabled while the nick has one letter, whatever the status
		// holds.
		device.type(R.id.txtNick, "A");
		assertFalse("a one-letter nick", device.view(R.id.btnPositive).isEnabled());
		device.type(R.id.txtStatus, "Out");
		assertFalse("a one-letter nick, the status edited", device.view(R.id.btnPositive).isEnabled());
		// This 28-character nick gets past the dialog, but it is refused with the 25-character
		// limit message, and the dialog comes back.
		device.type(R.id.txtNick, "Annie of the long afternoons");
		device.click(R.id.btnPositive);
		assertTrue("refused: the dialog is back", device.waitFor(() -> device.texts().toString().contains("A nick has 25 characters at most") && shown(R.id.txtNick), WAIT));
		device.type(R.id.txtNick, "Annie");
		device.type(R.id.txtStatus, "Out to lunch");
		device.screenshot(new File("target/nick-and-status.png"));
		device.click(R.id.btnPositive);
		assertTrue(device.waitFor(() -> atHome() && youBar(R.id.bottomtext).getText().toString().equals("Out to lunch"), WAIT));
		assertEquals("Annie", youBar(R.id.toptext).getText().toString());
		// The server holds the new nick and status, with an empty picture id because no picture
		// was set.
		assertArrayEquals(new String[] {"Annie", "Out to lunch", ""}, server.publicProfile("+27831000010"));
	}

	@Test
	public void setAndClearThePicture() throws Exception {
		signIn("+27831000011", "Ben");
		device.view(R.id.youbar).findViewById(R.id.avatar).performClick();
		assertTrue(device.waitFor(() -> device.top() instanceof ProfilePicture && shown(R.id.btnNegative), WAIT));
		// Clear is disabled while no picture is set.
		assertFalse("no picture to clear", device.view(R.id.btnNegative).isEnabled());
		// A 400 by 300 blue picture goes to the picker. Select new then asks for confirmation
		// before anything is sent.
		device.pick(Device.picture(400, 300, Color.BLUE));
		device.click(R.id.btnPositive); // Select new
		assertTrue(device.waitFor(() -> device.texts().contains(string(R.string.reallySetProfilePic)), WAIT));
		device.click(R.id.btnPositive); // Yes
		assertTrue(device.waitFor(this::atHome, WAIT));
		// After Yes, the server's picture id is non-empty and matches the id the app keeps in
		// strOwnPicGUID.
		String guid = server.publicProfile("+27831000011")[2];
		assertNotEquals("", guid);
		assertEquals(guid, app().strOwnPicGUID);

		openSettings();
		tap("profilepicture");
		assertTrue(device.waitFor(() -> device.top() instanceof ProfilePicture && device.view(R.id.btnNegative).isEnabled(), WAIT));
		// Clear then Yes empties the server's picture id and returns to Settings. Reopening the
		// screen shows Clear disabled again.
		device.click(R.id.btnNegative); // Clear
		device.click(R.id.btnPositive); // Yes
		assertTrue(device.waitFor(() -> device.top() instanceof Preferences, WAIT));
		assertEquals("", server.publicProfile("+27831000011")[2]);
		tap("profilepicture");
		assertTrue(device.waitFor(() -> device.top() instanceof ProfilePicture && shown(R.id.btnNegative), WAIT));
		assertFalse("the picture is gone", device.view(R.id.btnNegative).isEnabled());

		File file = new File(app().getCacheDir(), "from-another-app.jpg");
		Files.write(file.toPath(), Device.jpeg(300, 400, Color.RED));
		device.pick(Uri.fromFile(file)); // no row in the media store: the picture is fetched
		device.click(R.id.btnPositive); // Select new
		assertTrue(device.waitFor(() -> device.texts().contains(string(R.string.reallySetProfilePic)), WAIT));
		// Reaching the confirmation without the pictureInvalid text shows that the file outside
		// the media store was read and accepted.
		assertFalse("fetched, not refused", device.texts().contains(string(R.string.pictureInvalid)));
	}

	@Test
	public void changeThePin() {
		register("+27831000012");
		// Registration fills in a PIN. The new PIN is chosen so that it always differs from that
		// value: 2468 unless the PIN is already 2468, in which case 1357.
		String pin = ((EditText) device.view(R.id.txtPIN)).getText().toString();
		String newPin = pin.equals("2468") ? "1357" : "2468";
		device.type(R.id.txtLoginName, "Cy");
		device.click(R.id.btnSignIn2);
		assertTrue(device.waitFor(this::atHome, WAIT));
		openSettings();

		tap("pin");
		assertTrue(device.waitFor(() -> device.top() instanceof ChangePin, WAIT));
		device.type(R.id.txtSettingsChangePINCurrent, newPin); // not the current PIN
		device.type(R.id.txtSettingsChangePINNew, newPin);
		// A confirmation with one extra digit keeps the change button disabled.
		device.type(R.id.txtSettingsChangePINConfirm, newPin + "0");
		assertFalse("a confirmation that differs", device.view(R.id.btnPositive).isEnabled());
		device.type(R.id.txtSettingsChangePINConfirm, newPin);
		device.click(R.id.btnPositive); // Change
		device.click(R.id.btnPositive); // Yes
		// With a wrong current PIN, Change and then Yes end in an error dialog. OK and Back return
		// to Settings.
		assertTrue(device.waitFor(() -> device.texts().toString().contains("The current PIN is wrong"), WAIT));
		device.click(R.id.btnPositive); // OK
		device.back();

		tap("pin");
		assertTrue(device.waitFor(() -> device.top() instanceof ChangePin, WAIT));
		device.type(R.id.txtSettingsChangePINCurrent, pin);
		device.type(R.id.txtSettingsChangePINNew, newPin);
		device.type(R.id.txtSettingsChangePINConfirm, newPin);
		device.click(R.id.btnPositive);
		device.click(R.id.btnPositive);
		assertTrue(device.waitFor(() -> device.top() instanceof Preferences, WAIT));
		// With the right current PIN, the same steps return to Settings and show the success text.
		assertTrue(device.texts().contains(string(R.string.settingsStrChangePINSaveSuccess)));

		device.back();
		shadowOf(device.top()).clickMenuItem(98); // Exit
		assertTrue(device.waitFor(() -> device.top() == null, WAIT));
		// A fresh launch reaches Home by itself, which shows the new PIN was kept.
		device = Device.launch();
		assertTrue("the new PIN signs in", device.waitFor(this::atHome, WAIT));
	}
}
