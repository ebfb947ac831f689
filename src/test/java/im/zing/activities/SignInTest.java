/*
 * Drives the app through the device helper against the in-process chat server: registering a
 * number and signing in with its PIN, a later launch that signs in by itself, the optional-update
 * dialog, resending the PIN, and Back versus Exit. Each test launches or signs in on its own and
 * waits on conditions with device.waitFor and WAIT, not fixed pauses. It checks both the texts on
 * screen and the app's state (connection, strOwnNick, isBackground, activitymanager).
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import im.zing.JobTest;
import im.zing.R;
import im.zing.host.Device;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Start and sign-in against the stand-in server: register a number, sign in with the PIN, sign
 * in again at a later start, the update notice, resend PIN, and hiding or quitting.
 */
public class SignInTest extends JobTest {

	@Test
	public void registerAndSignInWithThePin() throws Exception {
		launch();
		device.type(R.id.txtPhoneNumber, "+2782");
		// The five-digit number must leave Next disabled before register() types a full one.
		assertFalse("a number that is too short keeps Next disabled", device.view(R.id.btnNext).isEnabled());
		register("+27821234567");
		String pin = ((EditText) device.view(R.id.txtPIN)).getText().toString();
		assertEquals("the stand-in can send no SMS: its PIN is filled in", 4, pin.length());
		device.type(R.id.txtPIN, "12");
		device.type(R.id.txtLoginName, "Ann");
		// The name is typed too, so that only the two-digit PIN can be what keeps the button off.
		assertFalse("a short PIN keeps Sign in disabled", device.view(R.id.btnSignIn2).isEnabled());
		device.type(R.id.txtPIN, pin);
		assertTrue(device.view(R.id.btnSignIn2).isEnabled());
		device.view(R.id.btnSignIn2).performClick();
		assertTrue(device.waitFor(this::atHome, WAIT));
		assertEquals("Ann", app().strOwnNick);
		// The short run settles Home for the screenshot; the long one gives a late-SMS notice time
		// to appear if signing in had not stopped it.
		device.run(1000);
		device.screenshot(new File("target/home.png"));
		device.run(10000);
		assertFalse("signed in: no word of a late SMS", device.texts().contains(string(R.string.smsDelayed)));
	}

	@Test
	public void aWrongPinShowsTheErrorAndTheNumberForm() {
		register("+27821234568");
		String pin = ((EditText) device.view(R.id.txtPIN)).getText().toString();
		device.type(R.id.txtLoginName, "Ben");
		// The wrong PIN always differs from the filled-in one: 2222 when the real PIN is 1111,
		// otherwise 1111.
		device.type(R.id.txtPIN, pin.equals("1111") ? "2222" : "1111");
		device.view(R.id.btnSignIn2).performClick();
		// RegisterPIN answers a wrong PIN with Register.Error "Wrong PIN", and the app returns to
		// the number form showing that text.
		assertTrue(device.waitFor(() -> shown(R.id.txtPhoneNumber), WAIT));
		assertTrue(device.texts().toString(), device.texts().contains("Wrong PIN"));
		assertFalse(app().connection.isAuthenticated());
	}

	@Test
	public void aLaterStartSignsInWithTheStoredNumberAndPin() {
		signIn("+27821234569", "Cy");
		shadowOf(device.top()).clickMenuItem(98); // Exit
		assertTrue(device.waitFor(() -> device.top() == null, WAIT));
		assertFalse(app().connection.isAuthenticated());

		// The new launch types nothing, so only the number and PIN kept from signIn can take it to
		// Home.
		device = Device.launch();
		assertTrue(device.waitFor(this::atHome, WAIT));
	}

	@Test
	public void anOlderVersionIsOfferedTheUpdate() {
		// Version 1.1 with required false: the app's older cver gets verUpdateInfo, and the dialog
		// offers Continue instead of forcing the upgrade.
		server.setCurrentVersion("1.1", false);
		device = Device.launch();
		assertTrue(device.waitFor(() -> device.dialog() != null && device.texts().contains(string(R.string.txtVersionUpdateTitle)), WAIT));
		assertTrue(device.texts().contains(string(R.string.txtVersionUpdateInfoNotRequired)));
		((Button) device.dialog().findViewById(R.id.btnNegative)).performClick(); // Continue
		assertTrue(device.waitFor(() -> device.top() instanceof Login, WAIT));
	}

	@Test
	public void resendPin() {
		register("+27821234570");
		device.view(R.id.btnResendPIN).performClick();
		// The button turning disabled marks the resend; the newest text is then expected to be the
		// resendingPIN toast.
		assertTrue(device.waitFor(() -> !device.view(R.id.btnResendPIN).isEnabled(), WAIT));
		List<String> texts = device.texts();
		assertEquals("the toast", string(R.string.resendingPIN), texts.get(texts.size() - 1));
	}

	@Test
	public void backHidesTheAppAndExitQuitsIt() {
		signIn("+27821234571", "Di");
		device.back();
		// Back only moves the app to the background, so the top activity stays alive, unlike Exit
		// below, which leaves no activity and clears activitymanager.
		assertTrue("Back hides the app", app().isBackground);
		assertFalse(device.top().isFinishing());

		shadowOf(device.top()).clickMenuItem(98); // Exit
		assertTrue(device.waitFor(() -> device.top() == null, WAIT));
		assertNull(app().activitymanager);
	}
}
