/*
 * Runs under Robolectric with no test server and checks two things. First, a launch pointed at an
 * address nothing answers on ends in Init's connectivity-error dialog, and its No button quits the
 * app. Second, every name in R that the packaged resources also define resolves to the same
 * integer id.
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.widget.Button;

import im.zing.R;
import im.zing.host.Device;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start from the launcher with no server to reach, and the resources it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void withNoServerInitOffersToTryAgainOrQuit() {
		// Port 1 on the loopback address makes both the HTTP and the socket connections fail. Both
		// properties are set before Device.launch.
		System.setProperty("zing.server.http", "http://127.0.0.1:1/mw/do");
		System.setProperty("zing.server.socket", "127.0.0.1:1");
		Device device = Device.launch();
		// Allows up to 60 s for the connection attempts to give up and the error dialog to appear.
		assertTrue(device.waitFor(() -> device.dialog() != null, 60000));
		assertTrue(device.top() instanceof Init);
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertTrue(device.texts().contains(res.getString(R.string.initConnectivityErrorMsg)));
		Button no = (Button) device.dialog().findViewById(R.id.btnNegative);
		assertEquals(res.getString(R.string.dialogNoButton), no.getText());
		assertEquals(res.getString(R.string.dialogYesButton), ((Button) device.dialog().findViewById(R.id.btnPositive)).getText());
		no.performClick();
		assertTrue("No quits the app", device.waitFor(() -> device.top() == null, 10000));
	}

	@Test
	public void aaptKeepsTheIdsOfRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int defined = 0;
		for (Class<?> type : R.class.getClasses()) {
			// styleable holds attribute arrays and indices rather than resource ids, so it is
			// skipped.
			if (type == R.styleable.class)
				continue;
			for (Field f : type.getFields()) {
				// getIdentifier returns 0 for names the packaged resources lack, so only names
				// that are found get compared.
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "im.zing");
				if (id != 0) {
					assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), id);
					defined++;
				}
			}
		}
		// The count makes sure the loop really compared many ids, rather than passing because
		// almost nothing matched.
		assertTrue(defined > 600);
	}
}
