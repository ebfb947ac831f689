package im.zing;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import im.zing.activities.Home;
import im.zing.activities.Login;
import im.zing.host.ChatServer;
import im.zing.host.Device;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A test of the app's jobs against the stand-in server, on the stand-in phone, as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class JobTest {

	/**
	 * 30 seconds, in milliseconds, for every wait.
	 */
	protected static final long WAIT = 30000;
	protected ChatServer server;
	protected Device device;

	@Before
	public void startServer() throws Exception {
		// The phone book is static, so rows of an earlier test would otherwise show up as
		// contacts.
		Device.PhoneBook.rows.clear();
		server = new ChatServer("1.0");
		server.start();
		// Points the app at this server before any test launches it.
		server.pointApp();
	}

	@After
	public void stopServer() {
		server.stop();
		// Null when the test never launched the app.
		if (device != null)
			device.end();
		if (app().connection != null)
			app().connection.Stop(20005); // the app's process ends with its test: no timer of it goes on
	}

	protected cApplication app() {
		return (cApplication) RuntimeEnvironment.getApplication();
	}

	protected String string(int id) {
		return app().getString(id);
	}

	protected boolean shown(int id) {
		View v = device.view(id);
		// An id that is not found, or not shown, counts as not shown.
		return v != null && v.isShown();
	}

	/** Waits until the screen shows each text. */
	protected void sees(String... texts) {
		// On failure, the message lists the texts then on screen.
		assertTrue(device.texts().toString(), device.waitFor(() -> device.texts().containsAll(List.of(texts)), WAIT));
	}

	/** Waits until the screen no longer shows the text. */
	protected void gone(String text) {
		assertTrue(device.texts().toString(), device.waitFor(() -> !device.texts().contains(text), WAIT));
	}

	protected String text(int id) {
		return ((TextView) device.view(id)).getText().toString();
	}

	/**
	 * Starts the app from its launcher for the first time: it ends on Login's number form.
	 */
	protected void launch() {
		device = Device.launch();
		// Login on top is not enough: the number field and the country "South Africa" must show
		// too.
		assertTrue(device.waitFor(() -> device.top() instanceof Login && shown(R.id.txtPhoneNumber) && device.texts().contains("South Africa"), WAIT));
	}

	/**
	 * Registers the number, starting the app first if it is not running: it ends on Login's PIN form.
	 */
	protected void register(String number) {
		// When the test already launched, that device is used again.
		if (device == null)
			launch();
		device.type(R.id.txtPhoneNumber, number);
		device.click(R.id.btnNext);
		assertTrue(device.waitFor(() -> shown(R.id.txtPIN), WAIT));
	}

	/**
	 * Starts the app, registers the number with the PIN the stand-in fills in and signs in under
	 * the name: it ends on Home.
	 */
	protected void signIn(String number, String name) {
		register(number);
		device.type(R.id.txtLoginName, name);
		device.click(R.id.btnSignIn2);
		assertTrue(device.waitFor(this::atHome, WAIT));
	}

	protected boolean atHome() {
		// Home must also hold at least two tabs to count as reached.
		return device.top() instanceof Home && ((Home) device.top()).getTabHost().getTabWidget().getTabCount() >= 2;
	}
}
