// Stands in for com.google.android.maps.MapActivity of the Google APIs Maps v1 add-on (maps.jar),
// which no registry serves. Only what ViewMap uses.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
