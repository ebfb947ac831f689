// Stands in for com.google.android.maps.MapView of the Google APIs Maps v1 add-on (maps.jar),
// which no registry serves. Only what ViewMap uses. It shows no map tiles, only its overlays,
// placed with the center in the middle of the view and a linear scale of 256 * 2^zoom px per
// 360 degrees.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = getWidth() / 2 + Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale());
			out.y = getHeight() / 2 - Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale());
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// pixels per microdegree
	private float scale() {
		return (float) (256 * Math.pow(2, zoom) / 360e6);
	}

	public void setBuiltInZoomControls(boolean on) {
		// no zoom buttons in this stand-in
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Overlays get only the shadow=false pass here; the add-on's MapView first draws each
		// overlay with shadow true as well.
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false, getDrawingTime());
	}

	/**
	 * A tap goes to the overlays, topmost first, until one takes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = new GeoPoint(
					center.getLatitudeE6() - Math.round((e.getY() - getHeight() / 2f) / scale()),
					center.getLongitudeE6() + Math.round((e.getX() - getWidth() / 2f) / scale()));
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).onTap(p, this))
					break;
		}
		return true;
	}
}
