package im.zing;

import android.preference.PreferenceActivity;
import android.os.Bundle;

/** Base of the list, preference and tab activities; see cActivity. */
public class cPreferenceActivity extends PreferenceActivity {

	protected cApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As in cActivity, app is ready once super.onCreate returns to the subclass.
		app = ActivityManager.attach(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityManager.resumed(this);
	}
}
