/*
 * Shows one destination on a map, centred and marked with a pin, and lets the user start
 * turn-by-turn navigation there. onCreate reads the "lat" and "long" extras as integer
 * microdegrees into ptDest and closes the activity if either is missing. It then centres and zooms
 * the map and installs a single pin overlay. The options menu item and the context menu, which
 * opens when the overlay is tapped, both call route(). route() hands ptDest to an external
 * navigation app through an ACTION_VIEW intent.
 */
package im.zing.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import im.zing.R;
import im.zing.cApplication;

import java.util.List;

public class ViewMap extends MapActivity {
	
	private MapView mapView;
	private cMapOverlay destOverlay;
	private List<Overlay> overlays;
	/**
	 * Shared item id for the options menu entry and the context menu entry; onOptionsItemSelected
	 * dispatches on it.
	 */
	private final int ROUTE = 66;
	/**
	 * Destination in microdegrees, set once in onCreate and read later by the overlay and by
	 * route().
	 */
	private GeoPoint ptDest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cApplication app = (cApplication)getApplicationContext();
		// Registers this activity as current with the application's manager; skipped when either
		// object is null.
		if (app != null && app.activitymanager != null) app.activitymanager.setCurrentActivity(this);
		
		setContentView(R.layout.mapview);

		Bundle extras = getIntent().getExtras();
		// Without extras there is no destination, so the activity closes; the return keeps the
		// later lines from reading a null bundle.
		if (extras == null) {
			finish();
			return;
		}

		// Both coordinates are required; a missing one would otherwise silently read as 0.
		if (!extras.containsKey("long") || !extras.containsKey("lat")) {
			finish();
			return;
		}
		
		// GeoPoint takes latitude first, in millionths of a degree, so 51500000 means 51.5°.
		ptDest = new GeoPoint(extras.getInt("lat"), extras.getInt("long"));
		
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);	

		overlays = mapView.getOverlays();

		MapController controller = mapView.getController();
		controller.setCenter(ptDest);
		controller.setZoom(18);
		
		overlays = mapView.getOverlays();
		// Clear any existing overlays
		overlays.clear();

		// After the clear, this pin is the only overlay on the map.
		destOverlay = new cMapOverlay(ptDest);
		overlays.add(destOverlay);
		
		mapView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.setHeaderTitle(getString(R.string.actions));
                    MenuItem m = menu.add(0, ROUTE, 0, getString(R.string.routeHere));
                    m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
                            public boolean onMenuItemClick(MenuItem item) {
                            	route();
                                // Returning false leaves the click unconsumed, so normal
                                // context-item dispatch still proceeds after route() runs.
                                return false;
                        }
                    });
            }
		});
    }
	
	/**
	* This class handles the overlay item that will allow us to
	* draw our marker and perform the action when the user clicks
	* on the current overlay Item
	*/
	private class cMapOverlay extends Overlay {
	    private GeoPoint point = null;

		public cMapOverlay(GeoPoint pt) {
	    	point = pt;
	    }

	    @Override
	    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
	        super.draw(canvas, mapView, shadow, when);
	        Point screenPts = new Point();
	        // Converts the stored point to screen pixels with the current projection, so the pin
	        // follows panning and zooming; the bitmap's top-left corner sits on that pixel.
	        mapView.getProjection().toPixels(point, screenPts);
	        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin);
			canvas.drawBitmap(bm, screenPts.x, screenPts.y, null);
	        return true;
	    }
	   
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) 
		{
			// The tapped point p is ignored, so any tap reaching this overlay opens the route
			// menu; returning true consumes the tap.
			openContextMenu(mapView);
			return true;
		}
	}
    
	/**
	 * Required by MapActivity; false because no route line is drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Order 100 places the entry after lower-ordered items.
		menu.add(0, ROUTE, 100, getString(R.string.routeHere)).setIcon(android.R.drawable.ic_menu_compass);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case ROUTE:
				route();
				return true;
		}
		// Ids other than ROUTE fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	private void route() {
		// Divides each microdegree value by 1E6 to get decimal degrees, e.g. 51500000 and -127500
		// give "google.navigation:q=51.5,-0.1275".
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("google.navigation:q=" + Double.toString(ptDest.getLatitudeE6() / 1E6) + "," + Double.toString(ptDest.getLongitudeE6() / 1E6))));
	}
}
