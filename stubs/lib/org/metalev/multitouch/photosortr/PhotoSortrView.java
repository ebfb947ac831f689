// Stands in for the customised PhotoSortrView (from the android-multitouch-controller PhotoSortr
// demo) that ViewImage uses; no registry serves it. Written afresh with only what ViewImage calls.
package org.metalev.multitouch.photosortr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows bitmaps centred and scaled to fit. One finger moves an image; two fingers move it and,
 * by the mode set with setUImode, zoom (0), rotate (1) or stretch (2) it.
 */
public class PhotoSortrView extends View {

	private static class Img {
		final Bitmap bm;
		boolean placed;
		float cx, cy, sx, sy, angle, fit;

		Img(Bitmap bm) {
			this.bm = bm;
		}
	}

	private final ArrayList<Img> images = new ArrayList<Img>();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean loaded;
	private int mode;

	// the image being handled, its cx, cy, sx, sy, angle and the fingers when the gesture (re)started
	private Img active;
	private float[] from;
	private float[] start;

	public PhotoSortrView(Context context) {
		super(context);
	}

	public void addImage(Context context, Bitmap bm) {
		images.add(new Img(bm));
		invalidate();
	}

	public void loadImages(Context context) {
		loaded = true;
		invalidate();
	}

	public void unloadImages() {
		loaded = false;
		active = null;
		invalidate();
	}

	public void setUImode(Context context, int mode) {
		this.mode = mode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!loaded || getWidth() == 0 || getHeight() == 0)
			return;
		for (Img i : images) {
			if (!i.placed) {
				i.fit = Math.min((float) getWidth() / i.bm.getWidth(), (float) getHeight() / i.bm.getHeight());
				i.sx = i.sy = i.fit;
				i.cx = getWidth() / 2f;
				i.cy = getHeight() / 2f;
				i.placed = true;
			}
			canvas.save();
			canvas.translate(i.cx, i.cy);
			canvas.rotate(i.angle);
			canvas.scale(i.sx, i.sy);
			canvas.drawBitmap(i.bm, -i.bm.getWidth() / 2f, -i.bm.getHeight() / 2f, paint);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				active = loaded ? hit(e.getX(), e.getY()) : null;
				anchor(e, -1);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				anchor(e, -1);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				anchor(e, e.getActionIndex());
				break;
			case MotionEvent.ACTION_MOVE:
				move(e);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				active = null;
				break;
		}
		return true;
	}

	// topmost placed image under (x, y), else the topmost placed image; brought to the front
	private Img hit(float x, float y) {
		Img found = null;
		for (int k = images.size() - 1; k >= 0 && found == null; k--) {
			Img i = images.get(k);
			double a = Math.toRadians(-i.angle), dx = x - i.cx, dy = y - i.cy;
			double lx = (dx * Math.cos(a) - dy * Math.sin(a)) / i.sx;
			double ly = (dx * Math.sin(a) + dy * Math.cos(a)) / i.sy;
			if (i.placed && Math.abs(lx) <= i.bm.getWidth() / 2f && Math.abs(ly) <= i.bm.getHeight() / 2f)
				found = i;
		}
		if (found == null && !images.isEmpty() && images.get(images.size() - 1).placed)
			found = images.get(images.size() - 1);
		if (found != null) {
			images.remove(found);
			images.add(found);
		}
		return found;
	}

	// midpoint x, y, spread dx, dy and count (1 or 2) of the first two pointers other than skip
	private static float[] fingers(MotionEvent e, int skip) {
		int a = skip == 0 ? 1 : 0;
		int b = a + 1 == skip ? a + 2 : a + 1;
		boolean two = b < e.getPointerCount();
		float x = e.getX(a), y = e.getY(a);
		float dx = two ? e.getX(b) - x : 0, dy = two ? e.getY(b) - y : 0;
		return new float[] { x + dx / 2, y + dy / 2, dx, dy, two ? 2 : 1 };
	}

	private void anchor(MotionEvent e, int skip) {
		if (active == null)
			return;
		start = fingers(e, skip);
		from = new float[] { active.cx, active.cy, active.sx, active.sy, active.angle };
	}

	private void move(MotionEvent e) {
		if (active == null)
			return;
		float[] now = fingers(e, -1);
		if (now[4] != start[4]) {
			anchor(e, -1);
			return;
		}
		Img i = active;
		i.cx = from[0] + now[0] - start[0];
		i.cy = from[1] + now[1] - start[1];
		if (now[4] == 2) {
			if (mode == 0) {
				float f = spread(now[2], now[3]) / spread(start[2], start[3]);
				i.sx = clamp(i, from[2] * f);
				i.sy = clamp(i, from[3] * f);
			} else if (mode == 1) {
				i.angle = from[4] + (float) Math.toDegrees(Math.atan2(now[3], now[2]) - Math.atan2(start[3], start[2]));
			} else {
				i.sx = clamp(i, from[2] * spread(now[2], 0) / spread(start[2], 0));
				i.sy = clamp(i, from[3] * spread(0, now[3]) / spread(0, start[3]));
			}
		}
		invalidate();
	}

	// finger distance, at least 20 px so near-touching fingers do not blow the scale up
	private static float spread(float dx, float dy) {
		return Math.max(20f, (float) Math.hypot(dx, dy));
	}

	private static float clamp(Img i, float s) {
		return Math.max(i.fit / 4, Math.min(i.fit * 8, s));
	}
}
