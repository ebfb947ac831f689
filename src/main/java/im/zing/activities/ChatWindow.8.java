package im.zing.activities;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.data.HistoryMessage;
import im.zing.utils.Handset;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedToast;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ChatWindow extends cActivity {
   public Contact contact;
   private Timer locationTimer;
   private LocationManager locationManager;
   private LocationListener locationListenerGPS;
   private LocationListener locationListenerNETWORK;

   private LinearLayout body;
   private LinearLayout bodyBackground;

   private View.OnTouchListener touchListener;
   private String lastSpoke;
   private long lLastTime;
   private long lLastTimeHistoric;
   private volatile int iLastMessageType;
   private int historicIndex;
   final Handler handler;
   
   private void sendImage(final byte[] image, final long ts) {
      HashMap<String, Object> args = new HashMap<String, Object>(); // arguments we are to send to the server
      // Contacts of type 'U' are sent by bare numeric id; any other type gets its type char as a
      // prefix, e.g. type 'G' with id 42 becomes "G42".
      args.put("id", contact.type == 'U' ? String.valueOf(contact.contactID) : String.format("%c%d", contact.type, contact.contactID));
      args.put("img", image);
      args.put("cmid", String.valueOf(ts));

      app.process.AddProcess(3, 6, args, new ProcessManager.ProcessListener() {
         public void OnResponse(ProcessManager.ProcessResponseArgs args) {
            if (args != null) {
               HashMap<String, Object> rtn = args.getArgs();
               if (rtn.containsKey("id")) {
                  String sID = rtn.get("id").toString();
                  long lID = 0;
                  // The server id may come back bare ("123") or with a one-char prefix ("G123").
                  // The second parse drops the first char. If both parses fail, lID stays 0 and
                  // nothing is recorded.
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
                     // Rows are tagged with the Long send timestamp. findViewWithTag matches with
                     // equals, so the tag must be a Long of the same value.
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
            // This runs even when args is null: status 4 for non-'U' contacts, 1 for 'U'.
            if (contact.type != 'U') {
               updateNotification(null, ts, 4);
            } else {
               updateNotification(null, ts, 1);
            }
            // The cached blob for this timestamp is dropped once any response arrives.
            app.cache.removeItem("blobs", String.valueOf(ts));
         }

         public void OnError(ProcessManager.ProcessErrorArgs args) {
            runOnUiThread(new Runnable() {
               public void run() {
                  body.findViewWithTag(ts);
               }
            });
            // Status 3 marks the send as failed for this timestamp.
            updateNotification(null, ts, 3);
         }
      });
   }
   
   public void sendLocation() {
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // With GPS on, a placeholder row is shown at once and the fix is requested under the same
      // timestamp.
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         long ts = System.currentTimeMillis();
         // Char 31 separates fields in location message text; here the first field is empty.
         handlerMessageSent(String.format("%c%s", (char) 31, getString(R.string.locationLooking)), 2, ts);
         sendLocation(ts);
      } else {
         // Buttons are added only when the network provider is on; otherwise the dialog shows as
         // onCreateDialog(40) built it.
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
                           // The network-only path still calls sendLocation(ts), which requests
                           // both providers.
                           sendLocation(ts);
                        }
                     });
               dialog.setPositiveButton(getString(R.string.dialogYesEnableGPS),
                     new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           // The settings screen is opened with request code 40, so the result
                           // comes back under that code.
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
    * Requests fixes from both providers at once. Each listener removes itself on its first fix, so
    * each reports at most once. The handler receives 42 for GPS and 52 for network.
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
            msg.what = 41;
            handler.sendMessage(msg);
         }

         public void onStatusChanged(String provider, int status, Bundle extras) {
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putLong("ts", ts);
            msg.setData(b);
            msg.what = 43;
            handler.sendMessage(msg);
         }

         public void onLocationChanged(Location location) {
            locationManager.removeUpdates(locationListenerGPS);
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putParcelable("location", location);
            b.putLong("ts", ts);
            msg.setData(b);
            msg.what = 42;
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
            msg.what = 53;
            handler.sendMessage(msg);
         }

         public void onLocationChanged(Location location) {
            locationManager.removeUpdates(locationListenerNETWORK);
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putParcelable("location", location);
            b.putLong("ts", ts);
            msg.setData(b);
            msg.what = 52;
            handler.sendMessage(msg);
         }
      };
      // requestLocationUpdates throws IllegalArgumentException when the provider does not exist on
      // the device. That provider is then skipped.
      try {
         locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNETWORK);
      } catch (IllegalArgumentException ignored) {
      }
      try {
         locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGPS);
      } catch (IllegalArgumentException ignored) {
      }
      // Cancelling the previous timer leaves only the newest request with a pending fallback.
      if (locationTimer != null) {
         locationTimer.cancel();
         locationTimer.purge();
      }
      // fall back to the last known location if no fix arrives in time
      locationTimer = new Timer(true);
      // Fires 30 s later whether or not a live fix has arrived. GPS last-known is preferred over
      // network. A fix taken within 5 minutes (300000 ms) is sent as 42; an older one, or none at
      // all, goes as 44.
      locationTimer.schedule(new TimerTask() {
         public void run() {
            if (locationManager != null) {
               Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
               if (loc == null) {
                  loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
               }
               if (loc != null) {
                  if (System.currentTimeMillis() < loc.getTime() + (1000 * 60 * 5)) {
                     Message msg = new Message();
                     Bundle b = new Bundle();
                     b.putParcelable("location", loc);
                     b.putLong("ts", ts);
                     msg.setData(b);
                     msg.what = 42;
                     handler.sendMessage(msg);
                  } else {
                     Message msg = new Message();
                     Bundle b = new Bundle();
                     b.putParcelable("location", loc);
                     b.putLong("ts", ts);
                     msg.setData(b);
                     msg.what = 44;
                     handler.sendMessage(msg);
                  }
               } else {
                  Message msg = new Message();
                  Bundle b = new Bundle();
                  // loc is null here, so the bundle carries a null "location".
                  b.putParcelable("location", loc);
                  b.putLong("ts", ts);
                  msg.setData(b);
                  msg.what = 44;
                  handler.sendMessage(msg);
               }
            }
         }
      }, 30000);
   }

   private void sendLocation(Location loc, final long ts) {
      // Locale.ENGLISH keeps '.' as the decimal mark, so the char 31 separator stays unambiguous.
      // %f gives six decimals: lng 2.5, lat 41.3 gives "2.500000␟41.300000␟<locationSent>".
      final String strLoc = String.format(Locale.ENGLISH, "%f%c%f%c%s", loc.getLongitude(), (char) 31, loc.getLatitude(), (char) 31, getString(R.string.locationSent));
      new Thread(new Runnable() {
         public void run() {
            // 'Z' contacts are never written to message history.
            if (contact.type != 'Z') {
               // The history entry is written before the server call so the row exists even if the
               // send fails.
               app.cache.addMessageHistory(contact.contactID, contact.type, new HistoryMessage(true, ts, strLoc, 2), true);
            }
            updateMessage(null, ts, ChatWindow.this.getString(R.string.locationSent));
            sendLocation(loc, 0, ts);
         }
      }).start();
   }
   private void sendLocation(final Location loc, long msgID, final long ts) {
      HashMap<String, Object> args = new HashMap<String, Object>(); // args to send to the server
      args.put("id", contact.type == 'U' ? String.valueOf(contact.contactID) : String.format("%c%d", contact.type, contact.contactID));
      args.put("lng", String.valueOf(loc.getLongitude()));
      args.put("lat", String.valueOf(loc.getLatitude()));
      args.put("cmid", String.valueOf(ts));

      app.process.AddProcess(3, 9, args, new ProcessManager.ProcessListener() {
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
                     // Commas, with or without a following space, become line breaks: "Main St,
                     // Town" shows as "Main St\nTown".
                     updateMessage(null, ts, rtn.get("location.address").toString().replaceAll(",(\\ )?", "\n"));
                     // The stored entry keeps the lng/lat fields and replaces the trailing text
                     // with the server address.
                     if (contact.type != 'Z') {
                        app.cache.updateMessage(contact.contactID, contact.type, new HistoryMessage(true, ts, String.format("%f%c%f%c%s", loc.getLongitude(), (char) 31, loc.getLatitude(), (char) 31, rtn.get("location.address").toString())));
                     }
                  }
               }
            }
            if (contact.type != 'U') {
               updateNotification(null, ts, 4);
            } else {
               updateNotification(null, ts, 1);
            }
            final View v = body.findViewWithTag(ts);
            if(v != null && loc != null) { // the view may no longer exist if it was deleted
               v.setTag(R.id.mapview, String.format("%f%c%f", loc.getLongitude(), (char) 31, loc.getLatitude()));
               final ImageView map = (ImageView) v.findViewById(R.id.map);
               final TextView viewLineItem = (TextView) v.findViewById(R.id.text);

               ViewTreeObserver vto = v.getViewTreeObserver();
               // The map size depends on the text view's height, which is only known after layout.
               // The map is square, with both sides equal to that height.
               vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  public void onGlobalLayout() {
                     int width = viewLineItem.getHeight();
                     ViewTreeObserver obs = map.getViewTreeObserver();
                     // This Handler is built inside a layout callback, so it binds to the UI
                     // thread's looper.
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
                           String url = "http://maps.google.com/maps/api/staticmap?center=" + loc.getLatitude() + "," + loc.getLongitude() + "&zoom=15&size=" + width + "x" + width + "&sensor=false&key=YOUR_API_KEY";
                           try {
                              URL newurl = new URL(url);
                              URLConnection conn = newurl.openConnection();
                              Bitmap mIcon_val = BitmapFactory.decodeStream(conn.getInputStream());
                              Message msg = new Message();
                              msg.obj = mIcon_val;
                              // dispatchMessage runs handleMessage on this worker thread, which is
                              // why the view update goes through map.post.
                              mapHandler.dispatchMessage(msg);
                           } catch (IOException e) {
                              // The empty message has a null obj, so handleMessage ignores it and
                              // the map stays hidden.
                              mapHandler.sendEmptyMessage(1);
                              e.printStackTrace();
                           }
                        }
                     }.start();
                     // API 16 renamed removeGlobalOnLayoutListener. Removing the listener stops a
                     // new download on every layout pass.
                     if (Build.VERSION.SDK_INT >= 16) {
                        obs.removeOnGlobalLayoutListener(this);
                     } else {
                        obs.removeGlobalOnLayoutListener(this);
                     }
                  }
               });
            }
            // The location fields are released only after the server answers, so they stay
            // reachable while the send is in flight.
            locationManager = null;
            locationListenerGPS = null;
            locationListenerNETWORK = null;
         }

         public void OnError(ProcessManager.ProcessErrorArgs args) {
            updateNotification(null, ts, 3);
            locationManager = null;
            locationListenerGPS = null;
            locationListenerNETWORK = null;
         }
      });
   }
   
   /**
    * Adds a centred time header when more than 5 minutes (300000 ms) have passed since the last
    * header. A gap or a change of speaker resets iLastMessageType.
    */
   private void checkHeader(String Name, long Date) {
      LinearLayout headerContainer = new LinearLayout(this);
      LinearLayout.LayoutParams styleHeaderItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      styleHeaderItem.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
      styleHeaderItem.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
      // lastSpoke must be non-null here; clearing the window sets it to "".
      if (Date - lLastTime > 300000 || !lastSpoke.equals(Name)) {
         iLastMessageType = 0;
         lastSpoke = Name;
      }
      // lLastTime moves only when a header is drawn, so the 5-minute gap is measured from the last
      // header, not the last message.
      if (Date - lLastTime > 300000) {
         lLastTime = Date;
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
    * Returns the current index and then advances it, so every call consumes one slot.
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
    * Same rule as checkHeader, but it tracks lLastTimeHistoric separately. History loaded into the
    * window does not shift the live header timing.
    */
   private void checkHistoricHeader(String Name, long Date, boolean bForeground) {
      LinearLayout headerContainer = new LinearLayout(this);
      LinearLayout.LayoutParams styleHeaderItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      styleHeaderItem.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
      styleHeaderItem.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
      if (Date - lLastTimeHistoric > 300000 || !lastSpoke.equals(Name)) {
         iLastMessageType = 0;
         lastSpoke = Name;
      }
      if (Date - lLastTimeHistoric > 300000) {
         lLastTimeHistoric = Date;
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
            // Each getHistoricIndex call here advances the index.
            if (getHistoricIndex() < body.getChildCount()) {
               body.addView(headerContainer, getHistoricIndex(), styleHeaderItem);
            } else if (getHistoricIndex() < bodyBackground.getChildCount()) {
               bodyBackground.addView(headerContainer, getHistoricIndex(), styleHeaderItem);
            }
         }
      }
   }

   public void menuClearChatWindow() {
      // Reset together under the body lock. With lLastTime at 0, the next message always gets a
      // header.
      synchronized (body) {
         body.removeAllViews();
         resetHistoryIndex();
         lastSpoke = "";
         // Also resets the 5-minute timing, so the first message after clearing always gets a
         // header.
         lLastTime = 0;
         lLastTimeHistoric = 0;
      }
   }
   public void menuSendNudge() {
      LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      styleLineItem.gravity = Gravity.CENTER;
      styleLineItem.setMargins((int) getResources().getDimension(R.dimen.chat_paddingleft), 0, (int) getResources().getDimension(R.dimen.chat_paddingright), (int) getResources().getDimension(R.dimen.chat_paddingbottom));

      TextView viewNudgeItem = new TextView(this, null, R.attr.chatLineNudge);
      viewNudgeItem.setText(getString(R.string.nudgeSent));

      body.addView(viewNudgeItem, styleLineItem);

		HashMap<String, Object> args = new HashMap<String, Object>(); // arguments we are to send to the server
		args.put("rid", contact.type == 'U' ? String.valueOf(contact.contactID) : String.format("%c%d", contact.type, contact.contactID)); // the recipient

      app.process.AddProcess(3, 4, args);

      resetScrollPosition(0);
   }
   public void menuEmail() {
      String emailBody = "";
      // Starts at 1, so the first child of body is never exported.
      for (int i=1; i < body.getChildCount(); i++) {
         View v = body.getChildAt(i);
         // The exact class is compared, so only plain TextViews (headers and nudges) are appended
         // as raw text; subclasses take the row branch.
         if (!v.getClass().equals(TextView.class)) {
            // Rows tagged as images are left out of the email.
            if(v.getTag(R.id.image)==null) {
               View v2 = v.findViewById(R.id.text);
               // Untagged rows are exported without a speaker name, and only if they contain a
               // text view.
               if(v.getTag() == null){
                  if (v2!=null)
                     emailBody += ((TextView)v2).getText().toString() + "\n";
               }else{
                  // "RECEIVED" rows are prefixed with the contact's display name, falling back to
                  // contactName. Any other tag is prefixed with the local "you" string.
                  if (v.getTag().toString().equals("RECEIVED"))
                     emailBody += (contact.displayName == null ? contact.contactName : contact.displayName) + ": " + ((TextView)v2).getText().toString() + "\n";
                  else 
                     emailBody += getString(R.string.you) + ": " + ((TextView)v2).getText().toString() + "\n";
               }
            }
         } else {
            emailBody += ((TextView)v).getText().toString() + "\n";
         }
      }
      // With nothing collected, a toast is shown instead of opening the share chooser.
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
    * Builds one row with the keys "icon", "label" and "shortcut". The list adapter that reads the
    * map must use the same keys.
    */
   public Map<String, Object> createIconDetailListItemMap(int intIcon, CharSequence strLabel, CharSequence strShortcut) {
      Map<String, Object> objRow = new HashMap<String, Object>();
      objRow.put("icon", intIcon);
      objRow.put("label", strLabel);
      objRow.put("shortcut", strShortcut);

      return objRow;
   }
}
