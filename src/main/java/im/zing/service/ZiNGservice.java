package im.zing.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import im.zing.R;
import im.zing.cApplication;
import im.zing.activities.Home;
import im.zing.data.cCache;
import im.zing.utils.Handset;
import im.zing.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Background service that polls the push server on a repeating alarm while the app is in the
 * background or the screen is locked. It also turns incoming push payload broadcasts into a status
 * bar notification. Commands from the app arrive as extras on "im.zing.bgCommand" start intents.
 */
public class ZiNGservice extends Service {

	private NotificationManager notificationManager = null;
	private ConnectivityManager connManager = null;
	private AlarmManager alarmManager = null;
	private boolean isApplicationActive = false;
	private boolean isScreenLocked = false;
	private boolean wifiOnly = false;
	private boolean pushDisabled = false;
	/**
	 * Polling period in milliseconds. loadUserSettings() resets it to 120000, so it is not read
	 * from preferences.
	 */
	private int SETTING_INTERVAL = 120000;
	private boolean SETTING_ACTIVE = true;
	private PendingIntent pendingIntent = null;

	private SharedPreferences preferences = null;

	private HashMap<String, Long> lastNotification = null;
	private cCache cache = null;

	/**
	 * Time in ms of the last poll that got a non-null result. 0 means never, so the first eligible
	 * alarm always polls.
	 */
	private long lastPoll = 0;
	/**
	 * Time in ms of the last command from the app. Notifications for messages at or before this
	 * time are suppressed.
	 */
	private long lastHeardFromApp = 0;

	private String loginPIN = null;
	private String loginNumber = null;
	
	/**
	 * Filled by the DNS thread in onStartCommand(). While null, polls go only to the host name.
	 */
	private InetAddress servers[] = null;
	
	/**
	 * Handles one string command from the bgCommand extras. Every call counts as contact from the
	 * app. Exceptions are logged and not rethrown, so one bad key does not stop the rest of the
	 * extras.
	 */
	public void handleEvent(String eventCode, String eventData){
		
		// Update last heard from app
		lastHeardFromApp = System.currentTimeMillis();
		
		Logger.log(this, "service", cApplication.LOG_DEBUG, String.format("handleEvent() received %s : %s", eventCode, eventCode.equals("PIN") ? "****" : eventData));
		
		try {
			
			if (eventCode.equals("ED")) {
				// Enabling or Disabling Background Polling
				SETTING_ACTIVE = eventData.equals(String.valueOf(true));
				preferenceSetBoolean("background", eventData.equals(String.valueOf(true)));
				stopTimer();
				startTimer();
				
			} else if (eventCode.equals("CLEAR")) {
				// Clearing stored preferences
				SharedPreferences.Editor editor = preferences.edit();
				// This also removes loginNumber and loginPIN. performPoll() then falls back to the
				// in-memory values kept from its last run.
				editor.clear();
				editor.commit();
				
			} else if (eventCode.equals("NUMBER")) {
				Logger.log(this, "service", cApplication.LOG_INFO, String.format("Updating loginNumber to %s", eventData));
				preferenceSetString("loginNumber", eventData);
				
			} else if (eventCode.equals("PIN")) {
				preferenceSetString("loginPIN", eventData);
				
			} else if (eventCode.equals("SOUND")) {
				preferenceSetString("soundChat", eventData);
				
			} else if (eventCode.equals("WIFIONLY")) {
				wifiOnly = eventData.equals("true");
				preferenceSetBoolean("wifiOnly", wifiOnly);
				
			} else if (eventCode.equals("NOPUSH")) {
				pushDisabled = eventData.equals(String.valueOf(true));
				preferenceSetBoolean("pushDisabled", pushDisabled);
				
			}
			
		} catch (Exception e){
			Logger.log(this, "service", cApplication.LOG_CRITICAL, String.format("handleEvent() EXCEPTION: %s", e.getMessage()));
			Logger.writeStackTraceToLogFile(e.getStackTrace());
		}
		
	}
	
	/**
	 * Handles screen and app lifecycle codes. Unknown codes still refresh lastHeardFromApp.
	 */
	public void handleEventInt(int eventCode, int eventData){
		
		// Update last heard from app
		lastHeardFromApp = System.currentTimeMillis();
		
		Logger.log(this, "service", cApplication.LOG_DEBUG, String.format("handleEventInt() received %d : %d", eventCode, eventData));
		
		switch (eventCode){
		
		case 20001:
			
			/* The screen has been locked - continue polling in the background */
			isScreenLocked = true;
			break;
			
		case 20002:
			
			/* The screen has been unlocked */
			isScreenLocked = false;
			break;
			
		case 20003:
			
			/* The app has been sent to the background - continue polling in the background */
			isApplicationActive = false;
			break;
			
		case 20004:
			
			/* The app is active again - clear any notifications */
			isApplicationActive = true;
			
			if (notificationManager == null)
				notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager != null)
				notificationManager.cancelAll();
			
			// These are fetched again lazily by the null checks elsewhere.
			alarmManager = null;
			notificationManager = null;
			connManager = null;
			
			break;
			
		}
	}
	
	@Override
	public void onCreate() {
		Logger.log(this, "service", cApplication.LOG_VERBOSE, "onCreate() Started");

		// Setup runs off the main thread, so preferences can still be null when other methods run;
		// that is why they reload it themselves. loadUserSettings() must run before startTimer(),
		// which reads SETTING_ACTIVE and SETTING_INTERVAL.
		new Thread(new Runnable() {
			
			public void run() {
				
				/* Set up receivers and load user's settings */
				preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				registerReceiver(receiver, new IntentFilter("im.zing.bgAlarm"));
				// The sender must hold the C2D_MESSAGE permission for a payload broadcast to reach
				// this receiver.
				registerReceiver(receiver, new IntentFilter("im.zing.bgNotification"), "im.zing.permission.C2D_MESSAGE", null);
				Logger.log(this, "service", cApplication.LOG_INFO, "onCreate() receiver registered");
				
				loadUserSettings();
				
				/* Start the polling service. Note that prior to startTimer being called, loadUserSettings() 
				 * and all settings that can be loaded via that method should have been retrieved. */
				startTimer();

			}

		}).start();
		
		// C2DM registration request; the broadcast PendingIntent in "app" identifies this package
		// to the registration service.
		startService(new Intent("com.google.android.c2dm.intent.REGISTER")
		   .putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0))
		      .putExtra("sender", "push-sender@mail.example"));

		Logger.log(this, "service", cApplication.LOG_VERBOSE, "onCreate() Completed");
	}

	@Override
	public void onDestroy() {
		Logger.log(this, "service", cApplication.LOG_VERBOSE, "onDestroy() Started");
		super.onDestroy();
		unregisterReceiver(receiver); 
		Logger.log(this, "service", cApplication.LOG_CRITICAL, "onDestroy() Completed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		Logger.log(this, "service", cApplication.LOG_VERBOSE, String.format("onStartCommand() Called, intent %s", intent == null ? "null" : intent.getAction()));
		
		try {
			
			if (intent != null && intent.getAction() != null && intent.getAction().equals("im.zing.bgCommand")) {
				
				Bundle extras = intent.getExtras();
				
				if (extras != null) {
				
					Set<String> keys = extras.keySet();
					
					// "bgINT" carries an int array of {code, data} and needs at least two
					// elements. Every other key is a string command whose value is its data.
					for (String key : keys)
						if (key.equals("bgINT"))
							handleEventInt(extras.getIntArray("bgINT")[0], extras.getIntArray("bgINT")[1]);
						else
							handleEvent(key, extras.getString(key));
					
				}
				
			}
			
			// The push host is resolved once, on a background thread. A failed lookup leaves
			// servers null, so the next start command tries again.
			if (servers == null) {
				
				new Thread(new Runnable() {
					
					public void run() {
						
						Logger.log(this, "service", cApplication.LOG_DEBUG, String.format("onStartCommand() attempting DNS lookup : %s", "pushserver.example"));
						
						try {
							servers = InetAddress.getAllByName(System.getProperty("zing.server.push", "pushserver.example"));
						} catch (UnknownHostException e) {
							Logger.log(this, "service", cApplication.LOG_CRITICAL, String.format("onStartCommand() DNS lookup failure: %s", e.getMessage()));
							Logger.writeStackTraceToLogFile(e.getStackTrace());
						}
						
					}
				
				}).start();
				
			}
			
		} catch (NullPointerException e){
			
			Logger.log(this, "service", cApplication.LOG_CRITICAL, String.format("onStartCommand() NullPointerException: %s", e.getMessage()));
			Logger.writeStackTraceToLogFile(e.getStackTrace());
			
		} catch (Exception e){

			Logger.log(this, "service", cApplication.LOG_CRITICAL, String.format("onStartCommand() EXCEPTION: %s", e.getMessage()));
			Logger.writeStackTraceToLogFile(e.getStackTrace());

		}

		// The system restarts the service after killing it and passes a null intent, which the
		// checks above allow for.
		return START_STICKY;
		
	}
	
	private void loadUserSettings() {
		
		Logger.log(this, "service", cApplication.LOG_VERBOSE, "loadUserSettings() Started");
		
		SETTING_INTERVAL = 120000;
		// Wi-Fi-only polling is on unless the user turned it off.
		wifiOnly = preferences.getBoolean("wifiOnly", true);
		pushDisabled = preferences.getBoolean("pushDisabled", false);
		SETTING_ACTIVE = preferences.getBoolean("background", true);
		
		Logger.log(this, "service", cApplication.LOG_DEBUG, String.format("loadUserSettings() Completed, %s", SETTING_ACTIVE ? "Online" : "Offline"));
	}
	
	private void stopTimer() {
		if(pendingIntent != null){
			Logger.log(this, "service", cApplication.LOG_DEBUG, "stopTimer() cancelling pending intent");
			if (alarmManager == null)
				alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			if (alarmManager != null)
				alarmManager.cancel(pendingIntent);
		}
	}
	
	/**
	 * The first alarm fires one interval from now and then repeats; RTC_WAKEUP wakes the device.
	 * The same action and request code 0 give the PendingIntent that stopTimer() cancels.
	 */
	private void startTimer() {
		
		if(SETTING_ACTIVE){
			Intent intent = new Intent();
			intent.setAction("im.zing.bgAlarm");
			pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
			
			if (alarmManager == null)
				alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			if (alarmManager != null) {
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SETTING_INTERVAL, SETTING_INTERVAL, pendingIntent);
				Logger.log(this, "service", cApplication.LOG_DEBUG, String.format("startTimer() alarm set at %dms intervals", SETTING_INTERVAL));
			}
			
		}
		
	}

	/**
	 * Synchronized so that alarm threads which overlap do not poll at the same time. Each resolved
	 * address is tried in turn until one gives a non-null result. After that, the host name is
	 * tried once after a 5 s pause.
	 */
	private synchronized void performPoll() {

		Logger.log(this, "service", cApplication.LOG_VERBOSE, "performPoll() Started");

		if (preferences == null) {
			
			Context c = getApplicationContext();

			// Failed to get our context, bail once more
			if (c == null) {
				Logger.log(this, "service", cApplication.LOG_WARNING, "performPoll() unable to get application context");
				return;
			}

			preferences = PreferenceManager.getDefaultSharedPreferences(c);

			// This time we really are bailing. If preferences is bad here, we have serious problems.
			if (preferences == null) {
				Logger.log(this, "service", cApplication.LOG_WARNING, "performPoll() unable to read preferences");
				return;
			}
		}
		
		// Set this.loginNumber (and return if null)
		String Number = preferences.getString("loginNumber", loginNumber);
		if (Number != null)
			loginNumber = Number;
		else {
			Logger.log(this, "service", cApplication.LOG_WARNING, "performPoll() no number found, bailing");
			return;
		}

		// Set this.loginPIN (and return if null)
		String PIN = preferences.getString("loginPIN", loginPIN);
		if (PIN != null)
			loginPIN = PIN;
		else {
			Logger.log(this, "service", cApplication.LOG_WARNING, "performPoll() no PIN found, bailing");
			return;
		}

		String Result = null;
		String pollURL;
		
		if (servers != null) {
		
			for (int i = 0; i < servers.length; i++) {
				
				// Addressing the server by IP is why the connection uses
				// PushServerHostnameVerifier to check the certificate against the fixed name.
				pollURL = String.format("https://%s/mw/push/poll.aspx?n=%s&p=%s", servers[i].getHostAddress(), Number, PIN);
				Logger.log(this, "service", cApplication.LOG_DEBUG, String.format("performPoll() sending request to %s", pollURL.replace("&p=" + PIN, "&p=****")));
				
				try{
					Result = pollHTTP(pollURL);
				}catch (Exception e){
					Logger.log(this, "service", cApplication.LOG_WARNING, String.format("pollHTTP(%s) caused exception %s", pollURL.replace("&p=" + PIN, "&p=****"), e.getMessage()));
				}
				
				if (Result != null)
					break;
				
			}
		
		}
		
		/* Fallback to main server */
		
		if (Result == null) {

			try {
				Logger.log(this, "service", cApplication.LOG_DEBUG, String.format("performPoll() sleeping for 5s"));
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// Ignore errors here
			}
			
			pollURL = String.format("https://%s/mw/push/poll.aspx?n=%s&p=%s", System.getProperty("zing.server.push", "pushserver.example"), Number, PIN);
			Logger.log(this, "service", cApplication.LOG_DEBUG, String.format("performPoll() sending request to %s", pollURL.replace("&p=" + PIN, "&p=****")));
			
			try{
				Result = pollHTTP(pollURL);
			}catch (Exception e){
				Logger.log(this, "service", cApplication.LOG_WARNING, String.format("pollHTTP(%s) caused exception %s", pollURL.replace("&p=" + PIN, "&p=****"), e.getMessage()));
			}
		}
		
		if (Result == null) {
			Logger.log(this, "service", cApplication.LOG_WARNING, "performPoll() request result == null, bailing");
			return;
		}

		Logger.log(this, "service", cApplication.LOG_DEBUG, String.format("performPoll() request result: %s", Result));
		
		try{	
			parseNotification(Result);
		}catch (Exception e){
			Logger.log(this, "service", cApplication.LOG_CRITICAL, String.format("parseNotification caused exception %s", e.getMessage()));
			Logger.writeStackTraceToLogFile(e.getStackTrace());
		}

		// Updated even if parsing failed, so the same result is not fetched again on the next
		// alarm.
		lastPoll = System.currentTimeMillis();

		Logger.log(this, "service", cApplication.LOG_VERBOSE, "performPoll() Completed");

	}

	/**
	 * Rows are split on ASCII record separator (30) and columns on unit separator (31). Only rows
	 * with exactly 3 columns are used: target, Unix time in seconds, and message text. For
	 * example, target "C42" gives type 'C' and ID 42. A time of 1300000000 is compared as
	 * 1300000000000 ms. An empty input gives one empty row, which is skipped.
	 */
	private void parseNotification(String input) {

		Logger.log(this, "service", cApplication.LOG_VERBOSE, String.format("parseNotification() Started: %s", input));

		// Intent when clicking the notification
		Intent notifyIntent;

		// Content of the intent
		PendingIntent pendingIntent;

		// Separate into rows
		String[] rows = input.split(String.valueOf((char)30));

		if (rows.length > 0) {

			Logger.log(this, "service", cApplication.LOG_VERBOSE, String.format("parseNotification() %d rows", rows.length));

			Context c = getApplicationContext();

			// Failed to get our context, bail once more
			if (c == null) {
				Logger.log(this, "service", cApplication.LOG_CRITICAL, "parseNotification() unable to get application context, bailing");
				return;
			}

			char type = 'U'; // default type
			
			for (String row : rows) {

				// Separate into columns.
				// Column 1 is expected to be target number, column 2 is
				// expected to be unix timestamp of most recent message.
				String[] cols = row.split(String.valueOf((char)31));
				// Reset per row so that one row's prefix does not carry over to the next.
				type = 'U'; // each row has its own type
				
				if (cols.length == 3) {

					Logger.log(this, "service", cApplication.LOG_DEBUG, String.format("parseNotification() %d cols, %s, %s, %s", cols.length, cols[0], cols[1], cols[2]));

					/* The complete target string is sent even if the parsed target number can't be used 
					 * in the db lookups below, as the target string is used to open the correct tab */

					/* Try to parse out the incoming user's number */
					long targetID;
					try {
						targetID = Long.parseLong(cols[0]);
					} catch (NumberFormatException e) {
						/* There's a prefix here. Parse out the prefix and number, 
						 * skipping the row if that fails too. */
						type = cols[0].charAt(0);
						try {
							targetID = Long.parseLong(cols[0].substring(1));
						} catch (NumberFormatException f) {
							Logger.log(this, "service", cApplication.LOG_CRITICAL, String.format("parseNotification() unable to parse target %s", cols[0]));
							continue;
						}
					}

					/* Try to parse out the incoming timestamp */
					long ts;
					try {
						ts = Long.parseLong(cols[1]);
					} catch (NumberFormatException e) {
						Logger.log(this, "service", cApplication.LOG_CRITICAL, String.format("parseNotification() unable to parse timestamp %s", cols[1]));
						continue;
					}
					
					/* At this point we're done with the parsing. */
					
					/* Create the timestamp list if necessary */
					if (lastNotification == null)
						lastNotification = new HashMap<String, Long>();

					/* Compare timestamp with the last notification time. Skip if it's older (or the same) */
					if (lastNotification.containsKey(cols[0]) && ts <= lastNotification.get(cols[0])) {
						Logger.log(this, "service", cApplication.LOG_INFO, String.format("%d precedes last %d for %s, skipping", ts, lastNotification.get(cols[0]), cols[0]));
						continue;
					}
					
					/* Update the timestamp list */
					lastNotification.put(cols[0], ts);
							
					// Targets with any other prefix skip both checks and are always notified.
					switch (type) {
						case 'C' :
							/* Check the incoming timestamp against the last time we heard from the app */
							if ((ts * 1000) <= lastHeardFromApp) {
								Logger.log(this, "service", cApplication.LOG_INFO, String.format("%d precedes last active app timestamp %d", ts * 1000, lastHeardFromApp));
								continue;
							}
							break;
						case 'U' :
							/* If we can get a valid cache object (it may not have been initialised yet)
							 * check it for the timestamp and exit this loop early if it's found */
							if (cache == null) {
								cache = new cCache();
								cache.init(c);
							}
							if (cache != null) {
								long msgID = cache.getMessageIdForTimestamp(new Date(ts * 1000).getTime(), targetID, type);
								if (msgID > 0) {
									Logger.log(this, "service", cApplication.LOG_INFO, String.format("%d precedes timestamp of msgID %d for %c%d, skipping", ts * 1000, msgID, type, targetID));
									continue;
								}
							}
							/* Check the incoming timestamp against the last time we heard from the app */
							if ((ts * 1000) <= lastHeardFromApp) {
								Logger.log(this, "service", cApplication.LOG_INFO, String.format("%d precedes last active app timestamp %d", ts * 1000, lastHeardFromApp));
								continue;
							}
							break;
					}
				
					// Create an Intent to open the home Activity
					notifyIntent = new Intent(c, Home.class);
		
					// Set the intent action
					notifyIntent.setAction("android.intent.action.MAIN");
					notifyIntent.addCategory("android.intent.category.LAUNCHER");
					notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
					// Send target to the home Activity
					notifyIntent.putExtra("openTab", cols[0]);
		
					// Create a pending intent for the notification bar
					pendingIntent = PendingIntent.getActivity(c, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
					// Failed to get pending intent
					if (pendingIntent == null) {
						Logger.log(this, "service", cApplication.LOG_CRITICAL, "parseNotification() unable to create pending intent");
						continue;
					}
		
					// Create the notification
					Notification notification = new Notification(R.drawable.notification_icon, cols[2], System.currentTimeMillis());
		
					// Set notification properties
					notification.defaults |= Notification.DEFAULT_LIGHTS;
		
					// Set the detailed notification
					notification.setLatestEventInfo(c, this.getString(R.string.serviceNotification), cols[2], pendingIntent);
		
					if (notificationManager == null)
						notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
					// Send the notification
					if (notificationManager != null) {
		
						// A single fixed ID means each notification replaces the previous one.
						notificationManager.notify(Integer.parseInt("8080"), notification);
		
						// Vibrate and play sound
						Handset.vibrate(getApplicationContext(), 300);
						Handset.playSound(getApplicationContext(), preferences.getString("soundChat", "content://settings/system/notification_sound"));
		
					}

				}
			}

		}
	}
	
	/**
	 * A missing ConnectivityManager and no active network both surface as NullPointerException,
	 * and both yield false.
	 */
	private boolean isConnected() {

		Logger.log(this, "service", cApplication.LOG_VERBOSE, "isConnected() Started");

		boolean success = false;

		if (connManager == null)
			connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

		/* This may result in a null pointer exception if connManager is null, so we use the 
		 * try..catch block to try to find out if this is the case at this point. */
		try {
			NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
			success = activeNetwork.isConnected();
		} catch (NullPointerException e) {
			Logger.writeStackTraceToLogFile(e.getStackTrace());
			success = false;
		}

		return success;
		
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {

			// Broadcast received
			Logger.log(this, "service", cApplication.LOG_VERBOSE, String.format("onReceive() broadcast received: %s", intent != null ? intent.getAction() : "null"));

			// Polls only when background polling is on and the app is not in the foreground, or
			// the screen is locked.
			if (intent != null && intent.getAction().equals("im.zing.bgAlarm")) {

				// The alarm has gone off - check if we need to poll the server
				if ((SETTING_ACTIVE && (!isApplicationActive || isScreenLocked)) && 
						lastPoll < (System.currentTimeMillis() - (long)(SETTING_INTERVAL * 0.75F))) // subtract 25% of the polling time to avoid delay problems
				{
				
					new Thread(new Runnable() {
						public void run() {
							
							try {
								
								Logger.log(this, "service", cApplication.LOG_DEBUG, "New thread started to perform poll");
			
								/* If wifiOnly we can either be connected by wifi or we can be overdue a poll, 
								 * otherwise advanceToPoll will be false. */
								boolean advanceToPoll = (!wifiOnly || isWifi() || lastPoll < System.currentTimeMillis() - (60 * 60 * 1000));
								if (advanceToPoll) {
									
									/* Wait for a connection for a maximum of roughly 30s. This allows the seconds
									 * timeout to trigger an error in pollHTTP() and prevents this thread from running
									 * endlessly while still giving the phone device a chance to wake up after being 
									 * out of service for a while. */
									int i = 0;
									while (!isConnected()) {
										Logger.log(this, "service", cApplication.LOG_WARNING, "Not connected, sleeping for 2 seconds");
										try {
											Thread.sleep(2000);
										} catch (InterruptedException e) {
											Logger.writeStackTraceToLogFile(e.getStackTrace());
										}
										if(i > 15)
											break;
										i++;
									}

									/* Contact the server, and update the lastPoll variable as appropriate */
									try {
										performPoll();
									} catch (Exception e) {
										Logger.log(this, "service", cApplication.LOG_CRITICAL, String.format("performPoll caused exception %s", e.getMessage()));
										Logger.writeStackTraceToLogFile(e.getStackTrace());
									}
								}
							} catch (Exception e) {
								// Catch anything else
								Logger.log(this, "service", cApplication.LOG_CRITICAL, String.format("Exception in thread: %s", e.getMessage()));
								Logger.writeStackTraceToLogFile(e.getStackTrace());
							}
	
						}
				
					}).start();
					
				}
			
				// Reset the active flag if it's been more than 3 minutes since we last communicated with the app
				if (isApplicationActive && lastHeardFromApp < (System.currentTimeMillis() - 180000)) {
					Logger.log(this, "service", cApplication.LOG_CRITICAL, "Application disappeared, resuming polling");
					isApplicationActive = false;
				}

			} else if (intent != null && intent.getAction().equals("im.zing.bgNotification")) {

				// A notification payload broadcast to signal an incoming message
				try {
					// A missing payload makes parsing throw, which is logged here.
					parseNotification(intent.getStringExtra("payload"));
				} catch (Exception e) {
					Logger.log(this, "service", cApplication.LOG_CRITICAL, String.format("parseNotification caused exception %s", e.getMessage()));
					Logger.writeStackTraceToLogFile(e.getStackTrace());
				}

			}

		}

	};
	
	/**
	 * Writes synchronously with commit(). A null or empty key is ignored. The PIN value is masked
	 * in the log.
	 */
	private void preferenceSetString(String key, String value){

		Logger.log(this, "service", cApplication.LOG_VERBOSE, String.format("preferenceSetString() setting preference %s to %s", key, "loginPIN".equals(key) ? "****" : value));

		if (key == null || key.length() == 0)
			return;

		if (preferences == null) {

			Context c = getApplicationContext(); 

			if (c == null){
				Logger.log(this, "service", cApplication.LOG_CRITICAL, "preferenceSetString() unable to get application context");
				return;
			}
			preferences = PreferenceManager.getDefaultSharedPreferences(c);
			if (preferences == null){
				Logger.log(this, "service", cApplication.LOG_CRITICAL, "preferenceSetString() unable to read preferences");
				return;
			}
		}
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();

	}

	private void preferenceSetBoolean(String key, boolean value){

		Logger.log(this, "service", cApplication.LOG_VERBOSE, String.format("preferenceSetBoolean() setting preference %s to %b", key, value));

		if (key == null || key.length() == 0)
			return;

		if (preferences == null) {

			Context c = getApplicationContext(); 

			if (c == null){
				Logger.log(this, "service", cApplication.LOG_CRITICAL, "preferenceSetBoolean() unable to get application context");
				return;
			}
			preferences = PreferenceManager.getDefaultSharedPreferences(c);
			if (preferences == null){
				Logger.log(this, "service", cApplication.LOG_CRITICAL, "preferenceSetBoolean() unable to read preferences");
				return;
			}
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();

	}
	
	/**
	 * Returns the body decoded as UTF-8 only for HTTP 200. It returns null when there is no
	 * network, on another status, or on any exception. The read timeout is 30 s.
	 */
	private String pollHTTP(String strRequest){

		Logger.log(this, "service", cApplication.LOG_VERBOSE, "pollHTTP() Started");

		URL url = null;
		HttpsURLConnection connection = null;
		String rtn = null;

		if (connManager == null)
			connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

		// After this, assume that if a null pointer exception is caught the remote host is unavailable
		try {

			NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
			// A null active network throws here and is handled as no connection.
			if (!activeNetwork.isConnected()) {
				Logger.log(this, "service", cApplication.LOG_WARNING, "pollHTTP() network not connected");
				return null;
			}

		} catch (NullPointerException e){
			// Assume no connection in this case
			Logger.log(this, "service", cApplication.LOG_WARNING, "pollHTTP() connection manager unavailable or no active connections");
			Logger.writeStackTraceToLogFile(e.getStackTrace());
			return null; 
		}

		try {
			
			url = new URL(strRequest);
			connection = (HttpsURLConnection)url.openConnection();
			connection.setHostnameVerifier(new PushServerHostnameVerifier());
			connection.setReadTimeout(30000);
			
			try {
			
				if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
		        	
		            BufferedInputStream inputstream = new BufferedInputStream(connection.getInputStream(), 2048);
		            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		
		            byte[] buffer = new byte[8192];
		            int read = 0;
		
		            while ((read = inputstream.read(buffer)) > 0)
		                baos.write(buffer, 0, read);
		
		            rtn = (new String(baos.toByteArray(), "UTF-8"));
		            
				} else {
					
					/* Something went unexpectedly wrong, log the response code and message */
					Logger.log(this, "service", cApplication.LOG_WARNING, String.format("pollHTTP() server returned (%d) %s", connection.getResponseCode(), connection.getResponseMessage()));
					
				}
			
			} catch (Exception e) {
				
				Logger.log(this, "service", cApplication.LOG_WARNING, String.format("pollHTTP() EXCEPTION: %s", e.getMessage()));
				
			} finally {
				
				// Runs whether reading succeeded or not.
				connection.disconnect();
				
			}
			
	        
		} catch (Exception e) {
			
			Logger.log(this, "service", cApplication.LOG_WARNING, String.format("pollHTTP() EXCEPTION: %s", e.getMessage()));
			
		}

		if (rtn != null)
			Logger.log(this, "service", cApplication.LOG_VERBOSE, String.format("pollHTTP() Completed, %d bytes read", rtn.length()));
		else
			Logger.log(this, "service", cApplication.LOG_VERBOSE, "pollHTTP() Completed, null return");

		return rtn;
		
	}
	
	// Checks the certificate against the push server's name, as polls may address the servers by IP address
	private class PushServerHostnameVerifier implements HostnameVerifier {
	    public boolean verify(String urlHostName, String certHostName) {
	        return "pushserver.example".equalsIgnoreCase(certHostName);
	    }
	
	    public boolean verify(String urlHost, SSLSession sslSession) {
	        // The URL host is ignored; the session's certificate must match the fixed push server
	        // name.
	        return HttpsURLConnection.getDefaultHostnameVerifier().verify("pushserver.example", sslSession);
	    }
	}
	
	/**
	 * A Wi-Fi network that is still connecting also counts.
	 */
	private boolean isWifi() {

		if (connManager == null)
			connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo netInfo;
		if (connManager != null) {

			netInfo = connManager.getActiveNetworkInfo();

			if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnectedOrConnecting()) {
				return true;
			} else
				return false;

		} else
			return false;
	}

}
