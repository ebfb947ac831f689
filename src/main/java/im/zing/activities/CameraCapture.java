/*
 * Captures a single photo and returns its content Uri to the calling activity. onCreate opens the
 * camera and attaches a CameraPreview, and onResume reopens the camera after onPause has released
 * it. Two sensor listeners keep the camera's rotation parameter in line with how the device is
 * held. A button click stops the sensors and takes the picture; mPicture writes the JPEG to
 * external storage, the media scanner indexes it, and onScanCompleted posts to handler, which sets
 * the result and finishes. The file field carries the saved path from the picture callback to the
 * scanner callbacks.
 */
package im.zing.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import im.zing.R;
import im.zing.cActivity;
import im.zing.utils.CameraPreview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraCapture extends cActivity implements MediaScannerConnection.MediaScannerConnectionClient, SensorEventListener {
  
  /**
   * Message codes for handler; CAPTURE_OK messages carry the Uri under the "uri" key.
   */
  private final int CAPTURE_OK = 1;
  private final int CAPTURE_FAILED = 2;
  private MediaScannerConnection mediaScanner = null;
  /**
   * Written by mPicture before the scanner connects and read in onMediaScannerConnected, so it
   * must be set before connect is called.
   */
  private File file = null;
  private Camera mCamera;
  private CameraPreview mPreview;
  private FrameLayout flPreview;
  private Sensor sensorAccel = null;
  private Sensor sensorMag = null;
  /**
   * Latest readings from each sensor. They start zeroed, and while either array is still zero
   * getRotationMatrix returns false, so no rotation is applied until both sensors have reported.
   */
  private float[] accelValues = new float[3];
  private float[] magValues = new float[3];
  /**
   * True when the display reported rotation 0 at creation; onSensorChanged uses it to shift the
   * computed angle by 90 degrees and to swap the orientation label.
   */
  private boolean bLandscape = false;
  @Override
  public void onPause() {
    super.onPause();
    if (mCamera != null) {
      mCamera.release();
      mCamera = null;
    }
    SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
    sm.unregisterListener(this);
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.camera_preview);
    sensorAccel = ((SensorManager)getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    sensorMag = ((SensorManager)getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    try {
      mCamera = Camera.open();
    }
    catch (Exception e) {
      // If the camera cannot be opened, no preview or button handler is set up here; onResume then
      // tries to open it again.
      return;
    }
    if (mCamera == null)
      return;
    int naturalRotation = 0;
    Display d = getWindowManager().getDefaultDisplay();
    // getOrientation is the older API and is the value kept when the reflective getRotation lookup
    // below fails, in which case the exceptions are only printed.
    naturalRotation = d.getOrientation();
    bLandscape = naturalRotation == Surface.ROTATION_0;
    try {
      Method m = Display.class.getMethod("getRotation", new Class<?>[] {null});
      try {
        naturalRotation = (Integer)m.invoke(d, new Object[] {null});
        bLandscape = naturalRotation == Surface.ROTATION_0;
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
      
    } catch (SecurityException e1) {
      e1.printStackTrace();
    } catch (NoSuchMethodException e1) {
      e1.printStackTrace();
    }
    // Auto focus and auto flash are set only when they are listed as supported. A null mode list,
    // which a camera without flash returns, lands in the empty catch and skips any setting after
    // it.
    Camera.Parameters params = mCamera.getParameters();
    try {
      if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO))
        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
    } catch (NullPointerException e) {
    }
    mCamera.setParameters(params);
    mPreview = new CameraPreview(this, mCamera);
    flPreview = (FrameLayout)findViewById(R.id.camera_preview);
    Button captureButton = (Button)findViewById(R.id.button_capture);
    captureButton.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_camera, 0, 0, 0);
    captureButton.setOnClickListener(
        new View.OnClickListener() {
            public void onClick(View v) {
              // Sensors are unregistered before capture so the rotation parameters stop changing
              // while the picture is taken.
              SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
              sm.unregisterListener(CameraCapture.this);
                // get an image from the camera
                mCamera.takePicture(null, null, mPicture);
            }
        }
    );
    flPreview.addView(mPreview);
  }
  @Override
  public void onResume() {
    super.onResume();
    try {
      // Rebuilds only when onPause released the camera, and the new preview replaces the old one
      // in the frame. Any exception, including a failed open, cancels and finishes the activity.
      if (mCamera == null) {
        mCamera = Camera.open();
        mPreview = new CameraPreview(this, mCamera);;
        flPreview.removeAllViews();
        flPreview.addView(mPreview);
      }
    }
    catch (Exception e) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
    // Both sensors feed onSensorChanged at normal rate until onPause or the capture click
    // unregisters them.
    sm.registerListener(this, sensorAccel, SensorManager.SENSOR_DELAY_NORMAL);
    sm.registerListener(this, sensorMag, SensorManager.SENSOR_DELAY_NORMAL);
  }
  /**
   * JPEG callback: writes the bytes to a new file, then hands the file to the media scanner. Any
   * failure before the scan sends CAPTURE_FAILED, so the activity finishes as cancelled.
   */
  private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

    public void onPictureTaken(byte[] data, Camera camera) {
      boolean bOK = false;
      file = getOutputMediaFile();
      if (file == null) {
        handler.sendEmptyMessage(CAPTURE_FAILED);
        return;
      }
      FileOutputStream fos;
      try {
        fos = new FileOutputStream(file);
        try {
          fos.write(data);
        } finally {
          fos.close();
        }
        bOK = true;
      } catch (FileNotFoundException e) {
          
      } catch (IOException e) {
      }
      if (bOK) {
        // The flow continues in onMediaScannerConnected and then onScanCompleted.
        mediaScanner = new MediaScannerConnection(app, CameraCapture.this);
        mediaScanner.connect();
      }
      else
        handler.sendEmptyMessage(CAPTURE_FAILED);
    }
  };
  /**
   * Builds Pictures/<app name>/IMG_<yyyyMMdd_HHmmss>.jpg on external storage, creating the
   * directory when it is missing and returning null if that fails. Two captures in the same second
   * get the same name.
   */
  private File getOutputMediaFile() {
    File mediaStorageDir = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), getString(R.string.app_name));

    // Create the storage directory if it does not exist
    if (!mediaStorageDir.exists()){
        if (!mediaStorageDir.mkdirs()){
            return null;
        }
    }

    // Create a media file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    return new File(String.format("%s%sIMG_%s.jpg", mediaStorageDir.getPath(), File.separator, timeStamp));
  }
  /**
   * Brings results back to the thread that created the activity, since the scanner callbacks may
   * arrive on another thread; both cases end the activity.
   */
  final Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      Bundle b = msg.getData();
      switch (msg.what) {
        case CAPTURE_OK:
          setResult(RESULT_OK, new Intent().setData((Uri)b.getParcelable("uri")));
          finish();
          break;
        case CAPTURE_FAILED:
          setResult(RESULT_CANCELED);
          finish();
          break;
      }
    }
  };

  public void onMediaScannerConnected() {
    // A null MIME type lets the scanner infer the type from the .jpg extension.
    mediaScanner.scanFile(file.getAbsolutePath(), null);
  }
  /**
   * Prefers the scanner's content Uri. When that is null but the path is known, a file Uri for the
   * path is returned instead; with neither, the capture is reported as failed.
   */
  public void onScanCompleted(String path, Uri uri) {
    mediaScanner.disconnect();
    if (uri != null) {
      Bundle b = new Bundle();
      b.putParcelable("uri", uri);
      Message msg = new Message();
      msg.what = CAPTURE_OK;
      msg.setData(b);
      handler.sendMessage(msg);
    }
    else if (path != null) {
      Bundle b = new Bundle();
      b.putParcelable("uri", Uri.fromFile(new File(path)));
      Message msg = new Message();
      msg.what = CAPTURE_OK;
      msg.setData(b);
      handler.sendMessage(msg);
    }
    else {
      handler.sendEmptyMessage(CAPTURE_FAILED);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
  @Override
  public void onSensorChanged(SensorEvent event) {
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        accelValues = event.values.clone();
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        magValues = event.values.clone();
        break;
      default:
        break;
    }
    // The angle follows whichever accelerometer axis has the larger magnitude: x=0.5, y=-9.8 gives
    // 270, and x=9.8, y=0.5 gives 0. Equal magnitudes leave it at 0.
    float[] R = new float[9];
    float[] out = new float[3];
    if (SensorManager.getRotationMatrix(R, null, accelValues, magValues)) {
      SensorManager.getOrientation(R, out);
      int orientation = 0;
      if (Math.abs(accelValues[1]) > Math.abs(accelValues[0])) {
        if (accelValues[1] < 0)
          orientation = 270;
        else
          orientation = 90;
      }
      else if (Math.abs(accelValues[0]) > Math.abs(accelValues[1])) {
        if (accelValues[0] > 0)
          orientation = 0;
        else
          orientation = 180;
      }
      if (mCamera != null) {
        try {
          Camera.Parameters p = mCamera.getParameters();
          // With bLandscape the angle is shifted back 90 degrees, wrapping -90 to 270; for
          // example, 0 becomes 270 and 90 becomes 0.
          if (bLandscape) {
            orientation -= 90;
            if (orientation == -90)
              orientation = 270;
          }
          // Sets the camera "rotation" parameter and an "orientation" label. An angle of 0 or 180
          // is labelled landscape when bLandscape is false and portrait when it is true; other
          // angles get the opposite label.
          p.set("rotation", orientation);
          if (!bLandscape) {
            boolean bIsPortrait = orientation == 0 || orientation == 180;
            p.set("orientation", bIsPortrait ? "landscape" : "portrait");
          }
          else {
            boolean bIsPortrait = orientation == 0 || orientation == 180;
            p.set("orientation", bIsPortrait ? "portrait" : "landscape");
          }
          // Failures while setting parameters are ignored, so a camera rejecting them does not
          // stop sensor handling.
          mCamera.setParameters(p);
        }
        catch (Exception e) {
          
        }
      }
    }
  }
}
