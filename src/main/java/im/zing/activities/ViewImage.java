/*
 * Shows one picture full screen in a PhotoSortrView that the options menu switches between zoom,
 * rotate and stretch modes. The picture comes either from a cached blob named by the "guid" extra
 * or from a file path in "file", which is scaled to the screen width. Cached pictures can also be
 * saved. saveToGallery writes the cached bytes to a timestamped JPEG and connects a
 * MediaScannerConnection, whose two callbacks scan the file and then post success or failure to
 * the Handler for a toast. onResume and onPause load and unload the images held by the view.
 */
package im.zing.activities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import im.zing.R;
import im.zing.cActivity;
import im.zing.utils.BitmapScaler;
import im.zing.utils.ThemedToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.metalev.multitouch.photosortr.PhotoSortrView;

public class ViewImage extends cActivity implements MediaScannerConnection.MediaScannerConnectionClient {
	private PhotoSortrView photoSorter;
	
	/**
	 * The first three ids map in order to setUImode modes 0, 1 and 2.
	 */
	private final int MENU_ZOOM = 0;
	private final int MENU_ROTATE = 1;
	private final int MENU_STRETCH = 2;
	private final int MENU_SAVE = 3;
	
	private final int SAVE_SUCCESS = 1;
	private final int SAVE_FAILED = 2;
	
	private MediaScannerConnection mediaScanner = null;
	/**
	 * guid is set only for pictures loaded from the cache, and it controls whether the save item
	 * is shown. file is written by saveToGallery and read when the scanner connects.
	 */
	private String guid = null;
	private File file = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get intent
		final Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to show, so the activity finishes.
		if(extras == null)
			finish();
		else
		{
			// working bitmap
			Bitmap bm = null;
			if(extras.containsKey("guid"))
			{
				// get guid from extras
				guid = extras.getString("guid");
				
				// load bitmap from cache
				bm = app.cache.getImage("blobs", guid, "icon", false);

				// rotate if needed; a picture not in the cache stays null and is caught below
				if(extras.containsKey("rotation") && bm != null)
				{
					Matrix matrix = new Matrix();
					// The "rotation" int is in degrees. createBitmap with filtering builds a new
					// rotated bitmap with swapped bounds for 90 or 270.
					matrix.postRotate(extras.getInt("rotation"));
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				}
			}else if(extras.containsKey("file")){
				// load bitmap from scaled bitmap class
				try {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// In this branch "rotation" is read as a string and parsed to a float. The
					// scaler's target width is the screen width in pixels.
					bm = new BitmapScaler(new File(extras.getString("file")), dm.widthPixels, extras.containsKey("rotation") ? Float.valueOf(extras.getString("rotation")) : 0).getScaled();
				} catch (IOException e) {
					e.printStackTrace();
					ThemedToast.makeText(this, 
							getString(R.string.settingsStrProfilePictureOutOfMemory), 
							ThemedToast.LENGTH_LONG).show();
					finish();
					return;
				}
				
				// sanity check
				if(bm == null)
				{
					ThemedToast.makeText(this, 
							getString(R.string.imageFileMissing), 
							ThemedToast.LENGTH_LONG).show();
					finish();
					return;
				}
			}else
			{
				// error, requires either guid or file
				finish();
				return;
			}
			
			// if bitmap is null we can't continue
			if(bm == null)
				// image did not load propperly, so we exit
				finish();
			else
			{
				// create view
				photoSorter = new PhotoSortrView(this);
	
				// add image, set view
				photoSorter.addImage(this, bm);
				setContentView(photoSorter);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		photoSorter.loadImages(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		photoSorter.unloadImages();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ZOOM, 0, getString(R.string.MENU_ZOOM));
		menu.add(0, MENU_ROTATE, 0, getString(R.string.MENU_ROTATE));
		menu.add(0, MENU_STRETCH, 0, getString(R.string.MENU_STRETCH));
		menu.add(1, MENU_SAVE, 0, getString(R.string.MENU_SAVE));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Group 1 holds only the save item, so saving is offered only for cached pictures.
		menu.setGroupVisible(1, guid != null);
    	return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		switch(item.getItemId()) {
			case MENU_ZOOM:
				photoSorter.setUImode(this, 0);
				break;
				
			case MENU_ROTATE:
				photoSorter.setUImode(this, 1);
				break;

			case MENU_STRETCH:
				photoSorter.setUImode(this, 2);
				break;
				
			// No break follows, so after saving the call continues into the default case and
			// returns the base class result.
			case MENU_SAVE:
				saveToGallery();
				
			default:
				bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}
	
	private void saveToGallery()
	{
		// bOK becomes true only when both the write and the close succeed. Exceptions are
		// swallowed and reported through SAVE_FAILED.
		boolean bOK = false;
		file = getOutputMediaFile();
		if(file != null)
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(app.cache.getImage("blobs", guid));
			} finally {
				fos.close();
			}
			bOK = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		if(bOK)
		{
			// Connecting is asynchronous. The scan starts in onMediaScannerConnected, which
			// depends on file already being set above.
			mediaScanner = new MediaScannerConnection(app, this);
			mediaScanner.connect();
		}else
			handler.sendEmptyMessage(SAVE_FAILED);
	}

	private File getOutputMediaFile() {
	    File mediaStorageDir = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
	    if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
	        return null;
	    
	    // The name is IMG_ followed by the current time formatted as yyyyMMdd_HHmmss and .jpg,
	    // inside Pictures/<app name> on external storage.
	    return new File(String.format("%s%sIMG_%s.jpg",
	    		mediaStorageDir.getPath(),
	    		File.separator,
	    		new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())));
	}
	
	@Override
	public void onMediaScannerConnected() {
		mediaScanner.scanFile(file.getAbsolutePath(), null);
	}
	
	@Override
	public void onScanCompleted(String path, Uri uri) {
		// A null uri means the scanner did not index the file, which is reported as a failed save.
		mediaScanner.disconnect();
		if(uri != null)
			handler.sendEmptyMessage(SAVE_SUCCESS);
		else
			handler.sendEmptyMessage(SAVE_FAILED);
	}
	
    // handler to display toast of the save result
    final Handler handler = new Handler(){
        // The scanner callbacks post here, so the toasts are shown from the Handler's thread
        // rather than the callback's.
        public void handleMessage(Message msg) {
        	switch(msg.what) {
	            case SAVE_SUCCESS:
	            	ThemedToast.makeText(ViewImage.this, 
	            			getString(R.string.saveToGallerySuccess), 
	            			ThemedToast.LENGTH_LONG).show();
	            	break;
	            	
	            case SAVE_FAILED:
	            	ThemedToast.makeText(ViewImage.this, 
	            			getString(R.string.saveToGalleryFailed), 
	            			ThemedToast.LENGTH_LONG).show();
	            	break;
        	}
        }
    };
}
