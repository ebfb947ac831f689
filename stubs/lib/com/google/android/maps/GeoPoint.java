// Stands in for com.google.android.maps.GeoPoint of the Google APIs Maps v1 add-on (maps.jar),
// which no registry serves. Only what ViewMap uses.
package com.google.android.maps;

/**
 * A position in microdegrees.
 */
public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
