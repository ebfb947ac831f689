/*
 * Shows one conversation with a user, group or zone contact. It builds the header, the message
 * list, the input box and the extras drawer, draws each incoming, outgoing and historic message as
 * a row, and sends text, images, locations and nudges as requests through app.process. Rows carry
 * their data in view tags: the send timestamp, the server message ID, image, map and link
 * payloads, and advert Bundles. Later calls such as updateNotification, updateMessage and the
 * server reply callbacks find rows again by those tags. History rows are built off screen in
 * bodyBackground and then moved into body at positions handed out by getHistoricIndex, while live
 * messages that arrive before history has loaded wait in messageCache. One GestureDetector, fed by
 * every row's touch listener, decides between taps, long presses, scrolls and tab swipes, and read
 * receipts queue in clqReadMessages for a single long-lived background thread.
 */
package im.zing.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.cApplication;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.data.HistoryMessage;
import im.zing.data.cCache;
import im.zing.system.Bitshift;
import im.zing.utils.BitmapScaler;
import im.zing.utils.DataMap;
import im.zing.utils.Emoticons;
import im.zing.utils.Handset;
import im.zing.utils.Logger;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @class	ChatWindow
 * -		The main class responsible for displaying chat windows/conversations
 * 			with your friends, groups and zones.
 */
public class ChatWindow extends cActivity {

    /**
     * Result code the advert screen is expected to return. onActivityResult marks the tapped
     * advert's Bundle as viewed only when an ADVERT request ends with this value; any other result
     * just forgets the tapped row.
     */
    public static final int ADVERT_VIEWED = 4;

    // The int ids below are compile-time constants: several are case labels in handler, so they
    // keep their initializers. Values must stay distinct within each id space (handler messages,
    // request codes, dialog ids, menu item ids, icon states).

	// Definition for popup menu
	private final int CONTEXTMENU_COPY = 0;
	private final int CONTEXTMENU_SEND = 1;
	/**
	 * Resend is only added to a sent row whose status icon tag equals ERRR. Its click handler
	 * rebuilds the message from the cache, or from the row itself, using the row's timestamp tag.
	 */
	private final int CONTEXTMENU_RESEND = 2;
	private final int CONTEXTMENU_REMOVE = 3;
	/**
	 * GALLERY and CAMERA are the two items of the image source menu built in onCreateContextMenu.
	 * Both start an activity with the SELECT_IMAGE request code, so both results take the same
	 * path in onActivityResult.
	 */
	private final int CONTEXTMENU_GALLERY = 4;
	private final int CONTEXTMENU_CAMERA = 5;
	/**
	 * The two share items sit in a submenu that is only built for rows carrying a server message
	 * ID under the R.id.message tag.
	 */
	private final int CONTEXTMENU_SHARE_GROUP = 6;
	private final int CONTEXTMENU_SHARE_BROADCAST = 7;

	/**
	 * Request code used when a tap opens the advert screen. onActivityResult matches it to update
	 * the tapped advert's viewed flag.
	 */
	private final int ADVERT	            = 3;
	/**
	 * This one value serves three ID spaces at once: the request code for gallery and camera
	 * picks, the handler message that shows the send confirmation, and the dialog ID that
	 * onCreateDialog builds for that confirmation.
	 */
	private final int SELECT_IMAGE	        = 13;
	/**
	 * Handler messages that only show a toast. OUT_OF_MEMORY is sent when a thumbnail bitmap could
	 * not be built. IMAGE_ERROR is sent when a picked or downloaded image could not be read or
	 * scaled.
	 */
	private final int OUT_OF_MEMORY         = 14;
	private final int IMAGE_ERROR           = 15;

	/**
	 * Request code passed with the group invite screen that inviteContacts starts.
	 */
	private final int INVITE_CONTACT        = 16;
	/**
	 * Dialog ID for the non-cancelable progress dialog shown while a picked image is downloaded
	 * and scaled on a worker thread.
	 */
	private final int PROGRESS_DIALOG_DOWNLOADING	= 17;

	//GPS.. see if enabled or not
	private final int LOC_GPS_DISABLED = 40;
	/**
	 * Handler message codes sent by the two location listeners and by the fallback timer. Each
	 * message carries a Bundle with the placeholder row's timestamp under "ts", and the locked
	 * codes also carry the Location. The literal 40, the value of LOC_GPS_DISABLED, is also reused
	 * as the request code and dialog ID for the location settings prompt.
	 */
	private final int LOC_GPS_ENABLED = 41;
	/**
	 * In the handler, LOCKED breaks out of the switch into the shared send path after it; every
	 * other location code returns once it has updated the placeholder row.
	 */
	private final int LOC_GPS_LOCKED = 42;
	private final int LOC_GPS_LOCKING = 43;
	private final int LOC_GPS_FAILED = 44;
	
	/**
	 * A network position is only sent when GPS is off. With GPS on, the handler keeps waiting for
	 * the GPS listener or the 30-second timer.
	 */
	private final int LOC_NETWORK_LOCKED = 52;
	
	private final int LOC_NETWORK_LOCKING = 53;

	/**
	 * Status codes for the tick icon of a sent row. updateNotification stores the code as the
	 * icon's tag, and the tap handler and context menu read it back to spot ERRR rows.
	 */
	private final int SENDING = 0;
	private final int SENT = 1;
	private final int RCVD = 2;
	private final int ERRR = 3;
	/**
	 * HIDE removes the icon altogether. It is used for non-user chats, where no read state is
	 * shown, and for sends flagged as faked.
	 */
	private final int HIDE = 4;

    /**
     * The conversation partner passed in the intent. Its type character ('U', 'C' or 'Z') chooses
     * the address format of every server request and which features run, such as history, presence
     * and message removal.
     */
    public Contact contact;
    /**
     * Reuses the header's profile button as a spinner while history loads. populateContactRow
     * hides it at startup, and both history paths hide it again when they finish.
     */
    public ImageView historyButton;
    public View viewAll;
    /**
     * Snapshot of the chatShowAvatars preference ("none", "some" or "all") taken in onCreate.
     * onResume compares it with the current preference and restyles the existing rows when they
     * differ.
     */
    public String strAvatars;
    private ImageView extrasButton;
    /**
     * The advert row tapped last. It is kept until the ADVERT result arrives so its Bundle tag can
     * be marked viewed, then cleared.
     */
    private View vClickedAd;
    private View viewContactRow;

    private EditText textEdit;
    private LinearLayout body;
    /**
     * Its tag, "OPEN" or "CLOSED", is the only record of the drawer state. The extras button, the
     * Back key, the focus listener and the soft keyboard callback all read it.
     */
    private LinearLayout llExtras;
    /**
     * Detached staging layout. Historic rows are built into it away from the screen and then moved
     * into body on the UI thread. It is also the monitor that handlerAdvert waits on until that
     * move is done.
     */
    private LinearLayout bodyBackground;
    private TextView sendButton;
    private ScrollView layoutScrollZone;
    /**
     * The listeners and their manager are kept so a pending location request can be stopped from
     * the handler, from close and by the timer. The server reply callbacks clear all three fields
     * when a send finishes.
     */
    private LocationListener locationListenerGPS;
    private LocationListener locationListenerNETWORK;
    private LocationManager locationManager;
    private Timer typingTimer;
    /**
     * 30-second fallback timer of the current location request. It is cancelled once a position
     * has been sent, and replaced when a new request starts.
     */
    private Timer locationTimer;
    /**
     * Ticks of the typing animation. The animation runs while the counter is below 25, and
     * stopTypingNotification sets it to 25 to end it. At 200 ms per tick, 25 ticks last about 5
     * seconds.
     */
    private volatile int typingCounter;
    /**
     * Time of the last live time header. A new header is added when a message comes more than 5
     * minutes (300000 ms) after this value.
     */
    private long lLastTime;
    /**
     * 1 after a sent text row, 2 after a received one, 0 after anything else or a new header. With
     * the "some" avatar setting only the first row of a run from the same side shows an avatar.
     */
    private volatile int iLastMessageType;
    /**
     * Set once a horizontal swipe has switched tabs, so the remaining scroll and fling events of
     * that gesture don't switch again. onDown and onResume clear it.
     */
    protected volatile boolean hasFlung;
    /**
     * Set when a gesture became a vertical scroll. Taps are then passed to the scroll view and
     * flings to the base detector.
     */
    protected volatile boolean isScrolling;
	/**
	 * Message IDs waiting for a read receipt. Several threads add to it, and the single receipt
	 * thread drains it.
	 */
	private ConcurrentLinkedQueue<Long> clqReadMessages = new ConcurrentLinkedQueue<Long>();
	/**
	 * Monitor the receipt thread waits on while the queue is empty; flushReadReceipts notifies it.
	 */
	private Object lockReceipts = new Object();
    /**
     * Created by the first flushReadReceipts call and never stopped. Later calls only wake it.
     */
    private Thread threadReceipts;
    /**
     * Largest measured height of the extras drawer. ExtrasScaler animates the drawer height
     * between 0 and this value.
     */
    private int iExtrasHeight;
    private InputMethodManager imm;
    /**
     * Next insertion position for historic rows. getHistoricIndex returns it and moves it on by
     * one, and resetHistoryIndex puts it back to 0.
     */
    private int historicIndex;
    /**
     * False until this chat's history is in the cache. While it is false, live messages in a user
     * chat are held in messageCache rather than written to the cache.
     */
    private boolean hasLoadedHistory;
    private ArrayList<HistoryMessage> messageCache;
    /**
     * Set when a StartChat request is sent, so onResume sends it only once. It is cleared by
     * close, by a failed request and by startChat, which forces a new request.
     */
    private boolean bChatStarted;
    /**
     * Time of the last historic time header, kept apart from lLastTime so replaying history
     * doesn't disturb the header rule for live messages.
     */
    private long lLastTimeHistoric;
	/**
	 * Name of the sender seen by the last header check. A change of sender resets
	 * iLastMessageType, so the next row shows its avatar again.
	 */
	private String lastSpoke = "";
    /**
     * Re-enabled when a location attempt ends, after a failure, after a send, or when the settings
     * prompt is declined.
     */
    private ImageView btnSendLocation;

	/**
	 * The list, the scroll view, the chat area and every row forward their touches here. One
	 * detector therefore decides between taps, long presses, vertical scrolls and horizontal tab
	 * swipes for the whole chat, and the rows themselves never consume touches.
	 */
	private GestureDetector gestureDetector = new GestureDetector(app, new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			hasFlung = false; // a new gesture: a swipe may fire again
			// A new down event ends the scroll state left by the previous gesture in every case
			// except a scroll view with no child, so the next tap is treated as a tap rather than
			// passed to the scroll view.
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
			
			// Returning true claims the down event. Without it the detector would not report the
			// scroll, fling and tap events that follow.
			return true;
		}

		// Finds every body row under the raw touch point and opens its context menu, the per-row
		// menu built in generateContextMenuListener. Advert rows, tagged with a Bundle, get no
		// menu.
		@Override
		public void onLongPress(MotionEvent e) {
			View v;
			int i = body.getChildCount();
			float x = e.getRawX();
			float y = e.getRawY();
			int location [] = new int[2];

			// Walks from the last child down. The first index equals the child count, where
			// getChildAt returns null, and the null check skips it.
			while(i >= 0) {
				v = body.getChildAt(i);
				if(v != null) {
					v.getLocationOnScreen(location);
					if(location [0] <= x && location [0] + v.getWidth() >= x
							&& location [1] <= y && location [1] + v.getHeight() >= y) {
						
						// Then we need to make sure we're not too low, otherwise we're hitting the landscape keyboard
						// Need to work out height of the "youbar" may be the contact row too otherwise
						int[] youbarlocationxy = new int[2];
						View youbar = findViewById(R.id.contactRow);
						youbar.getLocationOnScreen(youbarlocationxy);
						int youbarlocation = youbarlocationxy[1] + youbar.getHeight();
						
						// Only points below the bottom edge of the contact header count, so rows
						// scrolled up under the header can't be long-pressed through it.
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

		// Hands a confirmed tap to the active part of the row under the finger: the status icon of
		// a failed send, an advert, an image, a map, a button or a link. Most targets break out of
		// the scan once handled. An advert tap does not break, so other tags on the same row are
		// still checked.
		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			// While the last gesture was a scroll, the tap is passed to the scroll view instead,
			// so lifting a finger after scrolling doesn't open anything.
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
							// A row whose status icon tag equals ERRR opens its context menu,
							// which holds the Resend item. The tag is the Integer set by
							// updateNotification or handlerHistoricSent, so the cast holds for
							// every row that has the icon.
							if(notification != null) {
								if((Integer) (notification.getTag()) == ERRR) {
									v.showContextMenu();
									break;
								}
							}
							
							if(v.getTag() != null) {
								// Adverts carry their whole description as a Bundle tag. The row
								// is remembered so the advert screen's result can update that same
								// Bundle.
								if(v.getTag().getClass().equals(Bundle.class)) {
									vClickedAd = v;
									startActivityForResult(new Intent(ChatWindow.this, Advert.class).putExtras((Bundle) vClickedAd.getTag()), ADVERT);
								}
							}
	
							// The image tag has two forms: "GUID,<id>" for an image held on the
							// server and "FILE,<path><sep><rotation>" for a local file sent from
							// this device. Each prefix is five characters long, so substring(5)
							// strips it.
							if(v.getTag(R.id.image) != null) {
								if(v.getTag(R.id.image).toString().startsWith("GUID,")) {
									// When the full image is already in the blobs cache, a tap on
									// the thumbnail opens the viewer. Otherwise the tap starts a
									// download of the full image.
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
											// For example "FILE,/sdcard/a.jpg" followed by
											// character 31 and "90" gives the file "/sdcard/a.jpg"
											// and the rotation "90", both passed to the viewer as
											// strings.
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
											// Turns the decimal degrees in the tag into integer
											// micro-degrees for the map screen; for example "12.5"
											// becomes 12500000. Commas are turned into dots first,
											// so a value written with a decimal comma still
											// parses.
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
								
								// The map picture is a second hit area that opens the same map
								// screen with the same conversion.
								View mapImage = v.findViewById(R.id.map);
								if(mapImage != null) {
									mapImage.getLocationOnScreen(location);
									if(location [0] <= x && location [0] + mapImage.getWidth() >= x
											&& location [1] <= y && location [1] + mapImage.getHeight() >= y) {
										try {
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
										
										// Content IDs are reported back to the server together
										// with the chat target: the bare ID for a user, for
										// example "42", or type plus ID for other chats, for
										// example "C42". The button is disabled so it can't be
										// sent twice. Any other payload is opened as a URL in the
										// web view.
										if(isContentID) {
											try {
												btn.setEnabled(false);
												HashMap<String, Object> args = new HashMap<String, Object>();
												args.put("trgt", String.format(Locale.ENGLISH, "%s%d"
														, contact.type == 'U' ? "" : contact.type
														, contact.contactID
														));
												args.put("pid", v.getTag(R.id.webView).toString());
												app.process.AddProcess(C.SecurityService, C.Security.ProcessButtonResult, args);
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
							
							// Both update rows (type 3) and text rows containing a link store
							// their URL under this key, so tapping the text opens it in the web
							// view.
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
				// The base result is returned after the scan, whether or not a row handled the
				// tap.
				return super.onSingleTapConfirmed(e);
			}
			else {
				layoutScrollZone.onTouchEvent(e);
				return true;
			}
		}

		// On the first move event that qualifies, decides whether the gesture is a horizontal
		// swipe, which switches the home tab once, or a vertical scroll, which sets isScrolling
		// for the tap and fling handlers.
		@Override
		public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean bRet = true;
			
			if(hasFlung) bRet = super.onScroll(e1,e2,distanceX,distanceY);// Swipe already handled, still pass the event on
			else {
				float dX = Math.abs(e1.getRawX() - e2.getRawX());
				float dY = Math.abs(e1.getRawY() - e2.getRawY());
				// For example a move of 150 px sideways and 40 px down is a swipe as soon as 150
				// exceeds SWIPE_MIN_DISTANCE. Equal or larger vertical travel makes it a scroll.
				if(dX >= dY && dX > cApplication.SWIPE_MIN_DISTANCE) {//deltaX is longer than deltaY and long enough:
					//is horizontal
					hasFlung = true;
					// distanceX is the old position minus the new one, so a positive value means
					// the finger moved left, which calls swipe(true). A rightward move calls
					// swipe(false).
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
		
		// Catches quick swipes that never produced a qualifying scroll. The fling must be mostly
		// horizontal, longer than SWIPE_MIN_DISTANCE and faster than SWIPE_THRESHOLD_VELOCITY. A
		// fling after a swipe already handled by onScroll only clears hasFlung, so one gesture
		// switches tabs at most once.
		@Override
		public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean bRet = true;
			
			if(isScrolling) bRet = super.onFling(e1,e2,velocityX,velocityY);//The finger lifted after scrolling: pass the event on
			else if(hasFlung) hasFlung = false;//This was a swipe, not a fling.
			else {
				//Look at the second point, see if it's been swiped far enough in the correct direction
				try {//Try, because e1 could be null
					float dX = Math.abs(e1.getRawX() - e2.getRawX());
					float dY = Math.abs(e1.getRawY() - e2.getRawY());
					// Here the sign of velocityX is used, which is the opposite of onScroll's
					// distanceX. Both paths therefore map a leftward finger to swipe(true).
					if(dX >= dY && dX > cApplication.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > cApplication.SWIPE_THRESHOLD_VELOCITY) {//Distance is longer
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

	/**
	 * Returns true for every event, so the view consumes it and the detector above is the only
	 * place that reads taps and scrolls.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return true;
		}
	};

	// Hides the keyboard in landscape on focus loss, closes the extras bar on focus gain
	private View.OnFocusChangeListener hideKeyboard = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Hidden views are ignored, so focus changes on a tab that is not showing don't move
			// the keyboard or the scroll position.
			if(v.isShown()) {
				if(imm == null) {
					imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				}
				boolean isLandscape = Handset.isLandscape(ChatWindow.this);
				if(!hasFocus && isLandscape && imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				if(hasFocus) {
					if(app.preferences.getBoolean("autoCloseExtras", true)
							&& llExtras.getTag() != null
							&& llExtras.getTag().equals("OPEN")) {
						closeExtrasBar();
					}
					// Gaining focus also scrolls to the bottom, so the newest message stays in
					// view above the keyboard.
					resetScrollPosition(0);
				}
			}
		}
	};

    /**
     * This is final, so it is assigned once, by its initializer, and cannot be replaced
     * afterwards.
     */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message carries its data in the Bundle: image bytes, path and rotation for
			// SELECT_IMAGE, and the placeholder row's timestamp "ts" plus an optional Location for
			// the location codes.
			final Bundle b = msg.getData();
			switch(msg.what) {
				// Shows the send-image confirmation with a half-width preview. Confirming builds a
				// quarter-width thumbnail, stores it in profileStore under the path joined to the
				// rotation by character 31, then sends the scaled bytes. No sends nothing.
				case SELECT_IMAGE: {
					ThemedDialog dialog = (ThemedDialog) onCreateDialog(SELECT_IMAGE);
					dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
							// On a 1080-pixel-wide screen this asks for a 270-pixel thumbnail
							// (1080 / 4).
							Bitmap bm = generateThumbnail(b.getString("file"), b.getInt("rotation"), 4);
							if(bm != null) {
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								bm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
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
					// The preview uses half the screen width, 540 pixels on a 1080-pixel screen.
					// If it can't be built, the dialog is never shown and the out-of-memory toast
					// appears instead.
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
				// The location codes update the placeholder row found by its timestamp: null text
				// removes the row, and any other text replaces its caption.
				case LOC_GPS_DISABLED:
					updateMessage(null, b.getLong("ts"), null);
					return;
				case LOC_GPS_ENABLED:
					updateMessage(null, b.getLong("ts"), getString(R.string.locationLooking));
					return;
				// Breaks rather than returns, so control reaches the shared send path after the
				// switch.
				case LOC_GPS_LOCKED:
					break;
				case LOC_GPS_LOCKING:
				case LOC_NETWORK_LOCKING:
					updateMessage(null, b.getLong("ts"), getString(R.string.locationLooking));
					return;
				// Reached when the fallback timer found no recent position. Both listeners are
				// stopped, the button is re-enabled and the status icon hidden, leaving the row
				// showing the failure text.
				case LOC_GPS_FAILED:
					updateMessage(null, b.getLong("ts"), getString(R.string.locationFailed));
					if(locationListenerGPS != null) {
						((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListenerGPS);
					}
					if(locationListenerNETWORK != null) {
						((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListenerNETWORK);
					}
					btnSendLocation.setEnabled(true);
					updateNotification(null, b.getLong("ts"), HIDE);
					return;
				// The network listener already removed itself in onLocationChanged; this removes
				// it again through the current location service.
				case LOC_NETWORK_LOCKED:
					if(locationListenerNETWORK != null) {
						((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListenerNETWORK);
					}
					// Without GPS the network fix is used; otherwise wait for GPS
					if(!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						break;
					}
					return;
				default:
					return;
			}
			// A location has been locked: stop both listeners and send it
			if(locationListenerGPS != null) {
				((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListenerGPS);
			}
			if(locationListenerNETWORK != null) {
				((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListenerNETWORK);
			}
			sendLocation((Location) b.getParcelable("location"), b.getLong("ts"));
			btnSendLocation.setEnabled(true);
			// Cancels the 30-second fallback so it can't report a second result for the same row.
			if(locationTimer != null) {
				locationTimer.cancel();
				locationTimer.purge();
			}
		}
	};

    /**
     * Applies the theme, registers this window with the activity manager, builds the views and
     * starts loading history. The whole body sits in one try block, so a failure is printed
     * instead of ending the app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getIdentifier turns the theme preference, for example "zing", into a style resource ID.
        // setTheme has to run before super.onCreate and setContentView to take effect.
        setTheme(getResources().getIdentifier(((cApplication) getApplicationContext()).preferences.getString("theme", "zing"), "style", getPackageName()));
        super.onCreate(savedInstanceState);

        try {
            if (app.activitymanager.chatActivities == null) {
                app.activitymanager.chatActivities = new ArrayList<>();
            }
            app.activitymanager.chatActivities.add(this);
            // Without a "Contact" extra the activity is asked to finish.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("Contact")) {
                contact = (Contact)getIntent().getExtras().getSerializable("Contact");
            } else {
                finish();
            }

            strAvatars = app.preferences.getString("chatShowAvatars", "some");
            generateForm();
            // Zone chats keep no history. User and group chats replay the cached history, and a
            // user chat with nothing cached fetches it from the server instead.
            if (contact.type != 'Z') {
                hasLoadedHistory = app.cache.hasMessageHistory(contact.contactID, contact.type);
                if (hasLoadedHistory) {
                    // Cached history is replayed on a worker thread after a 500 ms pause.
                    // populateHistoricMessages builds the rows into bodyBackground and posts the
                    // move into body.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Logger.log(this, "chat", cApplication.LOG_CRITICAL, String.format("Interrupted Exception: %s", e.getMessage()));
                            }
                            populateHistoricMessages();
                        }
                    }).start();
                } else {
                    // Only user chats fetch history from the server; a group without cached
                    // history starts empty.
                    if (contact.type == 'U') {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                historyButton.setVisibility(View.VISIBLE);
                                historyButton.setImageResource(R.drawable.spinner_black_20);
                                historyButton.startAnimation(AnimationUtils.loadAnimation(ChatWindow.this, R.anim.rotate_indefinitely));
                            }
                        });
                        // The staging layout has to exist before the history handlers called from
                        // the worker thread add rows to it.
                        bodyBackground = new LinearLayout(this);
                        final HashMap<String, Object> args = new HashMap<>();
                        args.put("trgt", String.valueOf(contact.contactID));
                        // GetHistoryForUser returns a DataMap under "hst". Its rows are converted
                        // on a new thread, so the reply callback returns at once.
                        app.process.AddProcess(C.SecurityService, C.Security.GetHistoryForUser, args, new ProcessManager.ProcessListener() {
                            public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                                if (args != null) {
                                    HashMap<String, Object> rtn = args.getArgs();
                                    if (rtn.containsKey("hst")) {
                                        final DataMap dmHistory = (DataMap)rtn.get("hst");
                                        new Thread(new Runnable() {
                                            public void run() {
                                                long msgID;
                                                long timeSent;
                                                // timeRead and msgType are declared outside the loop.
                                                // timeRead is set for every row (0 when unread);
                                                // msgType is only overwritten when the Code matches,
                                                // so a row lacking one inherits the previous type.
                                                long timeRead = 0;
                                                int msgType = 0;
                                                // Walks the rows from the last index down to 0.
                                                for (int i = dmHistory.count() - 1; i >= 0; i--) {
                                                    try {
                                                        // The ID used is ParentMessageID when that field is
                                                        // present, and UserMessageID otherwise.
                                                        if (dmHistory.item(i, "ParentMessageID").length() > 0) {
                                                            msgID = Long.parseLong(dmHistory.item(i, "ParentMessageID"));
                                                        } else {
                                                            msgID = Long.parseLong(dmHistory.item(i, "UserMessageID"));
                                                        }
                                                        // Rows that already arrived live and sit in
                                                        // messageCache are skipped, matched by ID, under the
                                                        // same lock that handlerMessageReceived's worker
                                                        // uses.
                                                        synchronized (ChatWindow.this) {
                                                            if (messageCache != null) {
                                                                boolean bAdded = false;
                                                                for (HistoryMessage msg : messageCache) {
                                                                    if (msg.msgID == msgID) {
                                                                        bAdded = true;
                                                                        break;
                                                                    }
                                                                }
                                                                if (bAdded) {
                                                                    continue;
                                                                }
                                                            }
                                                        }
                                                        timeSent = Long.parseLong(dmHistory.item(i, "Created"));
                                                        // A row with no DeliveryTimestamp but Route "S" gets
                                                        // timeRead 1, a non-zero marker that keeps sent rows
                                                        // out of the unread path below; a received one gets 0.
                                                        if (dmHistory.item(i, "DeliveryTimestamp").length() > 0) {
                                                            timeRead = Long.parseLong(dmHistory.item(i, "DeliveryTimestamp"));
                                                        } else if (dmHistory.item(i, "Route").equals("S")) {
                                                            timeRead = 1;
                                                        } else {
                                                            timeRead = 0;
                                                        }
                                                        // The last letter of Code gives the type: M gives 0
                                                        // (text), P gives 1 (image), L gives 2 (location), U
                                                        // gives 3 (update link). Any other letter keeps the
                                                        // previous row's type.
                                                        if (dmHistory.item(i, "Code").endsWith("M")) {
                                                            msgType = 0;
                                                        } else if (dmHistory.item(i, "Code").endsWith("P")) {
                                                            msgType = 1;
                                                        } else if (dmHistory.item(i, "Code").endsWith("L")) {
                                                            msgType = 2;
                                                        } else if (dmHistory.item(i, "Code").endsWith("U")) {
                                                            msgType = 3;
                                                        }
                                                        HistoryMessage hm;
                                                        if (msgType == 1) {
                                                            // Image rows come as fields split by character 29.
                                                            // They are rebuilt in the order 0, 2, 3, 1, joined
                                                            // by character 31, with field 0 upper-cased. For
                                                            // example the parts a, b, c, d become A, c, d, b.
                                                            String[] list = (dmHistory.item(i, "Message")).split(String.valueOf((char) 29));
                                                            hm = new HistoryMessage(
                                                                    dmHistory.item(i, "Route").equals("S"),
                                                                    timeSent,
                                                                    timeRead,
                                                                    String.format(
                                                                            "%s%c%s%c%s%c%s",
                                                                            list[0].toUpperCase(Locale.ENGLISH),
                                                                            (char) 31,
                                                                            list[2],
                                                                            (char) 31,
                                                                            list[3],
                                                                            (char) 31,
                                                                            list[1]
                                                                    ),
                                                                    msgID,
                                                                    msgType
                                                            );
                                                        } else {
                                                            // Other types keep their text, with character 29
                                                            // separators turned into character 31, the separator
                                                            // the row builders split on.
                                                            hm = new HistoryMessage(
                                                                    dmHistory.item(i, "Route").equals("S"),
                                                                    timeSent,
                                                                    timeRead,
                                                                    (dmHistory.item(i, "Message")).replace((char)29, (char)31),
                                                                    msgID,
                                                                    msgType
                                                            );
                                                        }
                                                        try {
                                                            // Each row is queued into the cache and drawn into
                                                            // bodyBackground. Received rows that are unread and
                                                            // have a positive ID are also queued for read
                                                            // receipts. A row that fails to parse or draw is
                                                            // dropped silently, and the loop goes on.
                                                            app.cache.queueMessageHistory(String.format("%c%d", contact.type, contact.contactID), hm);
                                                            Contact c;
                                                            if (hm.bSent) {
                                                                handlerHistoricSent(hm.message, hm.timesent, hm.timeread, hm.msgID, hm.msgType, false);
                                                            } else {
                                                                // Group rows carry their own sender fields, so a
                                                                // temporary Contact is built from them for the
                                                                // avatar and the name. Other rows use the chat's
                                                                // contact.
                                                                if (hm.chanName != null) {
                                                                    c = new Contact();
                                                                    c.chanName = hm.chanName;
                                                                    c.contactName = hm.chanContact;
                                                                    c.contactIconGUID = hm.chanContactGUID.toUpperCase(Locale.ENGLISH);
                                                                } else {
                                                                    c = contact;
                                                                }
                                                                try {
                                                                    handlerHistoricReceived(c, hm.message, hm.timesent, hm.msgID, hm.msgType);
                                                                    if (hm.timeread == 0 && hm.msgID > 0) {
                                                                        clqReadMessages.add(hm.msgID);
                                                                    }
                                                                } catch (Exception ex) {
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                        }
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                                // An empty reply still queues one placeholder entry
                                                // with time 0, so the cache holds something for this
                                                // chat. populateHistoricMessages skips entries whose
                                                // timesent is 0.
                                                if (dmHistory.count() == 0) {
                                                    app.cache.queueMessageHistory(String.format("%c%d", contact.type, contact.contactID), new HistoryMessage(false, 0, ""));
                                                }
                                                app.cache.flushMessageHistory(String.format("%c%d", contact.type, contact.contactID), true);
                                                // On the UI thread the insertion index is reset to 0
                                                // and each staged row goes to the next index, so
                                                // history lands above any live rows already shown.
                                                // Waiters in handlerAdvert are then woken.
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        View v;
                                                        resetHistoryIndex();
                                                        // Always taking child 0 keeps the order; for example
                                                        // staged rows A, B, C go to positions 0, 1 and 2 of
                                                        // body.
                                                        while (bodyBackground.getChildCount() > 0) {
                                                            v = bodyBackground.getChildAt(0);
                                                            bodyBackground.removeView(v);
                                                            body.addView(v, getHistoricIndex());
                                                        }
                                                        historyButton.setVisibility(View.GONE);
                                                        historyButton.setAnimation(null);
                                                        resetScrollPosition(50);
                                                        synchronized(bodyBackground) {
                                                            bodyBackground.notify();
                                                        }
                                                    }
                                                });
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        historyButton.setAnimation(null);
                                                        historyButton.setVisibility(View.GONE);
                                                    }
                                                });
                                                // Under the lock, live messages held while history
                                                // loaded are appended to the cache unless one is
                                                // already the last entry. hasLoadedHistory then
                                                // flips, so later messages go straight to the cache.
                                                synchronized (ChatWindow.this) {
                                                    if (messageCache != null) {
                                                        for (HistoryMessage msg : messageCache) {
                                                            if (!app.cache.isLastMessageHistoryItem(contact.contactID, contact.type, msg)) {
                                                                app.cache.addMessageHistory(contact.contactID, contact.type, msg, false);
                                                            }
                                                        }
                                                    }
                                                    hasLoadedHistory = true;
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            }

                            public void OnError(ProcessManager.ProcessErrorArgs args) {
                            }
                        });
                    }
                }
            }

            // Closes the drawer through the UI queue after onCreate has returned. The drawer then
            // starts closed with the tag "CLOSED", the value the extras button checks before it
            // opens the drawer.
            Thread closeExtrasThread = new Thread(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            closeExtrasBar();
                        }
                    });
                }
            });
            closeExtrasThread.setDaemon(true);
            closeExtrasThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-registers the window, restyles avatars if the preference changed, brings its tab to the
     * front, wakes the receipt thread, starts the chat on the server once, and after 500 ms
     * replays queued events for this contact.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (imm == null) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Puts the window back into chatActivities when the manager no longer finds one for this
        // contact.
        if (app.activitymanager.getChatWindow(contact.contactID, contact.type) == null) {
            if (app.activitymanager.chatActivities == null) {
                app.activitymanager.chatActivities = new ArrayList<>();
            }
            app.activitymanager.chatActivities.add(this);
        }
        // Existing rows are only redrawn when the avatar preference changed since the last check.
        if (!app.preferences.getString("chatShowAvatars", "some").equals(strAvatars)) {
            strAvatars = app.preferences.getString("chatShowAvatars", "some");
            int i;
            if (!strAvatars.equals("none")) {
                int max = body.getChildCount();
                // 1 = previous row was sent, 2 = previous row was received, 0 = none
                int iLastMessageType = 0;
                View v;
                for (i = 0; i < max; i++) {
                    v = body.getChildAt(i);
                    boolean bSent;
                    // Untagged rows, such as time headers, and adverts, which carry a Bundle tag,
                    // break a run, so the next message shows its avatar.
                    if (v.getTag() == null || v.getTag().getClass().equals(Bundle.class)) {
                        iLastMessageType = 0;
                    } else {
                        // Image, map, button and link rows are skipped; they keep their avatar
                        // state and leave the run counter unchanged.
                        if (v.getTag(R.id.image) == null
                                && v.getTag(R.id.mapview) == null
                                && v.getTag(R.id.webView) == null
                                && v.getTag(R.string.updateURL) == null) {
                            // Any tag other than "RECEIVED" marks a sent row, because sent rows
                            // are tagged with their Long timestamp.
                            bSent = !String.valueOf(v.getTag()).equals("RECEIVED");
                            // For example with "some", the rows sent, sent, received get avatars
                            // on the first and third rows only; with "all", every row gets one.
                            if (strAvatars.equals("all")
                                    || (iLastMessageType != 1 && bSent)
                                    || (iLastMessageType != 2 && !bSent)) {
                                final ImageView iv = (ImageView) v.findViewById(R.id.avatar);
                                // Reloads the avatar by the GUID that generateChatLine stored on
                                // the ImageView. Each listener path scales the bitmap to the
                                // chatavatar size and crops it to a circle before setting it on
                                // the UI thread.
                                app.cache.getImage("profileStore", iv.getTag(R.id.avatar).toString(), null, "profile_none", new cCache.CacheImageListener() {
                                    public void returnPlaceHolder(cCache.CacheImage args) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
                                                Matrix matrix = new Matrix();
                                                matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
                                                final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        iv.setImageBitmap(bmf);
                                                    }
                                                });
                                            }
                                        });
                                    }

                                    public void onSuccess(cCache.CacheImage args, String s, String refID) {
                                        Bitmap bm = ((BitmapDrawable) args.drawable).getBitmap();
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
                                        final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                iv.setImageBitmap(bmf);
                                            }
                                        });
                                    }

                                    public void onError(cCache.CacheImage args) {
                                        Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
                                        final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                iv.setImageBitmap(bmf);
                                            }
                                        });
                                    }
                                }, C.AdvancedService, C.Advanced.GetImage);
                                iv.setVisibility(View.VISIBLE);
                            } else {
                                ((ImageView) v.findViewById(R.id.avatar)).setImageDrawable(null);
                                v.findViewById(R.id.avatar).setVisibility(View.INVISIBLE);
                            }

                            if (bSent) {
                                iLastMessageType = 1;
                            } else {
                                iLastMessageType = 2;
                            }
                        }
                    }
                }
            } else {
                // With "none", the avatar on every message row is cleared and removed from the
                // layout; adverts and untagged rows are left alone.
                int max = body.getChildCount();
                for (i = 0; i < max; i++) {
                    View v = body.getChildAt(i);
                    if (!(v.getTag() == null)) {
                        if (!v.getTag().getClass().equals(Bundle.class)) {
                            ((ImageView) v.findViewById(R.id.avatar)).setImageDrawable(null);
                            v.findViewById(R.id.avatar).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        // A gesture cut off by leaving the screen could leave hasFlung set. Clearing it here lets
        // the first swipe after returning work.
        hasFlung = false;
        if (app.activitymanager.homeActivity != null) {
            // Tab names follow "tab_<type><id>", for example "tab_U42". The tab's notification
            // count is set to 0.
            app.activitymanager.homeActivity.scrollToTab(String.format(Locale.ENGLISH, "tab_%c%d", contact.type, contact.contactID));
            app.activitymanager.homeActivity.setNotification(String.format(Locale.ENGLISH, "tab_%c%d", contact.type, contact.contactID), 0);
        }
        // Wakes the receipt thread, so messages queued while the window was hidden are now
        // reported as read.
        flushReadReceipts();
        resetScrollPosition(0);
        // Finds the views again if body is unset; generateForm normally sets all three.
        if (body == null) {
            body = ((LinearLayout)findViewById(R.id.llBody));
            if (body != null) {
                body.setOnTouchListener(touchListener);
            }
            llExtras = ((LinearLayout)findViewById(R.id.chatExtras));
            viewContactRow = findViewById(R.id.contactRow);
        }
        if (!bChatStarted) {
            bChatStarted = true;
            HashMap<String, Object> args = new HashMap<>();
            // User targets are the bare ID and other chats add their type, for example "42" for a
            // user and "C42" for a group. The same format is used by every send request below.
            args.put("trgt", contact.type == 'U' ? String.valueOf(contact.contactID) : String.format(Locale.ENGLISH, "%c%d", contact.type, contact.contactID));
            app.process.AddProcess(C.MessageService, C.Message.StartChat, args, new ProcessManager.ProcessListener() {
                public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                }

                public void OnError(ProcessManager.ProcessErrorArgs args) {
                    // Clearing the flag on error lets the next onResume retry StartChat.
                    bChatStarted = false;
                }
            });
        }
        // After 500 ms, asks the event queue to replay anything held for this contact under a key
        // such as "U42".
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logger.log(this, "chat", cApplication.LOG_CRITICAL, String.format("Interrupted Exception: %s", e.getMessage()));
                }
                if (app.event != null) {
                    app.event.flushQueueForContact(String.format(Locale.ENGLISH, "%c%d", contact.type, contact.contactID));
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        try {
            if (app.activitymanager.chatActivities != null) app.activitymanager.chatActivities.remove(this);
        } catch (NullPointerException ex) {
            if (app == null) {
                app = (cApplication) getApplicationContext();
            }
            try {
                if (app.activitymanager.chatActivities != null) app.activitymanager.chatActivities.remove(this);
            } catch (NullPointerException e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Scrolls back to the bottom and drops the window background after a configuration change.
        super.onConfigurationChanged(newConfig);
        resetScrollPosition(0);
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Forces a new StartChat request by clearing the flag, then runs onResume's steps directly.
     */
    public void startChat() {
        bChatStarted = false;
        onResume();
    }

    /**
     * Stops location updates, resets the header and avatar tracking, and removes short-lived rows:
     * every row in a zone chat, or only advert and member-info rows in other chats. Unless force
     * is set, an EndChat request is sent.
     */
    public void close(boolean force) {
        if (locationManager != null && locationListenerGPS != null) {
            locationManager.removeUpdates(locationListenerGPS);
        }
        if (locationManager != null && locationListenerNETWORK != null) {
            locationManager.removeUpdates(locationListenerNETWORK);
        }
        iLastMessageType = 0;
        lLastTimeHistoric = 0;
        lLastTime = 0;
        // Setting the index to the current count makes later top inserts, adverts with
        // bInsertAtTop, go after the rows already shown.
        historicIndex = body.getChildCount();

        if (contact.type == 'Z') {
            body.post(new Runnable() {
                public void run() {
                    body.removeAllViews();
                }
            });
        } else {
            body.post(new Runnable() {
                public void run() {
                    int i = body.getChildCount();
                    // Walks from the last child down, so removing a view doesn't shift the indexes
                    // still to be checked.
                    while (i > 0) {
                        i--;
                        if (body.getChildAt(i).getTag(R.id.advertTitle) != null) {
                            body.removeViewAt(i);
                        } else if (body.getChildAt(i).getTag(R.string.inThisConversation) != null) {
                            body.removeViewAt(i);
                        }
                    }
                }
            });
        }
        bChatStarted = false;
        if (!force) {
            HashMap<String, Object> args = new HashMap<>();
            args.put("trgt", contact.type == 'U' ? String.valueOf(contact.contactID) : String.format(Locale.ENGLISH, "%c%d", contact.type, contact.contactID));
            if (app != null) {
                if (app.process != null) {
                    app.process.AddProcess(C.MessageService, C.Message.EndChat, args);
                }
            }
        }
    }

  /**
   * Handles three request codes: the advert screen, an image pick from the gallery or the camera,
   * and 40, the return from the location settings screen, which retries sendLocation.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    switch (requestCode)
    {
      case ADVERT:
        switch (resultCode)
        {
          case ADVERT_VIEWED:
            if (vClickedAd != null)
            {
              // The Bundle tag is changed in place and set back, so a later tap passes
              // isViewed=true to the advert screen.
              Bundle b = (Bundle)vClickedAd.getTag();
              b.putBoolean("isViewed", true);
              vClickedAd.setTag(b);
            }
            break;
        }
        // Cleared for any result, so a stale row is never updated by a later advert.
        vClickedAd = null;
        break;
      case SELECT_IMAGE:
        switch (resultCode)
        {
          case (Activity.RESULT_OK):
            if (resultCode == Activity.RESULT_OK && data != null)
            {
              Uri selectedImage = data.getData();
              // Asks the media provider for the file path and orientation of the picked URI. A
              // failing query leaves the cursor null, and the URI then goes down the download
              // branch.
              Cursor cursor = null;
              try
              {
                cursor = getContentResolver().query(selectedImage, new String[]
                { android.provider.MediaStore.Images.ImageColumns.DATA, android.provider.MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
              }
              catch (Exception e)
              {
              }
              
              // Standardize URI
              if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider"))
                selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
              
              // A local image with a cursor row is scaled right here on the UI thread. Remote
              // images, and URIs without a cursor row, are downloaded on a worker thread behind
              // the progress dialog.
              if (cursor != null && cursor.moveToFirst())
              {
                // Images from this provider are downloaded even when the cursor has a row.
                if (selectedImage.toString().startsWith("content://com.google.android.gallery3d"))
                {
                  // Download cloud based photo
                  final Uri imageUri;
                  if (cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA) != -1)
                  {
                    imageUri = selectedImage;
                    final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG_DOWNLOADING);
                    progress.show();
                    new Thread(new Runnable()
                    {
                      public void run()
                      {
                        // The download is saved under Pictures on external storage, named from the
                        // current date and time with a .jpg suffix.
                        String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
                        File file = new File(new File(Environment.getExternalStorageDirectory(), "Pictures"), filename);
                        
                        // After the download, the file with the same name is scaled to 640 pixels
                        // with no rotation and compressed to JPEG at quality 80. The bytes, path
                        // and rotation 0 then go to the handler's SELECT_IMAGE case.
                        Bitmap bmp = BitmapScaler.downloadBitmap(ChatWindow.this, filename, imageUri);
                        if (bmp == null)
                          handler.sendEmptyMessage(IMAGE_ERROR);
                        else
                        {
                          Bitmap resizedBitmap = null;
                          ByteArrayOutputStream stream = new ByteArrayOutputStream();
                          try
                          {
                            resizedBitmap = new BitmapScaler(file, 640, 0).getScaled();
                            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                          }
                          catch (IOException e)
                          {
                            handler.sendEmptyMessage(IMAGE_ERROR);
                            progress.dismiss();
                            return;
                          }
                          finally
                          {
                            if (resizedBitmap != null)
                              resizedBitmap.recycle();
                          }
                          Message msg = new Message();
                          Bundle b = new Bundle();
                          b.putByteArray("image", stream.toByteArray());
                          b.putString("file", file.getAbsolutePath());
                          b.putInt("rotation", 0);
                          msg.what = SELECT_IMAGE;
                          msg.setData(b);
                          handler.sendMessage(msg);
                          try
                          {
                            stream.close();
                          }
                          catch (IOException e)
                          {
                            e.printStackTrace();
                          }
                        }
                        progress.dismiss();
                      }
                    }).start();
                  }
                }
                else
                {
                  // Gallery images are scaled to 640 pixels, with the provider's ORIENTATION
                  // column passed as the rotation, and compressed to JPEG at quality 80.
                  String filePath = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA));
                  int iRotation = cursor.getInt(cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.ORIENTATION));
                  cursor.close();
                  Bitmap resizedBitmap = null;
                  ByteArrayOutputStream stream = new ByteArrayOutputStream();
                  try
                  {
                    resizedBitmap = new BitmapScaler(new File(filePath), 640, iRotation).getScaled();
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                  }
                  catch (Exception e)
                  {
                    handler.sendEmptyMessage(IMAGE_ERROR);
                    return;
                  }
                  finally
                  {
                    if (resizedBitmap != null)
                      resizedBitmap.recycle();
                  }
                  // The bytes are not sent yet: the handler first shows a confirmation with a
                  // preview.
                  Message msg = new Message();
                  Bundle b = new Bundle();
                  b.putByteArray("image", stream.toByteArray());
                  b.putString("file", filePath);
                  b.putInt("rotation", iRotation);
                  msg.what = SELECT_IMAGE;
                  msg.setData(b);
                  handler.sendMessage(msg);
                  try
                  {
                    stream.close();
                  }
                  catch (IOException e)
                  {
                    e.printStackTrace();
                  }
                }
              }
              else if (selectedImage != null && selectedImage.toString().length() > 0)
              {
                // Without a cursor row the URI is treated as remote and downloaded the same way as
                // the provider images above.
                final Uri imageUri;
                imageUri = selectedImage;
                final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG_DOWNLOADING);
                progress.show();
                new Thread(new Runnable()
                {
                  public void run()
                  {
                    String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
                    File file = new File(new File(Environment.getExternalStorageDirectory(), "Pictures"), filename);
                    Bitmap bmp = BitmapScaler.downloadBitmap(ChatWindow.this, filename, imageUri);
                    if (bmp == null)
                      handler.sendEmptyMessage(IMAGE_ERROR);
                    else
                    {
                      Bitmap resizedBitmap = null;
                      ByteArrayOutputStream stream = new ByteArrayOutputStream();
                      try
                      {
                        resizedBitmap = new BitmapScaler(file, 640, 0).getScaled();
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                      }
                      catch (IOException e)
                      {
                        handler.sendEmptyMessage(IMAGE_ERROR);
                        progress.dismiss();
                        return;
                      }
                      finally
                      {
                        if (resizedBitmap != null)
                          resizedBitmap.recycle();
                      }
                      Message msg = new Message();
                      Bundle b = new Bundle();
                      b.putByteArray("image", stream.toByteArray());
                      b.putString("file", file.getAbsolutePath());
                      b.putInt("rotation", 0);
                      msg.what = SELECT_IMAGE;
                      msg.setData(b);
                      handler.sendMessage(msg);
                      try
                      {
                        stream.close();
                      }
                      catch (IOException e)
                      {
                        e.printStackTrace();
                      }
                    }
                    progress.dismiss();
                  }
                }).start();
              }
            }
        }
        break;
      // 40 is the request code used when the user is sent to the security settings to turn on
      // location. On return the whole location flow starts again.
      case 40:
        sendLocation();
        break;
    }
  }

  /**
   * Builds the dialogs used here but does not show them; callers add the remaining buttons or
   * content and call show themselves. SELECT_IMAGE gets only a No button, and the handler adds its
   * Yes button.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case SELECT_IMAGE:
        dialog = new ThemedDialog(app, this);
        ((ThemedDialog) dialog).setTitle(R.string.dialogConfirmTitle);
        ((ThemedDialog) dialog).setIcon(R.drawable.dialog_alert);
        ((ThemedDialog) dialog).setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        break;
      case PROGRESS_DIALOG_DOWNLOADING:
        ThemedProgressDialog progressDialogDownloading = new ThemedProgressDialog(app, this);
        progressDialogDownloading.setMessage(R.string.downloadingProfileImage);
        progressDialogDownloading.setCancelable(false);
        dialog = progressDialogDownloading;
        break;
      // 40 offers to open the settings when GPS is off. sendLocation replaces its message and
      // buttons when network location is available.
      case 40:
        dialog = new ThemedDialog(app, this);
        ((ThemedDialog) dialog).setTitle(R.string.sendLocation);
        ((ThemedDialog) dialog).setMessage(R.string.locationDisabled);
        ((ThemedDialog) dialog).setIcon(R.drawable.dialog_alert);
        ((ThemedDialog) dialog).setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // Declining re-enables the location button, so another attempt can be started.
            btnSendLocation.setEnabled(true);
            dialog.dismiss();
          }
        });
        ((ThemedDialog) dialog).setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS), 40);
            dialog.dismiss();
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * This activity-level menu is only registered for the picture button, so it always offers image
   * sources: the gallery, and the camera when the device has one and external storage is mounted.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.sendImage);
    menu.add(0, CONTEXTMENU_GALLERY, 0, R.string.gallery).setIcon(
        android.R.drawable.ic_menu_gallery);
    
    // Add camera menu if available
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
    {
      // Camera capture needs mounted external storage, so the item is left out without it.
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        menu.add(0, CONTEXTMENU_CAMERA, 0, R.string.camera).setIcon(android.R.drawable.ic_menu_camera);
    }
  }

  /**
   * Both choices return through onActivityResult with the SELECT_IMAGE request code.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean success;
    switch (item.getItemId())
    {
      case CONTEXTMENU_GALLERY:
        startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI), SELECT_IMAGE);
        success = true;
        break;
      case CONTEXTMENU_CAMERA:
        startActivityForResult(new Intent(this, CameraCapture.class), SELECT_IMAGE);
        success = true;
        break;
      default:
        success = super.onContextItemSelected(item);
        break;
    }
    return success;
  }

    /**
     * Inflates the chat layout and wires each part. Every touch surface forwards to touchListener,
     * so gestures behave the same anywhere in the chat.
     */
    private void generateForm() {
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewAll = li.inflate(R.layout.chatwindow, null);

        //Generate contact row.
        viewContactRow = viewAll.findViewById(R.id.contactRow);
        populateContactRow(viewContactRow);

        viewAll.findViewById(R.id.llChat).setOnTouchListener(touchListener);

        layoutScrollZone = (ScrollView)viewAll.findViewById(R.id.scrollBody);
        layoutScrollZone.setOnTouchListener(touchListener);

        body = (LinearLayout)viewAll.findViewById(R.id.llBody);
        body.setOnTouchListener(touchListener);

        //Generate input row.
        generateInputRow(viewAll.findViewById(R.id.chatInput));

        //Generate extra row.
        llExtras = (LinearLayout)viewAll.findViewById(R.id.chatExtras);
        generateExtraRow(llExtras);

        setContentView(viewAll);
    }

	/**
	 * @fn		populateContactRow
	 * @brief	Populate the contact information above the messenger window
	 * 			in the top of the screen.
	 * @param	v		The row you're populating
	 */
	private void populateContactRow(View v) {
		// Sets a 32-bit RGBA window format before the themed header background is applied.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "mebarbackground"));
	    
	    if (contact != null) {
	    	ImageView iv  = (ImageView) v.findViewById(R.id.avatar);
	    	ImageView s   = (ImageView) v.findViewById(R.id.status);
	    	TextView tt   = (TextView) v.findViewById(R.id.toptext);
	    	TextView bt   = (TextView) v.findViewById(R.id.bottomtext);
	    	historyButton = (ImageView) v.findViewById(R.id.viewprofile);
	    	
	    	if (iv != null) {
	    		// Group avatars use the theme's group icon and open the member list. Zone avatars
	    		// come from the cache and open the zone details page. User avatars use the phone
	    		// contact photo when that is enabled, else the cached picture, and open the
	    		// profile.
	    		if (contact.type == 'C') {
	    			// if group, no caching necessary
	    			Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "group")).getBitmap();
	    	        Matrix matrix = new Matrix(); 
	    	        // postScale maps the bitmap to the chatavatar size before scaleCircle crops
	    	        // it; for example a 96-pixel image with a 48-pixel dimension is scaled by 0.5.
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
					// Reads the phone's contact photo through ContactsContract, using deviceID as
					// the contact row ID. Any failure, including a non-numeric ID, falls back to
					// the cached profile image.
					if (app.preferences.getBoolean("deviceContactPicture", false)) {
						try {
							Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contact.deviceID));
							ContentResolver cr = getContentResolver();
							InputStream input  = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
							if (input != null) {
								bm = BitmapFactory.decodeStream(input);
								input.close();
							}
						} catch (Exception e) { }
					}
					if (bm == null) {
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
	    		// User chats show the display name, other chats the contact name.
	    		tt.setText(contact.type == 'U' ? contact.displayName : contact.contactName);
	    		tt.setTextColor(Theme.getColorForTheme(app, "mebartoptext"));
	    		tt.setTextSize(Theme.getDimenForTheme(app, "mebartoptext"));
	    	}
	        if (bt != null) {
				// Status "O" shows the last-seen time; lastSeen is in milliseconds, hence the
				// division by 1000. Any other status shows the status message, or the online text
				// when there is none.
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
	        	s.setVisibility(View.VISIBLE);
	        	// Only user chats show the presence dot: "a" in either case means online, anything
	        	// else offline.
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
			
			// The close button is appended to the header row and asks the home activity to close
			// this chat.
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
    		// A new title also renames this chat's tab, so the tab and the heading stay in step.
    		tt.setText(title);
    		// update the tab titles
    		if (app.activitymanager != null && app.activitymanager.homeActivity != null) {
    			app.activitymanager.homeActivity.updateTabName(String.format(Locale.ENGLISH, "tab_%c%d", contact.type, contact.contactID), title);
    		}
    	}

        if (bt != null && status != null) {
        	// An empty status hides the second line; a null status leaves it as it is.
        	if (status.length() > 0) {
	    		bt.setVisibility(View.VISIBLE);
	    		bt.setText(status);
        	} else {
        		bt.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * @fn		generateInputRow
     * @brief	This generates the input row, where you will type the message
     * 			your going to send to someone via the messenger.
     * @param	v   The input row you're populating
     */
    private void generateInputRow(View v) {
		textEdit = (EditText)v.findViewById(R.id.text);
		// On ACTION_DOWN, Enter or D-pad center sends the text, Menu opens the home options menu,
		// and Back closes the drawer or navigates. On ACTION_UP, Enter only hides the keyboard in
		// landscape. Any other key returns false, so the EditText handles it normally.
		textEdit.setOnKeyListener(new EditText.OnKeyListener() {                
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean result = false;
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
	                        
	                    case KeyEvent.KEYCODE_BACK:                            	
	        				// Back first closes an open drawer. With the drawer closed it switches
	        				// to the Home tab, or passes Back to the main activity when Home is
	        				// already showing. Without a home activity the window finishes.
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
		
		// With a hardware keyboard the focus listener is not attached, so focus changes leave the
		// keyboard and the drawer alone.
		if (!Handset.isHardwareKeyboardAvailable(this)) {
			textEdit.setOnFocusChangeListener(hideKeyboard);
		}

		textEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
	            // Each edit reports a key press for this chat's target, for example "42" or "C42",
	            // to app.idle.
	            app.idle.NotifyKeyPress(contact.type == 'U' ? String.valueOf(contact.contactID) : String.format(Locale.ENGLISH, "%c%d", contact.type, contact.contactID));
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each text change sets the themed chat icon as the left drawable of the input.
				textEdit.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, "chat"), null, null, null);
			}
		});
		
		// the text input has been clicked, make sure the extras bar is closed
		textEdit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (imm != null) {
					// showSoftInput reports back through the ResultReceiver. Only when this touch
					// actually opened the keyboard is the drawer closed and the list scrolled.
					imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (resultCode == InputMethodManager.RESULT_SHOWN) { // The soft keyboard has been opened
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
				// Returns the activity's own onTouchEvent result; when that is false, the
				// EditText's own touch handling still runs.
				return onTouchEvent(event);
			}
		});
		
		// Caps each message at 500 characters.
		textEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(500)});
		
		sendButton = (TextView) v.findViewById(R.id.btnNext);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
	    });
   
		extrasButton = (ImageView) v.findViewById(R.id.btnExtra);
		extrasButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A "CLOSED" tag opens the drawer: the keyboard is hidden first, the tag is set,
				// and ExtrasScaler grows the drawer from 0 to its stored height over 250 ms, with
				// the list scrolled once that has finished. Any other tag, including null, closes
				// it, and the keyboard only comes back when there is text in the box.
				if (llExtras.getTag() != null && llExtras.getTag().toString().equals("CLOSED"))
				{
					imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
					llExtras.setTag("OPEN");
					llExtras.startAnimation(new ExtrasScaler(0f, 1f, 250, llExtras));
					((ImageView)v).setImageDrawable(Theme.getDrawableForTheme(app, "minimize"));
					resetScrollPosition(250);
				} else {
					closeExtrasBar();
					if (textEdit.getText().toString().length() > 0) {
						if (imm != null) {
							imm.showSoftInput(textEdit, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(null) {
								@Override
								protected void onReceiveResult(int resultCode, Bundle resultData) {
									if (resultCode == InputMethodManager.RESULT_SHOWN) {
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
			// One ImageView per emoticon resource. Its tag is the matching text shortcut from the
			// parallel _strShortcuts array, and that shortcut is what gets inserted.
			ImageView img 			= new ImageView(this);
			img.setImageResource(Emoticons._intSmileyEmoticons[i]);
			img.setTag(Emoticons._strShortcuts[i]);
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// insert into the input bar at the position specified
					String strText   = textEdit.getText().toString();
					int iStart       = textEdit.getSelectionStart();
					int iEnd         = textEdit.getSelectionEnd();
					// Replaces the current selection with the shortcut and redraws the whole text
					// with smileys. For example the text "hi " with the cursor at 3 and the
					// shortcut ":)" becomes "hi :)", and the cursor moves to 5.
					textEdit.setText(Emoticons.getSmiledText(ChatWindow.this, strText.substring(0, iStart) + v.getTag() + strText.substring(iEnd, strText.length())));
					textEdit.setSelection(iStart + v.getTag().toString().length());
					
					// With autoCloseExtras on, the drawer closes after each pick and the keyboard
					// is asked back; the list is scrolled only if the keyboard actually opened.
					if (app.preferences.getBoolean("autoCloseExtras", true)) {
						closeExtrasBar();
						if (imm != null) {
							imm.showSoftInput(textEdit, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(null) {
								@Override
								protected void onReceiveResult(int resultCode, Bundle resultData) {
									// RESULT_SHOWN: the keyboard was actually opened by this
									// request, so the chat is scrolled again to keep the last
									// message visible.
									if (resultCode == InputMethodManager.RESULT_SHOWN) {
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
				// Starts the location flow, then closes the drawer when autoCloseExtras is on.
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
		// A tap opens the image source menu registered just above, the same menu a long press
		// would open.
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openContextMenu(v);
				if (app.preferences.getBoolean("autoCloseExtras", true)) {
					closeExtrasBar();
				}
			}
		});
		
		// left
		ImageView imgLeft = (ImageView) v.findViewById(R.id.imgLeft);
		imgLeft.setImageDrawable(Theme.getDrawableForTheme(app, "left"));
		imgLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The arrows scroll the emoticon strip by 100 pixels. The scroll is posted so it
				// runs after any pending layout.
				hz.post(new Runnable() {
					public void run() {
						hz.scrollBy(-100,0);
					}
				});
			}
		});
		
		// right
		ImageView imgRight = (ImageView) v.findViewById(R.id.imgRight);
		imgRight.setImageDrawable(Theme.getDrawableForTheme(app, "right"));
		imgRight.setOnClickListener(new View.OnClickListener() {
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
     * @fn		closeExtrasBar
     * @brief	Close the extras bar if it is open
     */
    private void closeExtrasBar() {
		// The tag is set first, so the state reads "CLOSED" before the animation has started.
		llExtras.setTag("CLOSED");
		// The stored height only ever grows, so a drawer measured while partly collapsed doesn't
		// shrink the full height. It is read here, before the animation changes the layout height.
		if (iExtrasHeight < llExtras.getHeight()) {
			iExtrasHeight = llExtras.getHeight();
		}
		// The animation and the icon change are posted because this method is also called from
		// threads other than the UI thread.
		llExtras.post(new Runnable() {
			public void run() {
				llExtras.startAnimation(new ExtrasScaler(1f, 0f, 250, llExtras));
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

    /**
     * @fn		updatePresence
     * @brief	Update the contact presence on the screen.
     */
	public void updatePresence() {
    	// Refreshes the header's presence dot and second line, then the status dot on each
    	// received row unless avatars are off.
    	ImageView s = (ImageView) viewContactRow.findViewById(R.id.status);
        s.setVisibility(View.VISIBLE);
        s.setImageDrawable(contact.contactStatus.toLowerCase().equals("a") ? 
    		getResources().getDrawable(R.drawable.contact_online) : getResources().getDrawable(R.drawable.contact_offline));
        
		// An exact "A" shows the status message and anything else the last-seen time, while the
		// dot above compares case-insensitively.
		if (contact.contactStatus.equals("A")) { // online
			updateChannelHeading(null, contact.statusMessage);
		} else {
			updateChannelHeading(null, String.format(getString(R.string.lastSeen), app.getTimeFromEpoch(contact.lastSeen / 1000)));
		}
	        
        if (!strAvatars.equals("none")) {
        	// update the icons in the chat
			int i = body.getChildCount();
			while(i > 0) {
				i--;
				View v = body.getChildAt(i);
				if (v.getTag() != null && v.getTag().toString().equals("RECEIVED")) {
			        ImageView rowStatus = (ImageView)v.findViewById(R.id.status);
					if (rowStatus != null) {
						rowStatus.setVisibility(View.VISIBLE);
						rowStatus.setImageDrawable(contact.contactStatus.toLowerCase(Locale.ENGLISH).equals("a") ? 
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
    	// Rewrites the header's name and second line with the same rules as populateContactRow.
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

  /**
   * After iDelay ms, jumps to the bottom without animation and gives focus to the input when this
   * chat's tab is active. Once the content is taller than the viewport, the scroll view's own
   * touch listener is removed.
   */
  public void resetScrollPosition(int iDelay)
  {
    if (layoutScrollZone != null)
      layoutScrollZone.postDelayed(new Runnable()
      {
        public void run()
        {
          // Smooth scrolling is off only for this jump, so fullScroll lands at once instead of
          // animating.
          layoutScrollZone.setSmoothScrollingEnabled(false);
          layoutScrollZone.fullScroll(ScrollView.FOCUS_DOWN);
          layoutScrollZone.setSmoothScrollingEnabled(true);
          if (app != null && app.activitymanager != null && app.activitymanager.homeActivity != null && app.activitymanager.homeActivity.isTabActive(String.format(Locale.ENGLISH, "tab_%c%d", contact.type,
              contact.contactID)))
            textEdit.requestFocus();
          if (layoutScrollZone.getChildAt(0).getHeight() > layoutScrollZone.getHeight())
            layoutScrollZone.setOnTouchListener(null);
        }
      }, iDelay);
  }

    /**
     * Appends a received row to the live list. It stops the typing line, adds a time header when
     * due, updates group details, and tags the row with its date, "RECEIVED" and the message ID.
     * It then stores the message on a worker thread and queues a read receipt. synchronized makes
     * concurrent calls run one at a time.
     */
    public synchronized void handlerMessageReceived(final Contact c, final String message, final long date, final long msgID, final int msgType)
    {
        stopTypingNotification();

        checkHeader(c.contactName, date);

        // In non-user chats the sender's name and icon are copied into the stored member record,
        // and the heading shows the channel name.
        if (contact.type != 'U')
        {
            contact.chanName = c.chanName;

            Contact chanContact = contact.getChanContact(c.chanContactID);
            if (chanContact != null)
            {
                chanContact.contactName = c.contactName;
                chanContact.contactIconGUID = c.contactIconGUID;
            }

            updateChannelHeading(c.chanName, null);
        }

        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final View v = generateChatLine(c, message, msgType, false);

        v.setTag(R.string.datetimeformat, Long.valueOf(date));
        v.setTag("RECEIVED");
        v.setTag(R.id.message, String.valueOf(msgID));

        // The message counts as read when this chat is the visible activity
        boolean bRead = false;
        // The message counts as read now when this window is the current activity, or when the
        // home activity is current and its current embedded activity is this window.
        if (app.activitymanager.currentActivity.equals(this) || (app.activitymanager.currentActivity.equals(app.activitymanager.homeActivity) && app.activitymanager.homeActivity.getCurrentActivity().equals(this)))
            bRead = true;

        // Button rows (type 4) are display-only: they are not stored in history and get no read
        // receipt.
        if (msgType != 4)
        {
            final boolean fRead = bRead;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (contact.type)
                    {
                        case 'C':
                            // Group history keeps the sender's channel name, name and icon, so the
                            // row can be rebuilt later.
                            app.cache.addMessageHistory(contact.contactID, contact.type, new HistoryMessage(false, date, 0, message, msgID, msgType, c.chanName, c.contactName, c.contactIconGUID), false);
                            break;
                        case 'U':
                            HistoryMessage hm = new HistoryMessage(false, date, 0, message, msgID, msgType);
                            // Until history has loaded, new messages are held in messageCache
                            // instead of the cache, so they don't land ahead of older history.
                            // Read ones are stamped with the current time. Each message is handled
                            // on its own thread, so the flag and the list are used under one lock
                            // with the history loader.
                            synchronized (ChatWindow.this)
                            {
                                if (hasLoadedHistory)
                                {
                                    if (!app.cache.isLastMessageHistoryItem(contact.contactID, contact.type, hm))
                                        app.cache.addMessageHistory(contact.contactID, contact.type, hm, false);
                                    if (fRead)
                                        app.cache.markMessageRead(contact.contactID, contact.type, msgID, false);
                                }
                                else
                                {
                                    if (messageCache == null)
                                        messageCache = new ArrayList<HistoryMessage>();
                                    if (fRead)
                                        hm.timeread = System.currentTimeMillis();
                                    messageCache.add(hm);
                                }
                            }
                            break;
                    }

                    // For text rows the shown text is compared by length with the message and with
                    // the stored copy. On a mismatch the plain message is written back on the UI
                    // thread, and the hex bytes of what was shown are logged.
                    if (msgType == 0)
                    {
                        final TextView viewLineItem = (TextView)v.findViewById(R.id.text);
                        byte[] arr = viewLineItem.getText().toString().getBytes();
                        Logger.log(this, "chat", cApplication.LOG_CRITICAL, String.format("(%d) %s", msgID, Bitshift.bytesToHex(arr)));
                        HistoryMessage msg = app.cache.getMessageHistory(contact.contactID, contact.type, date);
                        if (viewLineItem.getText().toString().length() != message.length() || (msg != null && viewLineItem.getText().toString().length() != msg.message.length()))
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    viewLineItem.setText(message);
                                }
                            });
                            Logger.log(this, "chat", cApplication.LOG_CRITICAL, String.format("Blank message displayed: (%d) %s", msgID, message));
                        }
                    }
                    // A read message is queued and the receipt thread is woken at once.
                    if (fRead)
                    {
                        clqReadMessages.add(msgID);
                        flushReadReceipts();
                    }
                }
            }).start();
        }
        body.addView(v, styleLineItem);
        body.setOnTouchListener(touchListener);
        // An unread message is queued too, but without waking the thread; it is reported the next
        // time flushReadReceipts runs, for example from onResume.
        if (!bRead)
        {
            if (msgID > 0 && msgType != 4)
                clqReadMessages.add(msgID);
        }
        resetScrollPosition(0);

        // User chats are moved into the recent list.
        if ((contact.type == 'U') && (app.activitymanager.mainActivity != null))
            app.activitymanager.mainActivity.onRecentAdded(contact);

        if (msgType == 0)
        {
            // After 500 ms, the row with this message ID among the last 10 children is checked the
            // same way again.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try { Thread.sleep(500); } catch (InterruptedException e) { Logger.log(this, "chat", cApplication.LOG_CRITICAL, String.format("Interrupted Exception: %s", e.getMessage())); }
                    int count = body.getChildCount();
                    int oldest = 0;
                    // For example with 25 children the scan covers indexes 24 down to 15.
                    if (count > 9)
                        oldest = count - 10;
                    for (int i = count; i > oldest; i--)
                    {
                        // Lines may be removed on the UI thread meanwhile, so a child can be gone.
                        View row = body.getChildAt(i - 1);
                        if (row == null || row.getTag(R.id.message) == null)
                            continue;
                        if (!row.getTag(R.id.message).toString().equals(String.valueOf(msgID)))
                            continue;

                        final TextView viewLineItem = (TextView)row.findViewById(R.id.text);
                        byte[] arr = viewLineItem.getText().toString().getBytes();
                        Logger.log(this, "chat", cApplication.LOG_CRITICAL, String.format("(%d) %s", msgID, Bitshift.bytesToHex(arr)));
                        if (viewLineItem.getText().toString().length() != message.length())
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    viewLineItem.setText(message);
                                }
                            });
                            Logger.log(this, "chat", cApplication.LOG_CRITICAL, String.format("Blank message displayed: (%d) %s", msgID, message));
                        }
                        break;
                    }
                }
            }).start();
        }
    }

    /**
     * For callers off the UI thread: builds the sent row on the UI thread and, when faked is set,
     * hides its status icon straight away.
     */
    public void handlerMessageSent(final String message, final int msgType, final long ts, final boolean faked)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                handlerMessageSent(message, msgType, ts);
                if (faked)
                    updateNotification(null, ts, HIDE);
            }
        });
    }

    /**
     * Adds an outgoing row tagged with its Long timestamp. updateNotification, updateMessage and
     * the server reply callbacks find the row again by that tag, so each row needs its own ts. The
     * row starts in the SENDING state.
     */
    public void handlerMessageSent(String message, int msgType, long ts)
    {
        checkHeader(getString(R.string.you), ts);

        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        View v = generateChatLine(new Contact(), message, msgType, true);

        v.setTag(ts);
        v.setTag(R.string.datetimeformat, Long.valueOf(ts));

        body.addView(v, styleLineItem);
        body.setOnTouchListener(touchListener);
        updateNotification(v, ts, SENDING);
        resetScrollPosition(50);

        if ((contact.type == 'U') && (app.activitymanager.mainActivity != null))
            app.activitymanager.mainActivity.onRecentAdded(contact);
    }

    /**
     * Builds a historic received row into bodyBackground at the next historic index. A message ID
     * already present among the last 10 body rows is skipped. bodyBackground must exist before
     * this is called.
     */
    public void handlerHistoricReceived(Contact c, String message, long date, long msgID, int msgType)
    {
        int count = body.getChildCount();
        int oldest = 0;
        if (count > 9)
            oldest = count - 10;
        for (int i = count; i > oldest; i--)
        {
            if (body.getChildAt(i - 1).getTag(R.id.message) == null)
                continue;
            if (body.getChildAt(i - 1).getTag(R.id.message).toString().equals(String.valueOf(msgID)))
                return;
        }

        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        checkHistoricHeader(c.contactName, date, false);

        View v = generateChatLine(c, message, msgType, false);

        v.setTag(R.string.datetimeformat, Long.valueOf(date));
        v.setTag("RECEIVED");
        v.setTag(R.id.message, String.valueOf(msgID));

        int index = getHistoricIndex();
        try
        {
            // If the index runs past the staging layout's size, addView throws and the counter
            // steps back one, so the next row reuses that slot.
            bodyBackground.addView(v, index, styleLineItem);
        }
        catch (IndexOutOfBoundsException e)
        {
            historicIndex -= 1;
        }
    }

    /**
     * Builds a historic sent row whose status icon follows the stored values: a read time above 0
     * shows read, a positive ID shows sent, anything else shows error. Non-user chats hide the
     * icon. With bAddToLocalCache the row goes straight into body on the UI thread, otherwise into
     * bodyBackground.
     */
    public void handlerHistoricSent(String message, long date, long read, long msgID, int msgType, boolean bAddToLocalCache)
    {
        final LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        checkHistoricHeader(getString(R.string.you), date, bAddToLocalCache);

        final View v = generateChatLine(new Contact(), message, msgType, true);

        // Tagged with its Long timestamp, like live sent rows, so later status updates find it.
        v.setTag(Long.valueOf(date));
        v.setTag(R.string.datetimeformat, Long.valueOf(date));
        v.setTag(R.id.message, String.valueOf(msgID));

        ImageView imgNotif = (ImageView)v.findViewById(R.id.notification);
        if (imgNotif != null)
        {
            if (contact.type == 'U')
                imgNotif.setImageResource((read > 0 ? R.drawable.msg_read : (msgID > 0 ? R.drawable.msg_sent : R.drawable.msg_error)));
            else
                imgNotif.setVisibility(View.GONE);
            imgNotif.setTag(Integer.valueOf(read > 0 ? RCVD : (msgID > 0 ? SENT : ERRR)));
        }

        if (bAddToLocalCache)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    body.addView(v, getHistoricIndex(), styleLineItem);
                }
            });
        }
        else
        {
            int index = getHistoricIndex();
            try
            {
                bodyBackground.addView(v, index, styleLineItem);
            }
            catch (IndexOutOfBoundsException e)
            {
                historicIndex -= 1;
            }
        }
    }

    /**
     * Adds a centred nudge line naming the contact and vibrates three times, 300 ms each with 300
     * ms gaps. The Runnable is called directly, so the pauses run on the calling thread.
     */
    public void handlerNudge()
    {
        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        styleLineItem.gravity = Gravity.CENTER;
        styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), 0, (int)getResources().getDimension(R.dimen.chat_paddingright), (int)getResources().getDimension(R.dimen.chat_paddingbottom));

        TextView viewNudgeItem = new TextView(this, null, R.attr.chatLineNudge);
        viewNudgeItem.setText(String.format(getString(R.string.nudgeReceived), (contact.displayName == null ? contact.contactName : contact.displayName)));
        viewNudgeItem.setOnTouchListener(touchListener);

        body.addView(viewNudgeItem, styleLineItem);

        new Runnable()
        {
            @Override
            public void run()
            {
                Handset.vibrateIgnoreLast(app, 300);
                try { Thread.sleep(300); } catch (InterruptedException e) {}
                Handset.vibrateIgnoreLast(app, 300);
                try { Thread.sleep(300); } catch (InterruptedException e) {}
                Handset.vibrateIgnoreLast(app, 300);
            }
        }.run();
        resetScrollPosition(0);
    }

    /**
     * Adds an info line and vibrates for 300 ms. The bottom padding is used as a top margin only
     * when this is the first row.
     */
    public void handlerInformation(String message)
    {
        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), ((this.body.getChildCount() > 0) ? 0 : (int)getResources().getDimension(R.dimen.chat_paddingbottom)), (int)getResources().getDimension(R.dimen.chat_paddingright), (int)getResources().getDimension(R.dimen.chat_paddingbottom));

        TextView viewInfoItem = new TextView(this, null, R.attr.chatLineInfo);
        viewInfoItem.setText(message);
        viewInfoItem.setOnTouchListener(touchListener);

        body.addView(viewInfoItem, styleLineItem);

        Handset.vibrate(app, 300);
        resetScrollPosition(0);
    }

    /**
     * Member-change variant. The line is tagged so close() removes it. In a group, the member list
     * is rebuilt from the semicolon-separated IDs, with an unknown ID kept as a bare Contact
     * holding only the ID, and the heading shows the count; for example "3;7;9" gives three
     * members.
     */
    public void handlerInformation(String message, String IDs, String tabName)
    {
        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), ((this.body.getChildCount() > 0) ? 0 : (int)getResources().getDimension(R.dimen.chat_paddingbottom)), (int)getResources().getDimension(R.dimen.chat_paddingright), (int)getResources().getDimension(R.dimen.chat_paddingbottom));

        if (tabName != null && tabName.length() > 0)
            app.activitymanager.homeActivity.updateTabName(String.format(Locale.ENGLISH, "tab_%c%d", contact.type, contact.contactID), tabName);

        TextView viewInfoItem = new TextView(this, null, R.attr.chatLineInfo);
        viewInfoItem.setText(message);
        viewInfoItem.setOnTouchListener(touchListener);
        viewInfoItem.setTag(R.string.inThisConversation, "");

        body.addView(viewInfoItem, styleLineItem);

        switch (contact.type)
        {
            case 'C':
                TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
                splitter.setString(IDs);
                if (contact.contacts != null)
                    contact.contacts.clear();
                else
                    contact.contacts = new ArrayList<Contact>();

                // SimpleStringSplitter.iterator returns the splitter itself, so calling it on each
                // turn walks the same sequence.
                while (splitter.iterator().hasNext())
                {
                    int i = Integer.parseInt(splitter.iterator().next());
                    Contact c = app.getContact(i, 'U');
                    if (c == null)
                    {
                        c = new Contact();
                        c.contactID = i;
                    }
                    contact.contacts.add(c);
                }
                updateChannelHeading(null, String.format(getString(R.string.inThisConversation), contact.contacts.size()));
                break;
        }
        resetScrollPosition(0);
    }

    /**
     * Parses the button ID from the second field, with an optional one-character prefix; for
     * example "Buy", character 31, "X123" gives 123. The message is then shown as a type 4 row
     * stamped with the current time. A non-numeric ID drops the message.
     */
    public void handlerButton(String message)
    {
        String[] items = message.split(String.valueOf((char)31));

        long pID;
        try
        {
            pID = Long.parseLong(items[1]);
        }
        catch (NumberFormatException e)
        {
            try
            {
                pID = Long.parseLong(items[1].substring(1));
            }
            catch (NumberFormatException f)
            {
                return;
            }
        }
        handlerMessageReceived(contact, message, System.currentTimeMillis(), pID, 4);
    }

    /**
     * Accepts a numeric ID or one with a one-character prefix, for example "C55" becomes "55".
     * Scanning from the end, it removes the last body row tagged with that ID. Anything else is
     * ignored.
     */
    public void handlerRemoveMessage(String mID)
    {
        try
        {
            Long.parseLong(mID);
        }
        catch (NumberFormatException e)
        {
            try
            {
                Long.parseLong(mID.substring(1));
                mID = mID.substring(1);
            }
            catch (NumberFormatException f)
            {
                return;
            }
        }

        View v = null;
        for (int i = this.body.getChildCount(); i > 0; i--)
        {
            if (body.getChildAt(i - 1).getTag(R.id.message) != null && body.getChildAt(i - 1).getTag(R.id.message).toString().equals(mID))
            {
                v = body.getChildAt(i - 1);
                break;
            }
        }
        if (v != null)
            this.body.removeView(v);
    }

    /**
     * Adds an advert line unless the same advert ID is already among the last 10 rows. The
     * advert's fields go into a Bundle tag, which the tap handler passes to the advert screen.
     */
    public void handlerAdvert(String id, String message, final String advertid, String reward, final String textbody, String imageid, String url, String clickreq, String buttontext, String type, String ts, boolean bInsertAtTop)
    {
        int count = body.getChildCount();
        int oldest = 0;
        if (count > 9)
            oldest = count - 10;
        for (int i = count; i > oldest; i--)
        {
            if (body.getChildAt(i - 1).getTag(R.id.advertTitle) != null && body.getChildAt(i - 1).getTag(R.id.advertTitle).toString().equals(advertid))
                return;
        }

        LinearLayout.LayoutParams styleAdvertItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        styleAdvertItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), ((this.body.getChildCount() > 0) ? 0 : (int)getResources().getDimension(R.dimen.chat_paddingbottom)), (int)getResources().getDimension(R.dimen.chat_paddingright), (int)getResources().getDimension(R.dimen.chat_paddingbottom));

        Bundle b = new Bundle();
        b.putString("advertid", advertid);
        b.putString("message", message);
        b.putString("imageid", imageid);
        b.putString("url", url);
        b.putString("ts", ts);
        // A positive reward gives an unviewed advert in the advert style. An empty or non-positive
        // reward counts as already viewed and uses the info style.
        b.putInt("reward", (reward.length() > 0 ? Integer.parseInt(reward) : 0));
        b.putBoolean("isViewed", (reward.length() > 0 ? Integer.parseInt(reward) <= 0 : true));
        b.putString("textbody", textbody);
        b.putString("type", type);
        b.putString("buttontext", buttontext);
        // Only the value "t" sets clickrequired.
        b.putBoolean("clickrequired", clickreq.equals("t") ? true : false);

        TextView tv = new TextView(this, null, ((reward.length() > 0 && Integer.parseInt(reward) > 0) ? R.attr.advertLine : R.attr.infoLine));
        tv.setText(message);
        tv.setTag(b);
        tv.setTag(R.id.advertTitle, advertid);

        tv.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, type.toLowerCase(Locale.ENGLISH)), null, Theme.getDrawableForTheme(app, "arrow_right"), null);

        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setOnTouchListener(touchListener);

        // While history rows are still staged, waits up to 2 seconds for their move into body to
        // finish, so a top insert lands after them.
        if (bodyBackground != null && bodyBackground.getChildCount() > 0)
        {
            try
            {
                synchronized (bodyBackground)
                {
                    bodyBackground.wait(2000);
                }
            }
            catch (InterruptedException e)
            {
            }
            catch (IllegalMonitorStateException e)
            {
            }
        }

        // Top inserts go at the next historic index while body holds more rows than that index,
        // otherwise at the end.
        if (bInsertAtTop)
        {
            if (body.getChildCount() > historicIndex)
                body.addView(tv, getHistoricIndex(), styleAdvertItem);
            else
                body.addView(tv, styleAdvertItem);
        }
        else
            body.addView(tv, styleAdvertItem);
        // An impression is reported for every advert added here.
        commandAdvertImpression(advertid);
        resetScrollPosition(0);
    }

	/**
	 * Runs on a worker thread. It shows the spinner, reads the cached history, builds rows into a
	 * new bodyBackground and queues unread received IDs for receipts. Then, on the UI thread, it
	 * moves the rows into body from index 0 and wakes handlerAdvert's waiters. With no history it
	 * only hides the spinner.
	 */
	public void populateHistoricMessages() {
		runOnUiThread(new Runnable() {
			public void run() {
				historyButton.setVisibility(View.VISIBLE);
				historyButton.setImageResource(R.drawable.spinner_black_20);
				historyButton.startAnimation(AnimationUtils.loadAnimation(
						ChatWindow.this, R.anim.rotate_indefinitely));
			}
		});
		ArrayList<HistoryMessage> al = app.cache.getMessageHistory(
				contact.contactID, contact.type);
		if (al != null && al.size() != 0) {
			bodyBackground = new LinearLayout(this);
			for (HistoryMessage hm : al) {
				// Entries with timesent 0 are placeholders and produce no row.
				if (hm.timesent != 0) {
					if (hm.bSent) {
						handlerHistoricSent(hm.message, hm.timesent,
								hm.timeread, hm.msgID, hm.msgType, false);
					} else {
						Contact c;
						if (hm.chanName != null) {
							c = new Contact();
							c.chanName = hm.chanName;
							c.contactName = hm.chanContact;
							c.contactIconGUID = hm.chanContactGUID;
						} else
							c = contact;
						handlerHistoricReceived(c, hm.message, hm.timesent,
								hm.msgID, hm.msgType);

						if (hm.timeread == 0 && hm.msgID > 0L)
							clqReadMessages.add(hm.msgID);
					}
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
					resetHistoryIndex();
					while (bodyBackground.getChildCount() > 0) {
						View v = bodyBackground.getChildAt(0);
						bodyBackground.removeView(v);
						body.addView(v, getHistoricIndex());
					}
					historyButton.setVisibility(View.GONE);
					historyButton.setAnimation(null);
					resetScrollPosition(50);
					synchronized (bodyBackground) {
						bodyBackground.notify();
					}
				}
			});
		} else
			runOnUiThread(new Runnable() {
				public void run() {
					historyButton.setAnimation(null);
					historyButton.setVisibility(View.GONE);
				}
			});
	}

   /**
    * Post-increments, so each call reserves one slot: after resetHistoryIndex the calls return 0,
    * 1, 2 and so on. A caller that calls it twice uses up two slots.
    */
   public int getHistoricIndex() {
      int currentIndex = historicIndex;
      historicIndex++;

      return currentIndex;
   }

   public void resetHistoryIndex() {
      historicIndex = 0;
   }

   /**
    * Adds a centred time header to body when the message comes more than 5 minutes (300000 ms)
    * after the last header; for example a gap of 240000 ms adds none and 360000 ms adds one. A gap
    * or a new sender also resets iLastMessageType, so the next row shows its avatar.
    */
   private void checkHeader(String name, long date) {
      LinearLayout headerContainer = new LinearLayout(this);
      LinearLayout.LayoutParams styleHeaderItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      styleHeaderItem.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
      styleHeaderItem.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
      if (date - lLastTime > 300000 || !lastSpoke.equals(name)) {
         iLastMessageType = 0;
         lastSpoke = name;
      }
      if (date - lLastTime > 300000) {
         lLastTime = date;
         TextView viewHeaderItem = new TextView(this, null, R.attr.chatLineHeader);
         viewHeaderItem.setText(app.getTimeFromEpoch(lLastTime / 1000));
         viewHeaderItem.setOnTouchListener(touchListener);
         viewHeaderItem.setTextColor(getResources().getColor(R.color.chatseparator));
         viewHeaderItem.setBackgroundColor(getResources().getColor(R.color.zing_chatbackground));
         // this is the padding around the time item
         viewHeaderItem.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0);
         headerContainer.addView(viewHeaderItem);
         headerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
         headerContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.trans_line));

         body.addView(headerContainer, styleHeaderItem);
      }
   }

   /**
    * The same rule with its own lLastTimeHistoric. A header is only inserted when bForeground is
    * set, and each getHistoricIndex call in that branch moves the index on. Otherwise only the
    * time and sender tracking change.
    */
   private void checkHistoricHeader(String name, long date, boolean bForeground) {
      LinearLayout headerContainer = new LinearLayout(this);
      LinearLayout.LayoutParams styleHeaderItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      styleHeaderItem.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
      styleHeaderItem.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
      if (date - lLastTimeHistoric > 300000 || !lastSpoke.equals(name)) {
         iLastMessageType = 0;
         lastSpoke = name;
      }
      if (date - lLastTimeHistoric > 300000) {
         lLastTimeHistoric = date;
         TextView viewHeaderItem = new TextView(this, null, R.attr.chatLineHeader);
         viewHeaderItem.setText(app.getTimeFromEpoch(lLastTimeHistoric / 1000));
         viewHeaderItem.setOnTouchListener(touchListener);
         viewHeaderItem.setTextColor(getResources().getColor(R.color.chatseparator));
         viewHeaderItem.setBackgroundColor(getResources().getColor(R.color.zing_chatbackground));
         // this is the padding around the time item
         viewHeaderItem.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0);
         headerContainer.addView(viewHeaderItem);
         headerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
         headerContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.trans_line));
         if (bForeground) {
            if (getHistoricIndex() < body.getChildCount()) {
               body.addView(headerContainer, getHistoricIndex(), styleHeaderItem);
            } else if (getHistoricIndex() < bodyBackground.getChildCount()) {
               bodyBackground.addView(headerContainer, getHistoricIndex(), styleHeaderItem);
            }
         }
      }
   }

	/**
	 * Inflates and fills one message row by type: 0 is text with smileys and its first link, 1 an
	 * image thumbnail, 2 a location with a map, 3 an update link, 4 an action button. It sets the
	 * row tags that the tap and menu handlers read, loads the avatar asynchronously and updates
	 * iLastMessageType for the next row.
	 */
	private View generateChatLine(Contact c, final String message, final int msgType, final boolean bSent) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row;
		// Update and button rows always use the received layout, even when sent.
		if (msgType == 4 || msgType == 3) {
			row = inflater.inflate(R.layout.chatline_received, null);
		} else if (bSent) {
			row = inflater.inflate(R.layout.chatline_sent, null);
		} else {
			row = inflater.inflate(R.layout.chatline_received, null);
		}
		
		// Find the textview in the layout
		final TextView viewLineItem = (TextView)row.findViewById(R.id.text);
		// Image rows show the sender name in a different TextView from other rows.
		final TextView txtContact = (TextView)row.findViewById(msgType == 1 ? R.id.TextView02 : R.id.TextView01);
		
		// Fields are split on character 31; for example a location "12.5", character 31, "41.9"
		// gives two items.
		final String[] items = message.split(String.valueOf('\u001f'));
	    
		generateContextMenuListener(row, c, message, msgType, bSent);
		row.setOnTouchListener(touchListener);
		viewLineItem.setOnTouchListener(touchListener);
		
		// Find the image views of the line
		ImageView statusView = (ImageView)row.findViewById(R.id.status);
		final ImageView avatarView = (ImageView)row.findViewById(R.id.avatar);
		final ImageView mapView = (ImageView)row.findViewById(R.id.map);
		
		// Check which GUID to use for the avatar
		String guid = "";
		// Sent rows use this user's own picture GUID. In zone chats a sender without an icon falls
		// back to the zone's icon.
		if (bSent) {
			guid = app.strOwnPicGUID;
		} else {
			if (contact.type == 'Z') {
				if (c.contactIconGUID.length() > 0) {
					guid = c.contactIconGUID;
				} else {
					guid = contact.contactIconGUID;
				}
			} else {
				guid = c.contactIconGUID;
			}
		}
		
		// Load the avatar
		avatarView.setTag(R.id.avatar, guid);
		// Avatars only appear on text rows, and other types hide the view (GONE). INVISIBLE keeps
		// the space for rows in a run where only the first row shows one.
		if (msgType == 0 && !strAvatars.equals("none")) {
			if ((strAvatars.equals("all")) || (iLastMessageType != 1 && bSent) || (iLastMessageType != 2 && !bSent)) {
				final ImageView avatarImage = (ImageView)row.findViewById(R.id.avatar);
				// The avatar lookup also passes a phone deviceID, taken from the known user record
				// when there is one. In groups that record is found by chanContactID.
				final Contact cachedContact = app.getContact(contact.type == 'C' ? c.chanContactID : c.contactID, 'U');
				app.cache.getImage("profileStore", guid, cachedContact != null ? cachedContact.deviceID : c.deviceID, "profile_none", new cCache.CacheImageListener() {
					@Override
					public void returnPlaceHolder(cCache.CacheImage args) {
						runOnUiThread(new Runnable() {
							public void run() {
								Bitmap picture = ((BitmapDrawable)Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
								Matrix matrix = new Matrix();
								matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / picture.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / picture.getHeight());   
								final Bitmap scaledPicture = BitmapScaler.scaleCircle(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true));
								runOnUiThread(new Runnable() {
									public void run() {
										avatarImage.setImageBitmap(scaledPicture);
									}
								});
							}
						});
					}
					@Override
					public void onSuccess(cCache.CacheImage args, String guid, String deviceID) {
						final Bitmap picture = ((BitmapDrawable)args.drawable).getBitmap();
						Matrix matrix = new Matrix();
						matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / picture.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / picture.getHeight());   
						final Bitmap scaledPicture = BitmapScaler.scaleCircle(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true));
						runOnUiThread(new Runnable() {
							public void run() {
								avatarImage.setImageBitmap(scaledPicture);
							}
						});
					}
					@Override
					public void onError(cCache.CacheImage args) {
						Bitmap picture = ((BitmapDrawable)Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
						Matrix matrix = new Matrix();
						matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / picture.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / picture.getHeight());   
						final Bitmap scaledPicture = BitmapScaler.scaleCircle(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true));
						runOnUiThread(new Runnable() {
							public void run() {
								avatarImage.setImageBitmap(scaledPicture);
							}
						});						
					}
				}, C.AdvancedService, C.Advanced.GetImage);
				avatarImage.setVisibility(View.VISIBLE);
			} else {
				avatarView.setVisibility(View.INVISIBLE);
			}
		} else {
			avatarView.setVisibility(View.GONE);
		}
	
		// Image message
		if (msgType == 1) {
		    if (!bSent) {
		    	final ImageView imageView = (ImageView)row.findViewById(R.id.image);		    	
		    	// Received images load a thumbnail keyed "<GUID>-T" from the blobs cache, while
		    	// the row tag stores the plain GUID without "-T".
		    	final String strGUID = itemAt(items, 0) + "-T";
		    	final String strBottom = formatImageSize(items);
		    	
		    	// Get thumbnail and view
				app.cache.getImage("blobs", strGUID, null, "thumbnail", new cCache.CacheImageListener() {
					@Override
					public void returnPlaceHolder(cCache.CacheImage args) {
						runOnUiThread(new Runnable() {
							public void run() {						
								imageView.setImageDrawable(Theme.getDrawableForTheme(app, "progress_spinner"));
								imageView.setBackgroundDrawable(null);
						    	imageView.startAnimation(AnimationUtils.loadAnimation(ChatWindow.this, R.anim.rotate_indefinitely));
							}
						});
					}
					@Override
					public void onSuccess(final cCache.CacheImage args, String guid, String deviceID) {
						runOnUiThread(new Runnable() {
							public void run() {
						    	imageView.setAnimation(null);
								imageView.setImageDrawable(args.drawable);
								imageView.setBackgroundDrawable(Theme.getDrawableForTheme(app, "chatimage"));
								String strTop;
								if (app.cache.isCached("blobs", strGUID.replace("-T", "")))
									strTop = getString(R.string.viewImage);
								else
									strTop = getString(R.string.downloadImage);
								Spannable spText = Spannable.Factory.getInstance().newSpannable(String.format("%s\n%s", strTop, strBottom));
							    spText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, strTop.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    			spText.setSpan(new RelativeSizeSpan(1.2f), 0, strTop.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    			resetScrollPosition(0);
							}
						});
					}
					@Override
					public void onError(final cCache.CacheImage args) {
						runOnUiThread(new Runnable() {
							public void run() {
						    	imageView.setAnimation(null);
								imageView.setImageDrawable(args.drawable);
								resetScrollPosition(0);
							}
						});
					}
				}, C.AdvancedService, C.Advanced.GetImage);
				row.setTag(R.id.image, String.format("GUID,%s", strGUID.replace("-T", "")));
				imageView.setVisibility(View.VISIBLE);
		    } else {
				final ImageView imageView = (ImageView)row.findViewById(R.id.image);
		    	
		    	// If the GUID is specified, check for a stored thumbnail of this image
		    	if (items.length == 4) {
			    	// Sent images with four fields use the GUID thumbnail, like received ones.
			    	// Other sent images are a local path and rotation, and their thumbnail is made
			    	// from the file.
			    	final String strGUID = items[0] + "-T";
			    	// For example the fields "1024", "768" and "204800" give "1024x768, 200kB".
			    	final String strBottom = String.format(Locale.ENGLISH, "%sx%s, %dkB", items[1], items[2], Integer.parseInt(items[3])/1024);
			    	
			    	// Get thumbnail and view
					app.cache.getImage("blobs", strGUID, null, "thumbnail", new cCache.CacheImageListener() {
						@Override
						public void returnPlaceHolder(cCache.CacheImage args) {
							runOnUiThread(new Runnable() {
								public void run() {						
									imageView.setImageDrawable(Theme.getDrawableForTheme(app, "progress_spinner"));
									imageView.setBackgroundDrawable(null);
		    						imageView.setAnimation(AnimationUtils.loadAnimation(ChatWindow.this, R.anim.rotate_indefinitely));
								}
							});
						}
						@Override
						public void onSuccess(final cCache.CacheImage args, String guid, String deviceID) {
							runOnUiThread(new Runnable() {
								public void run() {
							    	imageView.setAnimation(null);
									imageView.setImageDrawable(args.drawable);
									imageView.setBackgroundDrawable(Theme.getDrawableForTheme(app, "chatimage"));
									String strTop;
									if (app.cache.isCached("blobs", strGUID.replace("-T", "")))
										strTop = getString(R.string.viewImage);
									else
										strTop = getString(R.string.downloadImage);
									Spannable spText = Spannable.Factory.getInstance().newSpannable(String.format("%s\n%s", strTop, strBottom));
								    spText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, strTop.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					    			spText.setSpan(new RelativeSizeSpan(1.2f), 0, strTop.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							});
						}
						@Override
						public void onError(final cCache.CacheImage args) {
							runOnUiThread(new Runnable() {
								public void run() {
							    	imageView.setAnimation(null);
									imageView.setImageDrawable(args.drawable);
								}
							});
						}
					}, C.AdvancedService, C.Advanced.GetImage);
					row.setTag(R.id.image, String.format("GUID,%s", strGUID.replace("-T", "")));
		    	} else {
			    	// Local files: the thumbnail is a quarter of the screen width, and the tag is
			    	// "FILE," plus the whole message. If no thumbnail can be made, the placeholder
			    	// is shown and the tag removed, so taps do nothing.
			    	Bitmap picture = generateThumbnail(items[0], Integer.parseInt(items[1]), 4);
			    	
			    	row.setTag(R.id.image, String.format("FILE,%s", message));
					Spannable spText = Spannable.Factory.getInstance().newSpannable(getString(R.string.viewImage));
				    spText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, getString(R.string.viewImage).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    			spText.setSpan(new RelativeSizeSpan(1.2f), 0, getString(R.string.viewImage).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    	
			    	if (picture != null)
			    		imageView.setImageBitmap(picture);
			    	else {
			    		imageView.setImageDrawable(Theme.getDrawableForTheme(app, "thumbnail"));
			    		row.setTag(R.id.image, null);
			    	}
		    	}
				imageView.setVisibility(View.VISIBLE);
		    }
		   
			// The text view is hidden for every image row.
			viewLineItem.setVisibility(View.GONE);
		}
		
		if (msgType == 2) {
			// The map tag keeps the first two fields, longitude then latitude. Fewer fields leave
			// it null, so taps skip the row.
			row.setTag(R.id.mapview, items.length > 1 ? (String.format("%s%c%s", items[0], '\u001f', items[1])) : null);
			
			if (bSent) {
				LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				styleLineItem.setMargins(0, (int)(10 * getResources().getDisplayMetrics().density), (int)getResources().getDimension(R.dimen.chat_paddingright), 0);
			} else {
				LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), (int)(10 * getResources().getDisplayMetrics().density), 0, 0);
				styleLineItem.gravity = Gravity.TOP;
			}
			
			// Two fields are a bare position: sent rows show field 1 with commas as line breaks,
			// received rows show formatted coordinates. Three fields add an address in field 2 and
			// start the map fetch.
			if (items.length == 2) {
				if (bSent) {
					// A comma and an optional space after it become a line break; for example "1
					// Main St, Town" becomes two lines.
					viewLineItem.setText(items[1].replaceAll(",(\\ )?", "\n"));
					viewLineItem.setBackgroundColor(getResources().getColor(R.color.zing_chatlinesentbackground));
					viewLineItem.setTextColor(Theme.getColorForTheme(app, "locationText"));
				} else {
					try {
						// The locationNoStreet format gets field 1 and then field 0. A field that
						// is not a number hides the text.
						viewLineItem.setText(String.format(getString(R.string.locationNoStreet), Float.valueOf(items[1]), Float.valueOf(items[0])));
					} catch (NumberFormatException e) {
						viewLineItem.setVisibility(View.GONE);
					}
					viewLineItem.setBackgroundColor(getResources().getColor(R.color.zing_chatlinesentbackground));
					viewLineItem.setTextColor(Theme.getColorForTheme(app, "locationText"));
				}
			} else if (items.length == 3) {					
				viewLineItem.setText(items[2].replaceAll(",(\\ )?", "\n"));
				viewLineItem.setBackgroundColor(getResources().getColor(R.color.zing_chatlinesentbackground));
				viewLineItem.setTextColor(Theme.getColorForTheme(app, "locationText"));
			    
				Spannable spText = Spannable.Factory.getInstance().newSpannable(getString(R.string.viewMap));
			    spText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, getString(R.string.viewMap).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	spText.setSpan(new RelativeSizeSpan(1.2f), 0, getString(R.string.viewMap).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	
		    	if (!bSent) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
				    float width = 0, measured=0;
				    String[] lines = items[2].replaceAll(",(\\ )?", "\n").split("\n");
				    for (String line : lines) {
				    	if ((measured = viewLineItem.getPaint().measureText(line)) > width)
				    		width = measured;
				    }

				    LinearLayout.LayoutParams styleLineItem;
				    // If the longest address line leaves under 100 pixels of screen width, the
				    // text area gets weight 0.8 in its layout.
				    if (dm.widthPixels - width < 100) {
						styleLineItem = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), (int)(10 * getResources().getDisplayMetrics().density), 0, 0);
						styleLineItem.gravity = Gravity.TOP;
						styleLineItem.weight = (float) 0.2;
						
				    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				    	lp.weight = (float) 0.8;
				    	RelativeLayout rl = (RelativeLayout)row.findViewById(R.id.rlText);
					    rl.setLayoutParams(lp);
				    }
		    	}

		    	// The map is fetched after the first layout, when the text's height is known, and
		    	// that height is used for both sides of a square image; for example 120 gives a
		    	// 120x120 map. The listener removes itself, so it runs once per row.
		    	row.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
		    	    @Override  
		    	    public void onGlobalLayout() {
		    	    	final int width = viewLineItem.getHeight(); 
				    	
		    	    	ViewTreeObserver obs = mapView.getViewTreeObserver(); 
						
		    	    	// Handler for this run
						final Handler mapHandler = new Handler() {
							@Override
							public void handleMessage(final Message msg) {
								if (msg.obj != null) {
									mapView.post(new Runnable() {
										public void run() {
											mapView.setImageBitmap((Bitmap)msg.obj);
											mapView.setScaleType(ImageView.ScaleType.CENTER);
											mapView.setVisibility(View.VISIBLE);
										}
									});
								}
							}
						};
						
						// Load the map
						new Thread() {
							public void run() {
								// The URL gives field 1 and then field 0 as the centre, at zoom
								// 15.
								String url = "http://maps.google.com/maps/api/staticmap?center=" + items[1] + "," + items[0] + "&zoom=15&size=" + width + "x" + width + "&sensor=false&key=YOUR_API_KEY";
								Bitmap bm;				
								try {
									URL aURL = new URL(url);
									URLConnection conn = aURL.openConnection();
									InputStream in = conn.getInputStream();
									bm = BitmapFactory.decodeStream(in);
									in.close();
									
									// Handle result
									Message msg = new Message();
									msg.obj = bm;
									// dispatchMessage runs handleMessage on this worker thread.
									// The bitmap is then posted to the map view, so only the view
									// update runs on the UI thread. A null bitmap is skipped.
									mapHandler.dispatchMessage(msg);
								} catch (IOException e) {
									mapHandler.sendEmptyMessage(1);
									e.printStackTrace();
								}
							}
						}.start();
						
						// removeOnGlobalLayoutListener exists from API 16; older versions use the
						// deprecated name.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
							obs.removeOnGlobalLayoutListener(this);
						else
							obs.removeGlobalOnLayoutListener(this);
		    	    }
		    	});	
				
				
			} else
				viewLineItem.setVisibility(View.GONE);
		}
				
		if (msgType == 3) {
			// Update rows: field 0 is the label, and field 1 is the URL used by tap, copy and
			// share. itemAt returns "" for a missing field.
			row.setTag(R.string.updateURL, itemAt(items, 1));
			viewLineItem.setText(itemAt(items, 0));
			viewLineItem.setGravity(Gravity.CENTER_VERTICAL);
			viewLineItem.setBackgroundDrawable(Theme.getDrawableForTheme(app, "link_background"));
			viewLineItem.setCompoundDrawablesWithIntrinsicBounds(null, null, Theme.getDrawableForTheme(app, "arrow_right"), null);
			viewLineItem.setTextColor(Theme.getColorForTheme(app,"adText"));
		}
		
		if (msgType == 4) {
			// Button rows: field 1 is the ID or URL the tap handler sends or opens, and field 0 is
			// the button label.
			row.setTag(R.id.webView, itemAt(items, 1));
	        Button btn = (Button)row.findViewById(R.id.btnDownload);
			btn.setOnTouchListener(touchListener);
	        viewLineItem.setVisibility(View.GONE);
		    btn.setText(itemAt(items, 0));
		    btn.setVisibility(View.VISIBLE);
		}
		
		// Text message: smileys and URL
		if (msgType == 0) {
			// Load smileys for this message
		    if (app.preferences.getBoolean("emoticons", true)) {
		    	Spannable smiledText = Emoticons.getSmiledText(this, message);
		    	
		    	// Fall back to the plain message if no smiley text was produced
		    	if (smiledText.length() == 0)
		    		viewLineItem.setText(message);
		    	else
		    		viewLineItem.setText(smiledText);
		    } else
		    	viewLineItem.setText(message);
		    
			
        	// Links are found in the raw message. The first one becomes the row's tap URL, and it
        	// is underlined at the same offsets in the shown text.
        	Spannable spannable = new SpannableString(message);
	        if (Linkify.addLinks(spannable, Linkify.WEB_URLS)) {
	        	URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
	        	if (spans.length > 0) {
		        	row.setTag(R.string.updateURL, spans[0].getURL()); // Set the clickable URL
		        	SpannableStringBuilder builder = new SpannableStringBuilder(viewLineItem.getText());
		        	builder.setSpan(
		        			new UnderlineSpan(),
		        			spannable.getSpanStart(spans[0]),
		        			spannable.getSpanEnd(spans[0]),
		        			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		        	);
		        	if (builder.length() != 0)
		        		viewLineItem.setText(builder);
	        	}
	        }
		}

		// Show the sender name or adjust the layout without it
		if (!bSent && c != null && msgType != 4 && msgType != 3 && txtContact != null && (contact.type == 'C' || (contact.type == 'Z' && c.contactName.length() > 0))) {
			// The sender name is shown only on received rows in group chats, or in zone chats when
			// the sender has a name. Otherwise the name view is hidden and the row's layout is
			// adjusted for its type.
			txtContact.setText(c.displayName == null ? c.contactName : c.displayName);
			txtContact.setVisibility(View.VISIBLE);
		} else if (txtContact != null) {
			txtContact.setVisibility(msgType == 1 ? View.INVISIBLE : View.GONE);
			RelativeLayout.LayoutParams styleLineItem = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			styleLineItem.setMargins(0, 0, 0, 0);
			
			switch (msgType) {
				case 0:
					styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), 0, 0, 0);			
					viewLineItem.setLayoutParams(styleLineItem);
					break;
				case 1:
					avatarView.setLayoutParams(styleLineItem);
					
					LinearLayout.LayoutParams styleLineItem2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					styleLineItem2.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), (int)getResources().getDimension(R.dimen.chat_paddingleft), 0, 0);
					styleLineItem2.gravity = Gravity.TOP;					
					break;
				case 2:
					viewLineItem.setLayoutParams(styleLineItem);
					break;
				case 3:
					styleLineItem = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					styleLineItem.setMargins(0, 0, 0, 0);
					viewLineItem.setLayoutParams(styleLineItem);
					break;
				case 4:
					LinearLayout.LayoutParams styleLineItem4 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					styleLineItem4.setMargins(0, 0, 0, 0);
					break;					
			}
		}
		
		// Only text rows continue a run: a sent text sets 1, a received one 2, and any other type
		// 0, so the next text row shows its avatar.
		iLastMessageType = msgType == 0 ? (bSent ? 1:2) : 0;
		
		return row;
	}

	/**
	 * Returns an empty string for a missing field instead of throwing; for example itemAt({"a"},
	 * 1) is "".
	 */
	private static String itemAt(String[] items, int index) {
		return index < items.length ? items[index] : "";
	}

	/**
	 * Turns fields 1 to 3 into "<w>x<h>, <n>kB", with integer division by 1024, so 3000 bytes
	 * gives 2kB. Input that is too short or not numeric gives "".
	 */
	private static String formatImageSize(String[] items) {
		if (items.length < 4)
			return "";
		try {
			return String.format(Locale.ENGLISH, "%sx%s, %dkB", items[1], items[2], Integer.parseInt(items[3])/1024);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * Generate the typing line for a client.
	 */
	private View generateTypingLine(Contact c) {
		// Builds the animated typing row. Its R.id.notification tag holds the sender's display
		// name, contact name or channel name. No other row sets that tag key, so
		// updateTypingNotification and stopTypingNotification find the typing row by it.
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = vi.inflate(R.layout.chatline_received, null);
		final android.widget.TextView viewLineItem = (android.widget.TextView) v
				.findViewById(R.id.text);

		RelativeLayout.LayoutParams styleLineItem = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		styleLineItem.setMargins((int) getResources().getDimension(
				R.dimen.chat_paddingleft), 0, 0, 0);
		viewLineItem.setLayoutParams(styleLineItem);

		v.setTag(R.id.notification, c.displayName != null ? c.displayName
				: c.contactName != null ? c.contactName : c.chanName);
		v.setOnTouchListener(touchListener);
		viewLineItem.setOnTouchListener(touchListener);
		// Handle displaying the avatar
		if (!strAvatars.equals("none")) {
			final ImageView iv = (ImageView) v.findViewById(R.id.avatar);
			app.cache.getImage("profileStore", c.contactIconGUID,
					c.deviceID, "profile_none",
					new cCache.CacheImageListener() {
						public void returnPlaceHolder(final cCache.CacheImage args) {
							runOnUiThread(new Runnable() {
								public void run() {
									Bitmap bm = ((BitmapDrawable) Theme
											.getDrawableForTheme(app,
													"profile_none"))
											.getBitmap();

									Matrix matrix = new Matrix();
									matrix.postScale(
											Theme.getDimenForTheme(app,
													"chatavatar")
													/ bm.getWidth(),
											Theme.getDimenForTheme(app,
													"chatavatar")
													/ bm.getHeight());
									final Bitmap bmf = BitmapScaler
											.scaleCircle(Bitmap
													.createBitmap(bm, 0, 0, bm
															.getWidth(), bm
															.getHeight(),
															matrix, true));
									runOnUiThread(new Runnable() {
										public void run() {
											iv.setImageBitmap(bmf);
										}

									});
								}
							});
						}

						@Override
						public void onSuccess(final cCache.CacheImage args,
								String imageGUID, String deviceID) {
							Bitmap bm = ((BitmapDrawable) args.drawable).getBitmap();

							Matrix matrix = new Matrix();
							matrix.postScale(
									Theme.getDimenForTheme(app, "chatavatar")
											/ bm.getWidth(),
									Theme.getDimenForTheme(app, "chatavatar")
											/ bm.getHeight());
							final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap
									.createBitmap(bm, 0, 0, bm.getWidth(), bm
											.getHeight(), matrix, true));
							runOnUiThread(new Runnable() {
								public void run() {
									iv.setImageBitmap(bmf);
								}

							});
						}

						@Override
						public void onError(final cCache.CacheImage args) {
							Bitmap bm = ((BitmapDrawable) Theme
									.getDrawableForTheme(app, "profile_none"))
									.getBitmap();

							Matrix matrix = new Matrix();
							matrix.postScale(
									Theme.getDimenForTheme(app, "chatavatar")
											/ bm.getWidth(),
									Theme.getDimenForTheme(app, "chatavatar")
											/ bm.getHeight());
							final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap
									.createBitmap(bm, 0, 0, bm.getWidth(), bm
											.getHeight(), matrix, true));
							runOnUiThread(new Runnable() {
								public void run() {
									iv.setImageBitmap(bmf);
								}

							});
						}

					}, C.AdvancedService,
					C.Advanced.GetImage);
			iv.setVisibility(View.VISIBLE);
		} else
			v.findViewById(R.id.avatar)
					.setVisibility(View.GONE);
		return v;
	}

	/**
	 * Attaches the per-row context menu: Resend for failed sent rows, Copy and Send to for rows
	 * that are not images, Share with for rows that have a server ID, and Remove outside zone
	 * chats. Button rows (type 4) get no items.
	 */
	private void generateContextMenuListener(final View v, final Contact c,
			final String message, final int msgType, final boolean bSent) {
		v.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, final View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				if (msgType != 4) {
					menu.setHeaderTitle(getString(R.string.actions));
					// Only sent rows, whose tag is not "RECEIVED", can offer Resend, and only
					// while their status icon tag equals ERRR.
					if (v.getTag() != null) {
						if (!String.valueOf(v.getTag()).equals("RECEIVED")) {
							ImageView img = (ImageView) v
									.findViewById(R.id.notification);
							if (img != null) {
								if (img.getTag() != null) {
									// Status 3 marks a message that failed to send
									if (Integer.parseInt(img.getTag()
											.toString()) == ERRR) {
										MenuItem m = menu
												.add(0, CONTEXTMENU_RESEND, 0,
														getString(R.string.Resend));
										m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
											public boolean onMenuItemClick(
													MenuItem item) {
												// Resend needs the row's timestamp tag; a zero or
												// unreadable value shows the try-later toast
												// instead.
												long ts = 0;
												try {
													ts = Long
															.parseLong(v
																	.getTag(
																			R.string.datetimeformat)
																	.toString());
												} catch (NumberFormatException ne) {
												}
												if (ts > 0) {
													// With the stored history entry, the original
													// content is sent again under the same timestamp.
													// Without it, the content is rebuilt from the row:
													// text from the view, image bytes from the blob
													// cached under the message ID, position from the map
													// tag.
													HistoryMessage hm = app.cache
															.getMessageHistory(
																	c.contactID,
																	c.type, ts);
													if (hm != null) {
														switch (msgType) {
														case 0:
															sendMessage(
																	hm.message,
																	0, ts);
															break;
														case 1:
															// Image bytes are looked up in the blobs cache under
															// the timestamp, where the upload path stored them.
															// A successful upload removes that entry.
															byte[] image = (byte[]) app.cache
																	.getItem(
																			"blobs",
																			String.valueOf(ts));
															if (image != null)
																sendImage(
																		image,
																		ts);
															break;
														case 2:
															String[] items = hm.message
																	.split(String
																			.valueOf('\u001F'));
															if (items.length > 0) {
																// Stored location messages start with longitude,
																// then latitude.
																Location loc = new Location(
																		LocationManager.GPS_PROVIDER);
																loc.setLongitude(Float
																		.parseFloat(items[0]));
																loc.setLatitude(Float
																		.parseFloat(items[1]));
																sendLocation(
																		loc,
																		0, ts);
															}
															break;
														}
													} else
														switch (msgType) {
														case 0:
															sendMessage(
																	((TextView) v
																			.findViewById(R.id.text))
																			.getText()
																			.toString(),
																	ts);
															break;
														case 1:
															long msgID = app.cache
																	.getBlobMsgIDforTimestamp(ts);
															if (msgID > 0) {
																byte[] image = (byte[]) app.cache
																		.getItem(
																				"blobs",
																				String.valueOf(msgID));
																if (image != null)
																	sendImage(
																			image,
																			ts);
															}
															break;
														case 2:
															Location loc = new Location(
																	LocationManager.GPS_PROVIDER);
															String[] items = v
																	.getTag(R.id.mapview)
																	.toString()
																	.split(String
																			.valueOf('\u001F'));
															loc.setLongitude(Float
																	.parseFloat(items[0]));
															loc.setLatitude(Float
																	.parseFloat(items[1]));
															sendLocation(loc,
																	ts);
															break;
														}
													// The row shows SENDING again while the resend is
													// pending.
													updateNotification(v, ts,
															SENDING);
												} else
													ThemedToast
															.makeText(
																	ChatWindow.this,
																	R.string.errorTryAgainLater,
																	ThemedToast.LENGTH_LONG)
															.show();
												return false;
											}
										});
									}
								}
							}
						}
					}

					if (msgType != 1) {
						MenuItem m = menu.add(0, CONTEXTMENU_COPY, 1,
								getString(R.string.Copy));
						m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								// Copy the text to the clipboard.
								ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
								if (clipBoard != null)
									switch (msgType) {
									case 0:
										clipBoard
												.setText(((TextView) v
														.findViewById(R.id.text))
														.getText());
										break;
									case 2:
										clipBoard
												.setText(v
														.getTag(R.id.mapview)
														.toString()
														.replace('\u001F', '\n'));
										break;
									case 3:
										clipBoard
												.setText(v
														.getTag(
																R.string.updateURL)
														.toString());
										break;
									default:
										clipBoard
												.setText(((TextView) v
														.findViewById(R.id.text))
														.getText());
										break;
									}
								return false;
							}
						});
					}

					if (msgType != 1) {
						MenuItem m = menu.add(0, CONTEXTMENU_SEND, 2,
								getString(R.string.SendTo));
						m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								Intent sendIntent = new Intent(
										Intent.ACTION_SEND);
								// The subject names the contact and the current time. The body
								// depends on the type, and other types send only the subject.
								sendIntent
										.putExtra(
												Intent.EXTRA_SUBJECT,
												String.format(
														getString(R.string.sendTo),
														contact.displayName != null ? contact.displayName
																: contact.contactName,
														Handset.getTime()));
								switch (msgType) {
								case 0:
									sendIntent.putExtra(Intent.EXTRA_TEXT, ((TextView) v
											.findViewById(R.id.text))
											.getText().toString()
											+ "\n");
									break;
								case 2:
									sendIntent.putExtra(Intent.EXTRA_TEXT, v
											.getTag(R.id.mapview).toString()
											.replace('\u001F', '\n') + "\n");
									break;
								case 3:
									sendIntent.putExtra(Intent.EXTRA_TEXT, v
											.getTag(R.string.updateURL).toString()
											+ "\n");
									break;
								}
								sendIntent.setType("text/plain");
								startActivity(Intent.createChooser(sendIntent,
										"Send conversation"));
								return false;
							}
						});
					}
					if (v.getTag(R.id.message) != null) {
						SubMenu sm = menu.addSubMenu(
								getString(R.string.shareWith));

						MenuItem m = sm.add(0, CONTEXTMENU_SHARE_GROUP, 0,
								getString(R.string.shareWithGroup));
						m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// The share screen gets the type character followed by the server
								// ID, for example "U1234".
								startActivity(
										new Intent(ChatWindow.this, ShareWith.class)
												.putExtra("msgID", String.format("%s%s",
														contact.type, v.getTag(R.id.message).toString()))
												.putExtra("type", "group"));
								return false;
							}

						});
						m = sm.add(0, CONTEXTMENU_SHARE_BROADCAST, 1,
								getString(R.string.shareWithBroadcast));
						m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								startActivity(
										new Intent(ChatWindow.this, ShareWith.class)
												.putExtra("msgID", String.format("%s%s",
														contact.type, v.getTag(R.id.message).toString()))
												.putExtra("type", "broadcast"));
								return false;
							}

						});
					}
					if (contact.type != 'Z') {
						MenuItem m = menu.add(0, CONTEXTMENU_REMOVE, 4,
								getString(R.string.Remove));
						m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								// Removal deletes the matching cached history entry, matched by
								// side, timestamp, text and type, then drops the row. The
								// timestamp tag must be numeric.
								app.cache
										.deleteMessage(
												contact.contactID,
												contact.type,
												new HistoryMessage(
														bSent,
														Long.parseLong(v
																.getTag(
																		R.string.datetimeformat)
																.toString()),
														message, msgType));
								body.removeView(v);
								return false;
							}
						});
					}
				}
			}
		});
	}

    /**
     * Sends the text in the input box; an empty box does nothing. The row is drawn with a new
     * millisecond timestamp, which keys the row, the history entry and the request's cmid, and
     * then the box is cleared.
     */
    public void sendMessage()
    {
        String message = textEdit.getText().toString();

        if (!message.equals(""))
        {
            long ts = System.currentTimeMillis();
            handlerMessageSent(message, 0, ts);
            sendMessage(message, ts);
            textEdit.setText("");

            if (app.preferences.getBoolean("autoCloseKeyboard", true))
                imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
        }
    }

    /**
     * Stores the message in history first, except in zone chats, then sends it, all off the UI
     * thread.
     */
    public void sendMessage(final String message, final long ts)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (contact.type != 'Z')
                    app.cache.addMessageHistory(contact.contactID, contact.type, new HistoryMessage(true, ts, message), true);
                sendMessage(message, 0, ts);
            }
        }).start();
    }

    /**
     * Sends SendMessage with the target, the text and the timestamp as cmid. When the reply has an
     * ID, plain or prefixed like "C987", the cached entry and the row get the server ID. The
     * status becomes SENT in user chats and hidden in others, or ERRR on error.
     */
    private void sendMessage(final String message, final long msgID, final long ts)
    {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("id", (contact.type == 'U' ? String.valueOf(contact.contactID) : String.format(Locale.ENGLISH, "%c%d", contact.type, contact.contactID)));
        args.put("msg", message);
        args.put("cmid", String.valueOf(ts));
        app.process.AddProcess(C.MessageService, C.Message.SendMessage, args, new ProcessManager.ProcessListener()
        {
            @Override
            public void OnResponse(ProcessManager.ProcessResponseArgs args)
            {
                if (args != null)
                {
                    HashMap<String, Object> rtn = args.getArgs();
                    if (rtn.containsKey("id"))
                    {
                        final String sID = rtn.get("id").toString();
                        long lID = 0;
                        try
                        {
                            lID = Long.parseLong(sID);
                        }
                        catch (NumberFormatException e)
                        {
                            try
                            {
                                lID = Long.parseLong(sID.substring(1));
                            }
                            catch (NumberFormatException f)
                            {
                                // No new ID returned
                            }
                        }
                        if (lID > 0)
                        {
                            app.cache.setMessageServerID(ts, lID);
                            // Rows are found by their Long timestamp tag, which equals the boxed
                            // ts here.
                            View v = body.findViewWithTag(Long.valueOf(ts));
                            if (v != null)
                                v.setTag(R.id.message, String.valueOf(lID));
                        }
                    }
                }

                if (contact.type != 'U')
                    updateNotification(null, ts, HIDE);
                else
                    updateNotification(null, ts, SENT);
            }

            @Override
            public void OnError(ProcessManager.ProcessErrorArgs args)
            {
                updateNotification(null, ts, ERRR);
            }
        });
    }

    /**
     * Draws the sent image row from its path and rotation, then stores and uploads the bytes.
     */
    public void sendImage(final byte[] image, final String file, final int rotation)
    {
        long ts = System.currentTimeMillis();
        handlerMessageSent(String.format("%s%c%d", file, (char)31, rotation), 1, ts);
        sendImage(image, file, rotation, ts);
        textEdit.setText("");
    }

    /**
     * The raw bytes are kept in blobs under the timestamp, so a failed upload can be resent from
     * the menu.
     */
    private void sendImage(final byte[] image, final String file, final int rotation, final long ts)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (contact.type != 'Z')
                    app.cache.addMessageHistory(contact.contactID, contact.type, new HistoryMessage(true, ts, String.format("%s%c%d", file, (char)31, rotation), 1), true);
                app.cache.addItem("blobs", String.valueOf(ts), image, ts);

                sendImage(image, ts);
            }
        }).start();
    }

   /**
    * Uploads the bytes with the timestamp as cmid. A reply stores the server ID, updates the
    * status and removes the cached bytes, while an error keeps them and shows ERRR.
    */
   private void sendImage(final byte[] image, final long ts) {
      HashMap<String, Object> args = new HashMap<String, Object>(); // arguments we are to send to the server
      args.put("id", contact.type == 'U' ? String.valueOf(contact.contactID) : String.format(Locale.ENGLISH, "%c%d", contact.type, contact.contactID));
      args.put("img", image);
      args.put("cmid", String.valueOf(ts));

      app.process.AddProcess(C.MessageService, C.Message.SendImage, args, new ProcessManager.ProcessListener() {
         public void OnResponse(ProcessManager.ProcessResponseArgs args) {
            if (args != null) {
               HashMap<String, Object> rtn = args.getArgs();
               if (rtn.containsKey("id")) {
                  String sID = rtn.get("id").toString();
                  long lID = 0;
                  try {
                     lID = Long.parseLong(sID);
                  } catch (NumberFormatException ignored) {
                     try {
                        lID = Long.parseLong(sID.substring(1));
                     } catch (NumberFormatException ignored2) {
                     }
                  }
                  if (lID > 0) {
                     app.cache.setMessageServerID(ts, lID);
                     View v = body.findViewWithTag(ts);
                     if (v != null) {
                        v.setTag(R.id.message, String.valueOf(lID));
                        runOnUiThread(new Runnable() {
                           public void run() {
                           }
                        });
                     }
                  }
               }
            }
            if (contact.type != 'U') {
               updateNotification(null, ts, HIDE);
            } else {
               updateNotification(null, ts, SENT);
            }
            app.cache.removeItem("blobs", String.valueOf(ts));
         }

         public void OnError(ProcessManager.ProcessErrorArgs args) {
            runOnUiThread(new Runnable() {
               public void run() {
                  body.findViewWithTag(ts);
               }
            });
            updateNotification(null, ts, ERRR);
         }
      });
   }

   /**
    * With GPS on, adds a placeholder location row and requests a position. With GPS off, shows
    * dialog 40; when network location is on, its buttons offer to use the network now or to open
    * the settings.
    */
   public void sendLocation() {
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         long ts = System.currentTimeMillis();
         // The placeholder is an empty first field, character 31, and the looking text, so
         // generateChatLine sees two fields.
         handlerMessageSent(String.format("%c%s", (char) 31, getString(R.string.locationLooking)), 2, ts);
         sendLocation(ts);
      } else {
         final ThemedDialog dialog = (ThemedDialog) onCreateDialog(40);
         if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
               dialog.setMessage(String.format("%s\n\n%s", getString(R.string.locationDisabled), getString(R.string.locationNetworkActive)));
               dialog.setNegativeButton(getString(R.string.dialogNoUseGSM),
                     new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                           long ts = System.currentTimeMillis();
                           handlerMessageSent(String.format("%c%s", (char) 31, getString(R.string.locationLooking)), 2, ts);
                           sendLocation(ts);
                        }
                     });
               dialog.setPositiveButton(getString(R.string.dialogYesEnableGPS),
                     new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 40);
                           dialog.dismiss();
                        }
                     });
            }
         }
         dialog.show();
      }
   }

   /**
    * Registers the network and GPS listeners with no time or distance limits. Each position or
    * status change is sent to handler with ts. A 30-second daemon timer falls back to the last
    * known position, GPS first, then network.
    */
   private void sendLocation(final long ts) {
      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      locationListenerGPS = new LocationListener() {
         public void onProviderDisabled(String provider) {
         }

         public void onProviderEnabled(String provider) {
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putLong("ts", ts);
            msg.setData(b);
            msg.what = LOC_GPS_ENABLED;
            handler.sendMessage(msg);
         }

         public void onStatusChanged(String provider, int status, Bundle extras) {
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putLong("ts", ts);
            msg.setData(b);
            msg.what = LOC_GPS_LOCKING;
            handler.sendMessage(msg);
         }

         public void onLocationChanged(Location location) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putParcelable("location", location);
            b.putLong("ts", ts);
            msg.setData(b);
            msg.what = LOC_GPS_LOCKED;
            handler.sendMessage(msg);
         }
      };
      locationListenerNETWORK = new LocationListener() {
         public void onProviderDisabled(String provider) {
         }

         public void onProviderEnabled(String provider) {
         }

         public void onStatusChanged(String provider, int status, Bundle extras) {
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putLong("ts", ts);
            msg.setData(b);
            msg.what = LOC_NETWORK_LOCKING;
            handler.sendMessage(msg);
         }

         public void onLocationChanged(Location location) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putParcelable("location", location);
            b.putLong("ts", ts);
            msg.setData(b);
            msg.what = LOC_NETWORK_LOCKED;
            handler.sendMessage(msg);
         }
      };
      // A missing provider makes requestLocationUpdates throw IllegalArgumentException; the other
      // provider is still tried.
      try {
         locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNETWORK);
      } catch (IllegalArgumentException ignored) {
      }
      try {
         locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGPS);
      } catch (IllegalArgumentException ignored) {
      }
      if (locationTimer != null) {
         locationTimer.cancel();
         locationTimer.purge();
      }
      // fall back to the last known location if no fix arrives in time
      locationTimer = new Timer(true);
      locationTimer.schedule(new TimerTask() {
         public void run() {
            if (locationManager != null) {
               Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
               if (loc == null) {
                  loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
               }
               if (loc != null) {
                  // A last known position counts only when it is under 5 minutes old (1000 * 60 *
                  // 5 = 300000 ms). An older one, or none, is reported as a failure.
                  if (System.currentTimeMillis() < loc.getTime() + (1000 * 60 * 5)) {
                     Message msg = new Message();
                     Bundle b = new Bundle();
                     b.putParcelable("location", loc);
                     b.putLong("ts", ts);
                     msg.setData(b);
                     msg.what = LOC_GPS_LOCKED;
                     handler.sendMessage(msg);
                  } else {
                     Message msg = new Message();
                     Bundle b = new Bundle();
                     b.putParcelable("location", loc);
                     b.putLong("ts", ts);
                     msg.setData(b);
                     msg.what = LOC_GPS_FAILED;
                     handler.sendMessage(msg);
                  }
               } else {
                  Message msg = new Message();
                  Bundle b = new Bundle();
                  b.putParcelable("location", loc);
                  b.putLong("ts", ts);
                  msg.setData(b);
                  msg.what = LOC_GPS_FAILED;
                  handler.sendMessage(msg);
               }
            }
         }
      }, 30000);
   }

   /**
    * Formats the location as longitude, character 31, latitude, character 31, the sent text, in
    * the English locale, for example "12.500000". It is stored in history outside zone chats, the
    * row's text is updated, and the location is sent.
    */
   private void sendLocation(Location loc, final long ts) {
      final String strLoc = String.format(Locale.ENGLISH, "%f%c%f%c%s", loc.getLongitude(), (char) 31, loc.getLatitude(), (char) 31, getString(R.string.locationSent));
      new Thread(new Runnable() {
         public void run() {
            if (contact.type != 'Z') {
               app.cache.addMessageHistory(contact.contactID, contact.type, new HistoryMessage(true, ts, strLoc, 2), true);
            }
            updateMessage(null, ts, ChatWindow.this.getString(R.string.locationSent));
            sendLocation(loc, 0, ts);
         }
      }).start();
   }

   /**
    * On reply, stores the server ID, and when an address comes back shows it with commas as line
    * breaks and updates the cached entry. It then sets the map tag and fetches a square map sized
    * to the text height. The location fields are cleared either way.
    */
   private void sendLocation(final Location loc, long msgID, final long ts) {
      HashMap<String, Object> args = new HashMap<String, Object>(); // args to send to the server
      args.put("id", contact.type == 'U' ? String.valueOf(contact.contactID) : String.format(Locale.ENGLISH, "%c%d", contact.type, contact.contactID));
      args.put("lng", String.valueOf(loc.getLongitude()));
      args.put("lat", String.valueOf(loc.getLatitude()));
      args.put("cmid", String.valueOf(ts));

      app.process.AddProcess(C.MessageService, C.Message.SendLocation, args, new ProcessManager.ProcessListener() {
         public void OnResponse(ProcessManager.ProcessResponseArgs args) {
            if (args != null) {
               HashMap<String, Object> rtn = args.getArgs();
               if (rtn.containsKey("id")) {
                  String sID = rtn.get("id").toString();
                  long lID = 0;
                  try {
                     lID = Long.parseLong(sID);
                  } catch (NumberFormatException ignored) {
                     try {
                        lID = Long.parseLong(sID.substring(1));
                     } catch (NumberFormatException ignored2) {
                     }
                  }
                  if (lID > 0) {
                     app.cache.setMessageServerID(ts, lID);
                     View v = body.findViewWithTag(ts);
                     if (v != null) {
                        v.setTag(R.id.message, String.valueOf(lID));
                     }
                  }
               }
               if (rtn != null) {
                  if(rtn.containsKey("location.address")) {
                     updateMessage(null, ts, rtn.get("location.address").toString().replaceAll(",(\\ )?", "\n"));
                     if (contact.type != 'Z') {
                        app.cache.updateMessage(contact.contactID, contact.type, new HistoryMessage(true, ts, String.format(Locale.ENGLISH, "%f%c%f%c%s", loc.getLongitude(), (char) 31, loc.getLatitude(), (char) 31, rtn.get("location.address").toString())));
                     }
                  }
               }
            }
            if (contact.type != 'U') {
               updateNotification(null, ts, HIDE);
            } else {
               updateNotification(null, ts, SENT);
            }
            final View v = body.findViewWithTag(ts);
            if(v != null && loc != null) { // the view may no longer exist if it was deleted
               v.setTag(R.id.mapview, String.format(Locale.ENGLISH, "%f%c%f", loc.getLongitude(), (char) 31, loc.getLatitude()));
               final ImageView map = (ImageView) v.findViewById(R.id.map);
               final TextView viewLineItem = (TextView) v.findViewById(R.id.text);

               v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  public void onGlobalLayout() {
                     int width = viewLineItem.getHeight();
                     ViewTreeObserver obs = map.getViewTreeObserver();
                     final Handler mapHandler = new Handler() {
                        public void handleMessage(Message msg) {
                           if (msg.obj != null) {
                              map.post(new Runnable() {
                                 public void run() {
                                    map.setImageBitmap((Bitmap) msg.obj);
                                    map.setScaleType(ImageView.ScaleType.CENTER);
                                    map.setVisibility(View.VISIBLE);
                                 }
                              });
                           }
                        }
                     };
                     new Thread() {
                        public void run() {
                           // The map URL gives latitude and then longitude as the centre, with the
                           // text height as both sides.
                           String url = "http://maps.google.com/maps/api/staticmap?center=" + loc.getLatitude() + "," + loc.getLongitude() + "&zoom=15&size=" + width + "x" + width + "&sensor=false&key=YOUR_API_KEY";
                           try {
                              URL newurl = new URL(url);
                              URLConnection conn = newurl.openConnection();
                              InputStream in = conn.getInputStream();
                              Bitmap bm = BitmapFactory.decodeStream(in);
                              in.close();
                              Message msg = new Message();
                              msg.obj = bm;
                              mapHandler.dispatchMessage(msg);
                           } catch (IOException e) {
                              mapHandler.sendEmptyMessage(1);
                              e.printStackTrace();
                           }
                        }
                     }.start();
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                     } else {
                        obs.removeGlobalOnLayoutListener(this);
                     }
                  }
               });
            }
            locationManager = null;
            locationListenerGPS = null;
            locationListenerNETWORK = null;
         }

         public void OnError(ProcessManager.ProcessErrorArgs args) {
            updateNotification(null, ts, ERRR);
            locationManager = null;
            locationListenerGPS = null;
            locationListenerNETWORK = null;
         }
      });
   }

  /**
   * Reports that an advert was shown, keyed by its advert ID.
   */
  private void commandAdvertImpression(String AdvertID)
  {
    HashMap<String, Object> args = new HashMap<String, Object>();
    args.put("aid", AdvertID);
    this.app.process.AddProcess(C.AdvertService, C.Advert.SendImpression, args);
  }

  /**
   * Restarts the typing animation: a daemon timer ticks every 200 ms after a 200 ms delay.
   * Resetting the counter lets it run for 25 ticks, about 5 seconds, unless another call restarts
   * it.
   */
  public void notifyTyping()
  {
    if (typingTimer != null)
    {
      typingTimer.cancel();
      typingTimer.purge();
    }
    
    typingTimer = new Timer(true);
    typingTimer.schedule(new TimerTask()
    {
      public void run()
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            updateTypingNotification();
          }
        });
      }
    }, 200, 200);
    typingCounter = 0;
  }

  /**
   * Each tick finds or creates the typing row and cycles its text through four frames by counter %
   * 4. The tick after the 25th removes the row.
   */
  private void updateTypingNotification()
  {
    // Post-increment: the tick that sees 24 still runs and leaves the counter at 25, and the next
    // tick stops the animation.
    if (typingCounter++ < 25)
    {
      int i = body.getChildCount();
      View v = null;
      while (i-- > 0)
      {
        if (body.getChildAt(i).getTag(R.id.notification) != null)
        {
          v = body.getChildAt(i);
          break;
        }
      }
      
      if (v == null)
      {
        v = generateTypingLine(contact);
        // A new row is only attached while the counter is below 25, so the last tick doesn't add a
        // row that would be removed at once.
        if (typingCounter < 25)
        {
          try
          {
            body.addView(v);
          }
          catch (IllegalStateException e)
          {
          }
          
          resetScrollPosition(0);
        }
      }
      switch (typingCounter % 4)
      {
        case 0:
          ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.typing0));
          break;
        case 1:
          ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.typing1));
          break;
        case 2:
          ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.typing2));
          break;
        case 3:
          ((TextView) v.findViewById(R.id.text)).setText(getString(R.string.typing3));
          break;
      }
    }
    else
      stopTypingNotification();
  }

  /**
   * Setting 25 makes any tick still queued end the animation. The typing row is removed on the UI
   * thread.
   */
  private void stopTypingNotification()
  {
    typingCounter = 25;
    if (typingTimer != null)
    {
      typingTimer.cancel();
      typingTimer.purge();
    }
    
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (body == null)
          return;
        int i = body.getChildCount();
        View v = null;
        while (i-- > 0)
        {
          if (body.getChildAt(i).getTag(R.id.notification) != null)
          {
            v = body.getChildAt(i);
            break;
          }
        }
        if (v != null)
          body.removeView(v);
      }
    });
  }

  /**
   * The value is matched against the rows' Long timestamp tags, not their server ID tags. Values
   * of 0 or below are ignored.
   */
  public void setMessageRead(long messageID)
  {
    if (messageID > 0)
      updateNotification(null, messageID, RCVD);
  }

  /**
   * Finds the row by its Long timestamp tag when no view is given. Then, on the UI thread, it sets
   * the status icon and stores the status code as the icon's tag for the tap and menu handlers.
   * Rows without a status icon are left as they are.
   */
  private void updateNotification(View v, long ts, final int status)
  {
    if (v == null)
      v = body.findViewWithTag(ts);
    if (v != null)
    {
      final ImageView img = (ImageView) v.findViewById(R.id.notification);
      if (img == null)
        return;
      
      img.post(new Runnable()
      {
        public void run()
        {
          img.setAnimation(null);
          img.setTag(status);
          switch (status)
          {
            case SENDING:
              img.setImageDrawable(Theme.getDrawableForTheme(app, "msg_sending"));
              ((AnimationDrawable) img.getDrawable()).start();
              break;
            case SENT:
              img.setImageResource(R.drawable.msg_sent);
              break;
            case RCVD: // Read
              img.setImageResource(R.drawable.msg_read);
              break;
            case ERRR: // Error
              img.setImageResource(R.drawable.msg_error);
              break;
            case HIDE:
              img.setVisibility(View.GONE);
              break;
          }
        }
      });
    }
  }

  /**
   * Starts the receipt thread on first use and wakes it. The thread drains the queue: in user
   * chats each ID is marked read in the cache and sent as a plain ID, in other chats it is
   * prefixed with the type, for example "C55". It then waits for the next notify.
   */
  private synchronized void flushReadReceipts()
  {
    if (threadReceipts == null)
    {
      threadReceipts = new Thread(new Runnable()
      {
        public void run()
        {
          while (true)
          {
            if (clqReadMessages.isEmpty())
              synchronized (lockReceipts)
              {
                try
                {
                  lockReceipts.wait(); // Sleep until the notification is okay to start
                }
                catch (Exception e)
                {
                  // Do nothing
                }
                // Only a fallback: the field initializer already creates the queue.
                if (clqReadMessages == null)
                  clqReadMessages = new ConcurrentLinkedQueue<Long>();
              }
            else
            {
              while (!clqReadMessages.isEmpty())
              {
                long msgID = clqReadMessages.poll();
                if (contact.type == 'U')
                {
                  app.cache.markMessageRead(contact.contactID, contact.type, msgID,
                      false);
                  app.process.AddNotification(C.SUMMARYEVENT_MESSAGE_READ_SEND,
                      String.valueOf(msgID));
                }
                else
                  app.process.AddNotification(C.SUMMARYEVENT_MESSAGE_READ_SEND,
                      String.format(Locale.ENGLISH,
                          "%c%d",
                          contact.type, msgID));
              }
            }
          }
        }
      });
      threadReceipts.start();
      
    }
    
    try
    {
      synchronized (lockReceipts)
      {
        // notify has to hold the monitor; it wakes the thread if it is waiting.
        lockReceipts.notify();
      }
    }
    catch (IllegalMonitorStateException e)
    {
      // Do nothing
    }
  }

  /**
   * Finds the row by timestamp when no view is given. Null text removes the row, and any other
   * text replaces it on the UI thread.
   */
  private void updateMessage(View v, long ts, final String message)
  {
    if (v == null)
      v = body.findViewWithTag(ts);
    if (v != null)
    {
      if (message == null)
        body.removeView(v);
      else
      {
        final TextView txt = (TextView) v.findViewById(R.id.text);
        if (txt != null)
          txt.post(new Runnable()
          {
            public void run()
            {
              txt.setText(message);
            }
          });
      }
    }
  }

  /** Uses the supplied image file to generate a thumbnail for quick view */
  private Bitmap generateThumbnail(String file, int iRotation, int screenScale)
  {
    // A bitmap already cached in profileStore under the file path is reused. Otherwise the file is
    // scaled to the screen width divided by screenScale with the rotation applied; for example
    // 1080 / 4 gives 270 pixels. An unreadable file returns null.
    Bitmap resizedBitmap = null;
    if (app.cache.isCached("profileStore", file))
      resizedBitmap = app.cache.getImage("profileStore", file, "icon",
          false);
    else
    {
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      try
      {
        resizedBitmap = new BitmapScaler(new File(file),
            (int) ((float) dm.widthPixels / screenScale), iRotation)
            .getScaled();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    return resizedBitmap;
  }

  /**
   * Asks the blobs cache for the full-size image of the GUID through GetImageFull.
   */
  private void downloadImage(final String guid, final View v)
  {
    // Seek out image guid in local cache
    app.cache.getImage("blobs", guid, null, null, new cCache.CacheImageListener()
    {
      public void returnPlaceHolder(cCache.CacheImage args)
      {
        return;
      }

      public void onSuccess(cCache.CacheImage args, String guid, String deviceID)
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
          }
        });
      }
      
      public void onError(cCache.CacheImage args)
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
          }
        });
      }
    }, C.AdvancedService, C.Advanced.GetImageFull);
  }

   /**
    * Removes every row and resets the insertion index, the last speaker and both header times, so
    * the next message starts with a new time header.
    */
   public void menuClearChatWindow() {
      synchronized (body) {
         body.removeAllViews();
         resetHistoryIndex();
         lastSpoke = "";
         lLastTime = 0;
         lLastTimeHistoric = 0;
      }
   }

   /**
    * Shows a local nudge-sent line and sends SendNudge with the chat target under "rid".
    */
   public void menuSendNudge() {
      LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      styleLineItem.gravity = Gravity.CENTER;
      styleLineItem.setMargins((int) getResources().getDimension(R.dimen.chat_paddingleft), 0, (int) getResources().getDimension(R.dimen.chat_paddingright), (int) getResources().getDimension(R.dimen.chat_paddingbottom));

      TextView viewNudgeItem = new TextView(this, null, R.attr.chatLineNudge);
      viewNudgeItem.setText(getString(R.string.nudgeSent));

      body.addView(viewNudgeItem, styleLineItem);

		HashMap<String, Object> args = new HashMap<String, Object>(); // arguments we are to send to the server
		args.put("rid", contact.type == 'U' ? String.valueOf(contact.contactID) : String.format(Locale.ENGLISH, "%c%d", contact.type, contact.contactID)); // the recipient

      app.process.AddProcess(C.MessageService, C.Message.SendNudge, args);

      resetScrollPosition(0);
   }

   /**
    * Builds a plain-text transcript from body, starting at index 1, so the first child is left
    * out. Plain TextViews such as info, nudge and advert lines are copied as they are, and image
    * rows are skipped. Untagged rows are copied without a name when they contain a text view,
    * received rows are prefixed with the contact name, and other rows with the "you" string.
    */
   public void menuEmail() {
      String emailBody = "";
      for (int i=1; i < body.getChildCount(); i++) {
         View v = body.getChildAt(i);
         if (!v.getClass().equals(TextView.class)) {
            if(v.getTag(R.id.image)==null) {
               View textView = v.findViewById(R.id.text);
               if(v.getTag() == null){
                  if (textView!=null)
                     emailBody += ((TextView)textView).getText().toString() + "\n";
               }else{
                  if (v.getTag().toString().equals("RECEIVED"))
                     emailBody += (contact.displayName == null ? contact.contactName : contact.displayName) + ": " + ((TextView)textView).getText().toString() + "\n";
                  else 
                     emailBody += getString(R.string.you) + ": " + ((TextView)textView).getText().toString() + "\n";
               }
            }
         } else {
            emailBody += ((TextView)v).getText().toString() + "\n";
         }
      }
      // An empty transcript shows a toast instead of opening the chooser.
      if (emailBody.length() > 0) {
         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.emailSubject), (contact.displayName == null ? contact.contactName : contact.displayName), Handset.getTime()));
         sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
         sendIntent.setType("text/plain");
         startActivity(Intent.createChooser(sendIntent, getString(R.string.emailDo)));
      } else {
         ThemedToast.makeText(this, R.string.emailEmpty, ThemedToast.LENGTH_SHORT).show();
      }
   }

   /**
    * Builds a row map with the keys "icon", "label" and "shortcut".
    */
   public Map<String, Object> createIconDetailListItemMap(int intIcon, CharSequence strLabel, CharSequence strShortcut) {
      Map<String, Object> objRow = new HashMap<String, Object>();
      objRow.put("icon", intIcon);
      objRow.put("label", strLabel);
      objRow.put("shortcut", strShortcut);

      return objRow;
   }

  /**
   * Group chats pass the group under "group", other chats the contact under "contact".
   */
  public void inviteContacts()
  {
    if (contact.type == 'C')
      startActivityForResult(new Intent(this, GroupInvite.class).putExtra("group", contact), INVITE_CONTACT);
    else
      startActivityForResult(new Intent(this, GroupInvite.class).putExtra(
          "contact", contact), INVITE_CONTACT);
  }

	/**
	 * @class	ExtrasScaler
	 * -		Animates the opening and closing of the 'extras' drawer at the
	 * 			bottom of the screen.
	 */
	public class ExtrasScaler extends TranslateAnimation
	{
	    /**
	     * Sign of the change: 1 when closing (1 to 0) and -1 when opening (0 to 1).
	     */
	    private float 											direction;
	    private View 											mView;
	    private LinearLayout.LayoutParams						mLayoutParams;
	    private int												startHeight, endHeight, totalHeight;

	    public ExtrasScaler(float scaleFrom, float scaleTo, int timeToScale, View v)
	    {
	    	// The translation is zero; only the height changes, in applyTransformation.
	    	super(0, 0, 0, 0);
	    	setDuration(timeToScale);
	    	mView = v;
	    	mLayoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
	    	// totalHeight is read from iExtrasHeight when the animation is built, so the measured
	    	// height must be stored before an ExtrasScaler is created; if it is still 0, the drawer
	    	// animates between 0 and 0.
	    	totalHeight = iExtrasHeight;
	    	startHeight = (int) (totalHeight * scaleFrom);
	    	endHeight = (int) (totalHeight * scaleTo);
	    	direction = scaleFrom - scaleTo;
	    }

	    /**
	     * Sets the layout height on each frame instead of translating. For example, closing a
	     * 200-pixel drawer gives 200 - 1 * 0.5 * 200 = 100 at the halfway point. The parent is
	     * then asked to lay out again.
	     */
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t)
	    {
	    	super.applyTransformation(interpolatedTime, t);
	    	mLayoutParams.height = (startHeight - (int)(direction * interpolatedTime * totalHeight));
	    	mView.getParent().requestLayout();
	    }
	}
}
