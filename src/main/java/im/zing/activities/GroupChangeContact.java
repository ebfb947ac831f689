/*
 * Lets the user edit which contacts belong to a group: the Group passed in the "Group" extra is
 * shown in a themed dialog with a checkbox list of all the app's contacts, sorted by name. Ticks
 * live in checkedStates, keyed by contact ID; they start from the group's current members and flip
 * on row or checkbox taps, while the text filter only narrows which rows the adapter shows.
 * Pressing OK calls changeGroupContacts, which sends the ticked and unticked ID lists to the
 * profile service. The reply goes through handler, which finishes the activity with a result code.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.data.Group;
import im.zing.utils.DataMap;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class GroupChangeContact extends cActivity
{
	private Group group;
	private ThemedDialog dialog;
	
	/**
	 * The full contact list, sorted by name; filtering always searches this list, while the
	 * adapter displays its own, possibly narrowed, items list.
	 */
	private ArrayList<Contact> m_contacts;
	private ContactAdapter m_adapter; 
	/**
	 * PROGRESS_DIALOG is only an onCreateDialog id; SUCCESS, FAILED and NO_UPDATE are handler
	 * message codes, so the value 0 shared with no message code never clashes.
	 */
	private final int PROGRESS_DIALOG = 0;
	private final int SUCCESS = 1;
	private final int FAILED = 2;
	private final int NO_UPDATE = 3;
	private InputMethodManager imm;
	private EditText et = null;
	private TextView tv = null;
	private ListView lv;
	/**
	 * Desired membership per contact ID. It is kept outside the rows so ticks survive filtering
	 * and view recycling, and it is read back by changeGroupContacts.
	 */
	private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
	/**
	 * Hides the no-results label when the filter is empty and redraws the list; it is run once
	 * after the dialog content is set.
	 */
	private Runnable updateList = new Runnable() {

		@Override
		public void run() {
			if(et.getText().toString().length() == 0)
				tv.setVisibility(View.GONE);
			m_adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Created on the UI thread during construction, so the service callbacks' messages set the
	 * result and finish the activity on that thread.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SUCCESS:
					Intent i = new Intent();
					i.putExtra("group", group.groupName);
					setResult(RESULT_OK, i);
					GroupChangeContact.this.finish();
					break;
				case FAILED:
					GroupChangeContact.this.setResult(RESULT_CANCELED);
					GroupChangeContact.this.finish();
					break;
				// Routing through onBackPressed makes an unchanged selection report
				// RESULT_FIRST_USER, the same code as a cancel.
				case NO_UPDATE:
					GroupChangeContact.this.onBackPressed();
					break;
			}
		}
	};
	

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a "Group" extra the activity closes at once with RESULT_CANCELED and builds no
		// dialog.
		if((getIntent().getExtras() == null) || !getIntent().getExtras().containsKey("Group")) {
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
		else
		{
			group = (Group)getIntent().getExtras().getSerializable("Group");
			m_contacts = app.getAllContacts();
			dialog = new ThemedDialog(app, this);
			dialog.setIcon(R.drawable.dialog_info);
			dialog.setTitle(String.format(getString(R.string.changeMembersFor),group.groupName));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancelled dialog reports RESULT_FIRST_USER, keeping it distinct from
					// RESULT_CANCELED, which marks a failure.
					setResult(RESULT_FIRST_USER);
					GroupChangeContact.this.finish();
				}
			});
			
			// With no contacts the dialog shows only a message, with no list and no OK button, so
			// m_adapter, et and tv stay null; onResume checks et for this case.
			if(m_contacts.size() == 0)
				dialog.setMessage(R.string.contactNoContacts);
			else
			{
				Collections.sort(m_contacts, new Contact().new ContactNameComparable());
				m_adapter = new ContactAdapter(this, R.layout.contactrow_check, m_contacts);

				// Every contact gets an entry before any row binds, because getView and
				// changeGroupContacts unbox checkedStates.get(...) and a missing key would give
				// null.
				for(Contact c : m_contacts)
					checkedStates.put(c.contactID,group.isContact(c));

				View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.groupcontactslist, null);

				lv = (ListView)v.findViewById(android.R.id.list);
				lv.setAdapter(m_adapter);

				dialog.setPositiveButton(getString(R.string.dialogOKButton), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						changeGroupContacts();
					}
				});

				tv = (TextView) v.findViewById(R.id.txtFilterNoResults);
				et = (EditText) v.findViewById(R.id.txtFilter);
				et.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) { }
			
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) { }
			
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						
						// The clear icon appears on the right only while there is text; the touch
						// listener below finds it by that right-hand slot.
						if(s.length() > 0)
						{
							et.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, "search"), null,
									GroupChangeContact.this.getResources().getDrawable(R.drawable.btn_delete), null);
						}
						else
						{
							et.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, "search"), null, null, null);
						}
			
						// Filtering runs through NameFilter, whose results replace the adapter's
						// items and toggle the list and the no-results label.
						m_adapter.getFilter().filter(s);
					}
				});
				et.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// getCompoundDrawables returns left, top, right, bottom, so index 2 is the
						// clear icon.
						final int DRAWABLE_RIGHT = 2;
						Drawable dRight = et.getCompoundDrawables()[DRAWABLE_RIGHT];
			
						if (event.getAction() == MotionEvent.ACTION_UP && dRight != null) {
							Rect rBounds = dRight.getBounds();
							final int x = (int) event.getX();
							// A release counts as a tap on the icon when it lands within the
							// icon's width plus 16 px of the right edge; for a 400 px field and a
							// 32 px icon, any x of 352 or more clears the text.
							if (x + 16 >= et.getWidth() - rBounds.width()) {
			
								et.setText("");
								event.setAction(MotionEvent.ACTION_CANCEL);//Avoid triggering the listener
							}
						}
						return et.onTouchEvent(event);
					}
				});
				et.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// DPAD down moves focus from the filter into the list; every other key is
						// left to the EditText.
						switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_DOWN:
							lv.requestFocus();
							return true;
						default:
							return false;
						}
					}
				});
		
				dialog.setContentView(v, true);
				// Called on the UI thread, this runs at once, hiding the no-results label because
				// the filter starts empty.
				runOnUiThread(updateList);
			}
			
			dialog.show();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
        // Hide the soft keyboard once the filter field is ready
        if( imm == null )
        	imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
    	if( et != null )
    	{
    		et.post(new Runnable() {
    			
    			@Override
    			public void run() {
		    		// Posting defers the call until the field has been laid out, so getWindowToken
		    		// is available.
		    		imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    			}
    		});
    	}
	}
	
	public void onBackPressed()
	{
		// Leaving with back reports RESULT_FIRST_USER, meaning no change was made.
		setResult(RESULT_FIRST_USER);
		
		super.onBackPressed();
	}
	
	private void changeGroupContacts()
	{
		final ThemedProgressDialog progress = (ThemedProgressDialog)onCreateDialog(this.PROGRESS_DIALOG);
		progress.setMessage(String.format(getString(R.string.groupChangeContactsBusy), group.groupName));
		progress.show();
		
		HashMap<String, Object> args = new HashMap<String, Object>();
		String aids = "";
		String dids = "";
		boolean bUpdateRequired = false;
		
		// This loops over m_contacts, not the filtered items, so hidden contacts are still sent.
		// Each contact lands in exactly one list; for example, 5 and 9 ticked and 7 unticked give
		// aids "5;9;" and dids "7;".
		for(Contact c : m_contacts)
		{
			if( !bUpdateRequired && (group.isContact(c) != checkedStates.get(c.contactID)) )
				bUpdateRequired = true;
			
			if(checkedStates.get(c.contactID))
				aids += String.valueOf(c.contactID) + ";";
			else
				dids += String.valueOf(c.contactID) + ";";
		}
		
		// If no tick differs from the group's current membership, no request is sent.
		if( !bUpdateRequired )
		{
			handler.sendEmptyMessage(NO_UPDATE);
		}
		else
		{
			// This strips the trailing separator, so "5;9;" becomes "5;9"; an empty list stays "".
			if(aids.length() > 0)
				aids = aids.substring(0,aids.length()-1);
			args.put("aids", aids);
			
			if(dids.length() > 0)
				dids = dids.substring(0,dids.length()-1);
			args.put("rids", dids);
	
			args.put("gid", String.valueOf(group.groupID));
			
			// Sends group id, added ids (aids) and removed ids (rids); each callback dismisses the
			// progress dialog and then posts a result code to handler.
			app.process.AddProcess(C.ProfileService, C.Profile.UpdateGroupContacts, args, new ProcessManager.ProcessListener() {
				public void OnError(ProcessManager.ProcessErrorArgs args) {
					progress.dismiss();
					handler.sendEmptyMessage(FAILED);
				}
				
				public void OnResponse(ProcessManager.ProcessResponseArgs args) {	
					progress.dismiss();
					HashMap<String, Object> rtn = args.getArgs();
					// A successful reply carries the new group data, which replaces app.dmGroups
					// before the activity returns RESULT_OK with the group name.
					if(rtn.get("UpdateGroupContacts.newList") != null) {	
						app.dmGroups = (DataMap)rtn.get("UpdateGroupContacts.newList");
						handler.sendEmptyMessage(SUCCESS);
					}
					else if(rtn.get("UpdateGroupContactsMsg") != null) {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("message", rtn.get("UpdateGroupContactsMsg").toString());
						msg.what = FAILED;
						msg.setData(b);
						handler.sendMessage(msg);
					}
					else
						handler.sendEmptyMessage(FAILED);
				}
			
			});
		}
	}
	
	/**
	 * Only PROGRESS_DIALOG yields a dialog; any other id returns null. The busy dialog cannot be
	 * cancelled, so the user waits for the service reply.
	 */
	protected Dialog onCreateDialog(int id) {

		ThemedProgressDialog busyDialog = null;
		
		switch(id) {

		case PROGRESS_DIALOG:
			busyDialog = new ThemedProgressDialog(app, this);
			busyDialog.setCancelable(false);
			break;

		}

		return busyDialog;
	}
	
	/**
	 * items starts as the same list as m_contacts and is swapped for filter results in
	 * publishResults; getCount, getItem and getView all read items.
	 */
	private class ContactAdapter extends ArrayAdapter<Contact> implements Filterable {

		private ArrayList<Contact> items;
		private NameFilter filter;
		private final Object lock = new Object();
		
		public ContactAdapter(Context context, int textViewResourceId, ArrayList<Contact> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public boolean hasStableIds() { return true; }
		
		@Override
		public int getCount() { return items.size(); }
		
		@Override
		public Contact getItem(int position) { return items.get(position); }
		
		@Override
		public int getPosition(Contact item) { return items.indexOf(item); }
		
		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are fully rebound below, including the checkbox state taken from
			// checkedStates, so stale ticks do not carry over.
			View v = convertView;
			if (v == null)
			    v = View.inflate(new ContextThemeWrapper(GroupChangeContact.this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.contactrow_check, null);

			if (items != null) {
				final Contact c = items.get(position);
		        if (c != null) {
		        	v.setTag(c);
		        	v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));
		        	// A tap elsewhere on the row flips both the map entry and the checkbox; a tap
		        	// on the checkbox itself toggles the box natively, so its listener flips only
		        	// the map.
		        	v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox cb = (CheckBox)v.findViewById(R.id.check);
							checkedStates.put(c.contactID,!checkedStates.get(c.contactID));
							cb.toggle();
						}
					});
		        	
		        	CheckBox cb = (CheckBox)v.findViewById(R.id.check);
		            TextView tt = (TextView) v.findViewById(R.id.toptext);
		            TextView bt = (TextView) v.findViewById(R.id.bottomtext);
		            ImageView iv = (ImageView) v.findViewById(R.id.avatar);
		            
		            if (tt != null) {
		                  tt.setText(c.displayName);                            }
		            if(bt != null){
		                  bt.setText(c.contactNumber);
		            }
		            
		            if (cb != null) {
		            	cb.setChecked(checkedStates.get(c.contactID));
		            	cb.setTag(c);
		            	cb.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								checkedStates.put(c.contactID,!checkedStates.get(c.contactID));
							}
						});
		            }
		            
		            if (iv != null) {
		            	Bitmap bm = null;
		            	// The device photo is tried only when the preference is on, looked up by
		            	// parsing c.deviceID as a contact id. Any exception is swallowed, leaving
		            	// bm null, so the cached profile image is used instead.
		            	if(app.preferences.getBoolean("deviceContactPicture", false)){
			            	try 
		            		{
			            		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(c.deviceID));
			            		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
			            		if (input != null) {
			            			bm = BitmapFactory.decodeStream(input);
			            			input.close();
			            		}
		            		} 
			            	catch (Exception e) {}
		            	}

	            		if(bm == null)
	            			bm = app.cache.getImage("profileStore", c.contactIconGUID, "profile_none", false);
		            
	            		// The scale factors are the theme's listavatar size divided by each side
	            		// of the bitmap.
	            		Matrix matrix = new Matrix();
	            		matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
	            		
		      			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		            	
		            	iv.setImageBitmap(bm);
		            }
		            
		            
		      }
		      
			}
			return v;
		}
		
		@Override
		public Filter getFilter() {
			if (filter == null){
				filter = new NameFilter();
			}
			return filter;
		}
		
		private class NameFilter extends Filter {
	        
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Lowercasing both the query and the names makes the substring match ignore case,
				// so "an" matches "Dana" and "ANNE".
				CharSequence sequence = constraint.toString().toLowerCase();
				
				FilterResults result = new FilterResults();
				if(items == null) {
					synchronized (lock) {
						items = new ArrayList<Contact>();
					}
				}
				// An empty query restores the full contact list.
				if(sequence != null && sequence.toString().length() > 0){
					ArrayList<Contact> filt = new ArrayList<Contact>();
					
					// Searching m_contacts rather than items lets a shorter query widen the
					// results again.
					for(Contact c : m_contacts){
						if(c.displayName.toLowerCase().contains(sequence.toString())){
							// Skips a contact already added, so duplicates in m_contacts show only
							// once.
							if(!filt.contains(c)) {
								filt.add(c);
							}
						}
					}
					
					result.count = filt.size();
					result.values = filt;
				} 
				else {
					synchronized(lock) {
						result.values = m_contacts;
						result.count = m_contacts.size();
					}
				}
				
				return result;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Zero matches hide the list and show the no-results label; otherwise the label is
				// hidden and the list redrawn.
				items =  (ArrayList<Contact>)results.values;
	            if (results.count > 0) {
	                  GroupChangeContact.this.tv.setVisibility(View.GONE);
	                  lv.setVisibility(View.VISIBLE);
	                  notifyDataSetChanged();
	            } else {
	                  GroupChangeContact.this.tv.setVisibility(View.VISIBLE);
	                  lv.setVisibility(View.GONE);
	                  notifyDataSetInvalidated();
	            }
			}
		}
		
	}
}
