package im.zing.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.content.res.TypedArray;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * A stand-in for the phone, under Robolectric: it starts the app from its launcher, starts each
 * activity the app starts (as started by the activity in front), hands a finished activity's
 * result back to the one that asked for it, fires the app's alarms when due, runs the main
 * looper, and reads the screen as text or as a picture. It plays the phone's parts: a finger and
 * keys, the phone book, the gallery and its media scanner, the camera (Lens, a shadow that a test
 * registers), the GPS, the clipboard, the other apps the app sends intents to (kept in sent),
 * and another app's Share.
 * Tests and the start command (Start) use it.
 */
public class Device {

	private static class Screen {
		ActivityController<? extends Activity> controller;
		int requestCode;
		boolean stopped;
		String requester;
	}

	private final ArrayDeque<Screen> screens = new ArrayDeque<Screen>();
	/** Who asked for each started activity, by the class of the app's code that asked. */
	private final Map<Intent, String> requesters = new IdentityHashMap<Intent, String>();
	/** The intents the app sent to the phone's other apps (dialer, browser, gallery...), in order. */
	public final List<Intent> sent = new ArrayList<Intent>();
	private Uri picked;

	/**
	 * The phone's contacts: a phone-number row (contact id, name, number) for each contact that
	 * phoneBook() gave it; a phone book starts empty in each test.
	 */
	public static class PhoneBook extends ContentProvider {
		public static final List<String[]> rows = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Selection, its arguments and the sort order are ignored here, unlike the phone's
		 * contacts provider: Data.CONTENT_URI gives every contact's row, and any other address
		 * gives no row.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[0]);
			if (uri.equals(ContactsContract.Data.CONTENT_URI))
				for (String[] row : rows) {
					Object[] values = new Object[cursor.getColumnCount()];
					for (int c = 0; c < values.length; c++)
						values[c] = row[List.of(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1).indexOf(cursor.getColumnName(c))];
					cursor.addRow(values);
				}
			return cursor;
		}

		/**
		 * This gives no MIME type, unlike the phone's provider, which names one for each address
		 * it serves.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * This stores nothing and gives null, unlike the phone's provider, which adds the row and
		 * gives its address. Delete and update below likewise change nothing and report 0 rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * The phone's pictures: MediaStore's rows (_id, _data, orientation) of the JPEG files that
	 * picture() made.
	 */
	public static class Gallery extends PhoneBook {
		static final List<File> files = new ArrayList<File>();

		/**
		 * Selection and sort order are ignored here, unlike MediaStore. An address ending in a
		 * number gives the picture at that place, counting from 1. Any other address gives every
		 * picture. Orientation is always 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String[] columns = projection != null ? projection : new String[] { BaseColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
			MatrixCursor cursor = new MatrixCursor(columns);
			for (int i = 0; i < files.size(); i++) {
				if (uri.getLastPathSegment().equals(String.valueOf(i + 1)) || !uri.getLastPathSegment().matches("\\d+")) {
					Object[] row = new Object[columns.length];
					for (int c = 0; c < columns.length; c++)
						row[c] = columns[c].equals(MediaStore.Images.ImageColumns.DATA) ? files.get(i).getPath() : columns[c].equals(MediaStore.Images.ImageColumns.ORIENTATION) ? 0 : i + 1;
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		/**
		 * The media scanner: a file it is asked to scan joins the gallery.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle result = new Bundle();
			if (MediaStore.SCAN_FILE_CALL.equals(method))
				result.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return result;
		}

		public static Uri add(File file) {
			files.add(file);
			return ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, files.size());
		}
	}

	/**
	 * The phone's camera: Robolectric's, whose picture is a real JPEG of a blue scene.
	 */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera {
		/** Whether the phone has a camera that faces away from the user; without one, Camera.open() gives null. */
		public static boolean backFacing = true;

		@RealObject
		private Camera camera;

		@Implementation
		protected static Camera open() {
			return backFacing ? ShadowCamera.open() : null;
		}

		/**
		 * The raw callback is never called, and the picture is always 640 by 480, whatever size
		 * the camera's parameters ask for. A real camera calls each callback it is given and uses
		 * the picture size that was set.
		 */
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (shutter != null)
				shutter.onShutter();
			if (jpeg != null)
				jpeg.onPictureTaken(jpeg(640, 480, Color.BLUE), camera);
		}
	}

	/**
	 * Takes a picture: a real JPEG of the given size and colour, kept in the gallery.
	 * @return Its MediaStore address
	 */
	public static Uri picture(int width, int height, int color) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/" + (Gallery.files.size() + 1) + ".jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(width, height, color));
		}
		return Gallery.add(file);
	}

	/**
	 * @return A real JPEG picture of the given size: a scene of the given colour with a white disc
	 */
	public static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		new Canvas(bitmap).drawCircle(width / 2f, height / 2f, Math.min(width, height) / 4f, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Adds a contact to the phone's phone book.
	 */
	public static void phoneBook(String name, String number) {
		PhoneBook.rows.add(new String[] { String.valueOf(PhoneBook.rows.size() + 1), name, number });
	}

	/**
	 * The user's choice in the gallery, or in the ringtone picker, the next time the app asks for
	 * one (null: Back).
	 */
	public void pick(Uri picture) {
		picked = picture;
	}

	/**
	 * Starts the app as its launcher icon does, on a phone with a South African SIM, a camera and
	 * a memory card.
	 */
	public static Device launch() {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Gallery.files.clear();
		Lens.backFacing = true;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("za");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Device device = new Device();
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().addMonitor(device.new Requests());
		device.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("im.zing", "im.zing.activities.Home"), -1);
		return device;
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) {
		Screen caller = screens.peek();
		// Only an activity already in front is brought back with a new intent. The phone finds a
		// singleTask activity anywhere in its task and closes those above it; here, one lower down
		// is started again as a new screen.
		if (caller != null && caller.controller.get().getClass().getName().equals(intent.getComponent().getClassName()) && singleTask(intent)) {
			toFront(caller, intent);
			return;
		}
		if (caller != null)
			caller.controller.pause();
		Screen screen = new Screen();
		try {
			screen.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		screen.requestCode = requestCode;
		screen.requester = requesters.remove(intent);
		screens.push(screen);
		screen.controller.create();
		if (!screen.controller.get().isFinishing()) // as the phone, which starts no activity that finished in onCreate
			screen.controller.start().postCreate(null).resume().visible();
		else
			screen.stopped = true; // nor pauses or stops it
		if (caller != null && !translucent(screen.controller.get())) {
			caller.controller.stop();
			caller.stopped = true;
		}
	}

	/**
	 * @return Whether the activity lets the one under it show through (a screen of dialogs): the
	 *         phone then only pauses the one under it
	 */
	private static boolean translucent(Activity activity) {
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
		try {
			return a.getBoolean(0, false);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Notes which of the app's classes asked for each activity, as the platform keeps the asking
	 * tab's id with the request.
	 */
	private class Requests extends Instrumentation.ActivityMonitor {
		@Override
		public Instrumentation.ActivityResult onStartActivity(Intent intent) {
			for (StackTraceElement e : new Throwable().getStackTrace()) {
				if (e.getClassName().startsWith("im.zing.") && !e.getClassName().startsWith("im.zing.host.")) {
					requesters.put(intent, e.getClassName().replaceFirst("\\$.*", ""));
					break;
				}
			}
			return null;
		}
	}

	/**
	 * @return The activity that asked: the screen, or the activity of its tab that is shown
	 */
	private static Activity requester(Activity screen, String asker) {
		Activity shown = shownActivity(screen);
		return shown.getClass().getName().equals(asker) ? shown : screen;
	}

	/**
	 * @return The activity of the tab that the screen shows, or the screen itself
	 */
	private static Activity shownActivity(Activity screen) {
		Activity tab = screen instanceof ActivityGroup ? ((ActivityGroup) screen).getCurrentActivity() : null;
		return tab != null ? tab : screen;
	}

	/**
	 * Runs the main looper and the activity changes it asks for, once.
	 */
	private void step() {
		services();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		alarms();
		Screen top = screens.peek();
		if (top == null)
			return;
		ShadowActivity shadow = shadowOf(top.controller.get());
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		if (started != null && started.intent.getComponent() != null) {
			start(started.intent, started.requestCode);
		} else if (started != null) {
			sent.add(started.intent);
			System.out.println("Device: the app sent " + started.intent);
			boolean ringtone = RingtoneManager.ACTION_RINGTONE_PICKER.equals(started.intent.getAction());
			if ((ringtone || Intent.ACTION_PICK.equals(started.intent.getAction())) && started.requestCode >= 0)
				shadowOf(requester(top.controller.get(), requesters.remove(started.intent))).callOnActivityResult(started.requestCode,
						picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ringtone ? new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked)
								: picked != null ? new Intent().setData(picked) : null);
		} else if (top.controller.get().isFinishing()) {
			screens.pop();
			if (!top.stopped)
				top.controller.pause();
			Screen caller = screens.peek();
			if (caller != null) {
				if (top.requestCode >= 0)
					shadowOf(requester(caller.controller.get(), top.requester)).callOnActivityResult(top.requestCode, shadow.getResultCode(), shadow.getResultIntent());
				if (!caller.controller.get().isFinishing()) // as the phone, which resumes no finishing activity
					resume(caller);
			}
			(top.stopped ? top.controller : top.controller.stop()).destroy();
		}
	}

	/**
	 * Fires the app's alarms that are due: one for an activity starts it as the launcher does,
	 * another is broadcast.
	 */
	private void alarms() {
		AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
			long now = alarm.getType() >= AlarmManager.ELAPSED_REALTIME_WAKEUP ? SystemClock.elapsedRealtime() : System.currentTimeMillis() + ahead;
			if (alarm.operation == null || alarm.getTriggerAtMs() > now)
				continue;
			manager.cancel(alarm.operation);
			if (alarm.getIntervalMs() > 0)
				manager.setRepeating(alarm.getType(), alarm.getTriggerAtMs() + alarm.getIntervalMs(), alarm.getIntervalMs(), alarm.operation);
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (shadowOf(alarm.operation).isActivity())
				start(intent, -1);
			else
				RuntimeEnvironment.getApplication().sendBroadcast(intent);
		}
	}

	/**
	 * Lets the app run, in real time, until the condition holds or the time is up.
	 * @return Whether the condition held
	 */
	public boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			step();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		step();
		return true;
	}

	/**
	 * Lets the app run for the given time.
	 */
	public void run(long ms) {
		waitFor(() -> false, ms);
		step(); // what the last step set going (a service command, say) is done too
	}

	/**
	 * Ends the app's process: its activities are destroyed, the one in front first.
	 */
	public void end() {
		while (!screens.isEmpty())
			screens.pop().controller.pause().stop().destroy();
	}

	/**
	 * @return The activity in front, or null once the app has closed
	 */
	public Activity top() {
		return screens.isEmpty() ? null : screens.peek().controller.get();
	}

	/**
	 * Presses Back in the activity in front; an activity that moves its task to the back is
	 * stopped, as the phone hides it.
	 */
	public void back() {
		top().onBackPressed();
		if (shadowOf(top()).isTaskMovedToBack()) {
			screens.peek().controller.pause().stop();
			screens.peek().stopped = true;
		}
		step();
	}

	/**
	 * @return The view with this id that the user sees (in the dialog in front, else on the
	 *         screen), or null
	 */
	public View view(int id) {
		return shown(v -> v.getId() == id);
	}

	/**
	 * @return The first view the user sees that matches (in the dialog in front, else on the
	 *         screen), or null
	 */
	private View shown(Predicate<View> match) {
		View found = dialog() != null ? find(dialog().getWindow().getDecorView(), match) : null;
		return found != null || top() == null ? found : find(top().getWindow().getDecorView(), match);
	}

	private static View find(View v, Predicate<View> match) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (match.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), match);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Taps the view with this id, then lets the app run briefly.
	 */
	public void click(int id) {
		view(id).performClick();
		step();
	}

	/**
	 * Taps the list row, tab or button that shows this text (in the dialog in front, else on the
	 * screen), then lets the app run briefly.
	 */
	public void tap(String text) {
		press(text, false);
	}

	/**
	 * Presses and holds the list row that shows this text, which opens its menu as a dialog.
	 */
	public void longPress(String text) {
		press(text, true);
	}

	private void press(String text, boolean hold) {
		View v = shown(x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
		while (!v.isClickable() && !(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		if (hold)
			v.performLongClick();
		else if (v.isClickable())
			v.performClick();
		else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
		}
		step();
	}

	/**
	 * Touches the middle of the view with a finger and lifts it, then lets the app run briefly.
	 */
	public void tap(View v) {
		touch(v, 0);
	}

	/**
	 * Touches the middle of the view and holds the finger there until a long press is felt.
	 */
	public void longPress(View v) {
		touch(v, ViewConfiguration.getLongPressTimeout() + 100);
	}

	private void touch(View v, long hold) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
		step();
	}

	/**
	 * Presses and releases one of the phone's keys (such as KeyEvent.KEYCODE_BACK) in the window
	 * in front.
	 */
	public void key(int code) {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		step();
	}

	/**
	 * Chooses the item with this title in the list of the menu or dialog in front.
	 */
	public void choose(String title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		List<Dialog> shown = ShadowDialog.getShownDialogs(); // a submenu is built twice, one of them shown: the latest that shows
		Dialog menu = shown.stream().filter(Dialog::isShowing).reduce((a, b) -> b).orElse(null);
		ListView list = list(popup != null && popup.isShowing() ? popup.getContentView() : menu.getWindow().getDecorView());
		for (int i = 0; i < list.getCount(); i++)
			if (String.valueOf(list.getItemAtPosition(i)).equals(title)) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				step();
				return;
			}
		throw new IllegalArgumentException("no item " + title);
	}

	private static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (list(((ViewGroup) v).getChildAt(i)) != null)
				return list(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/**
	 * Another app's Share: the user picks the app in that app's chooser, which sends ACTION_SEND
	 * (with EXTRA_TEXT, or EXTRA_STREAM and a picture's MediaStore address) to Home. Home runs as
	 * a single task: what is above it closes, and it gets the intent as it comes back in front.
	 */
	public void share(Intent intent) {
		while (screens.size() > 1)
			screens.pop().controller.pause().stop().destroy();
		toFront(screens.peek(), intent.setAction(Intent.ACTION_SEND).setClassName("im.zing", "im.zing.activities.Home"));
		step();
	}

	/**
	 * Turns the phone's GPS on or off; the network provider stays off. (Robolectric keeps this per
	 * context: it is set for the activity in front, a tab's included.)
	 */
	public void gps(boolean on) {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/**
	 * The GPS finds the phone at this place, now.
	 */
	public void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations()).simulateLocation(fix);
		step();
	}

	private LocationManager locations() {
		return shownActivity(top()).getSystemService(LocationManager.class);
	}

	/**
	 * @return The text on the phone's clipboard, or null
	 */
	public String clipboard() {
		CharSequence text = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getText();
		return text == null ? null : text.toString();
	}

	/**
	 * Types into the text field with this id, replacing its text.
	 */
	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
		step();
	}

	/**
	 * @return The dialog in front of the activity, or null
	 */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * @return The texts the screen shows (activity, dialog and toast), in order
	 */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		if (top() != null)
			collect(top().getWindow().getDecorView(), texts);
		if (dialog() != null)
			collect(dialog().getWindow().getDecorView(), texts);
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast.getView() != null)
			collect(toast.getView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text.length() == 0)
				text = ((TextView) v).getHint();
			if (text != null && text.length() > 0)
				texts.add(text.toString());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/**
	 * Saves a picture of the screen, with a showing dialog drawn in its middle, as PNG.
	 */
	public void screenshot(File file) throws IOException {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog() != null) {
			View d = dialog().getWindow().getDecorView();
			canvas.drawColor(Color.argb(96, 0, 0, 0));
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// ---- background: services, C2DM, notifications, the clock, the screen, the network

	private final Set<Intent> served = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** The registration ids that C2DM gave the app, by sender. */
	public final Map<String, String> registrations = new HashMap<String, String>();
	private int startId, c2dmDown;
	/** How far the phone's clock has gone ahead of the JVM's, by later(). */
	private long ahead;

	/**
	 * Runs the services the app starts: its own (created once, then given each command in turn),
	 * and the phone's C2DM for a registration.
	 */
	@SuppressWarnings("unchecked")
	private void services() {
		List<Intent> started;
		try {
			started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
		} catch (ConcurrentModificationException e) {
			return; // the app starts one on another thread: at the next step
		}
		for (Intent intent : started) {
			if (!served.add(intent))
				continue;
			if (intent.getComponent() == null) {
				c2dm(intent);
				continue;
			}
			String name = intent.getComponent().getClassName();
			try {
				if (!services.containsKey(name))
					services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.get(name).withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * C2DM answers a registration with its id for the app and the sender (SERVICE_NOT_AVAILABLE
	 * while it is down), an unregistration with "unregistered".
	 */
	private void c2dm(Intent intent) {
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		if ("com.google.android.c2dm.intent.UNREGISTER".equals(intent.getAction()))
			deliver(answer.putExtra("unregistered", RuntimeEnvironment.getApplication().getPackageName()));
		else if (c2dmDown > 0) {
			c2dmDown--;
			deliver(answer.putExtra("error", "SERVICE_NOT_AVAILABLE"));
		}
		else if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction()))
			deliver(answer.putExtra("registration_id", registrations.computeIfAbsent(intent.getStringExtra("sender"), s -> UUID.randomUUID().toString())));
	}

	/**
	 * C2DM is down for the app's next registrations, which it answers with SERVICE_NOT_AVAILABLE.
	 */
	public void c2dmDown(int registrations) {
		c2dmDown = registrations;
	}

	/**
	 * C2DM delivers a push message with this payload to the app.
	 */
	public void push(String payload) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload));
		step();
	}

	/**
	 * Sends C2DM's broadcast to the app (Robolectric registers a manifest receiver for its actions
	 * alone, so the broadcast has no category or permission).
	 */
	private static void deliver(Intent c2dm) {
		RuntimeEnvironment.getApplication().sendBroadcast(c2dm.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/**
	 * @return The notifications the phone shows, each as its title, a new line and its text
	 */
	public List<String> notifications() {
		List<String> shown = new ArrayList<String>();
		for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
			shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\n" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		return shown;
	}

	/**
	 * Taps the notification with this text: its intent is sent, then the app runs briefly.
	 */
	public void tapNotification(String text) throws PendingIntent.CanceledException {
		for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				n.contentIntent.send();
		step();
	}

	/**
	 * The phone's time goes on by this much at once, as while it sleeps: the alarms that come due
	 * fire, and the main looper runs what was due by then.
	 */
	public void later(long ms) {
		ahead += ms;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		step();
	}

	/**
	 * Turns the screen off (the keyguard locks, the activity in front pauses) or on (the keyguard
	 * stays until unlock).
	 */
	public void screen(boolean on) {
		if (!on) {
			keyguard(true);
			screens.peek().controller.pause();
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		step();
	}

	/**
	 * The user unlocks the keyguard: the activity in front resumes.
	 */
	public void unlock() {
		keyguard(false);
		screens.peek().controller.resume();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		step();
	}

	private static void keyguard(boolean locked) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setinRestrictedInputMode(locked);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
	}

	/**
	 * The phone is on this network only (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE), or on
	 * none (-1), and tells the app so; given both, as during a handover, the second is also up.
	 */
	public void network(int type, int... alsoUp) {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(manager).setActiveNetworkInfo(null);
		for (int t : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			boolean up = t == type || (alsoUp.length > 0 && t == alsoUp[0]);
			NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, t, 0, true,
					up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			shadowOf(manager).setNetworkInfo(t, info);
			if (t == type)
				shadowOf(manager).setActiveNetworkInfo(info);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, type < 0));
		step();
	}

	/**
	 * The user installs this certificate on the phone, which then trusts it for HTTPS.
	 */
	public static void trust(Certificate certificate) throws GeneralSecurityException, IOException {
		// The store holds this certificate alone, so HTTPS then trusts it and none of the system's
		// authorities. The phone instead adds a user's certificate to those it already trusts.
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		store.setCertificateEntry("user", certificate);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/**
	 * @return Whether the phone starts this activity as the one activity of its task
	 */
	private static boolean singleTask(Intent intent) {
		try {
			return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Brings the activity to the front with a new intent, as the phone does for a singleTask
	 * activity.
	 */
	private void toFront(Screen screen, Intent intent) {
		if (!screen.stopped)
			screen.controller.pause();
		screen.controller.newIntent(intent);
		resume(screen);
	}

	/**
	 * Brings a paused or stopped screen back to the front.
	 */
	private static void resume(Screen screen) {
		(screen.stopped ? screen.controller.restart() : screen.controller).resume();
		screen.stopped = false;
	}
}
