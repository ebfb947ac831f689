// Stands in for com.google.android.maps.Overlay of the Google APIs Maps v1 add-on (maps.jar),
// which no registry serves. Only what ViewMap uses.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over a MapView. By default it draws nothing and ignores taps.
 */
public abstract class Overlay {

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
