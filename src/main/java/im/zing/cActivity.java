package im.zing;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's activities: sets app, starts the interface when it is not running (Home's
 * resetAllSettings drops it before Init starts), and records the activity in front.
 */
public class cActivity extends Activity {

	protected cApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so app is set before a subclass's onCreate goes on past its
		// super call.
		app = ActivityManager.attach(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this activity as the one in front whenever it comes back.
		ActivityManager.resumed(this);
	}
}
