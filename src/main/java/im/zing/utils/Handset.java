package im.zing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import im.zing.cApplication;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Facts about the device and its phone numbers, and its sound and vibration.
 */
public class Handset {

	private static long lastVibrate = 0;

	/**
	 * The region of phone numbers: the account's country once signed in, else the chosen or SIM
	 * country.
	 */
	private static String getRegion(Context c) {
		cApplication app = (cApplication) c.getApplicationContext();
		// The account country wins once it is non-empty; strCountryCodeAccount must not be null.
		String region = app.strCountryCodeAccount.length() > 0 ? app.strCountryCodeAccount : app.strCountryCode;
		// Region codes are upper case, so "za" becomes "ZA"; Locale.ENGLISH keeps the casing free
		// of locale rules. A null region becomes "", which no number without '+' parses under.
		return region == null ? "" : region.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * @param number A device number of '+' and digits
	 * @return The number in international form, as the server gives numbers, or as it was when
	 *         it can't be read for the region
	 */
	public static String formatNumber(Context c, String number) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			// E164, as in ZA, where a national number starting 0 loses the 0 and gains +27.
			return util.format(util.parse(number, getRegion(c)), PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			// An unreadable number is returned unchanged.
			return number;
		}
	}

	/**
	 * @return A mobile number of the region, as a hint for a number field, or "" for an unknown region
	 */
	public static String getExampleNumber(Context c) {
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		// getExampleNumberForType gives null for an unknown region, hence "".
		PhoneNumber example = util.getExampleNumberForType(getRegion(c), PhoneNumberUtil.PhoneNumberType.MOBILE);
		return example == null ? "" : util.format(example, PhoneNumberUtil.PhoneNumberFormat.E164);
	}

	/**
	 * @return The device id, or the Android id where the system withholds it
	 */
	public static String getIMEI(Context c) {
		String id = null;
		try {
			// Without the phone permission getDeviceId throws; a SecurityException or null falls
			// back to ANDROID_ID.
			id = ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {}
		return id != null ? id : Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * @return The SIM's line number, or null when it is unknown or withheld
	 */
	public static String getPhoneNumber(Context c) {
		try {
			return ((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getPhonePlatform() {
		// Locale.ENGLISH keeps the SDK number in ASCII digits on every device locale.
		return String.format(Locale.ENGLISH, "Android %s (SDK %d) on %s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.DEVICE);
	}

	public static String getTime() {
		// In the device's locale and time zone.
		return DateFormat.getDateTimeInstance().format(new Date());
	}

	public static boolean isLandscape(Context c) {
		return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isHardwareKeyboardAvailable(Context c) {
		// Only KEYBOARD_NOKEYS counts as none; KEYBOARD_UNDEFINED counts as a keyboard.
		return c.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	/**
	 * Plays a notification sound unless the preference "sound" is off.
	 */
	public static void playSound(Context c, String uri) {
		if (PreferenceManager.getDefaultSharedPreferences(c).getBoolean("sound", true)) {
			// An unplayable uri gives no ringtone, and then no sound.
			Ringtone r = RingtoneManager.getRingtone(c, Uri.parse(uri));
			if (r != null)
				r.play();
		}
	}

	/**
	 * Vibrates unless the preference "vibrate" is off, at most once a second.
	 */
	public static void vibrate(Context c, int ms) {
		// lastVibrate starts at 0, so the first call always vibrates. It is shared by the whole
		// process.
		if (System.currentTimeMillis() - lastVibrate > 1000)
			vibrateIgnoreLast(c, ms);
	}

	/**
	 * Vibrates unless the preference "vibrate" is off, however recent the last vibration.
	 */
	public static void vibrateIgnoreLast(Context c, int ms) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		if (preferences.getBoolean("vibrate", true)) {
			// Recorded only when vibrating, so calls while "vibrate" is off do not delay the next
			// one.
			lastVibrate = System.currentTimeMillis();
			((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
		}
	}
}
