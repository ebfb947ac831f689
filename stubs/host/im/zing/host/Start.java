package im.zing.host;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the stand-in chat server and points the app at it, unless
 * zing.server.http is given, and starts the app from its launcher on the stand-in phone; it prints the texts of each screen it reaches
 * and saves a picture of the last one as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void phone() throws Exception {
		ChatServer server = null;
		if (System.getProperty("zing.server.http") == null) {
			server = new ChatServer(System.getProperty("zing.standin.version", "1.0"));
			server.start();
			server.pointApp();
		}
		Device device = Device.launch();
		String shown = "";
		long settled = System.currentTimeMillis();
		while (System.currentTimeMillis() - settled < 5000) {
			device.run(500);
			String now = device.top() == null ? "(closed)" : device.top().getClass().getSimpleName() + " " + device.texts();
			if (!now.equals(shown)) {
				System.out.println("Screen: " + now);
				shown = now;
				settled = System.currentTimeMillis();
			}
		}
		if (device.top() != null)
			device.screenshot(new File("target/screen.png"));
		if (server != null)
			server.stop();
	}
}
