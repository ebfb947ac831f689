/*
 * Runs the app's startup screen: it checks that the app has an activity manager, shows a spinner
 * and toast, records the SIM country, then sends an init request to the server with device details
 * and any cached number and PIN. The response and error callbacks post message codes to a Handler,
 * which opens the login screen, finishes toward home, shows a version-upgrade dialog or shows a
 * connection-error dialog. The caller learns the outcome from result codes: 50 when there is no
 * activity manager, 51 to quit and 52 once authenticated. The country list and preferred country
 * taken from an unauthenticated response are kept in fields and reused each time the login screen
 * is opened.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.utils.DataMap;
import im.zing.utils.Handset;
import im.zing.utils.MD5;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedToast;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class Init extends cActivity {

	/**
	 * Created anew on each Login() call; the response handler later rewrites its text to a
	 * connected message, and it is cancelled on error or when login countries arrive.
	 */
	private ThemedToast initToast;
	/**
	 * These values are used as Handler message codes; ERROR_CONN_CHECK also serves as the dialog
	 * id passed to showDialog and onCreateDialog.
	 */
	private final int ERROR_CONN_CHECK = 0;
	private final int SUCCESS_LOGIN = 1;
	private final int SUCCESS_HOME = 2;
	private final int SUCCESS_VERSION = 3;
	private final int TOAST_CONNECTED = 4;

	/**
	 * Request code for the Login activity, matched in onActivityResult.
	 */
	private final int LOGIN = 96;

	/**
	 * Set only by an unauthenticated init response that carries both preferredCountry and
	 * countryList; while null, switchToLogin adds no country extras.
	 */
	private String loginPreferredCountry = null;
	private DataMap loginCountries = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init);
		// Without an activity manager the server is never contacted and the caller receives 50.
		if (app.activitymanager != null) {
			app.activitymanager.initActivity = this;
			ProgressBar spinner = (ProgressBar)findViewById(R.id.progressSpinner);
			spinner.setAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely));
			Login();
		} else {
			setResult(50);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// 51 is the quit code that every exit path in this class uses.
		setResult(51);
		super.onBackPressed();
	}

	public void onPause(){
		super.onPause();
	}

	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case (LOGIN):// LOGIN
				// 51 from the login screen is passed up so the app quits; for 52 the connection is
				// checked again rather than trusted; any other code leaves this screen open with
				// its spinner hidden.
				switch (resultCode) {
					case (51):
						setResult(51);
						finish();
						break;
					case (52):
						if (app.connection.isAuthenticated()) {//received login now forward user to home
							switchToHome();
						} else {//not logged in, show the login page again
							switchToLogin(loginCountries, loginPreferredCountry);
						}
				}
				break;
		}
	}

	/**
	 * Called from onCreate and again from the retry button of the connection-error dialog, so each
	 * call shows a fresh toast and sends a new init request.
	 */
	private void Login() {
		initToast = ThemedToast.makeText(this, getString(R.string.initMsg),
										 ThemedToast.LENGTH_LONG);
		initToast.show();
		setCountryCode();
		Startup();
	}

	private void Startup() {

		HashMap<String, Object> args = new HashMap<String, Object>();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		app.addLogItem("Screen size", String.format("%d x %d", dm.widthPixels,
													dm.heightPixels));

		app.addLogItem("Supported density", String.valueOf(dm.densityDpi));

		app.addLogItem("xDpi x yDpi", String.format("%3.2f x %3.2f", dm.xdpi,
													dm.ydpi));

		app.addLogItem("Detected vendor", Handset.getManufacturer());

		app.addLogItem("Detected platform", Handset.getPhonePlatform());

		args.put("man", Handset.getManufacturer());
		args.put("mod", Handset.getModel());
		// For example, a model reported as "X1" gives raw "Android/X1".
		args.put("raw", "Android" + "/" + Handset.getModel());
		args.put("imei", Handset.getIMEI(app));

		try {
			args.put(
					"cver",
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// When the package lookup fails, the server gets an empty version instead of having
			// the key left out.
			args.put("cver", "");
		}

		args.put("plt", "Android");

		final String number = getAuthenticationNumber();
		String pin = getAuthenticationPIN();

		// Credentials and screen size go only when both the cached number and PIN are non-empty,
		// so a partial cache behaves like no cache. Screen size is formatted like "480x800".
		if (number.equals("") == false && pin.equals("") == false) { // auto login parameters if configured
			args.put("num", number);
			args.put("pin", pin);
			args.put("scr", String.format("%dx%d", dm.widthPixels, dm.heightPixels));
			args.put("hst", "");
		}

		app.process.AddProcess(C.AdvancedService, C.Advanced.Init, args,
				new ProcessManager.ProcessListener() {
					@Override
					public void OnResponse(ProcessManager.ProcessResponseArgs args) {
						HashMap<String, Object> rtn = args.getArgs();
						boolean isUpgradeAvailable = false;
						boolean isUpgradeRequired = false;


						// Success is read from the connection state, not from the response map.
						// The TOAST_CONNECTED message is posted before the routing message, so the
						// connected toast appears before navigation.
						if (app.connection.isAuthenticated()) {//handle good authentication
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putString("number", number);
							msg.setData(b);
							msg.what = TOAST_CONNECTED;
							handler.sendMessage(msg);
							authenticationHelper(rtn);
						} else if (rtn.containsKey("preferredCountry") &&
									rtn.containsKey("countryList")) {
							initToast.cancel();
							loginPreferredCountry = rtn.get("preferredCountry").toString();
							loginCountries = (DataMap) rtn.get("countryList");
						}

						Bundle b = new Bundle();

						// The details text starts from a formatted header and adds one "-
						// description" line per entry in verUpdateDetail. The required flag counts
						// only if it is "true" in any case, so "TRUE" means required and "yes"
						// does not.
						if (rtn.containsKey("verUpdateInfo") == true) { //handle upgrade check
							isUpgradeAvailable = true;
							DataMap dmVerInfo = (DataMap)rtn.get("verUpdateInfo");
							DataMap dmVerDetail = (DataMap)rtn.get("verUpdateDetail");
							b.putString("version", dmVerInfo.item("version"));
							b.putString("description", dmVerInfo.item("description"));
							b.putString("required", dmVerInfo.item("required"));

							String strDetails = String.format(getString(R.string.versionUpgradeDetails), dmVerInfo.item("version"));

							for (int i=0; i<dmVerDetail.count(); i++) {
								strDetails += "\n- " + dmVerDetail.item(i, "description");
							}

							b.putString("details", strDetails);
							isUpgradeRequired = b.getString("required").toLowerCase().equals("true") ? true : false;
						}

						// A required upgrade always prompts. An optional one prompts unless the
						// stored checkUpdateVer equals this version (case-insensitive), in which
						// case it routes on as if no upgrade existed. A stored older version
						// prompts again.
						if (isUpgradeRequired == true) {//user upgrade required ... ignore dontask settings
							Message msg = new Message();
							msg.setData(b);
							msg.what = SUCCESS_VERSION;
							handler.sendMessage(msg);
						} else if (isUpgradeAvailable == true) {//upgrade is available
							if (app.preferences.getString("checkUpdateVer", null) == null) {//show upgrade with ask always
								Message msg = new Message();
								msg.setData(b);
								msg.what = SUCCESS_VERSION;
								handler.sendMessage(msg);
							} else if (app.preferences.getString("checkUpdateVer","").toLowerCase().equals(b.getString("version").toLowerCase())) {//see if user already declined this version
								if (app.connection.isAuthenticated()) {//check for successful login
									handler.sendEmptyMessage(SUCCESS_HOME);
								} else {
									handler.sendEmptyMessage(SUCCESS_LOGIN);
								}
							} else {//user declined an older version, ask again for this one
								Message msg = new Message();
								msg.setData(b);
								msg.what = SUCCESS_VERSION;
								handler.sendMessage(msg);
							}
						} else {//user doesn't need to upgrade
							if (app.connection.isAuthenticated()) {//check for successful login
								handler.sendEmptyMessage(SUCCESS_HOME);
							} else {
								handler.sendEmptyMessage(SUCCESS_LOGIN);
							}
						}

					}

					@Override
					public void OnError(ProcessManager.ProcessErrorArgs args) {
						initToast.cancel();
						// Error code "100" discards the cached PIN, so the next start cannot
						// auto-login, and opens the login screen. Any other error offers the retry
						// dialog.
						if (args.getErrorCode().equals("100")) {
							app.preferenceRemoveSetting("loginPIN");
							handler.sendEmptyMessage(SUCCESS_LOGIN); //forward to login
						} else {
							handler.sendEmptyMessage(ERROR_CONN_CHECK);
						}
					}
				}

		);
	}

	/**
	 * Copies account settings from an authenticated init response into app state. Most keys are
	 * applied only when present, so earlier values survive. List.Contacts and List.Groups are read
	 * unconditionally and may pass null when absent.
	 */
	public void authenticationHelper(HashMap<String, Object> rtn) {

		// ED is true unless pollService is "no". WIFIONLY is true when pollService is "wifiOnly"
		// or unset. For example, pollService "yes" gives ED "true" and WIFIONLY "false", while an
		// unset value gives both "true".
		app.handlerService("ED",
						   String.valueOf(!app.preferences.getString(
									"pollService",
									"yes").equals(
										"no")));
		app.handlerService("WIFIONLY",
						   String.valueOf(app.preferences.getString(
										"pollService",
										"wifiOnly").equals(
										"wifiOnly")));

		if (rtn.containsKey("Settings.CountryCode")) {
			app.strCountryCodeAccount = rtn.get("Settings.CountryCode").toString();
		}

		if (rtn.containsKey("Settings.RegexSplit")) {
			// Empty regex strings are ignored, keeping whatever local patterns were already set.
			if (rtn.get("Settings.RegexSplit").toString().length() > 0) {
				app.sRegexSplitLocal = rtn.get("Settings.RegexSplit").toString();
			}
		}

		if (rtn.containsKey("Settings.RegexMerge")) {
			if (rtn.get("Settings.RegexMerge").toString().length() > 0) {
				app.sRegexMergeLocal = rtn.get("Settings.RegexMerge").toString();
			}
		}

		if (rtn.containsKey("Settings.DialCode")) {
			app.sRegexDialCode = rtn.get("Settings.DialCode").toString();
		}

		app.addContacts((DataMap)rtn.get("List.Contacts"));

		app.dmGroups = (DataMap)rtn.get("List.Groups");

		if (rtn.containsKey("Web.Zone")) {
			app.sZoneURL = rtn.get("Web.Zone").toString();
		}

		if (rtn.containsKey("Web.FindContact")) {
			// The trailing "%s" leaves a format placeholder for the contact to look up. Without
			// the key, a resource URL is used instead.
			app.sContactURL = rtn.get("Web.FindContact").toString() + "%s";
		} else {
			app.sContactURL = getString(R.string.findContactURL);
		}

		if (rtn.containsKey("Feature.ZoneBrowse")) {
			app.bBrowseZonesEnabled = rtn.get("Feature.ZoneBrowse").toString().toLowerCase().equals("true") ? true : false;
		}

		if (rtn.containsKey("List.Zones")) {
			app.dmZones = (DataMap)rtn.get("List.Zones");
		}

		if (rtn.containsKey("Zones.Invites")) {
			// A non-numeric value makes parseInt throw NumberFormatException here.
			app.iZoneInvites  =Integer.parseInt(rtn.get("Zones.Invites").toString());
		}

		if (rtn.containsKey("User.CacheGUID")) {
			app.strOwnPicGUID = rtn.get("User.CacheGUID").toString().toUpperCase();
		}

		if (rtn.containsKey("User.Nick")) {
			app.strOwnNick = rtn.get("User.Nick").toString();
		}

		if (rtn.containsKey("User.Status")) {
			app.strOwnStatus = rtn.get("User.Status").toString();
			// The status is also persisted, so it is available from preferences outside this
			// response.
			app.preferenceSetString("statusMessage", app.strOwnStatus);
		}

		// Only the exact lowercase "true" enables SMS invites, unlike Feature.ZoneBrowse, which
		// ignores case.
		if (rtn.containsKey("Feature.ContactSMS")) {
			if(rtn.get("Feature.ContactSMS").toString().equals("true"))
				app.bInviteSMS = true;
			else
				app.bInviteSMS = false;
		}
	}

	/**
	 * A cached value shorter than 32 characters is treated as a plain PIN. It is replaced by its
	 * MD5 hex and written back, so later calls return the stored hash unchanged. Values of 32 or
	 * more characters are returned as they are. If hashing throws UnsupportedEncodingException,
	 * the plain value is returned. A missing PIN yields "".
	 */
	public String getAuthenticationPIN() {
		String strCachedPIN = app.preferences.getString("loginPIN", null);
		if (strCachedPIN != null) {

			if (strCachedPIN.length() < 32) {//md5 cached pin
				try {
					MD5 md5 = new MD5();
					md5.Update(strCachedPIN, null);
					strCachedPIN = md5.asHex();
					app.preferenceSetString("loginPIN", strCachedPIN);
				} catch (UnsupportedEncodingException e) {}
			}
		}

		return (strCachedPIN == null ? "" : strCachedPIN);
	}

	public String getAuthenticationNumber() {
		return app.preferences.getString("loginNumber", "");
	}

	/**
	 * The Handler is created during construction on the activity's thread and binds to that
	 * thread's looper, so the process callbacks reach the UI through it.
	 */
	final Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			Bundle b = msg.getData();

			switch (msg.what) {
				case (ERROR_CONN_CHECK):
					// If showing the dialog throws, the activity quits with 51 rather than staying
					// on the spinner.
					try {
						showDialog(ERROR_CONN_CHECK);
					} catch (Exception ex) {
						setResult(51);
						finish();
					}
					break;
				case (SUCCESS_LOGIN):
					switchToLogin(loginCountries, loginPreferredCountry);
					break;
				case (SUCCESS_HOME):
					switchToHome();
					break;
				case (SUCCESS_VERSION):
					// The required flag travels as a string in the Bundle and is parsed again with
					// the same case-insensitive "true" test.
					switchToVersionUpgrade(b.getString("version"),
										   b.getString("description"),
										   b.getString("required").toLowerCase().equals("true") ? true : false,
										   b.getString("details"));
					break;
				case (TOAST_CONNECTED):
					// Only messages carrying a number update the toast.
					if (b.containsKey("number")) {
						initToast.setText(getString(R.string.initMsgSuccessful) + " " + b.getString("number"));
						initToast.show();
					}
					break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only ERROR_CONN_CHECK builds a dialog; any other id returns null.
		super.onCreateDialog(id);

		Dialog dialog;
		final ThemedDialog alert;

		switch (id) {
			case (ERROR_CONN_CHECK):
				alert = new ThemedDialog(app,this);
				alert.setMessage(R.string.initConnectivityErrorMsg);
				// Not cancelable, so back cannot dismiss it and the user must retry or quit.
				alert.setCancelable(false);
				alert.setIcon(R.drawable.dialog_error);
				alert.setTitle(R.string.dialogErrorTitle);
				alert.setPositiveButton(
					getString(R.string.dialogYesButton),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Retry stops and restarts the connection before Login() resends the
							// init request.
							app.connection.Stop(20005);
							app.connection.Start(20004);
							Login();
						}
					}
				);
				alert.setNegativeButton(
					getString(R.string.dialogNoButton),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setResult(51);
							finish();
						}
					}
				);
				dialog = alert;
				break;
			default:
				dialog = null;
		}

		return dialog;
	}

	/**
	 * 52 tells the caller that authentication succeeded.
	 */
	private void switchToHome() {
		ProgressBar spinner = (ProgressBar)findViewById(R.id.progressSpinner);
		spinner.setVisibility(View.GONE);
		setResult(52);
		finish();
	}

	/**
	 * Country extras are added only when both values are non-null. The list is passed as its
	 * toString form.
	 */
	public void switchToLogin(DataMap dmCountryList, String strPreferredCountry) {
		Intent i = new Intent(this, Login.class);
		if (dmCountryList != null && strPreferredCountry != null) {
			i.putExtra("CountryList", dmCountryList.toString());
			i.putExtra("CountryPreferred", strPreferredCountry);
		}
		ProgressBar spinner = (ProgressBar)findViewById(R.id.progressSpinner);
		spinner.setVisibility(View.GONE);
		this.startActivityForResult(i, LOGIN);
	}

	/**
	 * Builds the upgrade prompt. In every path a required upgrade ends with result 51, after
	 * optionally opening the update URL. An optional one continues to home or login, depending on
	 * the connection state.
	 */
	public void switchToVersionUpgrade (String version, String description, final boolean required, final String versiondetail) {

		PackageInfo packageInfo=null;
		String versionName = "NA";

		try {//get version name of the installed app
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}


		ThemedDialog dialog = new ThemedDialog(app, this);
		dialog.setIcon(R.drawable.dialog_info);
		dialog.setTitle(R.string.txtVersionUpdateTitle);

		// A final copy is kept for the checkbox listener, which stores it as the declined version.
		final String strVersion = version;

		//use custom layout
		View v = View.inflate(new ContextThemeWrapper( this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog") ), R.layout.versionupdate, null);

		TextView txtVersion = (TextView)v.findViewById(R.id.txtVersion);
		txtVersion.setText(String.format("%s %s, %s %s",
								   getString(R.string.txtVersionUpdateInfoCurrent),
								   versionName,
								   getString(R.string.txtVersionUpdateInfoNew),
								   version));

		TextView txtInfo = (TextView)v.findViewById(R.id.txtInfo);
		txtInfo.setAutoLinkMask(Linkify.WEB_URLS);
		txtInfo.setText(required ? R.string.txtVersionUpdateInfoRequired : R.string.txtVersionUpdateInfoNotRequired);

		CheckBox chkDontAsk = (CheckBox)v.findViewById(R.id.chkDontAsk);
		chkDontAsk.setChecked(false);
		// The "don't ask" box is hidden for required upgrades. Checking it stores this version,
		// which the init response handler compares against to skip later prompts for the same
		// version; unchecking it removes the setting.
		chkDontAsk.setVisibility(required ? View.GONE : View.VISIBLE);
		chkDontAsk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					app.preferenceSetString("checkUpdateVer", strVersion);
				} else {
					app.preferenceRemoveSetting("checkUpdateVer");
				}
			}
		});

		dialog.setContentView(v);
		// Back acts like the continue button: quit when required, otherwise route by
		// authentication.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { //back button functions same as dismiss
			public void onCancel(DialogInterface dialog) {
				if (required) { //if upgrade required close app
					setResult(51);
					finish();
				} else if (app.connection.isAuthenticated()) {
					switchToHome();
				} else {
					switchToLogin(loginCountries, loginPreferredCountry);
				}
			}
		});

		// "View details" opens a second dialog. Its close button routes like continue, and its
		// download button opens the update URL and quits with 51, whether or not the upgrade is
		// required.
		dialog.setPositiveButton(getString(R.string.ViewDetails), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ThemedDialog dlg = new ThemedDialog(app, Init.this);
				dlg.setTitle(R.string.VersionUpdateDetailsTitle);
				dlg.setIcon(R.drawable.dialog_info);
				dlg.setMessage(versiondetail);
				dlg.setPositiveButton(getString(R.string.dialogCloseButton), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (required) {
							setResult(51);
							finish();
						} else if (app.connection.isAuthenticated()) {
							switchToHome();
						} else {
							switchToLogin(loginCountries, loginPreferredCountry);
						}
					}
				});
				dlg.setNegativeButton(getString(R.string.downloadNow), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.updateURL))));
						setResult(51);
						finish();
					}
				});
				dlg.show();
			}
		});


		// The label and action depend on required: download and quit when required, otherwise
		// continue.
		dialog.setNegativeButton(required ? getString(R.string.downloadNow) : getString(R.string.dialogContinueButton), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (required) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.updateURL))));
						setResult(51);
						finish();
					} else if (app.connection.isAuthenticated()) {
						switchToHome();
					} else {
						switchToLogin(loginCountries, loginPreferredCountry);
					}
			}
		});

		dialog.show();
	}

	/**
	 * Stores the SIM's country ISO code in strCountryCode, separate from strCountryCodeAccount,
	 * which authenticationHelper sets from the server response.
	 */
	private void setCountryCode() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		app.strCountryCode = mTelephonyMgr.getSimCountryIso();
	}
}
