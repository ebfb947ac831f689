package im.zing.utils;

import android.util.Log;

/**
 * Writes to the device log. Levels run from 1 (critical) to 5 (verbose), as cApplication.LOG_*.
 */
public class Logger {

	/**
	 * Levels 0 and 1 both map to ERROR.
	 */
	private static final int[] PRIORITY = { Log.ERROR, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE };

	public static void log(Object caller, String category, int level, String message) {
		// The level is clamped to 0..5, so 7 logs as VERBOSE and -3 as ERROR.
		Log.println(PRIORITY[Math.max(0, Math.min(level, 5))], category, caller.getClass().getName() + ": " + message);
	}

	public static void writeStackTraceToLogFile(StackTraceElement[] st) {
		for (StackTraceElement e : st)
			Log.e("stacktrace", e.toString());
	}
}
