/*
 * Shows and edits the user's profile and app settings. `onCreate` calls `getSettings`, which
 * either reuses the cached `app.bSettings` bundle or fetches it from the profile service behind a
 * progress dialog. Success is posted to `handler`, which first copies the bundle into shared
 * preferences and then builds the screen, so the summaries read fresh values. Edits arrive in
 * `onPreferenceChange`, which mirrors each value into `bSettings` and collects server arguments in
 * five maps. `onBackPressed` fills in the missing fields from stored preferences and queues one
 * save request per non-empty map.
 */
package im.zing.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.WindowManager;

import im.zing.R;
import im.zing.cApplication;
import im.zing.cPreferenceActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.data.PhoneContact;
import im.zing.utils.DataMap;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class Preferences extends cPreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Dialog ids for `onCreateDialog`; `DIALOG_INIT_FAILED` and `DIALOG_INIT_SUCCESS` also serve
	 * as `Message.what` codes for `handler`.
	 */
	private final int DIALOG_RESET = 1;
	private final int DIALOG_THEME = 2;
	private final int DIALOG_INIT = 3;
	private final int DIALOG_INIT_FAILED = 5;
	private final int DIALOG_INIT_SUCCESS = 6;
	
	/**
	 * Pending arguments for each profile save request, filled by `onPreferenceChange`; an empty
	 * map means nothing changed and `onBackPressed` sends no request for it. `argsPersonal` uses
	 * the keys dName, fName, lName, lng, reg, gender and age.
	 */
	HashMap<String, Object> argsPersonal = new HashMap<String, Object>();
	/**
	 * Contact save arguments keyed email, phome and pwork; the missing ones are completed from
	 * preferences on back.
	 */
	HashMap<String, Object> argsContact = new HashMap<String, Object>();
	/**
	 * Holds a single "val" of "t" or "f" for the tips setting.
	 */
	HashMap<String, Object> argsTips = new HashMap<String, Object>();
	/**
	 * Holds "val" as the inverse of the image download checkbox, so enabling downloads sends "f".
	 */
	HashMap<String, Object> argsLightMode = new HashMap<String, Object>();
	/**
	 * Holds "len", the chosen chat history length as text.
	 */
	HashMap<String, Object> argsHistory = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference screen is not built here; `getSettings` leads to `init` through `handler`
		// once settings are available.
		getSettings();
	}
	
	/**
	 * Bound to the looper of the thread that creates the activity, so process callbacks can pass
	 * results here and the dialog and screen work runs on that thread.
	 */
	final Handler handler = new Handler() { 
		@Override 
		public void handleMessage(Message msg) { 
			switch (msg.what) {
				case DIALOG_INIT_FAILED:
					// Calls the dialog factory directly instead of `showDialog`, so the message
					// can be set per failure before showing.
					ThemedDialog error = (ThemedDialog) onCreateDialog(DIALOG_INIT_FAILED);
					if (error != null){
						Bundle b = msg.getData();
						// The exception text is folded into the message only when it is present
						// and non-empty; otherwise the generic error string is used alone.
						if (b.containsKey("exception") && b.getString("exception").length() > 0) {
							error.setMessage(String.format(getString(R.string.errorWithException), getString(R.string.settingsStrGetProfileInfoError), b.getString("exception")));
						} else {
							error.setMessage(getString(R.string.settingsStrGetProfileInfoError));
						}
						try {
							// `show` throws `BadTokenException` when the activity window is no
							// longer valid, for example if the activity closed before the response
							// arrived; the error is then dropped.
							error.show();
						} catch(WindowManager.BadTokenException e) {
						}
					}
					break;	
				case DIALOG_INIT_SUCCESS:
					// Preferences must be written before `init` so its summaries and list entries
					// read the loaded profile values.
					initPopulatePreferences();
					init();
					break;
			}
		}
	};
	
	private void init() {
		// Inflates the preference hierarchy and wires it up; `init` runs once after each
		// successful settings load.
		addPreferencesFromResource(R.layout.preferences);
		PreferenceScreen screen = getPreferenceScreen();
		screen.findPreference("profilepicture").setIntent(new Intent(this, ProfilePicture.class));
		screen.findPreference("pin").setIntent(new Intent(this, ChangePin.class));
		screen.findPreference("about").setIntent(new Intent(this, About.class));
		screen.findPreference("support").setIntent(new Intent(this, SupportList.class));
		screen.findPreference("troubleshooting").setIntent(new Intent(this, Troubleshooting.class));
		
		// The debug log entry is not present in every build
		try {
			// `findPreference` returns null when the layout has no debug log entry, and the
			// resulting exception is swallowed.
			screen.findPreference("debugLog").setIntent(new Intent(this, DebugLog.class));
		} catch (NullPointerException e) {}
		
		screen.findPreference("sync").setIntent(new Intent(this, ContactSync.class));

		screen.findPreference("cacheProfile").setOnPreferenceClickListener(this);
		screen.findPreference("cacheHistory").setOnPreferenceClickListener(this);
		screen.findPreference("cacheBlobs").setOnPreferenceClickListener(this);
		screen.findPreference("resetAll").setOnPreferenceClickListener(this);
		
		screen.findPreference("displayName").setOnPreferenceChangeListener(this);
		// `getSummary` with false shows the default hint text when the stored value is empty.
		screen.findPreference("displayName").setSummary(getSummary("displayName", getString(R.string.preferencesSummaryDisplayName), false));
		
		screen.findPreference("firstName").setOnPreferenceChangeListener(this);
		screen.findPreference("firstName").setSummary(getSummary("firstName", getString(R.string.preferencesSummaryFirstName), false));
		
		screen.findPreference("lastName").setOnPreferenceChangeListener(this);
		screen.findPreference("lastName").setSummary(getSummary("lastName", getString(R.string.preferencesSummaryLastName), false));
		
		screen.findPreference("language").setOnPreferenceChangeListener(this);
		screen.findPreference("language").setSummary(getSummary("language", getString(R.string.preferencesSummaryLanguage), false));
		
		screen.findPreference("region").setOnPreferenceChangeListener(this);

		screen.findPreference("age").setOnPreferenceChangeListener(this);

		screen.findPreference("gender").setOnPreferenceChangeListener(this);
		// For list preferences the summary is the display label of the current value, not the
		// stored value.
		screen.findPreference("gender").setSummary(((ListPreference) screen.findPreference("gender")).getEntry());
		
		screen.findPreference("email").setOnPreferenceChangeListener(this);
		screen.findPreference("email").setSummary(getSummary("email", getString(R.string.preferencesSummaryEmail), false));
		
		screen.findPreference("homePhone").setOnPreferenceChangeListener(this);
		screen.findPreference("homePhone").setSummary(getSummary("homePhone", getString(R.string.preferencesSummaryHomePhone), false));
		
		screen.findPreference("workPhone").setOnPreferenceChangeListener(this);
		screen.findPreference("workPhone").setSummary(getSummary("workPhone", getString(R.string.preferencesSummaryWorkPhone), false));
		
		screen.findPreference("chatShowAvatars").setOnPreferenceChangeListener(this);
		screen.findPreference("chatShowAvatars").setSummary(((ListPreference) screen.findPreference("chatShowAvatars")).getEntry());
		
		screen.findPreference("soundChat").setOnPreferenceChangeListener(this);
		screen.findPreference("deviceContactName").setOnPreferenceChangeListener(this);
		
		screen.findPreference("swipeSensitivity").setOnPreferenceChangeListener(this);
		screen.findPreference("swipeSensitivity").setSummary(((ListPreference) screen.findPreference("swipeSensitivity")).getEntry());
		
		screen.findPreference("chathistorylength").setOnPreferenceChangeListener(this);
		screen.findPreference("chathistorylength").setSummary(((ListPreference) screen.findPreference("chathistorylength")).getEntry());
		
		screen.findPreference("imagedownloads").setOnPreferenceChangeListener(this);
		screen.findPreference("autotips").setOnPreferenceChangeListener(this);
		screen.findPreference("pollService").setOnPreferenceChangeListener(this);
		// The push toggle gets a change listener only on API levels above 7.
		if(Build.VERSION.SDK_INT > 7)
			screen.findPreference("allowPush").setOnPreferenceChangeListener(this);
		
		// Lists depend on `bSettings`, so they are filled after the layout exists.
		populatePreferences();
	}
	
	@Override
	public void onBackPressed() {
		// Send any changed settings to the server before leaving
		if(!argsPersonal.isEmpty()){
			if(!argsPersonal.containsKey("dName"))	argsPersonal.put("dName", app.preferences.getString("displayName", ""));
			if(!argsPersonal.containsKey("fName"))	argsPersonal.put("fName", app.preferences.getString("firstName", ""));
			if(!argsPersonal.containsKey("lName"))	argsPersonal.put("lName", app.preferences.getString("lastName", ""));
			if(!argsPersonal.containsKey("lng"))	argsPersonal.put("lng", app.preferences.getString("language", ""));
			// Region comes from `bSettings` rather than preferences, because preferences hold the
			// "none" label where `bSettings` holds an empty string.
			if(!argsPersonal.containsKey("reg"))	argsPersonal.put("reg", app.bSettings.getString("regn"));
			// Gender and age fall back to "U" and "0" when never stored.
			if(!argsPersonal.containsKey("gender"))	argsPersonal.put("gender", app.preferences.getString("gender", "U"));
			if(!argsPersonal.containsKey("age"))	argsPersonal.put("age", app.preferences.getString("age", "0"));
			app.process.AddProcess(C.ProfileService, C.Profile.SavePersonalInfo, argsPersonal);
		}
		if(!argsContact.isEmpty()){
			if(!argsContact.containsKey("email"))	argsContact.put("email", app.preferences.getString("email", ""));
			if(!argsContact.containsKey("phome"))	argsContact.put("phome", app.preferences.getString("homePhone", ""));
			if(!argsContact.containsKey("pwork"))	argsContact.put("pwork", app.preferences.getString("workPhone", ""));
			app.process.AddProcess(C.ProfileService, C.Profile.SaveContactInfo, argsContact);
		}
		if(!argsTips.isEmpty()){
			app.process.AddProcess(C.ProfileService, C.Profile.SaveShowTips, argsTips);
		}
		if(!argsLightMode.isEmpty()){
			app.process.AddProcess(C.ProfileService, C.Profile.SaveShowImages, argsLightMode);
		}
		if(!argsHistory.isEmpty()){
			app.process.AddProcess(C.ProfileService, C.Profile.SaveChatHistory, argsHistory);
		}
		// `RESULT_OK` is reported only on this back path; the dialog paths finish with other
		// codes.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}
	
	private void populatePreferences() {
		populateCacheSizes();
		populateLanguageList();
		populateRegionList();
		populateAgeList();
	}
	
	private void populateCacheSizes() {
		PreferenceScreen screen = getPreferenceScreen();
		// Each summary formats the item count and store size of one cache store.
		screen.findPreference("cacheProfile").setSummary(String.format(getString(R.string.preferencesCacheSize), app.cache.getCacheCount("profileStore"), app.cache.getStoreSize("profileStore")));
		screen.findPreference("cacheHistory").setSummary(String.format(getString(R.string.preferencesCacheSize), app.cache.getCacheCount("history"), app.cache.getStoreSize("history")));
		screen.findPreference("cacheBlobs").setSummary(String.format(getString(R.string.preferencesCacheSize), app.cache.getCacheCount("blobs"), app.cache.getStoreSize("blobs")));
	}
	
	/**
	 * Age entries come from `DataMap` rows, with `AgeRange` as the label and `AgeID` as the stored
	 * value. The summary is set even when no list was loaded, using whatever entry the preference
	 * already resolves.
	 */
	private void populateAgeList() {
		if (app != null && app.bSettings != null && app.bSettings.containsKey("ageList")) {
			ListPreference lp = (ListPreference) findPreference("age"); 
			DataMap ageMap = new DataMap(app.bSettings.getString("ageList"));
			CharSequence[] ages = new CharSequence[ageMap.count()];
			CharSequence[] ageIDs = new CharSequence[ageMap.count()];
			for (int i = 0; i < ageMap.count(); i++) {
				ages[i] = ageMap.item(i, "AgeRange");
				ageIDs[i] = ageMap.item(i, "AgeID");
			}
			lp.setEntries(ages);
			lp.setEntryValues(ageIDs);
		}
		getPreferenceScreen().findPreference("age").setSummary(((ListPreference) getPreferenceScreen().findPreference("age")).getEntry());
	}
	
	private void populateLanguageList() {
		if (app != null && app.bSettings != null && app.bSettings.containsKey("languageList")) {
			ListPreference lp = (ListPreference) findPreference("language"); 
			DataMap languageMap = new DataMap(app.bSettings.getString("languageList"));
			CharSequence[] languages = new CharSequence[languageMap.count()];
			for (int i = 0; i < languageMap.count(); i++) {
				// Language names serve as both labels and values, so the stored language is its
				// name.
				languages[i] = languageMap.item(i, "Name");
			}
			lp.setEntries(languages);
			lp.setEntryValues(languages);
		}
	}
	
	private void populateRegionList() {
		if (app != null && app.bSettings != null && app.bSettings.containsKey("regions")) {
			ListPreference lp = (ListPreference) findPreference("region"); 
			DataMap regionMap = new DataMap(app.bSettings.getString("regions"));
			// First entry is "none", last entry is "other"
			CharSequence[] regions = new CharSequence[regionMap.count() + 2];
			regions[0] = getString(R.string.regionNone);
			
			for (int i = 0; i < regionMap.count(); i++) {
				regions[i + 1] = Html.fromHtml(regionMap.item(i, "Name")).toString();
			}
			regions[regions.length - 1] = getString(R.string.regionOther);
			lp.setEntries(regions);
			lp.setEntryValues(regions);
		}
		
		// A stored "none" label is shown alone; any other region is formatted together with the
		// country from `bSettings`.
		if (app.preferences.getString("region", "").equals(getString(R.string.regionNone))) {
			getPreferenceScreen().findPreference("region").setSummary(getString(R.string.regionNone));
		} else {
			getPreferenceScreen().findPreference("region")
				.setSummary(String.format(getString(R.string.region), 
						app.preferences.getString("region", getString(R.string.preferencesSummaryRegion)),
						app.bSettings.getString("cntry")));
		}
	}
	
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("cacheAds")) {
			requestClearAdCache();
		} else if (preference.getKey().equals("cacheProfile")) {
			requestClearProfileCache();
		} else if (preference.getKey().equals("cacheHistory")) {
			requestClearHistoryCache();
		} else if (preference.getKey().equals("cacheBlobs")) {
			requestClearBlobsCache();
		} else if (preference.getKey().equals("resetAll")) {
			// Reset goes through the managed dialog, whose Yes button finishes the activity with
			// result 53.
			showDialog(DIALOG_RESET);
		} else {
			return false;
		}
		return true;
	}
	
	private void requestClearProfileCache() {
		// Each of the four `requestClear` methods shows the same Yes/No confirmation, differing
		// only in message and clear action; nothing is cleared on No.
		ThemedDialog dialog = new ThemedDialog(app, this);
		dialog.setMessage(R.string.strCacheOptionsClearProfileConfirm);
		dialog.setTitle(R.string.dialogConfirmTitle);
		dialog.setIcon(R.drawable.dialog_alert);
		dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					@SuppressWarnings("unused") int id) {
				clearCacheProfile();
				dialog.dismiss();
			}
        });
    	dialog.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
        	   dialog.dismiss();
           }
        });
    	dialog.show();
	}
	
	private void requestClearAdCache() {
		ThemedDialog dialog = new ThemedDialog(app, this);
		dialog.setMessage(R.string.strCacheOptionsClearAdConfirm);
		dialog.setTitle(R.string.dialogConfirmTitle);
		dialog.setIcon(R.drawable.dialog_alert);
		dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					@SuppressWarnings("unused") int id) {
				clearCacheAd();
				dialog.dismiss();
			}
        });
    	dialog.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
        	   dialog.dismiss();
           }
        });
    	dialog.show();
	}
	
	private void requestClearHistoryCache() {
		ThemedDialog dialog = new ThemedDialog(app, this);
		dialog.setMessage(R.string.strCacheOptionsClearHistoryConfirm);
		dialog.setTitle(R.string.dialogConfirmTitle);
		dialog.setIcon(R.drawable.dialog_alert);
		dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					@SuppressWarnings("unused") int id) {
				clearCacheHistory();
				dialog.dismiss();
			}
        });
    	dialog.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
        	   dialog.dismiss();
           }
        });
    	dialog.show();
	}

	private void requestClearBlobsCache() {
		ThemedDialog dialog = new ThemedDialog(app, this);
		dialog.setMessage(R.string.strCacheOptionsClearBlobsConfirm);
		dialog.setTitle(R.string.dialogConfirmTitle);
		dialog.setIcon(R.drawable.dialog_alert);
		dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					@SuppressWarnings("unused") int id) {
				clearCacheBlobs();
				dialog.dismiss();
			}
        });
    	dialog.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
        	   dialog.dismiss();
           }
        });
    	dialog.show();
	}
	
	private void clearCacheProfile() {
		// After clearing profiles, any open contacts and main lists are refreshed so they drop the
		// cached profile data; the sizes are then recomputed.
		this.app.cache.clearCache("profileStore");
		if (this.app.activitymanager.contactsActivity != null) this.app.activitymanager.contactsActivity.refreshList(true);
		if (this.app.activitymanager.mainActivity != null) this.app.activitymanager.mainActivity.refreshList();
		
		populateCacheSizes();
	}
	
	private void clearCacheAd() {
		// Clearing refreshes the size summaries so the screen reflects the empty store.
		this.app.cache.clearCache("adStore");
		populateCacheSizes();
	}
	
	private void clearCacheHistory() {
		this.app.cache.clearCache("history");
		populateCacheSizes();
	}

	private void clearCacheBlobs() {
		this.app.cache.clearCache("blobs");
		populateCacheSizes();
	}
	
	/**
	 * Returning true lets the framework persist `newValue`; returning false rejects it. A false
	 * return for unchanged values means nothing is written and no server argument is recorded.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean bHandled = false;
		// Ignore values that did not change
		try{ if (preference.getSharedPreferences().getString(preference.getKey(), "").equals(newValue)) return false; } catch (Exception ignore) {}
		try{ if (newValue.equals(preference.getSharedPreferences().getBoolean(preference.getKey(), false))) return false; } catch (Exception ignore) {}
		
		if (preference.getKey().equals("theme")) {
			// Returns false so the framework never stores the theme itself; only the Yes button
			// writes it, sets result 50 and closes the screen.
			bHandled = false;
			final String newTheme = newValue.toString();
			
			ThemedDialog dialog = (ThemedDialog) this.onCreateDialog(DIALOG_THEME);
			if (dialog != null){
				dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.preferenceSetString("theme", newTheme);
						setResult(50);
						dialog.dismiss();
						finish();
					}
				});
				dialog.show();
			}
		} else if (preference.getKey().equals("displayName")) {
			// Each text field follows the same steps: queue the server argument, mirror it into
			// `bSettings` and mark the summary with a leading "* " as edited.
			bHandled = true;
			argsPersonal.put("dName", newValue.toString());
			app.bSettings.putString("dName", newValue.toString());
			preference.setSummary(String.format("* %s", newValue.toString()));
		} else if (preference.getKey().equals("firstName")) {
			bHandled = true;
			argsPersonal.put("fName", newValue.toString());
			app.bSettings.putString("fName", newValue.toString());
			preference.setSummary(String.format("* %s", newValue.toString()));
		} else if (preference.getKey().equals("lastName")) {
			bHandled = true;
			argsPersonal.put("lName", newValue.toString());
			app.bSettings.putString("lName", newValue.toString());
			preference.setSummary(String.format("* %s", newValue.toString()));
		} else if (preference.getKey().equals("language")) {
			bHandled = true;
			argsPersonal.put("lng", newValue.toString());
			// `bSettings` uses the key "lang" while the server argument uses "lng".
			app.bSettings.putString("lang", newValue.toString());
			preference.setSummary(String.format("* %s", newValue.toString()));
		} else if (preference.getKey().equals("region")) {
			bHandled = true;
			// The "none" label maps to an empty region, the reverse of `initPopulatePreferences`,
			// which turns an empty region into that label.
			if (newValue.equals(getString(R.string.regionNone))) {
				argsPersonal.put("reg", "");
				app.bSettings.putString("regn", "");
				preference.setSummary(String.format("* %s", newValue.toString()));
			} else {
				argsPersonal.put("reg", newValue
						.toString());
				app.bSettings.putString("regn", newValue.toString());
				// "* " is prepended to the format string itself, then the region and country fill
				// it.
				preference.setSummary(String.format("* " + getString(R.string.region), newValue.toString(), app.bSettings.getString("cntry")));
			}
		} else if (preference.getKey().equals("age")) {
			bHandled = true;
			argsPersonal.put("age", newValue.toString());
			app.bSettings.putString("age", newValue.toString());

			// The summary shows the label whose value matches the choice; if none matches, the
			// summary is left as it was.
			CharSequence values[] = ((ListPreference) preference).getEntryValues();
			CharSequence entries[] = ((ListPreference) preference).getEntries();
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(newValue.toString())) {
					preference.setSummary(String.format("* %s", entries[i]));
					break;
				}
			}
		} else if (preference.getKey().equals("gender")) {
			bHandled = true;
			argsPersonal.put("gender", newValue.toString());
			app.bSettings.putString("gender", newValue.toString());

			CharSequence values[] = ((ListPreference) preference).getEntryValues();
			CharSequence entries[] = ((ListPreference) preference).getEntries();
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(newValue.toString())) {
					preference.setSummary(String.format("* %s", entries[i]));
					break;
				}
			}
		} else if (preference.getKey().equals("email")) {
			bHandled = true;
			argsContact.put("email", newValue.toString());
			app.bSettings.putString("email", newValue.toString());
			preference.setSummary(String.format("* %s", newValue.toString()));
		} else if (preference.getKey().equals("homePhone")) {
			bHandled = true;
			argsContact.put("phome", newValue.toString());
			app.bSettings.putString("phome", newValue.toString());
			preference.setSummary(String.format("* %s", newValue.toString()));
		} else if (preference.getKey().equals("workPhone")) {
			bHandled = true;
			argsContact.put("pwork", newValue.toString());
			app.bSettings.putString("pwork", newValue.toString());
			preference.setSummary(String.format("* %s", newValue.toString()));
		} else if (preference.getKey().equals("autotips")) {
			bHandled = true;
			// Checkbox booleans are sent as "t" or "f".
			argsTips.put("val", newValue.equals(true) ? "t" : "f");
		} else if (preference.getKey().equals("imagedownloads")) {
			bHandled = true;
			argsLightMode.put("val", newValue.equals(true) ? "f" : "t");
		} else if (preference.getKey().equals("chatShowAvatars")) {
			bHandled = true;
			// Avatar mode is stored locally only; no server argument is queued.
			preference.setSummary(R.string.updated);
		} else if (preference.getKey().equals("chathistorylength")) {
			bHandled = true;
			argsHistory.put("len", newValue.toString());
			preference.setSummary(String.format("* %s", newValue.toString()));
		} else if (preference.getKey().equals("pollService")){
			bHandled = true;
			// "no" disables polling, "wifiOnly" enables it restricted to wifi, and any other value
			// enables it without the wifi restriction. For example, "wifiOnly" sends ED=true and
			// WIFIONLY=true.
			app.handlerService("ED", String.valueOf(!newValue.toString().equals("no")));
			app.handlerService("WIFIONLY", String.valueOf(newValue.toString().equals("wifiOnly")));
		} else if (preference.getKey().equals("allowPush")){
			bHandled = true;
			// Checking the box registers for push messages; unchecking deregisters.
			if(newValue.equals(true))	app.registerForC2DM();
			else						app.deregisterFromC2DM();
		} else if (preference.getKey().equals("swipeSensitivity")) {
			bHandled = true;
			try{
				// A non-numeric value leaves the swipe distance and summary unchanged, yet the
				// change is still reported as handled and persisted.
				cApplication.SWIPE_MIN_DISTANCE = Integer.parseInt(newValue.toString());
				preference.setSummary(newValue.toString());
			} catch(NumberFormatException ignore) {}
		} else if (preference.getKey().equals("soundChat")) {
			bHandled = true;
			app.handlerService("SOUND", newValue.toString());
		} else if (preference.getKey().equals("deviceContactName")) {
			bHandled = true;
			// Recomputes in-memory display names for every contact. Device name "Ann Lee" with
			// contact name "Ann" gives "Ann Lee", because it starts with the contact name; device
			// "Mum" with contact "Ann" gives "Mum (Ann)". Turning the option off restores the
			// contact names.
			ArrayList<Contact> contacts = app.getAllContacts();
			if (contacts != null) {
				for (Contact c : contacts) {
					if (newValue.equals(true)) {
						PhoneContact pc = app.getPhoneContact(c.contactNumber);
						// When enabling, contacts with no matching phone entry keep their current
						// display name.
						if (pc != null) {
							c.deviceID = pc.contactID;
							c.deviceName = pc.contactName;
							if (c.deviceName != null && !c.deviceName.equals("")) {
								if (c.deviceName.startsWith(c.contactName)) {
									c.displayName = c.deviceName;
								} else {
									c.displayName = String.format("%s (%s)", c.deviceName, c.contactName);
								}
							} else {
								c.displayName = c.contactName;
							}
						}
					} else {
						c.displayName = c.contactName;
					}
				}
			}
		}
		return bHandled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Also called directly by `handler` and `getSettings`, so the application is fetched here
		// if not yet set; unknown ids return null.
		if (app == null) app = (cApplication) getApplicationContext();
		if (app != null) {
			switch(id) {
				case(DIALOG_RESET):
					ThemedDialog dialogReset = new ThemedDialog(app, this);
					dialogReset.setMessage(R.string.dialogResetWarning);
					dialogReset.setIcon(R.drawable.dialog_alert);
					dialogReset.setTitle(R.string.dialogResetTitle);
			    	dialogReset.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
			    			// Result code 53 tells the caller that a full reset was confirmed.
			    			setResult(53);
			    			finish();
			    		}
			        });
			    	dialogReset.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
			    			dialog.dismiss();
			    		}
			        });
			    	return dialogReset;
				case (DIALOG_THEME):
					// Only the No button is added here; `onPreferenceChange` adds Yes, since it
					// needs the chosen theme.
					ThemedDialog dialogTheme = new ThemedDialog(app, this);
					dialogTheme.setMessage(R.string.dialogThemeWarning);
					dialogTheme.setIcon(R.drawable.dialog_alert);
					dialogTheme.setTitle(R.string.dialogThemeTitle);
					dialogTheme.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
			    			dialog.dismiss();
			    		}
			        });
					return dialogTheme;
				case (DIALOG_INIT):
					ThemedProgressDialog progressDialog = new ThemedProgressDialog(app, this);
					progressDialog.setMessage(R.string.settingsStrGetProfileInfo);
					// Not cancelable by default; `getSettings` makes it cancelable with its own
					// cancel handler.
					progressDialog.setCancelable(false);
					
					return progressDialog;
				case (DIALOG_INIT_FAILED):
					ThemedDialog errorDialog = new ThemedDialog(app, this);
					errorDialog.setIcon(R.drawable.dialog_error);
					errorDialog.setTitle(R.string.dialogErrorTitle);
					// Both OK and cancel close the activity, because there are no settings to edit
					// after a failed load.
					errorDialog.setPositiveButton(getString(R.string.dialogOKButton), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
							dialog.dismiss();
							finish();
						}
					});
					errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							finish();
						}
					});
					return errorDialog;
			}
		}
		return null;
	}
	
	private void getSettings() {
		// A null `bSettings` means the profile has not been loaded yet, so it is requested from
		// the server; otherwise the cached bundle is used.
		if (app.bSettings == null) {
			// Profile settings are not loaded yet, fetch them from the server
			final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(DIALOG_INIT);
			if (progress != null) {
				// Cancelling the progress dialog closes the screen with `RESULT_CANCELED`; the
				// pending request is not withdrawn.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				});
				progress.setCancelable(true);
				progress.show();
			}
			
			if (app != null && app.process != null) {
				HashMap<String, Object> args = new HashMap<String, Object>();
				app.process.AddProcess(C.ProfileService, C.Profile.GetSettings, args, new ProcessManager.ProcessListener() {
					@Override
					public void OnResponse(ProcessManager.ProcessResponseArgs args) {
						if (progress != null) progress.dismiss();
						HashMap<String, Object> rtn = args.getArgs();
						// A fresh bundle replaces any previous one. Every field is copied as text,
						// and `picguid` only when the response has it.
						Preferences.this.app.bSettings = new Bundle();
						Preferences.this.app.bSettings.putString("dName", rtn.get("dName").toString());
						Preferences.this.app.bSettings.putString("fName", rtn.get("fName").toString());
						Preferences.this.app.bSettings.putString("lName", rtn.get("lName").toString());
						Preferences.this.app.bSettings.putString("cntry", rtn.get("cntry").toString());
						Preferences.this.app.bSettings.putString("lang", rtn.get("lang").toString());
						Preferences.this.app.bSettings.putString("regn", rtn.get("regn").toString());
						Preferences.this.app.bSettings.putString("languageList", rtn.get("languageList").toString());
						Preferences.this.app.bSettings.putString("regions", rtn.get("regions").toString());
						Preferences.this.app.bSettings.putString("gender", rtn.get("gender").toString());
						Preferences.this.app.bSettings.putString("ageList", rtn.get("ageList").toString());
						Preferences.this.app.bSettings.putString("age", rtn.get("age").toString());
						Preferences.this.app.bSettings.putString("email", rtn.get("email").toString());
						Preferences.this.app.bSettings.putString("phome", rtn.get("phome").toString());
						Preferences.this.app.bSettings.putString("pwork", rtn.get("pwork").toString());
						if (rtn.get("picguid") != null) Preferences.this.app.bSettings.putString("picguid", rtn.get("picguid").toString());
						
						// Completion goes through `handler` rather than calling `init` here, so
						// the screen is built on the handler's thread.
						handler.sendEmptyMessage(DIALOG_INIT_SUCCESS);
					}
					@Override
					public void OnError(ProcessManager.ProcessErrorArgs args) {
						if (progress != null) progress.dismiss();
						
						Message msg = new Message();
						Bundle b = new Bundle();
						// The error text travels under "exception", which the handler reads when
						// building the failure message.
						b.putString("exception", args.getErrorMessage());
						msg.setData(b);
						msg.what = DIALOG_INIT_FAILED;
						handler.sendMessage(msg);
					}
				});
			} else {
				// Without a process manager the settings cannot be loaded, so the screen closes at
				// once.
				this.setResult(Activity.RESULT_CANCELED);
				finish();
			}
		} else {
			// Even the cached path goes through `handler`, so `init` runs after `onCreate` has
			// returned.
			handler.sendEmptyMessage(DIALOG_INIT_SUCCESS);
		}
	}
	/**
	 * Copies the loaded profile into shared preferences under the preference keys, so the inflated
	 * preferences show server values. An empty region is stored as the "none" label; `commit`
	 * writes synchronously before `init` reads.
	 */
	private void initPopulatePreferences() {
		if (app.bSettings == null){
			this.setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			SharedPreferences.Editor editor = this.app.preferences.edit();
			editor.putString("displayName", app.bSettings.getString("dName"));
			editor.putString("firstName", app.bSettings.getString("fName"));
			editor.putString("lastName", app.bSettings.getString("lName"));
			if (app.bSettings.getString("regn").length() == 0) {
				editor.putString("region", getString(R.string.regionNone));
			} else {
				editor.putString("region", app.bSettings.getString("regn"));
			}
			editor.putString("email", app.bSettings.getString("email"));
			editor.putString("homePhone", app.bSettings.getString("phome"));
			editor.putString("workPhone", app.bSettings.getString("pwork"));
			editor.putString("language", app.bSettings.getString("lang"));
			editor.putString("country", app.bSettings.getString("cntry"));
			editor.putString("age", app.bSettings.getString("age"));
			editor.putString("gender", app.bSettings.getString("gender"));
			editor.commit();
		}
	}
	
	/**
	 * Returns the stored string or, when it is empty and empty values are not allowed,
	 * `strDefault`. For example, an unset email with false gives the email hint text.
	 */
	private String getSummary(String key, String strDefault, boolean bAllowEmpty) {
		String ret = app.preferences.getString(key, "");
		if (ret.equals("") && !bAllowEmpty) ret = strDefault;
		return ret;
	}
}
