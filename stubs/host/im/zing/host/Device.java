package im.zing.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A stand-in for the phone, under Robolectric: it starts the app from its launcher, starts each
 * activity the app starts (as started by the activity in front), hands a finished activity's
 * result back to the one that asked for it, runs the main looper, and reads the screen as text
 * or as a picture. Tests and the start command (Start) use it.
 */
public class Device {

	private static class Screen {
		ActivityController<? extends Activity> controller;
		int requestCode;
	}

	private final ArrayDeque<Screen> screens = new ArrayDeque<Screen>();

	/**
	 * The phone's contacts: an empty phone book.
	 */
	public static class PhoneBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return new MatrixCursor(projection != null ? projection : new String[0]);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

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
	 * Starts the app as its launcher icon does, on a phone with a South African SIM.
	 */
	public static Device launch() {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("za");
		Device device = new Device();
		device.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("im.zing", "im.zing.activities.Home"), -1);
		return device;
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) {
		Screen caller = screens.peek();
		if (caller != null)
			caller.controller.pause();
		Screen screen = new Screen();
		try {
			screen.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		screen.requestCode = requestCode;
		screens.push(screen);
		screen.controller.setup();
		if (caller != null)
			caller.controller.stop();
	}

	/**
	 * Runs the main looper and the activity changes it asks for, once.
	 */
	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Screen top = screens.peek();
		if (top == null)
			return;
		ShadowActivity shadow = shadowOf(top.controller.get());
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		if (started != null && started.intent.getComponent() != null) {
			start(started.intent, started.requestCode);
		} else if (top.controller.get().isFinishing()) {
			screens.pop();
			top.controller.pause();
			Screen caller = screens.peek();
			if (caller != null) {
				if (top.requestCode >= 0)
					shadowOf(caller.controller.get()).callOnActivityResult(top.requestCode, shadow.getResultCode(), shadow.getResultIntent());
				caller.controller.restart().resume();
			}
			top.controller.stop().destroy();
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
		if (shadowOf(top()).isTaskMovedToBack())
			screens.peek().controller.pause().stop();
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
}
