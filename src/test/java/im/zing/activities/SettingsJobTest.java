package im.zing.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.JobTest;

/**
 * A job test that goes through Settings, which Home's menu opens.
 */
public abstract class SettingsJobTest extends JobTest {

	/** Opens Settings from Home's menu; it ends when the settings have been fetched. */
	protected Preferences openSettings() {
		shadowOf(device.top()).clickMenuItem(99);
		// Waiting on the preference screen, not just the activity, keeps taps from arriving before
		// the entries exist.
		assertTrue(device.waitFor(() -> device.top() instanceof Preferences && ((Preferences) device.top()).getPreferenceScreen() != null, WAIT));
		return (Preferences) device.top();
	}

	/** Taps the entry of Settings with this key. */
	protected void tap(String key) {
		ListView list = ((Preferences) device.top()).getListView();
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The adapter also holds other items, such as categories. Only a Preference with this
			// key matches.
			if (items.getItem(i) instanceof Preference p && key.equals(p.getKey())) {
				// No row view is passed: the click reaches the preference by its position.
				list.performItemClick(null, i, i);
				// Lets the click's handlers and dialogs run before the caller looks.
				device.run(100);
				return;
			}
		}
		throw new AssertionError("no entry " + key);
	}

	/** Types the text into the entry of Settings with this key, and taps OK. */
	protected void enter(String key, String text) {
		tap(key);
		// android.R.id.edit and button1 are the text field and the OK button of the preference's
		// dialog.
		device.type(android.R.id.edit, text);
		device.click(android.R.id.button1);
	}

	/** Picks the choice with this label in the entry of Settings with this key. */
	protected void choose(String key, String label) {
		tap(key);
		// The choices are the rows of the dialog that the tap opened.
		ListView list = ((AlertDialog) device.dialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(list.getAdapter().getItem(i).toString())) {
				list.performItemClick(null, i, i);
				device.run(100);
				return;
			}
		}
		throw new AssertionError("no choice " + label + " in " + key);
	}

	/** Taps the row, or the button, that shows this text, in the dialog in front or else on the screen. */
	protected void tapText(String text) {
		// An open dialog is searched instead of the screen beneath it.
		View v = find(device.dialog() != null ? device.dialog().getWindow().getDecorView() : device.top().getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("no " + text + " in " + device.texts());
		// Climbs from the matching text to a view that listens for clicks. A ListView row met on
		// the way gets an item click instead.
		for (; !v.hasOnClickListeners(); v = (View) v.getParent()) {
			if (v.getParent() instanceof ListView list) {
				list.performItemClick(v, list.getPositionForView(v), 0);
				device.run(100);
				return;
			}
		}
		v.performClick();
		device.run(100);
	}

	private static View find(View v, String text) {
		// Hidden views and everything under them never match.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView t && t.getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup g)
			for (int i = 0; i < g.getChildCount(); i++)
				if (find(g.getChildAt(i), text) != null)
					return find(g.getChildAt(i), text);
		return null;
	}
}
