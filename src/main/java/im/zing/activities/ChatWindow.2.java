package im.zing.activities;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.cApplication;
import im.zing.data.Contact;
import im.zing.data.HistoryMessage;
import im.zing.utils.Handset;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChatWindow extends cActivity {

	private LinearLayout body;
	private ImageView btnSendLocation;
	private ScrollView layoutScrollZone;
	private LinearLayout llExtras;

	private boolean bChatStarted = false;

	public Contact contact = null;  // Current active chat contact.
	private final int INVITE_CONTACT        = 16;
	private int historicIndex = 0;
	private boolean hasLoadedHistory = false;

	private ArrayList<HistoryMessage> messageCache = null;

	
	private int iExtrasHeight = 0;
	
	private final int PROGRESS_DIALOG_DOWNLOADING	= 17;


	//Location variables - Careful about memory leaks
	private LocationListener locationListenerGPS = null;
	private LocationListener locationListenerNETWORK = null;

	//GPS.. see if enabled or not
	private final int LOC_GPS_DISABLED = 40;
	private final int LOC_GPS_ENABLED = 41;
	private final int LOC_GPS_LOCKED = 42;
	private final int LOC_GPS_LOCKING = 43;
	private final int LOC_GPS_FAILED = 44;
	
	private final int LOC_NETWORK_LOCKED = 52;
	
	private final int LOC_NETWORK_LOCKING = 53;
	
	

	// Definition for popup menu
	private final int CONTEXTMENU_COPY = 0;
	private final int CONTEXTMENU_SEND = 1;
	private final int CONTEXTMENU_RESEND = 2;
	private final int CONTEXTMENU_REMOVE = 3;
	private final int CONTEXTMENU_GALLERY = 4;
	private final int CONTEXTMENU_CAMERA = 5;
	private final int CONTEXTMENU_SHARE_GROUP = 6;
	private final int CONTEXTMENU_SHARE_BROADCAST = 7;

	private final int ADVERT	            = 3;
	private final int SELECT_IMAGE	        = 13;
	private final int OUT_OF_MEMORY         = 14;
	private final int IMAGE_ERROR           = 15;
	
	public View viewAll = null;
	
	private Timer typingTimer = null;

	public String strAvatars = null;

	// Variables that control the location services window
    private Timer locationTimer = null;
    
    private LocationManager locationManager = null;

	private volatile int typingCounter = 0;
	private long lLastTime = 0;
	private long lLastTimeHistoric = 0;
	private String lastSpoke = "";
	
	private final int SENDING = 0;
	private final int SENT = 1;
	private final int RCVD = 2;
	private final int ERRR = 3;
	private final int HIDE = 4;
	
	private volatile int iLastMessageType = 0;

	/**
	 * The IDs of read messages are queued here; lockReceipts and threadReceipts coordinate sending
	 * receipts for them.
	 */
	private ConcurrentLinkedQueue<Long> clqReadMessages = new ConcurrentLinkedQueue<Long>();
	private Object lockReceipts = new Object();
	private Thread threadReceipts = null;


	//Swiping stuff:
	private InputMethodManager imm;

	private GestureDetector gestureDetector = new GestureDetector(app, new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			if(isScrolling) {
				if(layoutScrollZone.getScrollY() == 0) {
					isScrolling = false;
				}
				else {
					Rect mTempRect = new Rect();
					mTempRect.top = layoutScrollZone.getScrollY() + layoutScrollZone.getHeight();

					int count = layoutScrollZone.getChildCount();
					if(count > 0) {
						View view = layoutScrollZone.getChildAt(count - 1);
						if (mTempRect.top + layoutScrollZone.getHeight() > view.getBottom()) {
							isScrolling = false;
						}
						else {
							isScrolling = false;
						}
					}
				}
			}
			
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			View v;
			int i = body.getChildCount();
			float x = e.getRawX();
			float y = e.getRawY();
			int location [] = new int[2];

			// The scan starts at getChildCount(), an index for which getChildAt returns null, so
			// the null check skips it. Rows are then scanned from the bottom up.
			while(i >= 0) {
				v = body.getChildAt(i);
				if(v != null) {
					v.getLocationOnScreen(location);
					if(location [0] <= x && location [0] + v.getWidth() >= x
							&& location [1] <= y && location [1] + v.getHeight() >= y) {
						
						// Then we need to make sure we're not too low, otherwise we're hitting the landscape keyboard
						// Need to work out height of the "youbar" may be the contact row too otherwise
						int[] youbarlocationxy = new int[2];
						RelativeLayout youbar = (RelativeLayout) findViewById(R.id.contactRow);
						youbar.getLocationOnScreen(youbarlocationxy);
						int youbarlocation = youbarlocationxy[1] + youbar.getHeight();
						
						// Long presses at or above the bottom edge of the contact row are ignored.
						// Rows with a Bundle tag are adverts and never get a long click.
						if(y >= youbarlocation) {
							if(v.getTag() != null) {
								if(!v.getTag().getClass().equals(Bundle.class)) {// Bundle tags mark adverts
									v.performLongClick();
								}
							}
						}
					}
				}
				i--;
			}

			super.onLongPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			// While a scroll is in progress, a tap goes straight to the ScrollView and is not
			// treated as a row tap.
			if(!isScrolling) {
				View v;
				int i = body.getChildCount();
				float x = e.getRawX();
				float y = e.getRawY();
				int location [] = new int[2];

				while(i >= 0) {
					v = body.getChildAt(i);
					if(v != null) {
						v.getLocationOnScreen(location);
						if(location [0] <= x && location [0] + v.getWidth() >= x
								&& location [1] <= y && location [1] + v.getHeight() >= y) {

							// Want to pass on taps to the "view message details" message here, notification won't receive them.
							ImageView notification = (ImageView) v.findViewById(R.id.notification);
							if(notification != null) {
								// A row whose notification icon is tagged ERRR gets its context
								// menu on a single tap, and no other action for that row is tried.
								if((Integer) (notification.getTag()) == ERRR) {
									v.showContextMenu();
									break;
								}
							}
							
							if(v.getTag() != null) {
								if(v.getTag().getClass().equals(Bundle.class)) {
									vClickedAd = v;
									startActivityForResult(new Intent(ChatWindow.this, Advert.class).putExtras((Bundle) vClickedAd.getTag()), ADVERT);
								}
							}
	
							if(v.getTag(R.id.image) != null) {
								// substring(5) drops the five-character "GUID," prefix. A blob
								// already in the cache is shown; otherwise a tap on the image
								// starts a download instead.
								if(v.getTag(R.id.image).toString().startsWith("GUID,")) {
									if(app.cache.isCached("blobs", v.getTag(R.id.image).toString().substring(5))) {
										View img = v.findViewById(R.id.image);
										if(img != null) {
											img.getLocationOnScreen(location);
											if(location [0] <= x && location [0] + img.getWidth() >= x
													&& location [1] <= y && location [1] + img.getHeight() >= y) {
												startActivity(
														new Intent(ChatWindow.this, ViewImage.class).putExtra(
																"guid", 
																v.getTag(R.id.image).toString().substring(5)));
												break;
											}
										}
									}
									else { // Download the image
										View img = v.findViewById(R.id.image);
										if(img != null) {
											img.getLocationOnScreen(location);
											if(location [0] <= x && location [0] + img.getWidth() >= x
													&& location [1] <= y && location [1] + img.getHeight() >= y) {
												downloadImage(v.getTag(R.id.image).toString().substring(5), v);
												break;
											}
										}
									}
								}
	
								if(v.getTag(R.id.image).toString().startsWith("FILE,")) {
									View img = v.findViewById(R.id.image);
									if(img != null) {
										img.getLocationOnScreen(location);
										if(location [0] <= x && location [0] + img.getWidth() >= x
												&& location [1] <= y && location [1] + img.getHeight() >= y) {
											// The FILE tag holds a path, then character 31, then
											// the rotation. Both halves are passed on separately
											// to ViewImage.
											String file = v.getTag(R.id.image).toString().substring(5);
											startActivity(
													new Intent(ChatWindow.this, ViewImage.class)
													.putExtra(
															"file", 
															file.substring(0, file.indexOf((char) 31)))
															.putExtra(
																	"rotation", 
																	file.substring(file.indexOf((char) 31) + 1)));
											break;
										}
									}
								}
							}	

							if(v.getTag(R.id.mapview) != null) { // Open Map
								View viewLineItem = v.findViewById(R.id.text);
								if(viewLineItem != null) {
									viewLineItem.getLocationOnScreen(location);
									if(location [0] <= x && location [0] + viewLineItem.getWidth() >= x
											&& location [1] <= y && location [1] + viewLineItem.getHeight() >= y) {
										
										// Tag holds <LONG><0x1F><LAT>
										try {
											// The map tag is parsed as longitude, then the 0x1F
											// separator, then latitude. Commas become dots so that
											// decimal-comma values still parse. Each value is
											// scaled to integer microdegrees: "-0.1278" gives
											// -127800.
											int iLon = (int) (1E6f * Float.parseFloat(
													v.getTag(R.id.mapview).toString().substring(
															0, 
															v.getTag(R.id.mapview).toString().indexOf((char) 31)
															).replace(',', '.')));
											int iLat = (int) (1E6f * Float.parseFloat(
													v.getTag(R.id.mapview).toString().substring(
															v.getTag(R.id.mapview).toString().indexOf((char) 31) + 1
															).replace(',', '.')));
											
											startActivity(new Intent(ChatWindow.this, ViewMap.class).putExtra("long", iLon).putExtra("lat", iLat));
											break;
										}
										catch (NumberFormatException nfe) {
											break;
										}
										catch (StringIndexOutOfBoundsException sioobe) {
											break;
										}
									}
								}
								
								View mapImage = v.findViewById(R.id.map);
								if(mapImage != null) {
									mapImage.getLocationOnScreen(location);
									if(location [0] <= x && location [0] + mapImage.getWidth() >= x
											&& location [1] <= y && location [1] + mapImage.getHeight() >= y) {
										try {
											// This repeats the parse above, so a tap on either the
											// map image or the text line of the same row opens the
											// same position.
											int iLon = (int) (1E6f * Float.parseFloat(
													v.getTag(R.id.mapview).toString().substring(
															0, 
															v.getTag(R.id.mapview).toString().indexOf((char) 31)
															).replace(',', '.')));
											int iLat = (int) (1E6f * Float.parseFloat(
													v.getTag(R.id.mapview).toString().substring(
															v.getTag(R.id.mapview).toString().indexOf((char) 31) + 1
															).replace(',', '.')));
											
											startActivity(new Intent(ChatWindow.this, ViewMap.class).putExtra("long", iLon).putExtra("lat", iLat));
											break;
										}
										catch (NumberFormatException nfe) {
											break;
										}
										catch (StringIndexOutOfBoundsException sioobe) {
											break;
										}
									}
								}
							}
							
							if(v.getTag(R.id.webView) != null) { // Web view
								View btn = v.findViewById(R.id.btnDownload);
								if(btn != null) {
									btn.getLocationOnScreen(location);
									if(location [0] <= x && location [0] + btn.getWidth() >= x
											&& location [1] <= y && location [1] + btn.getHeight() >= y) {
										
										// Numeric IDs, optionally after a one-character prefix, are fetched in the client.
										boolean isContentID = true;
										try {
											Long.parseLong(v.getTag(R.id.webView).toString());
										} catch (NumberFormatException nfe) {
											try {
												Long.parseLong(v.getTag(R.id.webView).toString().substring(1));
											} catch (NumberFormatException nfe2) {
												isContentID = false;
											}
										}
										
										if(isContentID) {
											try {
												btn.setEnabled(false);
												HashMap<String, Object> args = new HashMap<String, Object>();
												// The target is the contact type followed by the ID,
												// with the type omitted for 'U'. The download button
												// stays disabled after queuing, so a second tap
												// cannot queue the item again.
												args.put("trgt", String.format("%s%d"
														, contact.type == 'U' ? "" : contact.type
														, contact.contactID
														));
												args.put("pid", v.getTag(R.id.webView).toString());
												app.process.AddProcess(1, 12, args);
												break;
											} catch (NumberFormatException nfe) {
											}
										}
										
										startActivity(
												new Intent(ChatWindow.this, ViewWeb.class)
												.putExtra("url", v.getTag(R.id.webView).toString()));
										break;
									}
								}
							}
							
							if(v.getTag(R.string.updateURL) != null) { // Show update
								View viewLineItem = v.findViewById(R.id.text);
								if(viewLineItem != null) {
									viewLineItem.getLocationOnScreen(location);
									if(location [0] <= x && location [0] + viewLineItem.getWidth() >= x
											&& location [1] <= y && location [1] + viewLineItem.getHeight() >= y) {
										
										startActivity(
												new Intent(ChatWindow.this, ViewWeb.class)
												.putExtra("url", v.getTag(R.string.updateURL).toString()));
										break;
									}
								}
							}
						}
					}
					i--;
				}
				return super.onSingleTapConfirmed(e);
			}
			else {
				layoutScrollZone.onTouchEvent(e);
				return true;
			}
		}

		@Override
		public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean bRet = true;
			
			// Once a swipe has fired during this gesture, further scroll events are passed on, so
			// one drag switches the screen only once.
			if(hasFlung) bRet = super.onScroll(e1,e2,distanceX,distanceY);// Swipe already handled, still pass the event on
			else {
				float dX = Math.abs(e1.getRawX() - e2.getRawX());
				float dY = Math.abs(e1.getRawY() - e2.getRawY());
				// A drag counts as a swipe only if it is at least as horizontal as it is vertical
				// and longer than SWIPE_MIN_DISTANCE. Here distanceX is the previous position
				// minus the current one, so a positive value means the finger moved left.
				if(dX >= dY && dX > cApplication.SWIPE_MIN_DISTANCE) {//deltaX is longer than deltaY and long enough:
					//is horizontal
					hasFlung = true;
					if(distanceX > 0)//finger moves left
						app.activitymanager.homeActivity.swipe(true);
					else//finger moves right
						app.activitymanager.homeActivity.swipe(false);
				}
				else {
					isScrolling = true;
					bRet = super.onScroll(e1,e2,distanceX,distanceY);
				}
			}//else pass it on to the system
			
			return bRet;
		}
		
		@Override
		public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean bRet = true;
			
			// A scroll ends in a fling that belongs to the ScrollView. If a swipe has already
			// fired, the fling only clears hasFlung for the next gesture.
			if(isScrolling) bRet = super.onFling(e1,e2,velocityX,velocityY);//The finger lifted after scrolling: pass the event on
			else if(hasFlung) hasFlung = false;//This was a swipe, not a fling.
			else {
				//Look at the second point, see if it's been swiped far enough in the correct direction
				try {//Try, because e1 could be null
					float dX = Math.abs(e1.getRawX() - e2.getRawX());
					float dY = Math.abs(e1.getRawY() - e2.getRawY());
					// A fling also needs a horizontal speed above 200 px/s. Its sign is the
					// reverse of distanceX in onScroll: positive velocityX means the finger moved
					// right.
					if(dX >= dY && dX > cApplication.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > 200) {//Distance is longer
						//defo swiping
						if(velocityX > 0)//finger moves right
							app.activitymanager.homeActivity.swipe(false);
						else//finger moves left
							app.activitymanager.homeActivity.swipe(true);
					}
					else {//Distance is not great enough and/or direction is wrong
						bRet = false;
					}
				} catch (Exception e) {
					bRet = false;
				}
			}
			
			return bRet;
		}
	});

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			// Every touch is consumed here, so the views underneath receive only what the gesture
			// detector forwards.
			return true;
		}
	};

	// Below is to do with swiping
	protected volatile boolean hasFlung = false;
	protected volatile boolean isScrolling = false;

	/**
	 * Kept so the advert result can be matched to the row that was tapped.
	 */
	private View vClickedAd = null; // Last tapped advert row

	// Hides the keyboard in landscape on focus loss, closes the extras bar on focus gain
	private View.OnFocusChangeListener hideKeyboard = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(v.isShown()) {
				if(imm == null) {
					imm = (InputMethodManager) getSystemService("input_method");
				}
				boolean isLandscape = Handset.isLandscape(ChatWindow.this);
				if(!hasFocus && isLandscape && imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				if(hasFocus) {
					// Extras are closed only when the bar's tag reads "OPEN" and the
					// autoCloseExtras preference, true by default, is set.
					if(app.preferences.getBoolean("autoCloseExtras", true)
							&& llExtras.getTag() != null
							&& llExtras.getTag().equals("OPEN")) {
						closeExtrasBar();
					}
					resetScrollPosition(0);
				}
			}
		}
	};

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final Bundle b = msg.getData();
			switch(msg.what) {
				case SELECT_IMAGE: {
					ThemedDialog dialog = (ThemedDialog) onCreateDialog(SELECT_IMAGE);
					dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
							// The send path builds a thumbnail at a factor of 4 and stores it
							// under "path<0x1F>rotation" in profileStore. The preview below uses a
							// factor of 2. A null bitmap in either place is reported as out of
							// memory.
							Bitmap bm = generateThumbnail(b.getString("file"), b.getInt("rotation"), 4);
							if(bm != null) {
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
								// The JPEG bytes are already in the stream, so the bitmap can be
								// recycled before they are cached.
								bm.recycle();
								app.cache.addItem("profileStore",
										String.format("%s%c%d", b.getString("file"), '\u001f', b.getInt("rotation")),
										stream.toByteArray());
								try {
									stream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								sendImage(b.getByteArray("image"), b.getString("file"), b.getInt("rotation"));
							}
							else {
								handler.sendEmptyMessage(OUT_OF_MEMORY);
							}
						}
					});
					View v = getLayoutInflater().inflate(R.layout.dialog_send_image, null);
					ImageView iv = (ImageView) v.findViewById(R.id.image);
					Bitmap bm = generateThumbnail(b.getString("file"), b.getInt("rotation"), 2);
					if(bm != null) {
						if(iv != null) {
							iv.setImageBitmap(bm);
						}
						dialog.setContentView(v);
						dialog.show();
						return;
					}
					handler.sendEmptyMessage(OUT_OF_MEMORY);
					return;
				}
				case OUT_OF_MEMORY:
					ThemedToast.makeText(ChatWindow.this,
							getString(R.string.settingsStrProfilePictureOutOfMemory),
							ThemedToast.LENGTH_LONG).show();
					return;
				case IMAGE_ERROR:
					ThemedToast.makeText(ChatWindow.this, getString(R.string.pictureInvalid),
							ThemedToast.LENGTH_LONG).show();
					return;
				case LOC_GPS_DISABLED:
					updateMessage(null, b.getLong("ts"), null);
					return;
				case LOC_GPS_ENABLED:
					updateMessage(null, b.getLong("ts"), getString(R.string.locationLooking));
					return;
				// A GPS fix breaks out of the switch to the send code after it.
				case LOC_GPS_LOCKED:
					break;
				case LOC_GPS_LOCKING:
				case LOC_NETWORK_LOCKING:
					updateMessage(null, b.getLong("ts"), getString(R.string.locationLooking));
					return;
				// A failed lookup stops both listeners, re-enables the location button and hides
				// the row's status icon.
				case LOC_GPS_FAILED:
					updateMessage(null, b.getLong("ts"), getString(R.string.locationFailed));
					if(locationListenerGPS != null) {
						((LocationManager) getSystemService("location")).removeUpdates(locationListenerGPS);
					}
					if(locationListenerNETWORK != null) {
						((LocationManager) getSystemService("location")).removeUpdates(locationListenerNETWORK);
					}
					btnSendLocation.setEnabled(true);
					updateNotification(null, b.getLong("ts"), HIDE);
					return;
				// The network listener is removed once it has a fix. That fix is sent only if GPS
				// is off; otherwise the GPS fix is awaited.
				case LOC_NETWORK_LOCKED:
					if(locationListenerNETWORK != null) {
						((LocationManager) getSystemService("location")).removeUpdates(locationListenerNETWORK);
					}
					// Without GPS the network fix is used; otherwise wait for GPS
					if(!((LocationManager) getSystemService("location")).isProviderEnabled("gps")) {
						break;
					}
					return;
				default:
					return;
			}
			// A location has been locked: send it
			if(locationListenerGPS != null) {
				((LocationManager) getSystemService("location")).removeUpdates(locationListenerGPS);
			}
			sendLocation((Location) b.getParcelable("location"), b.getLong("ts"));
			btnSendLocation.setEnabled(true);
			if(locationTimer != null) {
				locationTimer.cancel();
				locationTimer.purge();
			}
		}
	};

}
