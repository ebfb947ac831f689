package im.zing.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview. The activity owns the camera and releases it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Not released here; CameraCapture.onPause releases the camera.
	 */
	private final Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// No surface yet: nothing to preview on.
		if (holder.getSurface() == null)
			return;
		try {
			// The preview is stopped before the display is set again; stopping when not previewing
			// may throw and is ignored.
			mCamera.stopPreview();
		} catch (Exception ignore) {
			// not previewing yet
		}
		startPreview(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// nothing: CameraCapture.onPause releases the camera
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception ignore) {
			// camera released or busy: no preview
		}
	}
}
