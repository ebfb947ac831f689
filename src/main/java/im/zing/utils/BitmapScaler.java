package im.zing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapScaler {

	private final Bitmap scaled;

	/**
	 * Decodes file sampled down to about targetSize px on its longer side, scales it to at most
	 * targetSize and rotates it by rotationDegrees. A missing file gives no picture (null); any
	 * other failure, out of memory included, is an IOException.
	 */
	public BitmapScaler(File file, int targetSize, float rotationDegrees) throws IOException {
		if (!file.exists()) {
			scaled = null;
			return;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		// First pass reads only the size; no pixels are decoded.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		if (o.outWidth <= 0 || o.outHeight <= 0)
			throw new IOException("cannot decode " + file);

		// largest power of two that keeps the longer side at or above targetSize
		int longer = Math.max(o.outWidth, o.outHeight);
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		// Example: longer side 4000, target 500: 2, 4 and 8 keep 2000, 1000 and 500, and 16 would
		// give 250, so inSampleSize is 8. A targetSize of 0 or less decodes at full size.
		while (targetSize > 0 && longer / (o.inSampleSize * 2) >= targetSize)
			o.inSampleSize *= 2;

		try {
			Bitmap bm = BitmapFactory.decodeFile(file.getPath(), o);
			if (bm == null)
				throw new IOException("cannot decode " + file);
			// s is never above 1, so small pictures are not enlarged; a 700-pixel decode with
			// target 500 gives s of about 0.714.
			float s = targetSize > 0 ? Math.min(1f, (float) targetSize / Math.max(bm.getWidth(), bm.getHeight())) : 1f;
			Matrix m = new Matrix();
			m.postScale(s, s);
			// Rotation is applied after the scale, about the origin; createBitmap places the
			// result in its own bounds.
			m.postRotate(rotationDegrees);
			scaled = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			// createBitmap can return bm itself, so bm is recycled only when a new bitmap was
			// made.
			if (scaled != bm)
				bm.recycle();
		} catch (OutOfMemoryError e) {
			// Turned into an IOException so callers handle memory like any other decode failure.
			throw new IOException("out of memory decoding " + file);
		}
	}

	public Bitmap getScaled() {
		return scaled;
	}

	/**
	 * Copies the content at uri (a cloud gallery image, say) to Pictures/fileName on external
	 * storage, where ChatWindow reads it again, and decodes it. Returns null on any failure.
	 */
	public static Bitmap downloadBitmap(Context c, String fileName, Uri uri) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
		File file = new File(dir, fileName);
		try {
			dir.mkdirs();
			try (InputStream in = c.getContentResolver().openInputStream(uri);
					OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end, which ends the copy.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			}
			// Decoded at full size, without the sampling of the constructor.
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Circular crop of b: a square of b's shorter side, transparent outside the circle.
	 */
	public static Bitmap scaleCircle(Bitmap b) {
		int size = Math.min(b.getWidth(), b.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		// Centres the square: a 300×200 bitmap gives size 200 and shifts the shader 50 pixels
		// left.
		m.setTranslate(-(b.getWidth() - size) / 2f, -(b.getHeight() - size) / 2f);
		shader.setLocalMatrix(m);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setShader(shader);
		// The new ARGB_8888 bitmap starts transparent, so only the circle gets pixels.
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, p);
		return out;
	}
}
