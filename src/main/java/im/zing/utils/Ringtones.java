package im.zing.utils;

import android.net.Uri;
import android.os.Environment;

import im.zing.R;
import im.zing.cApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ZiNG notification sound, kept at <external storage>/notifications/ZiNG.mp3.
 */
public class Ringtones {

	private static File soundFile() {
		return new File(new File(Environment.getExternalStorageDirectory(), "notifications"), "ZiNG.mp3");
	}

	/**
	 * Copies R.raw.zing to the sound file when it is missing.
	 */
	public void writeNotificationSounds(cApplication app) {
		File file = soundFile();
		// An existing file is never overwritten, whatever it holds.
		if (file.exists())
			return;
		// A failed mkdirs shows up as an exception from FileOutputStream below.
		file.getParentFile().mkdirs();
		try (InputStream in = app.getResources().openRawResource(R.raw.zing);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} catch (Exception e) {
			// no storage: leave no half-written file behind
			file.delete();
		}
	}

	/**
	 * Makes the sound file the chat sound, as choosing it in Preferences does.
	 */
	public void setPreference(cApplication app) {
		String uri = Uri.fromFile(soundFile()).toString();
		// The preference is stored first, then the service is told the same uri, so both agree.
		app.preferenceSetString("soundChat", uri);
		app.handlerService("SOUND", uri);
	}
}
