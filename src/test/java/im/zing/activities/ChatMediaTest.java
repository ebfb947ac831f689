/*
 * Drives the chat screen through a simulated device and server to check picture and place messages
 * end to end. Each test signs in, opens the chat with BOB, acts through taps and choices, and then
 * polls with waitFor until one of these shows the result: the server's message log, the receiver's
 * inbox, the app's blob cache or the top activity. Device.Lens is installed as a shadow, so its
 * static backFacing flag decides whether a camera is offered. picture() and pictureFrom() find the
 * visible image row and open the picture source chooser.
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;

import com.google.android.maps.MapView;

import im.zing.R;
import im.zing.host.Device;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Pictures and places in a chat: sending a picture from the gallery or the camera and the
 * phone's location; opening, downloading and saving a received picture; a received place on the
 * map, and the way there.
 */
@Config(shadows = Device.Lens.class)
public class ChatMediaTest extends ChatJobTest {

	@Test
	public void sendPicturesFromTheGalleryAndTheCamera() throws Exception {
		signInWithContacts();
		openChat("Bob");
		File broken = new File(app().getCacheDir(), "broken.jpg");
		// A text file with a .jpg name: the picker returns it, but it cannot be decoded, so only
		// the pictureInvalid toast may appear.
		Files.write(broken.toPath(), "not a picture".getBytes());
		device.pick(Device.Gallery.add(broken));
		pictureFrom(R.string.gallery);
		assertTrue(device.waitFor(() -> toasted(R.string.pictureInvalid), WAIT));
		// Lets another second pass, so that an out-of-memory toast following the failed decode
		// would already have shown before the check.
		device.run(1000);
		assertFalse("only the one error", toasted(R.string.settingsStrProfilePictureOutOfMemory));
		// Clears the recorded toasts, so the next check sees only the toast for the missing file.
		ShadowToast.reset();
		// This file is never written, so the gallery hands back a path with nothing behind it.
		device.pick(Device.Gallery.add(new File(app().getCacheDir(), "gone.jpg")));
		pictureFrom(R.string.gallery);
		assertTrue("its file is gone", device.waitFor(() -> toasted(R.string.pictureInvalid), WAIT));

		device.pick(Device.picture(800, 600, Color.RED));
		pictureFrom(R.string.gallery);
		// A valid picture raises a confirmation dialog, and the message reaches the server only
		// after its positive button.
		assertTrue(device.waitFor(() -> device.dialog() != null, WAIT));
		device.click(R.id.btnPositive);
		assertTrue(device.waitFor(() -> server.messages(ANN, BOB).size() == 1, WAIT));

		// With no back-facing lens, choosing the camera ends in the chat with no dialog, instead
		// of opening CameraCapture.
		Device.Lens.backFacing = false;
		pictureFrom(R.string.camera);
		assertTrue("no camera facing away: back to the chat", device.waitFor(() -> device.top() instanceof Home && device.dialog() == null, WAIT));
		Device.Lens.backFacing = true;
		pictureFrom(R.string.camera);
		assertTrue(device.waitFor(() -> device.top() instanceof CameraCapture, WAIT));
		device.click(R.id.button_capture);
		assertTrue(device.waitFor(() -> device.top() instanceof Home && device.dialog() != null, WAIT));
		device.click(R.id.btnPositive);
		assertTrue(device.waitFor(() -> server.messages(ANN, BOB).size() == 2, WAIT));
		for (String m : server.messages(ANN, BOB))
			assertTrue(m, m.matches("P [0-9A-F-]{36}\u001D\\d+\u001D640\u001D480"));
		assertEquals(2, server.inbox(BOB).stream().filter(e -> e.startsWith("UP ")).count());
		assertEquals(2, rows().stream().filter(r -> r.getTag(R.id.image) != null).count());

		View sent = rows().stream().filter(r -> r.getTag(R.id.image) != null).findFirst().get();
		assertTrue(new File(sent.getTag(R.id.image).toString().substring(5).split("\u001F")[0]).delete());
		device.tap(sent.findViewById(R.id.image));
		assertTrue("its file is gone", device.waitFor(() -> toasted(R.string.imageFileMissing), WAIT));
	}

	/**
	 * Opens the extras bar and taps its picture icon, then the source.
	 */
	private void pictureFrom(int source) {
		device.click(R.id.btnExtra);
		device.tap(device.view(R.id.imgPicture));
		device.choose(string(source));
	}

	@Test
	public void sendTheLocation() {
		signInWithContacts();
		openChat("Bob");
		// With GPS off, the location icon shows the locationDisabled prompt instead of looking for
		// a fix.
		device.gps(false);
		device.click(R.id.btnExtra);
		device.tap(device.view(R.id.imgLocation));
		assertTrue(device.texts().contains(string(R.string.locationDisabled)));
		device.click(R.id.btnNegative);

		device.gps(true);
		device.click(R.id.btnExtra);
		device.tap(device.view(R.id.imgLocation));
		assertTrue(lines().contains(string(R.string.locationLooking)));
		device.fix(-33.9249, 18.4241);
		// The fix (-33.9249, 18.4241) is shown to four decimals as 33.9249° S over 18.4241° E,
		// because a negative latitude is written as south.
		assertTrue(device.waitFor(() -> row("33.9249° S\n18.4241° E") != null, WAIT));
		assertEquals(1, server.messages(ANN, BOB).size());
		// The inbox entry puts longitude before latitude, the reverse of the order fix() takes,
		// and ends with both on one line.
		assertTrue(server.inbox(BOB).toString(), server.inbox(BOB).stream().anyMatch(e -> e.matches("UL \\d+\u001F18.4241\u001F-33.9249\u001F33.9249° S, 18.4241° E")));
		assertTrue("no provider is left looking", shadowOf(chat().getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());

		for (int i = 0; i < 2; i++) { // a second place asked for before the first is found
			device.click(R.id.btnExtra);
			device.tap(device.view(R.id.imgLocation));
		}
		// One fix answers both pending requests: 1 earlier message plus 2 new ones makes 3, and
		// two rows read 33.9000° S over 18.4000° E.
		device.fix(-33.9, 18.4);
		assertTrue(device.waitFor(() -> server.messages(ANN, BOB).size() == 3 && lines().stream().filter(l -> l.equals("33.9000° S\n18.4000° E")).count() == 2, WAIT));
		// A later fix must add nothing, which shows that both requests were unregistered from GPS
		// once answered.
		device.fix(-34.0, 18.5);
		device.run(1000);
		assertEquals("the GPS no longer reports to the first", 3, server.messages(ANN, BOB).size());
		assertTrue(shadowOf(chat().getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void openDownloadAndSaveAReceivedPicture() throws Exception {
		signInWithContacts();
		openChat("Bob");
		// A received picture first shows its thumbnail, cached under the id plus -T; only a tap
		// fetches the full blob, under the bare id.
		server.sendPicture(BOB, ANN, Device.jpeg(800, 600, Color.GREEN));
		assertTrue(device.waitFor(() -> picture() != null && picture().getTag(R.id.image) != null, WAIT));
		String guid = picture().getTag(R.id.image).toString().substring(5);
		assertTrue("the thumbnail is shown", device.waitFor(() -> app().cache.isCached("blobs", guid + "-T"), WAIT));
		device.tap(picture().findViewById(R.id.image));
		assertTrue("a tap downloads it", device.waitFor(() -> app().cache.isCached("blobs", guid), WAIT));
		// Once the blob is cached, a second tap opens ViewImage instead of downloading again.
		device.tap(picture().findViewById(R.id.image));
		assertTrue(device.waitFor(() -> device.top() instanceof ViewImage, WAIT));

		option(3); // Save to gallery
		assertTrue(device.waitFor(() -> toasted(R.string.saveToGallerySuccess), WAIT));
		// The file is saved under Pictures/<app name> on external storage; a width of 800 shows
		// the full picture was saved, not the thumbnail.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/" + string(R.string.app_name)).listFiles();
		assertEquals(1, saved.length);
		assertEquals(800, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
	}

	private View picture() {
		// Returns the first row whose image view is visible, or null while there is none, so
		// waitFor can poll on it.
		for (View row : rows())
			if (row.findViewById(R.id.image) != null && row.findViewById(R.id.image).getVisibility() == View.VISIBLE)
				return row;
		return null;
	}

	@Test
	public void seeAReceivedPlaceOnTheMapAndRouteThere() throws Exception {
		signInWithContacts();
		openChat("Bob");
		send("Where are you?");
		server.send(BOB, ANN, "Here, look");
		server.sendPicture(BOB, ANN, Device.jpeg(800, 600, Color.rgb(0, 120, 200)));
		server.sendLocation(BOB, ANN, 18.4241, -33.9249);
		// Waits for the place row, the picture row and its cached thumbnail, so that the
		// screenshot shows all three filled in.
		assertTrue(device.waitFor(() -> row("33.9249° S\n18.4241° E") != null && picture() != null
				&& app().cache.isCached("blobs", picture().getTag(R.id.image).toString().substring(5) + "-T"), WAIT));
		device.run(1000);
		device.screenshot(new File("target/chat.png"));

		device.tap(row("33.9249° S\n18.4241° E").findViewById(R.id.text));
		assertTrue(device.waitFor(() -> device.top() instanceof ViewMap, WAIT));
		// The intent carries degrees times a million as ints: -33.9249 becomes -33924900, and the
		// check allows a difference of 10 for rounding.
		assertEquals(-33924900, device.top().getIntent().getIntExtra("lat", 0), 10);
		assertEquals(18424100, device.top().getIntent().getIntExtra("long", 0), 10);
		MapView map = (MapView) device.view(R.id.mapview);
		// The single overlay is the pin; tapping it offers routeHere, whose intent gives latitude
		// before longitude.
		assertEquals("the pin", 1, map.getOverlays().size());
		device.tap(map);
		device.choose(string(R.string.routeHere));
		assertEquals("google.navigation:q=-33.9249,18.4241", device.sent.get(device.sent.size() - 1).getDataString());
	}
}
