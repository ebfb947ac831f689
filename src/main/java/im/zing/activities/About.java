/*
 * Shows the app's version name, read from the package manager for the app's own package, in the
 * about screen's version field; if the lookup fails, the field keeps what the layout gives it.
 */
package im.zing.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;

/**
 * Shows the app's version.
 */
public class About extends cActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			((TextView) findViewById(R.id.strAboutVer)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {}
	}
}
