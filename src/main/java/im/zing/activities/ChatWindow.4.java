package im.zing.activities;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.data.Contact;
import im.zing.utils.BitmapScaler;
import im.zing.utils.Emoticons;
import im.zing.utils.Handset;
import im.zing.utils.Theme;
import java.io.InputStream;
import java.util.Locale;

/**
 * @class	ChatWindow
 * -		The main class responsible for displaying chat windows/conversations
 * 			with your friends, groups and zones.
 */
public class ChatWindow extends cActivity {
	private InputMethodManager								imm;
	private View											viewContactRow;
	private ImageView										btnSendLocation, extrasButton;
	public ImageView										historyButton;
	private LinearLayout									llExtras;
	private LinearLayout									body;
	private TextView										sendButton;
	private EditText										textEdit;
	public String											strAvatars;
	public Contact 											contact;
	
	/**
	 * @class	MyScaler
	 * -		Animates the opening and closing of the 'extras' drawer at the
	 * 			bottom of the screen.
	 */
	public class MyScaler extends TranslateAnimation
	{
	    private float 											direction;
	    private View 											mView;
	    private LinearLayout.LayoutParams						mLayoutParams;
	    private int												startHeight, endHeight, totalHeight;

	    public MyScaler(float scaleFrom, float scaleTo, int timeToScale, View v)
	    {
	    	// All translation deltas are zero, so the base animation never moves the view; only
	    	// the layout height changed in applyTransformation has an effect.
	    	super(0, 0, 0, 0);
	    	setDuration(timeToScale);
	    	mView = v;
	    	mLayoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
	    	// totalHeight is read from iExtrasHeight when the animation is built, so the measured
	    	// height must be stored before a MyScaler is created; if it is still 0, the drawer
	    	// animates between 0 and 0.
	    	totalHeight = iExtrasHeight;
	    	startHeight = (int) (totalHeight * scaleFrom);
	    	endHeight = (int) (totalHeight * scaleTo);
	    	direction = scaleFrom - scaleTo;
	    }

	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t)
	    {
	    	super.applyTransformation(interpolatedTime, t);
	    	// Height is interpolated from startHeight by direction*totalHeight, so opening (0→1,
	    	// direction -1) grows from 0 to totalHeight and closing (1→0, direction 1) shrinks to
	    	// 0. With iExtrasHeight 120 and interpolatedTime 0.5 both give 60.
	    	mLayoutParams.height = (startHeight - (int)(direction * interpolatedTime * totalHeight));
	    	// Changing LayoutParams.height alone does not resize the view; the parent has to lay
	    	// out again on every frame.
	    	mView.getParent().requestLayout();
	    }
	}
    
    /**
     * @fn		updateChannelHeading
     * @brief	Update the name and status message of the contact as it updates.
     * @param	title	The new title (optional, can be null if no update)
     * @param	status	The new status message (optional, can be null if no update)
     */
    private void updateChannelHeading(String title, String status) {
    	TextView tt = (TextView) viewContactRow.findViewById(R.id.toptext);
    	TextView bt = (TextView) viewContactRow.findViewById(R.id.bottomtext);

    	// update the heading for the chat agent
    	if (tt != null && title != null && title.length() > 0) {
    		tt.setText(title);
    		// update the tab titles
    		if (app.activitymanager != null && app.activitymanager.homeActivity != null) {
    			// The tab key has to match the "tab_" + type + ID form the home activity uses,
    			// e.g. "tab_U7".
    			app.activitymanager.homeActivity.updateTabName(String.format("tab_%c%d", contact.type, contact.contactID), title);
    		}
    	}

        // A null status leaves the line untouched, while an empty status hides it. Callers pass
        // null to change only the title.
        if (bt != null && status != null) {
        	if (status.length() > 0) {
	    		bt.setVisibility(View.VISIBLE);
	    		bt.setText(status);
        	} else {
        		bt.setVisibility(View.GONE);
        	}
        }
    }

	/**
	 * @fn		populateContactRow
	 * @brief	Populate the contact information above the messenger window
	 * 			in the top of the screen.
	 * @param	v		The row you're populating
	 */
	private void populateContactRow(View v) {
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "mebarbackground"));
	    
	    if (contact != null) {
	    	ImageView iv  = (ImageView) v.findViewById(R.id.avatar);
	    	ImageView s   = (ImageView) v.findViewById(R.id.status);
	    	TextView tt   = (TextView) v.findViewById(R.id.toptext);
	    	TextView bt   = (TextView) v.findViewById(R.id.bottomtext);
	    	historyButton = (ImageView) v.findViewById(R.id.viewprofile);
	    	
	    	if (iv != null) {
	    		if (contact.type == 'C') {
	    			// if group, no caching necessary
	    			BitmapDrawable d = (BitmapDrawable) Theme.getDrawableForTheme(app, "group");
	    			Bitmap bm = d.getBitmap();
	    	        Matrix matrix = new Matrix(); 
	    	        // The scale factors map the bitmap to the themed avatar size on each axis
	    	        // independently, so images that are not square are stretched to fit rather
	    	        // than cropped.
	    	        matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
	    	        iv.setImageBitmap(BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true)));
	    	        
	    	        // bind click listener to view the group members
	    	        iv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
	    					startActivity(new Intent(ChatWindow.this, GroupListContacts.class)
	    						.putExtra("Group", contact));
						}
					});
	    		} else if (contact.type == 'Z') {
	    			Bitmap bm = app.cache.getImage("profileStore", contact.contactIconGUID, "zone_none", false);
	    	        Matrix matrix = new Matrix(); 
	    	        matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
	    	        iv.setImageBitmap(BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true)));
	    	        
	    	        // bind click listener to view the zone details
	    	        iv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
	    					startActivity(new Intent(ChatWindow.this, ViewWeb.class)
	    						.putExtra("url", String.format(getString(R.string.zoneDetailURL), app.sZoneURL, app.connection.Cache.Token, contact.contactID)));
						}
					});
				} else {
					// check to see if we should use the deviceID
					Bitmap bm = null;
					if (app.preferences.getBoolean("deviceContactPicture", false)) {
						try {
							// The device ID is parsed as a contact row ID. Any parse or lookup
							// failure is swallowed and leaves bm null, so the cached profile image
							// below is used instead.
							Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.deviceID));
							ContentResolver cr = getContentResolver();
							InputStream input  = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
							if (input != null) {
								bm = BitmapFactory.decodeStream(input);
							}
						} catch (Exception e) { }
					}
					if (bm == null) {
						// The type test here is always false in this branch, because 'C' is
						// handled above, so "profile_none" is the default used.
						bm = app.cache.getImage("profileStore", contact.contactIconGUID, contact.type == 'C' ? "profile_group" : "profile_none", false);
					}
	    	        Matrix matrix = new Matrix(); 
	    	        matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
	    	        iv.setImageBitmap(BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true)));
	    	        
	    	        // bind click listener to view the user profile
	    	        iv.setOnClickListener(new View.OnClickListener() {
	    	        	public void onClick(View v) {
	    	        		startActivity(new Intent(ChatWindow.this, ViewProfile.class)
	    	        			.putExtra("Contact", contact));
	    	        	}
	    	        });
	    		}
    		}
    		
    		if (historyButton != null) {
        		historyButton.setVisibility(View.GONE);
        		historyButton.setBackgroundDrawable(null);
    		}
	    	
	    	if (tt != null) {
	    		// Users show their display name; groups and zones show the contact name.
	    		tt.setText(contact.type == 'U' ? contact.displayName : contact.contactName);
	    		tt.setTextColor(Theme.getColorForTheme(app, "mebartoptext"));
	    		tt.setTextSize(Theme.getDimenForTheme(app, "mebartoptext"));
	    	}
	        if (bt != null) {
				// Status "O" shows a last-seen time. lastSeen is divided by 1000, so it is held in
				// milliseconds and passed on in seconds.
				if (contact.contactStatus.equals("O")) {
					bt.setText(String.format(getString(R.string.lastSeen), app.getTimeFromEpoch(contact.lastSeen / 1000)));
				} else {
					if (contact.statusMessage != null && contact.statusMessage.length() > 0) {
						bt.setText(contact.statusMessage);
					} else {
						bt.setText(getString(R.string.online));
					}
				}
				
    			bt.setTextColor(Theme.getColorForTheme(app, "mebarbottomtext"));
	    		bt.setTextSize(Theme.getDimenForTheme(app, "mebarbottomtext"));
	        }
	        
	        switch(contact.type) {
	        case 'U':	// User
	        	// The status icon is set only for users; for other types it keeps its layout
	        	// default.
	        	s.setVisibility(View.VISIBLE);
	        	s.setImageDrawable(contact.contactStatus.toLowerCase(Locale.ENGLISH).equals("a") ? 
        			getResources().getDrawable(R.drawable.contact_online) : getResources().getDrawable(R.drawable.contact_offline));
	            break;
	        case 'C':	// group
	        	break;
	        }
	        
	        // add the 'x' button to the chat bubble
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			
			ImageView image = new ImageView(v.getContext());
			image.setImageDrawable(getResources().getDrawable(R.drawable.close));
			image.setLayoutParams(params);
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					app.activitymanager.homeActivity.closeChat(contact);
				}
			});
			((LinearLayout)v).addView(image);    		
	    }
    }
    
    /**
     * @fn		generateExtraRow
     * @brief	Generate the extra bar, where you can add smilies, send location
     * 			or attach an image to send via the messenger window.
     * @param	v   The extra row you're populating
     */
    @SuppressWarnings("deprecation")
	private void generateExtraRow(View v) {
    	v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "chatextrasbackground"));

		final HorizontalScrollView hz = (HorizontalScrollView) v.findViewById(R.id.hzEmoticons);
		LinearLayout ll = (LinearLayout) hz.findViewById(R.id.llEmoticons);
		
		// loop through all the smilies and add them to the horizontal scroll view
		for(int i = 0; i < Emoticons._intSmileyEmoticons.length; i++) {
			ImageView img 			= new ImageView(this);
			img.setImageResource(Emoticons._intSmileyEmoticons[i]);
			img.setTag(Emoticons._strShortcuts[i]);
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// insert into the input bar at the position specified
					String strTemp   = textEdit.getText().toString();
					int iStart       = textEdit.getSelectionStart();
					int iEnd         = textEdit.getSelectionEnd();
					// The shortcut replaces the current selection: text before the selection
					// start, then the tag, then text from the selection end. The whole string is
					// then run back through getSmiledText so images are rebuilt.
					textEdit.setText(Emoticons.getSmiledText(ChatWindow.this, strTemp.substring(0, iStart) + v.getTag() + strTemp.substring(iEnd, strTemp.length())));
					// The caret goes just after the inserted shortcut. For "ab|cd" with a
					// three-character tag, iStart 2 gives caret 5.
					textEdit.setSelection(iStart + v.getTag().toString().length());
					
					if (app.preferences.getBoolean("autoCloseExtras", true)) {
						closeExtrasBar();
						if (imm != null) {
							imm.showSoftInput(textEdit, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(null) {
								@Override
								protected void onReceiveResult(int resultCode, Bundle resultData) {
									// Result code 2 is InputMethodManager.RESULT_SHOWN: the
									// keyboard was actually opened by this request, so the chat is
									// scrolled again to keep the last message visible.
									if (resultCode == 2) {
										resetScrollPosition(50);
									}
									super.onReceiveResult(resultCode, resultData);
								}
							});
						}
					}
				}
			});
			img.setPadding(5, 0, 5, 0);
			ll.addView(img);
		}

		// send location
		btnSendLocation = (ImageView) v.findViewById(R.id.imgLocation);
		btnSendLocation.setImageDrawable(Theme.getDrawableForTheme(app, "send_location"));
		btnSendLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendLocation();
				if (app.preferences.getBoolean("autoCloseExtras", true)) {
					closeExtrasBar();
				}
			}
		});
		
		// send image
		ImageView img = (ImageView) v.findViewById(R.id.imgPicture);
		img.setImageDrawable(Theme.getDrawableForTheme(app, "send_image"));
		registerForContextMenu(img);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openContextMenu(v);
				if (app.preferences.getBoolean("autoCloseExtras", true)) {
					closeExtrasBar();
				}
			}
		});
		
		// left
		ImageView img1 = (ImageView) v.findViewById(R.id.imgLeft);
		img1.setImageDrawable(Theme.getDrawableForTheme(app, "left"));
		img1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hz.post(new Runnable() {
					public void run() {
						hz.scrollBy(-100,0);
					}
				});
			}
		});
		
		// right
		ImageView img2 = (ImageView) v.findViewById(R.id.imgRight);
		img2.setImageDrawable(Theme.getDrawableForTheme(app, "right"));
		img2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hz.post(new Runnable() {
					public void run() {
						hz.scrollBy(100, 0);
					}
				});
			}
		});
    }
    
    /**
     * @var		iExtrasHeight
     * @brief	The height of the extras bar
     */
    private int iExtrasHeight;
    
    /**
     * @fn		closeExtrasBar
     * @brief	Close the extras bar if it is open
     */
    private void closeExtrasBar() {
		// The tag is the only open/closed state. The back key, the extras button and the touch
		// handler all read it as "OPEN" or "CLOSED".
		llExtras.setTag("CLOSED");
		// The largest height ever measured is kept, so calling this while the drawer is already
		// collapsed (height 0) does not shrink the height the next open animates to.
		if (iExtrasHeight < llExtras.getHeight()) {
			iExtrasHeight = llExtras.getHeight();
		}
		// The animation is posted instead of started directly so it runs on the view's message
		// queue. This lets the method be called from ResultReceiver callbacks and key handlers.
		llExtras.post(new Runnable() {
			public void run() {
				llExtras.startAnimation(new MyScaler(1f, 0f, 250, llExtras));
			}
		});
		if (extrasButton != null) {
			extrasButton.post(new Runnable() {
				public void run() {
					extrasButton.setImageDrawable(Theme.getDrawableForTheme(app, "maximize"));
				}
			});
		}
    }

    private View.OnFocusChangeListener hideKeyboard;

    /**
     * @fn		generateInputRow
     * @brief	This generates the input row, where you will type the message
     * 			your going to send to someone via the messenger.
     * @param	v   The input row you're populating
     */
    private void generateInputRow(View v) {
		textEdit = (EditText)v.findViewById(R.id.text);
		textEdit.setOnKeyListener(new EditText.OnKeyListener() {                
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean result = false;
            	// Enter and menu are handled on key down. On key up, enter only hides the keyboard
            	// in landscape but still returns true so the EditText does not also insert a
            	// newline.
            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                switch (keyCode)
	                {
	                    case KeyEvent.KEYCODE_DPAD_CENTER:
	                    case KeyEvent.KEYCODE_ENTER:
	                        sendMessage();
	                        result = true;
	                        if (!Handset.isLandscape(ChatWindow.this)) {
	                        }
	                        break;
	                        
	                    case KeyEvent.KEYCODE_MENU:
	            			app.activitymanager.homeActivity.hideKeyboard();
	            			app.activitymanager.homeActivity.openOptionsMenu();
                            result = true;
	                    	break;
	                        
	                    // Back first closes an open drawer. Otherwise it leaves the chat tab for
	                    // the Home tab, and only from Home does it hand back to the main activity.
	                    case KeyEvent.KEYCODE_BACK:                            	
	        				if (llExtras.getTag() != null && llExtras.getTag().toString().equals("OPEN")) {
	        					closeExtrasBar();
	        				} else {
	        					if (app.activitymanager.homeActivity != null) {
	        						// if Home
	        						if (app.activitymanager.homeActivity.isTabActive("tab_Home")) {
	        							app.activitymanager.mainActivity.onBackPressed();
	        						} else {
	        							app.activitymanager.homeActivity.switchTab("tab_Home");
	        						}
	        					} else {
	        						finish();
	        					}
	        				}
                            result = true;
	                        break;
	                }
            	} else if (event.getAction() == KeyEvent.ACTION_UP) {
	                switch (keyCode)
	                {
	                	case KeyEvent.KEYCODE_DPAD_CENTER:
	                    case KeyEvent.KEYCODE_ENTER:
	                        if (Handset.isLandscape(ChatWindow.this)) {
	                            hideKeyboard.onFocusChange(textEdit, false);
	                        }
	                        result = true;
	                        break;
	                }
            	}
                return result;
            }
        });
		
		// The focus listener that hides the keyboard is attached only when no hardware keyboard is
		// present.
		if (!Handset.isHardwareKeyboardAvailable(this)) {
			textEdit.setOnFocusChangeListener(hideKeyboard);
		}

		textEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
	            // The idle notifier is keyed by the bare ID for users and by type letter plus ID
	            // for others. For example a group 'C' with ID 42 gives "C42".
	            app.idle.NotifyKeyPress(contact.type == 'U' ? String.valueOf(contact.contactID) : String.format("%c%d", contact.type, contact.contactID));
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textEdit.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, "chat"), null, null, null);
			}
		});
		
		// the text input has been clicked, make sure the extras bar is closed
		textEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (imm != null) {
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (resultCode == 2) { // The soft keyboard has been opened
								if (app.preferences.getBoolean("autoCloseExtras", true)) {
									if (llExtras.getTag() != null && llExtras.getTag().equals("OPEN"))
									{
										closeExtrasBar();
									}
								}
								resetScrollPosition(50);
							}
							super.onReceiveResult(resultCode, resultData);
						}
					});
				}
				// The touch is passed on to the activity's own handler, and its result decides
				// whether the EditText also gets the event.
				return onTouchEvent(event);
			}
		});
		
		// Input is capped at 500 characters; characters past the limit are dropped by the filter.
		InputFilter maxLengthFilter = new InputFilter.LengthFilter(500);
		textEdit.setFilters(new InputFilter[] {maxLengthFilter});
		
		sendButton = (TextView) v.findViewById(R.id.btnNext);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
	    });
   
		extrasButton = (ImageView) v.findViewById(R.id.btnExtra);
		extrasButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an explicit "CLOSED" tag opens the drawer; a null tag falls through to
				// closeExtrasBar, which sets "CLOSED" so the next press opens it.
				if (llExtras.getTag() != null && llExtras.getTag().toString().equals("CLOSED"))
				{
					// The soft keyboard is hidden before the drawer grows so the two do not
					// compete for the bottom of the screen; imm is used here without the null
					// check made elsewhere.
					imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
					llExtras.setTag("OPEN");
					llExtras.startAnimation(new MyScaler(0f, 1f, 250, llExtras));
					((ImageView)v).setImageDrawable(Theme.getDrawableForTheme(app, "minimize"));
					// The delay matches the 250 ms open animation so the scroll position is reset
					// once the drawer has reached full height.
					resetScrollPosition(250);
				} else {
					closeExtrasBar();
					if (textEdit.getText().toString().length() > 0) {
						if (imm != null) {
							imm.showSoftInput(textEdit, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(null) {
								@Override
								protected void onReceiveResult(int resultCode, Bundle resultData) {
									if (resultCode == 2) {
										resetScrollPosition(50);
									}
									super.onReceiveResult(resultCode, resultData);
								}
							});
						}
					}
				}
			}
		});
    }
    
    /**
     * @fn		updatePresence
     * @brief	Update the contact presence on the screen.
     */
	public void updatePresence() {
    	ImageView s = (ImageView) viewContactRow.findViewById(R.id.status);
        s.setVisibility(View.VISIBLE);
        // Lowercasing makes the online test accept "A" or "a", while the heading test below
        // matches "A" exactly.
        s.setImageDrawable(contact.contactStatus.toLowerCase().equals("a") ? 
    		getResources().getDrawable(R.drawable.contact_online) : getResources().getDrawable(R.drawable.contact_offline));
        
		if (contact.contactStatus.equals("A")) { // online
			updateChannelHeading(null, contact.statusMessage);
		} else {
			updateChannelHeading(null, String.format(getString(R.string.lastSeen), app.getTimeFromEpoch(contact.lastSeen / 1000)));
		}
	        
        // Avatar icons inside messages are refreshed only when avatars are not set to "none".
        // strAvatars must be non-null here.
        if (!strAvatars.equals("none")) {
        	// update the icons in the chat
			int i = body.getChildCount();
			while(i > 0) {
				i--;
				View v = body.getChildAt(i);
				// Only message views tagged "RECEIVED" carry the contact's status icon. The loop
				// walks from the last child back to the first.
				if (v.getTag() != null && v.getTag().toString().equals("RECEIVED")) {
			        ImageView s1 = (ImageView)v.findViewById(R.id.status);
					if (s1 != null) {
						s1.setVisibility(View.VISIBLE);
						s1.setImageDrawable(contact.contactStatus.toLowerCase(Locale.ENGLISH).equals("a") ? 
							getResources().getDrawable(R.drawable.contact_online) : getResources().getDrawable(R.drawable.contact_offline));
					}
				}
			}
        }
 	}
	
	/**
	 * @fn		updateStatus
	 * @brief	Update the status of the user
	 */
	public void updateStatus() {
    	TextView tt = (TextView) viewContactRow.findViewById(R.id.toptext);
    	if (tt != null) {
    		tt.setText(contact.type == 'U' ? contact.displayName : contact.contactName);
    	}

    	TextView bt = (TextView) viewContactRow.findViewById(R.id.bottomtext);
        if (bt != null) {
			if (contact.contactStatus.equals("O")) {
				bt.setText(String.format(getString(R.string.lastSeen), app.getTimeFromEpoch(contact.lastSeen / 1000)));
			} else {
				if (contact.statusMessage != null && contact.statusMessage.length() > 0) {
					bt.setText(contact.statusMessage);
				} else {
					bt.setText(getString(R.string.online));
				}
			}
        }
	}
}
