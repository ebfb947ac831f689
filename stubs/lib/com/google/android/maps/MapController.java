// Stands in for com.google.android.maps.MapController of the Google APIs Maps v1 add-on
// (maps.jar), which no registry serves. Only what ViewMap uses.
package com.google.android.maps;

public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	/**
	 * Sets the zoom level, kept within 1..21, and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(21, zoomLevel));
		map.invalidate();
		return map.zoom;
	}
}
