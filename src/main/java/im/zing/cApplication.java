/*
 * Holds the app-wide state shared by the screens and the background service: preferences, the
 * user's contacts sorted into an online and an offline group, phone-book numbers used to match
 * them, and the comms managers. Nothing is set up in onCreate; initInterface loads preferences,
 * applies defaults, then builds the cache, connection and managers, registers them as listeners on
 * the connection and starts it. Many methods read preferences or process, so they need
 * initInterface to have run first. Commands go to ZiNGservice through handlerService. Server
 * contact lists enter through addContacts, and each row is matched against the phone book built by
 * populateDeviceDatabase.
 */
package im.zing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import im.zing.comms.C;
import im.zing.comms.ConnectionManager;
import im.zing.comms.DeviceManager;
import im.zing.comms.EventManager;
import im.zing.comms.IdleStateManager;
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.data.Group;
import im.zing.data.PhoneContact;
import im.zing.data.cCache;
import im.zing.service.ZiNGservice;
import im.zing.utils.DataMap;
import im.zing.utils.Handset;
import im.zing.utils.Ringtones;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Registered as the connection's listener in initInterface; its OnAuthenticated callback does
 * nothing.
 */
public class cApplication extends Application implements ConnectionManager.ConnectionManagerListener {

	/**
	 * Severity levels passed as the level argument of dbLog, rising from none to verbose;
	 * dbLogHeader writes at LOG_CRITICAL.
	 */
	public static final int LOG_NONE = 0;
	public static final int LOG_CRITICAL = 1;
	public static final int LOG_WARNING = 2;
	public static final int LOG_INFO = 3;
	public static final int LOG_DEBUG = 4;
	public static final int LOG_VERBOSE = 5;
	
	public static final int INTERFACE = 1;
	public static final int SERVICE = 2;
	
	public static DataMap dmDeviceSyncUpdate;
	
	/**
	 * Changed only by handlerService(int, int), on codes 20001 to 20004.
	 */
	public boolean isLocked = false;
	public boolean isBackground = false;
	
	/*
	 * Core datamaps of data on servers
	 */
	
	public DataMap dmContacts = null;
	public DataMap dmGroups = null;
	public DataMap dmZones = null;
	
	/**
	 * alDeviceSync lists the numbers already queued for PIM sync and is saved to the
	 * "deviceSyncStore" preference. alDepletedAdverts holds advert IDs with no duplicates, filled
	 * through depleteAdvert.
	 */
	public ArrayList<String> alDeviceSync = null;
	public ArrayList<String> alDepletedAdverts = null;
	
	/*
	 * Details about the user
	 */
	
	public String strOwnPicGUID = "";
	public String strOwnNick = "";
	public String strOwnStatus = "";
	
	/*
	 * Bundle object holding any outstanding settings
	 */
	
	public Bundle bSettings = null;
	
	/*
	 * String holding queued command to be passed to servicehandler
	 */
	
	public String serviceQueuedCommand = "";
	
	/*
	 * Shared credit information
	 */
	
	public boolean bInviteSMS = false;
	public boolean bBrowseZonesEnabled = false;
	public String sZoneURL = "";
	public String sContactURL = "";
	public int iZoneInvites = 0;
	
	/*
	 * Phone regex
	 */
	
	public String sRegexSplitLocal = null;
	public String sRegexMergeLocal = null;
	public String sRegexDialCode = null;
	
	/* 
	 * Contact Images
	 */
	
	public HashMap<String, String> contactImages = new HashMap<String, String>();
	
	/*
	 * Session-wide troubleshooting log
	 */
	
	private ArrayList<String> troubleshootingLog = new ArrayList<String>();
	
	/*
	 * Object-based references
	 */
	
	public ArrayList<Object> alContacts;
	
	/*
	 * Temporary datamap for contact lookups on calling device
	 */
	
	public ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();
	public String strCountryCode = "";
	public String strCountryCodeAccount = "";
	
	/**
	 * Static and not final. It is set to 60 on first run, then replaced in initInterface by 20
	 * times the display density; a density of 1.5 gives 30 pixels.
	 */
	public static int SWIPE_MIN_DISTANCE = 60;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Created in initInterface. shutdown sets idle, process, event, device and cache to null but
	 * keeps connection, so the next initInterface rebuilds them around the same connection.
	 */
	public cCache cache;
	public ConnectionManager connection;
	public ActivityManager activitymanager;
	public IdleStateManager idle;
	public ProcessManager process;
	public EventManager event;
	public DeviceManager device;
	
	/**
	 * Stays null until initInterface runs, because onCreate is empty.
	 */
	public SharedPreferences preferences = null;
	
	/*
	 * First use only - store default preferences here
	 */
	
	private void setDefaultPreferences() {
				
		// Writes only the keys that are still missing, so user choices survive. The exception is
		// theme, which is set to "zing" on every call. A WebView is built only to read its default
		// user-agent string.
		if (!preferences.contains("userAgent"))
			preferenceSetString("userAgent", (new WebView(this)).getSettings().getUserAgentString());
		preferenceSetString("theme", "zing");

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		if (!preferences.contains("chatShowAvatars"))
			preferenceSetString("chatShowAvatars", "none");
		// The sensitivity is stored as a string. The static value set here is replaced later in
		// initInterface.
		if (!preferences.contains("swipeSensitivity")) {
			preferenceSetString("swipeSensitivity", "60");
			SWIPE_MIN_DISTANCE = 60;
		}
		
		if (!preferences.contains("imagedownloads"))
			preferenceSetBoolean("imagedownloads", false);
		
		if (!preferences.contains("deviceContactName"))
			preferenceSetBoolean("deviceContactName", false);

		if (!preferences.contains("deviceContactPicture"))
			preferenceSetBoolean("deviceContactPicture", false);
		
		if (!preferences.contains("emoticons"))
			preferenceSetBoolean("emoticons", true);
		
		if (!preferences.contains("sound"))
			preferenceSetBoolean("sound", true);

		if (!preferences.contains("vibrate"))
			preferenceSetBoolean("vibrate", true);

		if (!preferences.contains("autoCloseExtras"))
			preferenceSetBoolean("autoCloseExtras", true);

		if (!preferences.contains("autotips"))
			preferenceSetBoolean("autotips", true);

		// On first run the service is also told ED false and WIFIONLY true, so it matches the
		// "wifiOnly" default.
		if (!preferences.contains("pollService")) {
			preferenceSetString("pollService", "wifiOnly");
			handlerService("ED", String.valueOf(false));
			handlerService("WIFIONLY", String.valueOf(true));
		}
		
		if (!preferences.contains("shutdown"))
			preferenceSetBoolean("shutdown", true);
		
		// Uses the Ringtones helper when a ZiNG.mp3 file sits in the external-storage
		// notifications folder; otherwise it uses the system notification sound URI.
		if (!preferences.contains("soundChat")) {
			// Zing by default
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "notifications", "ZiNG.mp3");
			if(file.exists()) {
				/*
				 * Setting preference
				 */
				new Ringtones().setPreference((cApplication)getApplicationContext());
			} else {
				/*
				 * Android default notification
				 */
				preferenceSetString("soundChat", "content://settings/system/notification_sound");
			}
		}
		
		if (!preferences.contains("soundNudge"))
			preferenceSetString("soundNudge", "content://settings/system/notification_sound");
		
		if (!preferences.contains("chathistorylength"))
			preferenceSetString("chathistorylength", "50");
		
	}
	
	/**
	 * Sends a registration request only when the SDK level is above 7. The broadcast PendingIntent
	 * tells the registration service which app is asking.
	 */
	public void registerForC2DM() {
		if(Build.VERSION.SDK_INT > 7){
			startService(new Intent("com.google.android.c2dm.intent.REGISTER")
		        	.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0))  // boilerplate
		        	.putExtra("sender", "c2dm-sender@sender.example"));
		}
	}
	
	/**
	 * Unlike registration, this sends the unregister request without checking the SDK level.
	 */
	public void deregisterFromC2DM() {
		startService(new Intent("com.google.android.c2dm.intent.UNREGISTER").putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0))); // boilerplate
	}

	/*
	 * Generic set operation for all preference changes
	 */
	
	public void preferenceSetString(String Key, String Value) {
		// A null or empty key skips the write. commit saves the value before the method returns.
		if (Key != null && Key.length() > 0) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(Key, Value);
			editor.commit();
		}

		// Login number and PIN changes are also pushed to the background service, each followed by
		// ED false.
		if (Key.equals("loginNumber")) {
			handlerService("NUMBER", Value);
			handlerService("ED", String.valueOf(false));
		}
		
		if (Key.equals("loginPIN")) {
			handlerService("PIN", Value);
			handlerService("ED", String.valueOf(false));
		}
		
	}

	public void preferenceSetBoolean(String Key, boolean Value) {
		if (Key != null && Key.length() > 0) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(Key, Value);
			editor.commit();
		}
	}

	public void preferenceRemoveSetting(String Key) {
		if (Key != null && Key.length() > 0) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(Key);
			editor.commit();
		}
	}

	/**
	 * Rebuilds the phone-book list used for number matching. Each contact number is normalised and
	 * kept only once. When the "autoincsync" preference is on, numbers that have not been sent
	 * before are queued to the server for contact sync.
	 */
	public void populateDeviceDatabase(boolean bUseRegex) {
		
		// Add temporary DataMap extension for telephone contacts
		
		ArrayList<PhoneContact> contactsTemp = new ArrayList<PhoneContact>();
		 
		// A placeholder holding the user's own login number is added first. Any phone-book entry
		// whose normalised number equals it then fails the duplicate check and is skipped. The
		// placeholder is removed again before the swap.
		PhoneContact pcMe = new PhoneContact("ME", preferences.getString("loginNumber", ""));
		contactsTemp.add(pcMe);
		
		// Loaded once per session from the saved "a, b" form. An empty saved string gives an empty
		// list rather than a list holding one blank entry.
		if (alDeviceSync == null) {
			
			String sync = preferences.getString("deviceSyncStore", "");
			
			alDeviceSync = new ArrayList<String>();
			
			if (sync.length() > 0)
				alDeviceSync.addAll(Arrays.asList(sync.split(", ")));
			
		}
		
		// Reads every phone-number data row in the device contacts provider, with its contact ID
		// and display name.
		Cursor cur = getContentResolver().query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA1 }, Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'", null, null);
		
		if (cur.moveToFirst()) {

			do {
				
				boolean matched = false;
				
				// Keeps only "+" and digits, so "(020) 7946-0000" becomes "02079460000".
				String thisNumber = cur.getString(cur.getColumnIndex(Data.DATA1)).replaceAll("[^\\+0-9]", "");
				/*
				 * Try to convert local
				 */
				if (bUseRegex && (sRegexSplitLocal != null && thisNumber.matches(sRegexSplitLocal))) {
					thisNumber = thisNumber.replaceFirst(sRegexSplitLocal, sRegexMergeLocal);
					matched = true;
				}
				/*
				 * Leave number alone if international
				 */
				if (!matched && (bUseRegex && sRegexDialCode != null && (thisNumber.startsWith("+") && !thisNumber.startsWith("+" + sRegexDialCode)))) {
					matched = true;
				}
				/*
				 * Otherwise format
				 */
				if (!matched) {
					// format number
					thisNumber = Handset.formatNumber(this, thisNumber);
				}
				String thisID = cur.getString(cur.getColumnIndex(Data.CONTACT_ID));
				String thisName = cur.getString(cur.getColumnIndex(Data.DISPLAY_NAME));
				
				PhoneContact pc = new PhoneContact(thisID, thisName, thisNumber);
				
				// Each number enters the lookup list once, whether the regex steps or
				// Handset.formatNumber gave its form.
				if (getPhoneContact(thisNumber, contactsTemp) == null)
					contactsTemp.add(pc);
				/*
				 * Add to search if contacts PIM sync enabled
				 */
				if (preferences.getBoolean("autoincsync", false) && !alDeviceSync.contains(thisNumber)) {
					if (dmDeviceSyncUpdate == null)
						dmDeviceSyncUpdate = new DataMap("number" + '\u001F' + "name");
					dmDeviceSyncUpdate.additem(thisNumber + '\u001F' + thisName);
					alDeviceSync.add(thisNumber);
				}
			} while (cur.moveToNext());
		}
		cur.close();

		contactsTemp.remove(pcMe);

		// Once complete, replace the contacts in use

		contacts = contactsTemp;
		
		// Needs process, so initInterface must have run. The reply logs how many contacts were
		// added and merges any returned list through addContacts, then refreshes the contacts
		// screen if it is open.
		if (dmDeviceSyncUpdate != null) {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("lst", dmDeviceSyncUpdate);
			process.AddProcess(C.AdvancedService, C.Advanced.ContactSync, args, new ProcessManager.ProcessListener() {

				public void OnResponse(ProcessManager.ProcessResponseArgs args) {
					HashMap<String, Object> rtn = args.getArgs();
					if (rtn.get("Contacts.New") != null) {
						int imported = Integer.parseInt(rtn.get("Contacts.New").toString());
						addLogItem("PIM sync", String.format("Response received: %d added", imported));
					}
					if (rtn.get("Contacts.List") != null) {
						addContacts((DataMap)rtn.get("Contacts.List"));
						if (activitymanager != null && activitymanager.contactsActivity != null)
							activitymanager.contactsActivity.refreshList(true);
					}					
				}

				public void OnError(ProcessManager.ProcessErrorArgs args) {
					addLogItem("PIM sync exception", args.getErrorMessage());
				}
				
			});
			// The args map still refers to the queued batch, so clearing the field only makes the
			// next run start a new batch.
			dmDeviceSyncUpdate = null;
		}
		
		// Removes the brackets from ArrayList.toString, so "[a, b]" is saved as "a, b", the same
		// form split on ", " when loaded. An empty list is saved as "".
		if (preferences.getBoolean("autoincsync", false) && (alDeviceSync != null)) {
			String strSend = alDeviceSync.toString();
			strSend = strSend.substring(1, strSend.length()-1);
			preferenceSetString("deviceSyncStore", strSend);
		}
	}

	/**
	 * Sends a string command: the intent action is im.zing.bgCommand, with the event code as the
	 * extra's key and the data as its value.
	 */
	public void handlerService(String eventCode, String eventData) {
		startService(new Intent(this, ZiNGservice.class).setAction("im.zing.bgCommand").putExtra(eventCode, eventData));
	}
	
	public void handlerService(int eventCode) {
		handlerService(eventCode, 0);
	}
	
	/**
	 * The integer pair goes to the service under "bgINT", and the local flags are updated too.
	 * Locking and moving to the background both stop the connection with the same code; only
	 * returning to the foreground restarts it.
	 */
	public void handlerService(int eventCode, int eventData) {
		
		startService(new Intent(this, ZiNGservice.class).setAction("im.zing.bgCommand").putExtra("bgINT", new int[] { eventCode, eventData }));

		switch(eventCode) {
			case 20001: // page locked
				isLocked = true;
				if (connection != null)
					connection.Stop(20001);
				break;
			case 20002: // page unlocked
				isLocked = false;
				break;
			case 20003: // moved to background
				isBackground = true;
				if (connection != null)
					connection.Stop(20001);
				break;
			case 20004: // moved to foreground
				isBackground = false;
				if (connection != null)
					connection.Start(20002);
				break;
		}

	}
	
	public void onDestroy() {
		cache.close();
	}

	/**
	 * Fills the phone book first if it is empty, so addContact can link device contacts. A row
	 * counts as internal when an AccountID or Account column exists and holds a non-empty value.
	 */
	public void addContacts(DataMap dmContacts) {
		if (contacts == null || contacts.size() == 0)
			populateDeviceDatabase(true);
		if (dmContacts != null) {
			for(int i=0; i<dmContacts.count(); i++)
				addContact(dmContacts.item(i, "ID"), dmContacts.item(i, "Name"), dmContacts.item(i, "Number"), dmContacts.item(i, "Status"), dmContacts.item(i, "Presence"), dmContacts.item(i, "GUID"), dmContacts.item(i, "LastSeen"), (dmContacts.columnIndex("AccountID") > -1 && dmContacts.item(i, "AccountID").length() > 0 || (dmContacts.columnIndex("Account") > -1 && dmContacts.item(i, "Account").length() > 0)));
		}
	}
	
	/**
	 * An ID of "123" gives 123 with type 'U', "G45" gives 45 with type 'G', and "GX" is dropped. A
	 * contact that already exists with the same ID and type is left unchanged. Any exception, such
	 * as from a null field, silently drops the row.
	 */
	public synchronized void addContact(String contactID, String contactName, String contactNumber, String contactStatus, String contactPresence, String contactIconGUID, String lastSeen, boolean bInternal) {
		
				int cID;
				char type = 'U';
				
				try {
					cID = Integer.parseInt(contactID);
				} catch (NumberFormatException ne) {
					type = contactID.charAt(0);
					try {
						cID = Integer.parseInt(contactID.substring(1));
					} catch(NumberFormatException nee) {
						return;
					}
				}
				
				if(getContact(cID, type) == null) {
					try {
						Contact contact = new Contact();
						contact.contactID = cID;
						contact.type = type;
						contact.contactName = contactName;
						contact.contactNumber = contactNumber;
						// A one-letter presence is used as it is, upper-cased. "true" becomes "A",
						// and anything else becomes "O".
						contact.internal = bInternal;
						// cater for old and new formats of contact presence info
						if(contactPresence.toUpperCase().length() == 1)
							contact.contactStatus = contactPresence.toUpperCase();
						else if(contactPresence.toUpperCase().equals("TRUE"))
							contact.contactStatus = "A";
						else
							contact.contactStatus = "O";
						contact.contactIconGUID = contactIconGUID.toUpperCase();
						contact.statusMessage = contactStatus;
						try {
							// A seconds value such as "1300000000" gets "000" appended to become
							// milliseconds. A 13-digit value is kept as it is, and an unparseable
							// one gives 0.
							contact.lastSeen = Long.parseLong(lastSeen.length() != 13 ? String.format("%s000", lastSeen) : lastSeen);
						} catch(NumberFormatException e) {
							contact.lastSeen = 0;
						}
						
						// Check to see if we can associate the device contact
						
						PhoneContact pc = getPhoneContact(contactNumber);
						
						if(pc != null) {
							
							contact.deviceID = pc.contactID;
							contact.deviceName = pc.contactName;

							/*
							 * Display preference overrides toggle preference
							 */
							if(preferences.getBoolean("deviceContactName", false) && (contact.deviceName != null && !contact.deviceName.equals(""))) {
								// With the preference on, the device name "Ann Smith" for server
								// name "Ann" shows as "Ann Smith", while "Bob" shows as "Bob
								// (Ann)".
								if(contact.deviceName.startsWith(contact.contactName))
									contact.displayName = contact.deviceName;
								else
									contact.displayName = String.format("%s (%s)", contact.deviceName, contact.contactName);
							} else
								contact.displayName = contact.contactName;
							
						} else
							
							contact.displayName = contact.contactName;
						
						if(alContacts == null)
							alContacts = new ArrayList<Object>();
						
						// The online (-2) and offline (-1) groups are created on the first add,
						// and the offline group's collapsed state is restored from preferences.
						if(alContacts.size() == 0) {
							Group g = new Group(getString(R.string.groupOnline), -2);
							alContacts.add(g);
							g = new Group(getString(R.string.groupOffline), -1);
							g.collapsed = preferences.getBoolean("offlineCollapsed", false);
							alContacts.add(g);
						}
						
						Group g;
						// The group is chosen from the raw presence value being "A", not from the
						// contactStatus worked out above.
						if(contactPresence.toUpperCase().equals("A"))
							g = getGroup(-2);
						else
							g = getGroup(-1);
						g.addContact(contact);
						
					} catch (Exception e) {
					}
				}

	}
	
	/**
	 * Flattens all groups in list order, with online contacts before offline ones.
	 */
	public ArrayList<Contact> getAllContacts() {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		if(alContacts != null) {
			for(Object group : alContacts) {
				if(((Group)group).getContactsCount() > 0) {
					for(Contact contact : ((Group)group).contacts)
						contacts.add(contact);
				}
			}
		}
		return contacts;
	}
	
	public int getContactCount() {
		int i = 0;
		if(alContacts != null)
			for(Object group : alContacts)
				i += ((Group)group).getContactsCount();
		return i;
	}
	
	/**
	 * Scans every group in turn and returns the first contact with the same ID and type, or null.
	 */
	public Contact getContact(int UserID, char type) {
		Contact rtn = null;
		if(alContacts != null)
			for(Object group : alContacts) {
				if(((Group)group).getContactsCount() > 0)
					for(Contact contact : ((Group)group).contacts)
						if(contact.contactID == UserID && contact.type == type)
							return contact;
			}
		return rtn;
	}
	
	/**
	 * Parses the target the same way as addContact; an ID that cannot be parsed returns null.
	 */
	public Contact getContact(String Target) {
		int contactID;
		char type = 'U';
		try {
			contactID = Integer.parseInt(Target);
		} catch(NumberFormatException e) {
			type = Target.charAt(0);
			try {
				contactID = Integer.parseInt(Target.substring(1));
			} catch(NumberFormatException nee) {
				return null;
			}
		}
		return getContact(contactID, type);
	}

	/**
	 * Needs an exact string match on the stored number, unlike the suffix match in
	 * getPhoneContact.
	 */
	public Contact getContactByNumber(String number) {
		Contact rtn = null;
		if(alContacts != null)
			for(Object group : alContacts) {
				if(((Group)group).getContactsCount() > 0)
					for(Contact contact : ((Group)group).contacts)
						if(contact.contactNumber.equals(number))
							return contact;
			}
		return rtn;
	}
	
	/**
	 * Only A-to-O and O-to-A changes move the contact between groups. Other values, or missing
	 * groups, change nothing.
	 */
	public synchronized void updateContactPresence(Contact contact, String oldValue, String newValue) {
		Group gOnline = null;
		Group gOffline = null;
		if((gOnline = this.getGroup(-2)) != null)
			if((gOffline = this.getGroup(-1)) != null)
				 if(oldValue.equals("A") && newValue.equals("O")) {
					gOnline.removeContact(contact);
					gOffline.addContact(contact);
				} else if(oldValue.equals("O") && newValue.equals("A")) {
					gOffline.removeContact(contact);
					gOnline.addContact(contact);
				}
	}
	
	/**
	 * Removes the contact from every group, since the method does not track which group holds it.
	 */
	public void removeContact(Contact c) {
		if(alContacts != null) {
			for(Object group : alContacts) {
				((Group)group).removeContact(c);
			}
		}
	}
	
	public Group getGroup(int GroupID) {
		Group rtn = null;
		if(alContacts != null)
			for(Object group : alContacts)
				if(((Group)group).groupID == GroupID)
					return (Group)group;
		return rtn;
	}

	/**
	 * Strips one leading "+", then "00", then "0" from each stored number and tests whether the
	 * query ends with the rest. Stored "07700900123" becomes "7700900123", which matches
	 * "+447700900123". The first match in list order wins.
	 */
	public PhoneContact getPhoneContact(String number) {
		PhoneContact rtn = null;
		if(contacts != null) {
			for(PhoneContact contact : contacts) {
				String storedNumber = contact.contactNumber;
				if(storedNumber.startsWith("+"))
					storedNumber = storedNumber.substring(1);
				if(storedNumber.startsWith("00"))
					storedNumber = storedNumber.substring(2);
				if(storedNumber.startsWith("0"))
					storedNumber = storedNumber.substring(1);
				if(number.endsWith(storedNumber))
					return contact;
			}
		}
		return rtn;
	}
	
	/**
	 * Exact equality, used in populateDeviceDatabase to keep each normalised number only once.
	 */
	public PhoneContact getPhoneContact(String number, ArrayList<PhoneContact> list) {
		PhoneContact rtn = null;
		if(list != null) {
			for(PhoneContact contact : list) {
				if(contact.contactNumber.equals(number))
					return contact;
			}
		}
		return rtn;
	}
		
	public PhoneContact getPhoneContact(Integer uniqueID) {
		PhoneContact rtn = null;
		if(contacts != null) {
			for(PhoneContact contact : contacts) {
				if(contact.uniqueID == uniqueID)
					return contact;
			}
		}
		return rtn;
	}
	
	/**
	 * Records each advert ID once, creating the list on first use.
	 */
	public void depleteAdvert(String advertID) {
		if(alDepletedAdverts == null)
			alDepletedAdverts = new ArrayList<String>();
		if(!alDepletedAdverts.contains(advertID))
			alDepletedAdverts.add(advertID);
	}

	/**
	 * The epoch is in seconds and is multiplied by 1000 for Date; the pattern comes from a string
	 * resource.
	 */
	public String getTimeFromEpoch(long epoch) {
		Date d = new Date(epoch * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat(this.getString(R.string.datetimeformat));
		return sdf.format(d);
	}
	
	/**
	 * The log is held only in memory for the session and is emptied by resetAllSettings.
	 */
	public void addLogItem(String logTitle, String logText) {
		troubleshootingLog.add("[" + logTitle + "]\n" + logText);
	}
	
	/**
	 * Joins the entries, each followed by a blank line.
	 */
	public String getLog() {
		String returnStr = "";
		for (int i=0; i<troubleshootingLog.size(); i++)
			returnStr += troubleshootingLog.get(i) + "\n\n";
		return returnStr;
	}
	
	/**
	 * Clears in-memory state only; preferences and the cache are left alone. The activity manager
	 * is dropped, so initInterface creates a new one.
	 */
	public void resetAllSettings() {
		
		dmContacts = null;
		dmGroups = null;
		dmZones = null;
		alContacts = null;
		alDepletedAdverts = null;
		alDeviceSync = null;
		bSettings = null;
		sZoneURL = "";
		sContactURL = "";
		iZoneInvites = 0;
		troubleshootingLog.clear();
		bInviteSMS = false;
		bBrowseZonesEnabled = false;
		sRegexSplitLocal = null;
		sRegexMergeLocal = null;
		sRegexDialCode = null;
		strCountryCode = "";
		strCountryCodeAccount = "";
		
		contacts = new ArrayList<PhoneContact>();
		
		if (activitymanager != null) {
			activitymanager.contactsActivity = null;
			activitymanager.mainActivity = null;
			activitymanager.homeActivity = null;
			activitymanager.chatActivities = null;
			activitymanager = null;
		}
		
	}
	
	/**
	 * Empties each named cache table and closes the cache, but the cache field stays set. All
	 * preferences are wiped, so setDefaultPreferences fills them in again on the next
	 * initInterface. The service is told to CLEAR and that ED is false.
	 */
	public void resetAllPreferences() {
		
		if (cache != null) {
			cache.clearCache("adStore");
			cache.clearCache("profileStore");
			cache.clearCache("history");
			cache.clearCache("status");
			cache.clearCache("events");
			cache.clearCache("notice");
			cache.clearCache("blobs");
			cache.close();
		}

		bSettings = null;
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
		/*
		 * Also remove the pollService's ED and NUMBER from memory
		 */
		handlerService("CLEAR", "");
		handlerService("ED", String.valueOf(false));
	}

	/**
	 * Stops the connection and drops its token, then releases the other managers and the cache.
	 */
	public void shutdown() {
		if (connection != null) {
			connection.Stop(20005);
			connection.Cache.Token = null;
		}
		idle = null;
		process = null;
		event = null;
		device = null;
		if (cache != null) {
			cache.close();
			cache = null;
		}
	}
	
	/**
	 * Left empty; all setup happens in initInterface.
	 */
	@Override
	public void onCreate() {
	}

	/**
	 * Order matters here: preferences come before the defaults that read them, and the connection
	 * comes before the managers built from it. Every listener is attached before Start. Existing
	 * managers are reused on a repeat call, but the defaults, SetListener and Start run again.
	 */
	public void initInterface() {

		preferences = PreferenceManager.getDefaultSharedPreferences(this); 
		
		setDefaultPreferences();
		
		if(cache == null)
			cache = new cCache(this);
		if(connection == null)
			connection = new ConnectionManager(this);

		connection.SetListener(this);
		
		if(activitymanager == null)
			activitymanager = new ActivityManager();

		if(idle == null) {
			idle = new IdleStateManager(connection);
			connection.SetIdleStateListener(idle);
		}

		if(process == null) {
			process = new ProcessManager(connection);
			process.setResources(getResources());
			connection.SetProcessListener(process);
		}

		if(event == null) {
			event = new EventManager(this, connection);
			connection.SetEventListener(event);
		}

		if(device == null) {
			device = new DeviceManager(this);
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			// Listens for service state, data connection and signal strength changes.
			telephonyManager.listen(device, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}

		// The store listener is attached before the record store is initialised.
		if(cache != null) {
			connection.SetStoreListener(cache);
			cache.initRecordStore();
		}

		connection.Start(20007);

		// Replaces whatever the swipe sensitivity default set with 20dp converted to pixels.
		SWIPE_MIN_DISTANCE = (int) (20 * this.getResources().getDisplayMetrics().density);
		this.addLogItem("Interface options", "Minimum swipe distance = " + String.valueOf(SWIPE_MIN_DISTANCE));
		
	}
	
	/*
	 * Callback receiver for ConnectionManager
	 */
	
	@Override
	public void OnAuthenticated(String Token) {
	}

	/*
	 * Database logging for background events
	 */
	
	public void dbLog(Object caller, int threadID, int level, String method, String message) {
		// Can be called before initInterface, so the cache is created here if needed and attached
		// to the connection if one exists. initRecordStore runs on every call.
		if (cache == null) {
			cache = new cCache(this);
			if (this.connection != null)
				this.connection.SetStoreListener(cache);
		}
		if (this.cache != null)
			this.cache.initRecordStore();
		String[] classNameParts = caller.getClass().toString().replace("class ", "").split("\\.");
		cache.addLog(System.currentTimeMillis(), android.os.Process.myPid(), threadID, level, classNameParts.length > 0 ? classNameParts[classNameParts.length-1] : caller.getClass().toString().replace("class ", ""), method, message.replace('\u001F', '|'));
		Log.i(classNameParts.length > 0 ? classNameParts[classNameParts.length-1] : caller.getClass().toString().replace("class ", ""), message);
	}

	/**
	 * Logs the login number, handset model and "versionName (versionCode)". If the package lookup
	 * fails, the version is left empty. This needs preferences to be loaded.
	 */
	public void dbLogHeader() {
		String version = "";
		try {
			version = String.format("%s (%d)", getPackageManager().getPackageInfo(getPackageName(), 0).versionName, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		dbLog(this, android.os.Process.myTid(), LOG_CRITICAL, "Init", String.format("User %s, %s, version %s", preferences.getString("loginNumber", ""), Handset.getModel(), version));
	}
	
}
