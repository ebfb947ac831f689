// Stands in for com.google.android.maps.Projection of the Google APIs Maps v1 add-on (maps.jar),
// which no registry serves. Only what ViewMap uses.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/**
	 * Screen position of in, stored in out (or a new Point if out is null).
	 */
	Point toPixels(GeoPoint in, Point out);
}
