/*
 * Shows a themed dialog that lists every contact with a checkbox and a name filter, lets the user
 * pick recipients, and then sends the message named by the "msgID" extra to them. The "type" extra
 * decides the request: "group" goes through shareChannel, and anything else goes through
 * shareBroadcast. Both send the message ID and the checked contact IDs to the process manager, and
 * their listener callbacks post Messages to the handler. The handler shows a toast or opens the
 * new chat, then finishes the activity. checkedStates is keyed by contactID and is shared by the
 * row and checkbox click handlers, the OK button and getView, so selections survive filtering.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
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
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.data.HistoryMessage;
import im.zing.utils.DataMap;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ShareWith extends cActivity {
	private InputMethodManager imm;
	/**
	 * PROGRESS_DIALOG is the id passed to onCreateDialog, while the other three are Message.what
	 * codes that the handler switches on.
	 */
	private final int PROGRESS_DIALOG = 0;
	private final int CHANNEL_OPEN = 1;
	private final int TOAST_ERROR = 3;
	private final int TOAST_SUCCESS = 4;
	/**
	 * Every contact gets a false entry in onCreate, and readers unbox get() directly, so each
	 * contact that can be shown must have an entry here.
	 */
	private HashMap<Integer,Boolean> checkedStates = new HashMap<Integer,Boolean>();
	private ContactAdapter adapter;
	private ArrayList<Contact> contacts = null;
	private EditText et = null;
	private ListView lv = null;
	private TextView tv = null;
	private ThemedDialog dialog = null;
	private String msgID = null;
	private String type = null;
	/**
	 * Runs once the dialog is built; with an empty filter it hides the no-results text before
	 * refreshing the list.
	 */
	private Runnable updateList = new Runnable(){
		public void run(){
			if(et.getText().toString().length() == 0) tv.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	};
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		contacts = app.getAllContacts();
		dialog = new ThemedDialog(app, this);
		dialog.setIcon(R.drawable.dialog_info);
		dialog.setTitle(R.string.shareWith);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				finish();
			}
		});
		// With no contacts there is nothing to pick, so a toast explains this and the activity
		// backs out without building the dialog.
		if(contacts.size() == 0){
			ThemedToast.makeText(this,getString(R.string.groupChatAddNoContacts),ThemedToast.LENGTH_LONG).show();
			onBackPressed();
		} else {
			Bundle extras = getIntent().getExtras();
			
			if(extras != null){
				if(extras.containsKey("type")) type = extras.getString("type");
			}
			if(extras != null){
				if(extras.containsKey("msgID")) msgID = extras.getString("msgID");
			}
			
			// Sorting contacts itself matters because the filter walks this same list, so filtered
			// results keep the name order too.
			Collections.sort(contacts, new Contact().new ContactNameComparable());
			adapter = new ContactAdapter(this,R.layout.contactrow_check,contacts);
			for(Contact c : contacts){
				checkedStates.put(c.contactID, false);
			}
			View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"),"dialog")), R.layout.phonecontactslist, null);
			
			lv = (ListView) v.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			// Collects each checked contactID as an "id" item; for example, checked contacts 7 and
			// 12 give two items, "7" and "12", in HashMap key order, which is unspecified.
			dialog.setPositiveButton(getString(R.string.dialogOKButton), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					DataMap dmUsers = new DataMap("id");
					for(Integer i : checkedStates.keySet()){
						if(checkedStates.get(i)){
							dmUsers.additem(String.valueOf(i));
						}
					}
					// Any type other than "group", including a missing extra, goes to the
					// broadcast branch.
					if("group".equals(type)){
						shareChannel(dmUsers);
					} else {
						shareBroadcast(dmUsers);
					}
					
				}
			});
			
			// OK starts disabled; each click handler recounts the checked entries and enables it
			// only while at least one is true.
			dialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
			tv = (TextView) v.findViewById(R.id.txtFilterNoResults);
			et = (EditText) v.findViewById(R.id.txtFilter);
			et.addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				// The clear icon appears as the right drawable only while there is text, and every
				// change reruns the adapter's filter.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(s.length() > 0){
						et.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, "search"), null, ShareWith.this.getResources().getDrawable(R.drawable.btn_delete), null);
					} else {
						et.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, "search"), null, null, null);
					}
					ShareWith.this.adapter.getFilter().filter(s);
				}
			});
			et.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event) {
			        // Index 2 of getCompoundDrawables is the right drawable, which is the clear
			        // icon set above, or null when the field is empty.
			        Drawable dRight = et.getCompoundDrawables()[2];
			        if(event.getAction() == MotionEvent.ACTION_UP){
			        	if(dRight != null){
							Rect rBounds = dRight.getBounds();
							final int x = (int) event.getX();
							// A release counts as a tap on the icon if it falls within the icon's
							// width plus 16 pixels of the right edge; for example, with a width of
							// 300 and a 32-pixel icon, any x of 252 or more clears the text.
							if(x + 16 >= et.getWidth() - rBounds.width()) {
								et.setText("");
								// Turning the event into a cancel stops the EditText from treating
								// the clearing tap as an ordinary tap.
								event.setAction(MotionEvent.ACTION_CANCEL);
							}
			        	}
			        }
			        return et.onTouchEvent(event);
			    }
			});
			// D-pad down moves focus from the filter into the list; every other key returns false
			// so the EditText handles it as usual.
			et.setOnKeyListener(new View.OnKeyListener(){
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean success = false;
					switch(keyCode){
						case KeyEvent.KEYCODE_DPAD_DOWN:
							lv.requestFocus();
							success = true;
							break;
					}
					return success;
				}
			});		
			dialog.setContentView(v, true); 
			runOnUiThread(updateList);
			dialog.show();
		}
	}
	/**
	 * Posting to et waits until the view is attached, so its window token is available when the
	 * soft keyboard is hidden.
	 */
	public void onResume(){
		super.onResume();
		if(imm == null) imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		et.post(new Runnable(){
			public void run(){
				imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
	}
	/**
	 * Only PROGRESS_DIALOG yields a dialog, and a non-cancelable one; any other id returns null.
	 * The share methods call this directly, so each call builds a new dialog.
	 */
	protected Dialog onCreateDialog(int id){
        ThemedProgressDialog busyDialog = null;
        switch(id){
        	case PROGRESS_DIALOG:
        		busyDialog = new ThemedProgressDialog(app,this);
                busyDialog.setMessage(getString(R.string.sharingBusy));
                busyDialog.setCancelable(false);
                break;
            default:
                busyDialog = null;
        }
        return busyDialog;
    }
	/**
	 * items starts as the same list as contacts, and the filter later swaps in either a filtered
	 * list or contacts itself; the overridden getCount, getItem and getPosition read items, so the
	 * list always shows the latest filter result.
	 */
	private class ContactAdapter extends ArrayAdapter<Contact> implements Filterable{
		private ArrayList<Contact> items;
		private final Object lock = new Object();
		private NameFilter filter;
		public ContactAdapter(Context context, int textViewResourceId, ArrayList<Contact> items){
			super(context, textViewResourceId, items);
			this.items = items;
		}
		public boolean hasStableIds(){
			return true;
		}
		public int getCount(){
			return items.size();
		}
		public Contact getItem(int position){
			return items.get(position);
		}
		public int getPosition(Contact item){
			return items.indexOf(item);
		}
		public long getItemId(int position){
			return position;
		}
		/**
		 * Recycled rows get fresh click listeners and a fresh checked state from checkedStates
		 * each time, so no row keeps state from the contact it showed before.
		 */
		public View getView(final int position, View convertView, ViewGroup parent){
			View v = convertView;
			if(v == null) v = View.inflate(new ContextThemeWrapper(ShareWith.this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"),"dialog")), R.layout.contactrow_check, null);
			if (items != null){
	            final Contact c = items.get(position);
	            if (c != null){
	            	v.setTag(c);
	            	v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));
            		v.setOnClickListener(new View.OnClickListener(){
            			public void onClick(View v){
            				CheckBox cb = ((CheckBox) v.findViewById(R.id.check));
            				if(cb.isEnabled()){
                				// A row click flips the map entry and toggles the box together; a
                				// click on the box itself is handled by its own listener below.
                				checkedStates.put(c.contactID,!checkedStates.get(c.contactID));
                				cb.toggle();
            					// The count covers all contacts, including ones the filter hides,
            					// so a hidden selection still keeps OK enabled.
            					int counter = 0;
            					for(Integer i : checkedStates.keySet()){
            						if(checkedStates.get(i)) counter++;
            					}
            					dialog.setButtonEnabled(ThemedDialog.POSITIVE, counter > 0);
            				}
            			}
            		});
	                CheckBox cb = (CheckBox) v.findViewById(R.id.check);
	                TextView tt = (TextView) v.findViewById(R.id.toptext); //Title
	                TextView bt = (TextView) v.findViewById(R.id.bottomtext);
	                ImageView iv = (ImageView) v.findViewById(R.id.avatar);
	                String overwriteName;
	                if (tt != null){
	                	overwriteName = "";
	                	// With the deviceContactName preference on and a non-empty deviceName, the
	                	// title reads "deviceName (contactName)", for example "Ann (annie)";
	                	// otherwise only contactName is shown.
	                	if(app.preferences.getBoolean("deviceContactName", false)) overwriteName = c.deviceName;
	                    if(overwriteName != null && !overwriteName.equals("")){
	                    	tt.setText(overwriteName + " (" + c.contactName + ")");
	                    } else {
	                    	tt.setText(c.contactName);
	                    }
	                }
	                if (bt != null){
	                    bt.setText(c.contactNumber);
	                }
	                if(cb != null){
	                	cb.setChecked(checkedStates.get(c.contactID));
	                	// The listener reads the contact from the tag, not from the captured c,
	                	// and the tag is reset on every bind of a recycled view.
	                	cb.setTag(c);
	                	cb.setEnabled(true);
	                	cb.setOnClickListener(new View.OnClickListener(){
	                		public void onClick(View v){
	            				// The CheckBox toggles its own checked state, so this only flips
	            				// the map to match it.
	            				checkedStates.put(((Contact)v.getTag()).contactID,!checkedStates.get(((Contact)v.getTag()).contactID));
	                			int counter = 0;
	                			for(Integer i : checkedStates.keySet()){
	                				if(checkedStates.get(i)) counter++;
	                			}
	                			dialog.setButtonEnabled(ThemedDialog.POSITIVE, counter > 0);
	                		}
	                	});
	                }
	                if(iv != null){
	                	Bitmap bm = null;
	                	// Any exception while loading the device photo, such as a non-numeric
	                	// deviceID, leaves bm null, so the cached profile image below is used
	                	// instead.
	                	if(app.preferences.getBoolean("deviceContactPicture", false)){
	                		try {
								Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.parseLong(c.deviceID));
								 InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri); 
								 if(input != null){
									 bm = BitmapFactory.decodeStream(input);
									 input.close();
								 }
							} catch (Exception e) {}
	                	}
	                	if(bm == null){
	                		bm = app.cache.getImage("profileStore", c.contactIconGUID, "profile_none", false);
	                	}
	                	Matrix matrix = new Matrix();
		            	// The scale factors are the theme's listavatar size divided by the
		            	// bitmap's width and by its height, so the avatar is fitted to that size
		            	// on each axis.
		            	matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(),Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
		            	bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	                	iv.setImageBitmap(bm);
	                }
	            }
			}
			return v;
		}
		private class NameFilter extends Filter{
			/**
			 * Runs on the Filter's worker thread and matches a case-insensitive substring of
			 * contactName; for example, "an" matches "Ann" and "Dana". An empty constraint returns
			 * the full contacts list.
			 */
			protected FilterResults performFiltering(CharSequence constraint){
				CharSequence sequence = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				
				if(items == null){
					synchronized(lock){
						items = new ArrayList<Contact>();
					}
				}
				if(sequence != null && sequence.toString().length() > 0){
					ArrayList<Contact> filt = new ArrayList<Contact>();
					for(Contact contact : contacts){
						if(contact.contactName.toLowerCase().contains(sequence.toString())){
							// The contains check keeps a contact from being added twice if
							// contacts holds it more than once.
							if(!filt.contains(contact)) filt.add(contact);
						}
					}
					result.count = filt.size();
					result.values = filt;
				} else {
					synchronized(lock){
						result.values = contacts;
						result.count = contacts.size();
					}
				}
				return result;
			}
			/**
			 * Runs back on the UI thread; an empty result shows the no-results text and hides the
			 * list rather than showing an empty list.
			 */
			protected void publishResults(CharSequence constraint, FilterResults results){
				items = (ArrayList<Contact>) results.values;
				if (results.count > 0){
					tv.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					notifyDataSetChanged();
				} else {
					tv.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
					notifyDataSetInvalidated();
				}
			}
		}
		public Filter getFilter(){
			if(filter == null) filter = new NameFilter();
			return filter;
		}		
	}
	/**
	 * A response carrying both channel.id and channel.name posts CHANNEL_OPEN; if either is
	 * missing, only the progress dialog is dismissed and the share dialog stays open.
	 */
	private void shareChannel(DataMap dmUsers){
		final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG);
		progress.show();
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("mid", msgID);
		args.put("usrs", dmUsers);
		app.process.AddProcess (3, 41, args, new ProcessManager.ProcessListener(){
			public void OnResponse(ProcessManager.ProcessResponseArgs args){
				progress.dismiss();
				HashMap<String, Object> rtn = args.getArgs();
				if(rtn.get("channel.id") != null && rtn.get("channel.name") != null){
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("id", rtn.get("channel.id").toString());
					b.putString("name", rtn.get("channel.name").toString());
					msg.setData(b);
					msg.what = CHANNEL_OPEN;
					handler.sendMessage(msg);
				}
			}
			// Errors post TOAST_ERROR with the server's message appended after the generic retry
			// text.
			public void OnError(ProcessManager.ProcessErrorArgs args){
				progress.dismiss();
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("message", String.format("%s %s",getString(R.string.errorTryAgainLater), args.getErrorMessage()));
				msg.setData(b);
				msg.what = TOAST_ERROR;
				handler.sendMessage(msg);
			}
		});
	}
	private void shareBroadcast(final DataMap dmUsers){
		final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG);
		progress.show();
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("mid", msgID);
		args.put("usrs", dmUsers);
		app.process.AddProcess (3, 40, args, new ProcessManager.ProcessListener(){
			public void OnResponse(ProcessManager.ProcessResponseArgs args){
				progress.dismiss();
				//copy the broadcast message into each recipient's chat history
				try {
					// The shared message is looked up by msgID after its chat type letter; a user ID
					// that does not parse skips the local copy, but the success toast still shows.
					HistoryMessage hm = app.cache.getMessageHistory(Long.parseLong(msgID.substring(1)));
					if(hm != null){
						// Every recipient gets the message added to cached history, and a
						// recipient with an open chat tab also sees it in that chat window.
						for(int i=0;i<dmUsers.count();i++){
							int uid = Integer.parseInt(dmUsers.item(i, "id"));
							if(app.activitymanager.homeActivity.hasChatTab('U', uid)){
								app.activitymanager.getChatWindow(uid, 'U').handlerMessageSent(hm.message, hm.msgType, System.currentTimeMillis(), true);
							}
							app.cache.addMessageHistory(uid, 'U', new HistoryMessage(true,System.currentTimeMillis(), hm.message, hm.msgType), false);
						}
					}
				} catch (NumberFormatException e) {}
				
				Message msg = new Message();
				Bundle b = new Bundle();
				// broadcastSuccess is used as a format string filled with the number of
				// recipients.
				b.putString("message", String.format(getString(R.string.broadcastSuccess), dmUsers.count()));
				msg.setData(b);
				msg.what = TOAST_SUCCESS;
				handler.sendMessage(msg);
			}
			public void OnError(ProcessManager.ProcessErrorArgs args){
				progress.dismiss();
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("message", String.format("%s %s",getString(R.string.errorTryAgainLater), args.getErrorMessage()));
				msg.setData(b);
				msg.what = TOAST_ERROR;
				handler.sendMessage(msg);
			}
		});
	}
	/**
	 * Created along with the activity, so messages from the process listeners are handled on the
	 * thread that built it, where views and toasts can be touched.
	 */
	final Handler handler = new Handler(){
        public void handleMessage(Message msg){
        	Bundle b = msg.getData();
            switch (msg.what){
	            case TOAST_ERROR:
	        		ThemedToast.makeText(ShareWith.this,(b.containsKey("message")) ? b.getString("message") : getString(R.string.errorTryAgainLater), ThemedToast.LENGTH_LONG).show();
	        		dialog.dismiss();
	        		finish();
	        		break;
	            case TOAST_SUCCESS:
	        		ThemedToast.makeText(ShareWith.this,(b.containsKey("message")) ? b.getString("message") : getString(R.string.shareSuccess), ThemedToast.LENGTH_LONG).show();
	        		dialog.dismiss();
	        		finish();
	        		break;
            	case CHANNEL_OPEN:
            		if(b.containsKey("id") && b.containsKey("name")){
            			// The channel id is a type character followed by a number; for example,
            			// "X15" gives type 'X' and contactID 15. A non-numeric remainder breaks
            			// out of the switch before finish() runs.
            			char type = b.getString("id").charAt(0);
            			int contactID; 
						try {
							contactID = Integer.parseInt(b.getString("id").substring(1));
						} catch(NumberFormatException nfe) { break; }
            			Contact c = new Contact();
            			c.contactID = contactID;
            			c.type = type;
            			c.contactName = b.getString("name");
            			c.statusMessage = "";
            			c.contactStatus = "";
            			// The new chat opens only when the activity manager and its home activity
            			// exist, but the activity finishes either way.
            			if(app.activitymanager != null && app.activitymanager.homeActivity != null){
        					app.activitymanager.homeActivity.newChat(c,true,false);
            			}
            		}
            		finish();
            		break;
            }
        }
	};
}
