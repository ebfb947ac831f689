package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import im.zing.R;
import im.zing.cApplication;
import im.zing.host.ChatServer;
import im.zing.host.Device;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start and sign-in against the stand-in server: register a number, sign in with the PIN, sign
 * in again at a later start, the update notice, resend PIN, and hiding or quitting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

	private static final long WAIT = 30000;
	private ChatServer server;
	private Device device;

	@Before
	public void startServer() throws Exception {
		server = new ChatServer("1.0");
		server.start();
		server.pointApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private cApplication app() {
		return (cApplication) RuntimeEnvironment.getApplication();
	}

	private View view(int id) {
		return device.top().findViewById(id);
	}

	private boolean shown(int id) {
		View v = view(id);
		return v != null && v.isShown();
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private String string(int id) {
		return app().getString(id);
	}

	/**
	 * Starts the app and registers the number: it ends on Login's PIN form.
	 */
	private void register(String number) {
		device = Device.launch();
		assertTrue(device.waitFor(() -> device.top() instanceof Login && shown(R.id.txtPhoneNumber) && device.texts().contains("South Africa"), WAIT));
		type(R.id.txtPhoneNumber, "+2782");
		assertFalse("a number that is too short keeps Next disabled", view(R.id.btnNext).isEnabled());
		type(R.id.txtPhoneNumber, number);
		view(R.id.btnNext).performClick();
		assertTrue(device.waitFor(() -> shown(R.id.txtPIN), WAIT));
	}

	private boolean atHome() {
		return device.top() instanceof Home && ((Home) device.top()).getTabHost().getTabWidget().getTabCount() == 2;
	}

	@Test
	public void registerAndSignInWithThePin() throws Exception {
		register("+27821234567");
		String pin = ((EditText) view(R.id.txtPIN)).getText().toString();
		assertEquals("the stand-in can send no SMS: its PIN is filled in", 4, pin.length());
		type(R.id.txtPIN, "12");
		type(R.id.txtLoginName, "Ann");
		assertFalse("a short PIN keeps Sign in disabled", view(R.id.btnSignIn2).isEnabled());
		type(R.id.txtPIN, pin);
		assertTrue(view(R.id.btnSignIn2).isEnabled());
		view(R.id.btnSignIn2).performClick();
		assertTrue(device.waitFor(this::atHome, WAIT));
		assertEquals("Ann", app().strOwnNick);
		device.run(1000);
		device.screenshot(new File("target/home.png"));
	}

	@Test
	public void aWrongPinShowsTheErrorAndTheNumberForm() {
		register("+27821234568");
		String pin = ((EditText) view(R.id.txtPIN)).getText().toString();
		type(R.id.txtLoginName, "Ben");
		type(R.id.txtPIN, pin.equals("1111") ? "2222" : "1111");
		view(R.id.btnSignIn2).performClick();
		assertTrue(device.waitFor(() -> shown(R.id.txtPhoneNumber), WAIT));
		assertTrue(device.texts().toString(), device.texts().contains("Wrong PIN"));
		assertFalse(app().connection.isAuthenticated());
	}

	@Test
	public void aLaterStartSignsInWithTheStoredNumberAndPin() {
		register("+27821234569");
		type(R.id.txtLoginName, "Cy");
		view(R.id.btnSignIn2).performClick();
		assertTrue(device.waitFor(this::atHome, WAIT));
		shadowOf(device.top()).clickMenuItem(98); // Exit
		assertTrue(device.waitFor(() -> device.top() == null, WAIT));
		assertFalse(app().connection.isAuthenticated());

		device = Device.launch();
		assertTrue(device.waitFor(this::atHome, WAIT));
	}

	@Test
	public void anOlderVersionIsOfferedTheUpdate() {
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
		view(R.id.btnResendPIN).performClick();
		assertTrue(device.waitFor(() -> !view(R.id.btnResendPIN).isEnabled(), WAIT));
		List<String> texts = device.texts();
		assertEquals("the toast", string(R.string.resendingPIN), texts.get(texts.size() - 1));
	}

	@Test
	public void backHidesTheAppAndExitQuitsIt() {
		register("+27821234571");
		type(R.id.txtLoginName, "Di");
		view(R.id.btnSignIn2).performClick();
		assertTrue(device.waitFor(this::atHome, WAIT));
		device.back();
		assertTrue("Back hides the app", app().isBackground);
		assertFalse(device.top().isFinishing());

		shadowOf(device.top()).clickMenuItem(98); // Exit
		assertTrue(device.waitFor(() -> device.top() == null, WAIT));
		assertNull(app().activitymanager);
	}
}
