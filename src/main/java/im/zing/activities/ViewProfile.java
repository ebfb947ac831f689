/*
 * Shows a contact's profile in a themed dialog that fronts this activity. The contact arrives as a
 * serialized "Contact" extra. onCreate builds the view: an avatar taken from the device address
 * book when the preference allows it, or from the app's image cache otherwise, scaled and clipped
 * to rounded corners. It also fills in a status line and a list whose first row is the contact's
 * number. initProfile then asks the server for more fields through the process manager and appends
 * them to that list on the UI thread. Closing or cancelling the dialog finishes the activity.
 */
package im.zing.activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.utils.DataMap;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewProfile extends cActivity {

	/**
	 * One label/value row of the profile list.
	 */
	protected class ProfileItem {
		String name;
		String value;
	
		protected ProfileItem (String name, String value) {
			this.name = name;
			this.value = value;
		}
		protected ProfileItem () { this(null, null); }
	}
	
	private Contact contact = null;
	
	private ThemedDialog dialog;
	
	private ListView lv;
	/**
	 * Backing list for the adapter; the same instance is handed to ItemAdapter, so appending to it
	 * and notifying the adapter refreshes the rows.
	 */
	private ArrayList<ProfileItem> m_items;
	private ItemAdapter m_adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		
		// contact stays null if the extra is absent.
		if (extras.containsKey("Contact")) {
			contact = (Contact)extras.getSerializable("Contact");
		}		

		// Inflated with the dialog variant of the theme named by the "theme" preference,
		// defaulting to "zing".
		View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.viewprofile, null);
		
		dialog = new ThemedDialog(app, this);
		dialog.setTitle(contact.displayName);
		dialog.setIcon(R.drawable.dialog_info);
		// The back key and the close button both dismiss and finish, so the activity does not stay
		// open without its dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});		
		dialog.setPositiveButton(getString(R.string.dialogCloseButton), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		
		ImageView iv = (ImageView)v.findViewById(R.id.avatar);

		// Show avatar
		if (iv != null) {
			Bitmap bm = null;
			
			// Address-book photos are used only when the "deviceContactPicture" preference is on;
			// it defaults to off.
			if (app.preferences.getBoolean("deviceContactPicture", false)) {
				// Try and get image from Address Book
				try {
					// deviceID must parse as a numeric contact row id; a parse or lookup failure
					// is swallowed by the catch below, leaving bm null so the cache fallback runs.
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.deviceID));
					
				    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
				    
				    if (input != null) {
				    	try {
				    		bm = BitmapFactory.decodeStream(input);
				    	} finally {
				    		// Closes the photo stream even if decoding throws.
				    		input.close();
				    	}
				    }
				} catch (Exception ex) {}
			}
			
			if (bm == null) {
				// If no bitmap (ie: unset), try and get zing.im profile image
				bm = app.cache.getImage("profileStore", contact.contactIconGUID, "profile_none", false);
			}
			
			// TODO: Refactor this out into a utility call that all components can use, and cache it.
			Matrix matrix = new Matrix();
    		// Each axis is scaled by the theme's "newavatar" dimension divided by the source size,
    		// so the result takes that size on both axes.
    		matrix.postScale(Theme.getDimenForTheme(app, "newavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "newavatar") / bm.getHeight());
    		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

			// Draw on a round rect bitmap
    		Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(output);
    		final int color = 0xff424242;
    		final Paint paint = new Paint();
    		final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
    		final RectF rectF = new RectF(rect);
    		final float roundPx = 4.0f;
    		paint.setAntiAlias(true);
    		// Clears the canvas to fully transparent so the cut-off corners stay see-through.
    		canvas.drawARGB(0, 0, 0, 0);
    		paint.setColor(color);
    		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    		canvas.drawBitmap(bm, rect, rect, paint);
			
			iv.setImageBitmap(output);
		}
		dialog.setTitle(contact.displayName);
			
		// Show status / OnZing identifier
		TextView tv = (TextView)v.findViewById(R.id.txtStatus);
		if (tv != null) {
			
			// A non-empty status is shown in quotes; otherwise the contact name is shown.
			if (contact.statusMessage != null && contact.statusMessage.length() > 0) {
				tv.setText("\"" + contact.statusMessage + "\"");
			} else {
				tv.setText(contact.contactName);
			}
		}
		
		// For really low resolutions, marquee the status message text
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Below 400 pixels of screen height the status becomes a single line that scrolls
		// endlessly (repeat limit -1).
		if (dm.heightPixels < 400)
		{
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tv.setMarqueeRepeatLimit(-1);
		}

		m_items = new ArrayList<ProfileItem>();
		// The number row is shown at once, before any server data arrives.
		m_items.add(new ProfileItem(getString(R.string.profileNumber), contact.contactNumber));
	
		m_adapter = new ItemAdapter(this, R.layout.profilerow, m_items);
		
		lv = (ListView)v.findViewById(android.R.id.list);
		lv.setAdapter(m_adapter);
		lv.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		dialog.setContentView(v, true);
		// The dialog is shown before the profile request, so extra rows appear when the response
		// comes back.
		dialog.show();
		
		// Use the ID of the contact to get the details
		initProfile();
	}

	private void initProfile() {
		HashMap<String, Object> args = new HashMap<String, Object>();
		// The server expects the contact id as a string under "id".
		args.put("id", String.valueOf(contact.contactID));
		
		app.process.AddProcess(C.AdvancedService, C.Advanced.GetProfile, args,  new ProcessManager.ProcessListener() {
			public void OnResponse(ProcessManager.ProcessResponseArgs args) {
				// Rows are collected into tmp first and only added to m_items inside
				// runOnUiThread, because the adapter's data must change on the UI thread.
				HashMap<String, Object> rtn = args.getArgs();
				final ArrayList<ProfileItem> tmp = new ArrayList<ProfileItem>();
				if (rtn.containsKey("Profile")) {
					DataMap dm = (DataMap)rtn.get("Profile");
					for(int i = 0; i < dm.count(); i++) {
						// String fields are kept only when non-empty. Date fields must hold a
						// numeric epoch value, which getTimeFromEpoch formats. Entries of any
						// other type are skipped.
						if (dm.item(i, "Type").equals("string")) {
							if (dm.item(i, "Value").length() > 0) {
								tmp.add(new ProfileItem(dm.item(i, "Name"), dm.item(i, "Value")));
							}
						} else if (dm.item(i, "Type").equals("date")) {
							tmp.add(new ProfileItem(dm.item(i, "Name"), app.getTimeFromEpoch(Long.parseLong(dm.item(i, "Value")))));
						}
					}
				}
				
				// Update on UI Thread
				runOnUiThread(new Runnable() {
				    public void run() {
						// Server rows go after the number row; notifying the adapter redraws the
						// list.
						m_items.addAll(tmp);
						m_adapter.notifyDataSetChanged();
				    }
				});
			}
			
			public void OnError(ProcessManager.ProcessErrorArgs args) {
				// TODO: Handle error... ?
			}
		});
	}

    /**
     * Adapter over the same list as m_items; an item's id is its position.
     */
    private class ItemAdapter extends ArrayAdapter<ProfileItem> {
			private ArrayList<ProfileItem> items;
			
			@Override
			public boolean hasStableIds(){ return true; }
			
	        public ItemAdapter(Context context, int textViewResourceId, ArrayList<ProfileItem> items) {
	                super(context, textViewResourceId, items);
	                this.items = items;
	        }

	        @Override
	        public int getCount() { return items.size(); }
	        
			public ProfileItem getItem(int position) { return items.get(position); }
			
	        @Override
	        public int getPosition (ProfileItem item){
	        	return items.indexOf(item);
	        }
			public long getItemId(int position) { return position; }
			
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	View v = convertView;

	        	// Create view to return
	        	// If no view passed (creating new) inflate row layout
	        	if (v == null) {
						try {
							v = View.inflate(new ContextThemeWrapper(ViewProfile.this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.profilerow, null);
						} catch (NullPointerException ex) {
							v = View.inflate(ViewProfile.this, R.layout.profilerow, null);
						}
	        	}
	               
                // Check there are items
                if(items != null) {
                    ProfileItem item = items.get(position);
                    
                    if (item != null) {
                    	TextView tt = (TextView) v.findViewById(R.id.lblName);
                    	TextView bt = (TextView) v.findViewById(R.id.lblValue);
                    	
                    	// Each row's labels are set only if the layout contains them.
                    	if (tt != null) tt.setText(item.name);
                        if (bt != null) bt.setText(item.value);
                    }
                }

                // Return a valid view
                return v;
	        }
	 }
}
