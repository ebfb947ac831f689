/*
 * Shows a themed dialog that lists every contact with a checkbox. The user can share the text or
 * image passed in the launching intent either to each checked contact separately (the broadcast
 * button) or to one new group channel (the group button). onCreate sorts the contacts, seeds
 * checkedStates with false for each one and wires the filter box. Row and checkbox clicks update
 * checkedStates and enable both buttons once at least one contact is checked. The broadcast path
 * encodes the image and writes straight into each contact's chat window. The group path asks the
 * message service for a channel, and the reply goes through handler, which opens the chat and
 * sends the text, or else the image.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.provider.MediaStore;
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
import im.zing.utils.BitmapScaler;
import im.zing.utils.DataMap;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class ShareWith2 extends cActivity {
	/**
	 * PROGRESS_DIALOG is the id given to onCreateDialog. The other constants are the what codes of
	 * messages handled by handler.
	 */
	private final int PROGRESS_DIALOG = 0;
	private final int CHANNEL_OPEN = 1;
	private final int TOAST_ERROR = 3;
	private final int TOAST_SUCCESS = 4;

	/**
	 * Maps contactID to whether that contact is checked. It is the only record of the selection:
	 * both share paths and the button enabling read it. Contacts that share an id share one entry.
	 */
	private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
	private ContactAdapter adapter;
	private ArrayList<Contact> contacts = null;
	private EditText et = null;
	private ListView lv = null;
	private TextView tv = null;
	private ThemedDialog dialog = null;
	private String strShare = null;
	private Uri uri = null;
	private InputMethodManager imm;
	/**
	 * Runs once from onCreate after the content view is set. It hides the no-results label while
	 * the filter is empty and redraws the list.
	 */
	private Runnable updateList = new Runnable() {	
		@Override
		public void run() {
			if (et.getText().toString().length()==0) {
				tv.setVisibility(View.GONE);
			}
			
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// build ourselves a list of all target contacts
		contacts = app.getAllContacts();

		dialog = new ThemedDialog(app, this);
		dialog.setIcon(R.drawable.dialog_info);
		dialog.setTitle(R.string.shareWith);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				finish();
			}
		});
		
		// With no contacts there is nothing to pick. The activity leaves before the adapter, list
		// or filter box are created.
		if (contacts.size() == 0) {
			ThemedToast.makeText(ShareWith2.this, getString(R.string.groupChatAddNoContacts), ThemedToast.LENGTH_LONG).show();
			onBackPressed();
		} else {
			Bundle extras = getIntent().getExtras();
			
			// text to share
			if (extras != null && extras.containsKey(Intent.EXTRA_TEXT)) {
				strShare = extras.getString(Intent.EXTRA_TEXT);
			}
			
			// stream (image) to share
			if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
				uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
			}
			
			// Only text or a stream can be shared. If the intent carries neither, the dialog is
			// never shown.
			if (uri == null && strShare == null) {
				// nothing we can share, close
				onBackPressed();
			} else {
				// sort contacts alphabetically by name
				Collections.sort(contacts, (new Contact()).new ContactNameComparable());
				// The adapter is given the same sorted list object as contacts, so its starting
				// rows are the full list.
				adapter = new ContactAdapter(this, R.layout.contactrow_check, contacts);
			
				Iterator<Contact> contactIt = contacts.iterator();
				Contact c;
				while (contactIt.hasNext()) {
					c=contactIt.next();
					// Seeding every id with false means the toggle handlers can call get() and
					// negate the result for any listed contact.
					checkedStates.put(c.contactID, false);
				}

				// The content is inflated through a ContextThemeWrapper that uses the dialog
				// variant of the chosen theme ("zing" if none is set), so the list matches the
				// dialog's styling.
				View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.phonecontactslist, null);
				lv = (ListView)v.findViewById(android.R.id.list);
				lv.setAdapter(adapter);
			
				// SHARE OPTIONS
				dialog.setPositiveButton(getString(R.string.shareWithBroadcast), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
						shareBroadcast();
					}
				});
				
				// disable broadcast option until somebody is checked
				dialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
				
				// group share button
				dialog.setNegativeButton(getString(R.string.shareWithGroup), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {	
						// build a DataMap of all of the checked values and send it to the server
						DataMap dmUsers = new DataMap("id");
						// The user ids are collected from the map in HashMap iteration order,
						// which is unspecified. Each id is added to the DataMap as a string.
						for (int i : checkedStates.keySet())
							if (checkedStates.get(i).booleanValue())
								dmUsers.additem(String.valueOf(i));
						shareChannel(dmUsers);
						
						d.dismiss();
					}
				});
				dialog.setButtonEnabled(ThemedDialog.NEGATIVE, false);
				
				// filter helper functions
				tv = (TextView)v.findViewById(R.id.txtFilterNoResults);
				et = (EditText) v.findViewById(R.id.txtFilter);
				et.addTextChangedListener(new TextWatcher() {
					@Override
				    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				    @Override
				    public void onTextChanged(CharSequence s, int start, int before, int count) {
				    	// The clear icon goes in the right-hand slot only while there is text. The
				    	// touch listener below looks for it there.
				    	if (s.length()>0)
				    		et.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, "search"), null, getResources().getDrawable(R.drawable.btn_delete), null);
				    	else
				    		et.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, "search"), null, null, null);
				    	// Filtering runs asynchronously. NameFilter.publishResults later swaps the
				    	// adapter's rows and toggles the no-results label.
				    	adapter.getFilter().filter(s);
				    }

				    @Override
				    public void afterTextChanged(Editable s) {}
				});
				et.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Drawable dRight = null;
					    // getCompoundDrawables returns left, top, right and bottom, so index 2 is
					    // the clear icon.
					    if (et.getCompoundDrawables()[2]!=null)
					    	dRight = et.getCompoundDrawables()[2];
					    
						if (event.getAction() == MotionEvent.ACTION_UP && dRight != null) {
							Rect rBounds = dRight.getBounds();
							final int x = (int)event.getX();
							// A release counts as hitting the clear icon if it lands within the
							// icon's width from the right edge, plus 16 px of slack. For example,
							// with a 300 px field and a 32 px icon, any x of 252 or more clears
							// the text. The event is then turned into a cancel before the EditText
							// handles it.
							if (x+16 >= (et.getWidth() - rBounds.width())) {
								et.setText("");
								event.setAction(MotionEvent.ACTION_CANCEL);
							}
						}
						return et.onTouchEvent(event);
					}
				});
				et.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean consumed = false;
						
						switch(keyCode) {
						// DPAD down moves focus from the filter box into the list. Every other key
						// is left to the EditText's default handling.
						case KeyEvent.KEYCODE_DPAD_DOWN:
							lv.requestFocus();
							consumed = true;
							break;
						}
						return consumed;
					}
				});
				
				dialog.setContentView(v, true);
				// onCreate runs on the UI thread, so runOnUiThread executes updateList at once,
				// before the dialog is shown.
				runOnUiThread(updateList);
				dialog.show();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// force the keyboard closed
		if (imm == null)
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		et.post(new Runnable() {
			@Override
			public void run() {
				imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ThemedProgressDialog busyDialog;
		
		switch (id) {
		case PROGRESS_DIALOG:
			// progress dialog while sharing
			busyDialog = new ThemedProgressDialog(app, this);
			busyDialog.setMessage(getString(R.string.sharingBusy));
			busyDialog.setCancelable(false);
			return busyDialog;
		}
		return null;
	}
	
	/**
	 * Asks the message service to create a channel for the checked users. Both callbacks dismiss
	 * the progress dialog and hand their result to handler as a Message. If the response lacks
	 * channel.id or channel.name, no message is sent and the activity stays open.
	 */
	private void shareChannel(DataMap dmUsers) {
		final ThemedProgressDialog progress = (ThemedProgressDialog)this.onCreateDialog(PROGRESS_DIALOG);
		progress.show();
		
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("usrs", dmUsers);
		
		// create the channel, then open the chat from the handler
		app.process.AddProcess(C.MessageService, C.Message.CreateChannel, args, new ProcessManager.ProcessListener() {
			@Override
			public void OnResponse(ProcessManager.ProcessResponseArgs args) {
				progress.dismiss();
				
				HashMap<String, Object> rtn = args.getArgs();
				if (rtn.get("channel.id")!=null && rtn.get("channel.name")!=null) {
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("id",rtn.get("channel.id").toString());
					b.putString("name",rtn.get("channel.name").toString());
					msg.setData(b);
					msg.what = CHANNEL_OPEN;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void OnError(ProcessManager.ProcessErrorArgs args) {
				progress.dismiss();
				
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("message", 
					String.format("%s %s",getString(R.string.errorTryAgainLater),args.getErrorMessage())
				);
				msg.setData(b);
				msg.what = TOAST_ERROR;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Created in a field initializer, so it handles messages on the thread that built the
	 * activity. CHANNEL_OPEN and both toast codes end by finishing the activity. The only
	 * exception is an id that cannot be parsed, where break skips finish().
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			char type;
			int contactID;
			Contact c;
			
			switch (msg.what) {
			case CHANNEL_OPEN:
				if (b.containsKey("id") && b.containsKey("name")) {
					// The first character of the channel id is the contact type and the rest is
					// the numeric id. For example, "G42" gives type 'G' and contactID 42.
					type=b.getString("id").charAt(0);
					
					try { contactID=Integer.parseInt(b.getString("id").substring(1)); }
					catch (NumberFormatException e) { break; }
					
					c = new Contact();
					c.contactID = contactID;
					c.type = type;
					c.contactName = b.getString("name");
					c.statusMessage = "";
					c.contactStatus = "";
					
					if (app.activitymanager!=null && app.activitymanager.homeActivity!=null) {
						// A placeholder Contact is built from the reply so that newChat can open a
						// tab for the channel. Its chat window is then looked up by the same id
						// and type.
						app.activitymanager.homeActivity.newChat(c, true, false);
						ChatWindow chat = app.activitymanager.getChatWindow(c.contactID, c.type);
						if (chat!=null) {
							// When both text and an image were shared, only the text is sent.
							if (strShare!=null) {
								long ts = System.currentTimeMillis();
								chat.sendMessage(strShare,ts);
								chat.handlerMessageSent(strShare, 0, ts);
							} else {
								Bitmap resizedBitmap = null;
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								try {
									BitmapScaler scaler = new BitmapScaler(new File(getRealPathFromURI(uri)), 640, 0);
									resizedBitmap = scaler.getScaled();
									// The image is re-encoded as JPEG at quality 80 into memory.
									// The scaled bitmap is recycled in the finally block once its
									// bytes are in the stream.
									resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
								} catch (Exception e) {
								} finally {
									if (resizedBitmap!=null)
										resizedBitmap.recycle();
								}
								
								// If scaling or reading fails, the stream is empty: nothing is
								// sent and the share is shown as failed.
								byte[] image = stream.toByteArray();
								// Any failure in path lookup, scaling or encoding is swallowed
								// above, so an empty byte array is the only sign of failure here.
								if (image.length > 0)
									chat.sendImage(image,getRealPathFromURI(uri),0);
								else
									ThemedToast.makeText(ShareWith2.this, getString(R.string.shareFailed), ThemedToast.LENGTH_LONG).show();
								try {
									stream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				
				finish();
				break;
			case TOAST_ERROR:
				// Shows the error text built in OnError, or a generic retry message if the bundle
				// has none, then closes.
				ThemedToast.makeText(ShareWith2.this, b.containsKey("message")?b.getString("message"):getString(R.string.errorTryAgainLater), ThemedToast.LENGTH_LONG).show();

				finish();
				break;
			case TOAST_SUCCESS:
				ThemedToast.makeText(ShareWith2.this, b.containsKey("message")?b.getString("message"):getString(R.string.shareSuccess), ThemedToast.LENGTH_LONG).show();

				finish();
				break;
			}
		}
	};
	
	/**
	 * Runs on the thread of the dialog button click and encodes the image once, before the loop,
	 * so every recipient gets the same bytes. If there is no text and no encoded image, an error
	 * dialog replaces the send. Otherwise each checked contact is sent the text, or else the
	 * image, and the activity finishes.
	 */
	private void shareBroadcast() {
		// rendering of image to send
		final ThemedProgressDialog progress = (ThemedProgressDialog)this.onCreateDialog(PROGRESS_DIALOG);
		progress.show();
		
		byte[] image = null;
		if (uri!=null) {
			Bitmap resizedBitmap = null;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				BitmapScaler scaler = new BitmapScaler(new File(getRealPathFromURI(uri)), 640, 0);
				resizedBitmap = scaler.getScaled();
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			} catch (Exception e) {
			} finally {
				// Squeeze the memory
				if (resizedBitmap!=null)
					resizedBitmap.recycle();
			}
			
			image = stream.toByteArray();
			try {
				stream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		// nothing to send (no text and no image produced): show an error, otherwise do the broadcast
		if (strShare==null && (image == null || image.length<=0)) {
			progress.dismiss();
			ThemedDialog errorDialog = new ThemedDialog(app, this);
			errorDialog.setTitle(R.string.dialogErrorTitle);
			errorDialog.setMessage(R.string.shareFailed);
			errorDialog.setPositiveButton(getString(R.string.dialogCloseButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			errorDialog.show();
		} else {
			Contact c;
			long ts;
			
			for (int i : checkedStates.keySet()) {
				if (checkedStates.get(i).booleanValue()) {
					// Checked ids are looked up as type 'U' contacts. An id with no such contact
					// is skipped without any message.
					c = app.getContact(i, 'U');
					if (c!=null) {
						if (app.activitymanager!=null && app.activitymanager.homeActivity!=null) {
							// Unlike the channel path, this opens a new chat tab only when the
							// contact has none.
							if (!app.activitymanager.homeActivity.hasChatTab(c))
								app.activitymanager.homeActivity.newChat(c, true, false);
							
							ChatWindow chat = app.activitymanager.getChatWindow(c.contactID, c.type);
							if (chat!=null) {
								if (strShare!=null) {
									ts = System.currentTimeMillis();
									chat.sendMessage(strShare,ts);
									chat.handlerMessageSent(strShare, 0, ts);
								} else {
									if (image != null && image.length > 0) {
										chat.sendImage(image,getRealPathFromURI(uri),0);
									}
								}
							}
						}
					}
				}
			}
	    	progress.dismiss();
			finish();
		}
	}
	
	/**
	 * Copies the stream into memory in 1024-byte chunks until read returns -1. On an IOException
	 * it returns the bytes read so far. The stream is not closed here.
	 */
	public byte[] readBytes(InputStream inputStream) {
	    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	    int bufferSize = 1024;
	    byte[] buffer = new byte[bufferSize];
	    int len = 0;
	    
	    try {
	    	while ((len = inputStream.read(buffer)) != -1)
		        byteBuffer.write(buffer, 0, len);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    
	    return byteBuffer.toByteArray();
	}
	
	/**
	 * Looks up the MediaStore DATA column for the URI and returns the first row's value. Any
	 * exception, such as an empty cursor or a missing column, leaves the result as an empty
	 * string. Callers pass that string to File, and the scaler's failure is caught there.
	 */
	private String getRealPathFromURI(Uri contentUri) {
	  Cursor cursor = null;
	  String ret = "";
	  
	    try { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = managedQuery(contentUri, proj, null, null, null);
	        cursor.moveToFirst();
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        ret = cursor.getString(column_index);
	    } catch (Exception e) {
	    	// fall back on an empty path
	    } finally {
	    	// cleanup
	    	if (cursor != null)
	    		cursor.close();
	    }
	    
	    return ret;
	}
	
	// custom list adapter for phone contacts
	private class ContactAdapter extends ArrayAdapter<Contact> implements Filterable {
		private ArrayList<Contact> items;
		private NameFilter filter;
        private final Object lock = new Object();

		public ContactAdapter(Context context, int textViewResourceId, ArrayList<Contact> items) {
			super(context, textViewResourceId, items);
			this.items=items;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Contact getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public int getPosition(Contact item) {
			return items.indexOf(item);
		}
		
		@Override
		public long getItemId(int position) {
		     // The id is the row's position in the current, possibly filtered, items list.
		     return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Contact c;
			
			if (v==null) {
				// A new row is inflated only when no recycled view is offered. Recycled rows have
				// their text, check state and listeners overwritten below.
				v = View.inflate(new ContextThemeWrapper(ShareWith2.this, Theme.getThemeID(ShareWith2.this.app, ShareWith2.this.app.preferences.getString("theme", "zing"), "dialog")), R.layout.contactrow_check, null);
			}
			
			if (this.items!=null) {
				c = this.items.get(position);
				if (c!=null) {
		    		v.setTag(c);
					v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));
					// A click anywhere on the row flips both the map entry and the checkbox. It
					// then counts all checked entries so the two share buttons are enabled only
					// while at least one contact is selected.
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox cb = (CheckBox)v.findViewById(R.id.check);
							
							if (cb.isEnabled()) { // don't allow toggling of the checkbox on rows that may not be valid
								checkedStates.put(c.contactID, !checkedStates.get(c.contactID));
								cb.toggle();
								int counter=0;
								for (int i : checkedStates.keySet())
									if (checkedStates.get(i).booleanValue())
										counter++;
								dialog.setButtonEnabled(ThemedDialog.POSITIVE, counter>0);
								dialog.setButtonEnabled(ThemedDialog.NEGATIVE, counter>0);
							}
						}
					});
		    		
					CheckBox cb = ((CheckBox)v.findViewById(R.id.check));
					TextView tt = (TextView)v.findViewById(R.id.toptext);
					TextView bt = (TextView)v.findViewById(R.id.bottomtext);
					ImageView iv = (ImageView)v.findViewById(R.id.avatar);
					
					if (tt!=null) { // name, optionally with the device contact name
			    		String overwriteName = "";
			    		// When the deviceContactName preference is on and the device name is set,
			    		// the row reads "deviceName (contactName)". Otherwise only the contact
			    		// name is shown.
			    		if (app.preferences.getBoolean("deviceContactName", false))
			    			overwriteName = c.deviceName;
			    		if (overwriteName!=null && overwriteName!="")
			    			tt.setText(overwriteName + " (" + c.contactName + ")");
			    		else
			    			tt.setText(c.contactName);
					}
					
					if (bt!=null)
						// contact number
						bt.setText(c.contactNumber);
					
					if (cb!=null) { // checked state
						// The check state comes from checkedStates, not from the recycled view, so
						// it survives scrolling and filtering.
						cb.setChecked(checkedStates.get(c.contactID));
						cb.setTag(c);
						cb.setEnabled(true);
						
						cb.setOnClickListener(new View.OnClickListener() {
			    			@Override
							public void onClick(View v) {
			    				// A direct tap on the checkbox has already toggled the widget, so
			    				// only the map entry is flipped before the buttons are
			    				// re-evaluated.
			    				checkedStates.put(((Contact)v.getTag()).contactID, !checkedStates.get(((Contact)v.getTag()).contactID));
			    				
			    				int counter=0;
			    				for (int i : checkedStates.keySet())
									if (checkedStates.get(i).booleanValue())
										counter++;
								dialog.setButtonEnabled(ThemedDialog.POSITIVE, counter>0);
								dialog.setButtonEnabled(ThemedDialog.NEGATIVE, counter>0);
							}
				    	});
					}
		    		
					if (iv!=null) {
			    		// get phone contact avatar if it exists, otherwise fall back on our stored avatar
			    		Bitmap bm = null;
			    		try {
			    			// Tries the device contact's photo first. A deviceID that does not
			    			// parse, or a contact without a photo, falls through to the cached
			    			// profile image or its "profile_none" default.
			    			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(c.deviceID));
			         		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
			         		if (input != null) {
			         			bm = BitmapFactory.decodeStream(input);
			         			input.close();
			         		}
			    		} catch (Exception e) { }
			    		
			    		if (bm==null) {
			    			bm = app.cache.getImage("profileStore", c.contactIconGUID, "profile_none", false);
			    		}
			    			
			    		Matrix matrix = new Matrix();
		        		// Scale factors are the theme's listavatar size divided by the bitmap's
		        		// current width and height, so each avatar is drawn at the themed list
		        		// size.
		        		matrix.postScale(Theme.getDimenForTheme(app, "listavatar")/bm.getWidth(), Theme.getDimenForTheme(app, "listavatar")/bm.getHeight());
		        		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
						iv.setImageBitmap(bm);
					}
				}
	    	}
			
			return v;
		}
		
		@Override
	    public Filter getFilter() {
	        // The filter is created on first use and then reused for every later keystroke on this
	        // adapter.
	        if (filter == null) {
	            filter = new NameFilter();
	        }
	        return filter;
	    }

		private class NameFilter extends Filter {
			@Override
	        protected FilterResults performFiltering(CharSequence prefix) {
				// Matching ignores case and is a substring test, so typing "ar" matches any
				// contact whose name contains "ar" anywhere.
				CharSequence filterSeq = prefix.toString().toLowerCase();
				FilterResults result = new FilterResults();
				
				if (items == null) {
				    synchronized (lock) {
				        items = new ArrayList<Contact>();
				    }
				}

				if (filterSeq != null && filterSeq.toString().length() > 0) {
					ArrayList<Contact> filt = new ArrayList<Contact>();
	               	// Each pass filters the full contacts list rather than the current items, so
	               	// deleting characters widens the results again. The contains check drops
	               	// duplicate entries.
	               	for (Contact contact : contacts) {
	                    if (contact.contactName.toLowerCase().contains(filterSeq.toString())) {
	                        if (!filt.contains(contact))
	                        	filt.add(contact);
	                    }
	                }
	                
	                result.count = filt.size();
	                result.values= filt;
				} else {
					// add all back
					synchronized (lock) {
				        // An empty query restores the full sorted contacts list.
				        result.values = contacts;
				        result.count = contacts.size();
				    }
				}
				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The rows are swapped to the filtered list. With zero matches the list is hidden
				// and the no-results label is shown instead.
				items = (ArrayList<Contact>)results.values;
		           
				if (results.count > 0) {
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
	}
}
