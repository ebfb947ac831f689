/*
 * Runs a two-step phone sign-in: the user picks a country and enters a number, which is registered
 * with a remote service, and then enters a numeric PIN or has one read from an incoming SMS so it
 * can be verified. Each request goes through app.process, and its listener callbacks never touch
 * views directly. Instead they post to handler a message whose what code and Bundle keys choose
 * the UI reaction. Progress is kept in the preferences loginNumber, loginCountry, loginName and
 * loginPIN, which onResume reads to choose between the number form and an immediate PIN check. The
 * activity finishes with result 51 on back or 52 on success.
 */
package im.zing.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.cApplication;
import im.zing.comms.C;
import im.zing.comms.ProcessManager.ProcessErrorArgs;
import im.zing.comms.ProcessManager.ProcessListener;
import im.zing.comms.ProcessManager.ProcessResponseArgs;
import im.zing.utils.DataMap;
import im.zing.utils.Handset;
import im.zing.utils.MD5;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedToast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Login extends cActivity {
	
	/**
	 * Message codes understood by handler. ERROR_DIALOG is also the id that onCreateDialog builds
	 * a dialog for.
	 */
	private final int ERROR_DIALOG = 0;
	private final int ERROR_TOAST = 1;
	private final int SUCCESS_GOTO_HOME = 2;
	private final int SUCCESS_GOTO_PIN = 3;
	private final int REFRESH_COUNTRIES = 4;
	private final int START_TIMER = 5;
	private final int CREATE_SHORTCUT = 6;
	
	/**
	 * Built on the first ERROR_DIALOG message and reused afterwards, so later errors only replace
	 * its message text.
	 */
	private AlertDialog errorDialog = null;

	/**
	 * Countries shown in the picker. It stays null until filled from the CountryList extra or by
	 * getCountries, and setupFormNumber starts a fetch only while it is null.
	 */
	private ArrayList<Country> alCountries = null;
	/**
	 * Country name shown in the country field. A list entry whose code matches app.strCountryCode
	 * overrides any value taken from the extras or the server.
	 */
	private String strPreferredCountry = null;
	/**
	 * Single toast reused by setToast, so a new message replaces the text of the one already
	 * showing instead of stacking.
	 */
	private ThemedToast registerToast = null;

	/**
	 * Created on START_TIMER to show the delayed-SMS hint after 10 seconds. onDestroy cancels it.
	 */
	private Timer pinTimer = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("CountryPreferred"))
			strPreferredCountry = extras.getString("CountryPreferred");
		if (extras != null && extras.containsKey("CountryList")) {
			// Each DataMap row becomes one Country built from its CountryCode and Name columns. A
			// row with code "de" matches app.strCountryCode "DE" because both sides are
			// upper-cased, and that row's Name then becomes the preferred country.
			DataMap dmCountries = new DataMap(extras.getString("CountryList"));
			alCountries = new ArrayList<Country>();
			for (int i = 0; i < dmCountries.count(); i++) {
				Country c = new Country(dmCountries.item(i, "CountryCode"), dmCountries.item(i, "Name"));
				alCountries.add(c);
				if (c.code.toUpperCase(Locale.ENGLISH).equals(app.strCountryCode.toUpperCase()))
					strPreferredCountry = c.name;
			}
		}
		// Registered here and unregistered in onDestroy, so incoming SMS messages are watched for
		// the whole life of the activity, whichever form is showing.
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops a pending delayed-SMS hint from reaching the handler after
		// the activity is gone.
		unregisterReceiver(smsReceiver);
		if (pinTimer != null)
			pinTimer.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fills app from the application context when it is still null, because the checks below
		// read its preferences.
		if (app == null)
			app = (cApplication) getApplicationContext();
		// Number, country and stored PIN must all be non-empty to skip straight to verification.
		// If any one of them is empty, the number form is shown again.
		if (app.preferences.getString("loginNumber", "").equals("") || app.preferences.getString("loginCountry", "").equals("") ||
			app.preferences.getString("loginPIN", "").equals("")
		) {
			setupFormNumber();
		} else {
			setToast(getString(R.string.verifyingPIN), ThemedToast.LENGTH_LONG);
			findViewById(R.id.progressSpinnerPIN).setVisibility(View.VISIBLE);
			// RegisterPIN sends the PIN returned by initActivity.getAuthenticationPIN, not the
			// text of the PIN field.
			RegisterPIN();
		}
	}

	private void setupFormNumber() {
		findViewById(R.id.progressSpinnerNumber).setVisibility(View.GONE);
		LinearLayout ll = (LinearLayout)findViewById(R.id.llLoginPIN);
		ll.setVisibility(View.GONE);
		ll = (LinearLayout)findViewById(R.id.llLoginNumber);
		ll.setVisibility(View.VISIBLE);
		// Prefill order: the saved loginNumber first, then the handset's own number only when the
		// saved one is blank.
		EditText edt = (EditText)findViewById(R.id.txtPhoneNumber);
		edt.setText(app.preferences.getString("loginNumber", ""));
		if (edt.getText().toString().trim().length() == 0) {
			String phn = Handset.getPhoneNumber(app);
			if (phn != null)
				edt.setText(phn.trim());
		}
		edt.setHint(Handset.getExampleNumber(app));
		edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Button btn = (Button)findViewById(R.id.btnNext);
				// Next is enabled from 8 characters on. For example "+4412345" (8 characters)
				// enables it and "+441234" does not.
				btn.setEnabled(s.length() >= 8);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				int length = text.length();
				if (length > 0) {
					// Allows one optional leading plus followed by digits only. When the text
					// breaks this rule, only its last character is removed: typing "a" after "+44"
					// gives "+44a", which fails the pattern and is cut back to "+44".
					if (!text.matches("^[\\+]?[\\d]*$"))
						s.delete(length-1, length);
				}
			}
		});
		// If the reply has not arrived by the time getCountries returns, alCountries is still null
		// here. populateCountries then runs later from the REFRESH_COUNTRIES message instead.
		if (alCountries == null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					getCountries();
					if (alCountries != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								populateCountries();
							}
						});
					}
				}
			});
			t.setDaemon(true);
			t.start();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					populateCountries();
				}
			});
		}
		// The shortcut checkbox is shown only until a shortcut has been recorded as created once.
		if (app.preferences.getBoolean("homeShortcutCreated", false))
			findViewById(R.id.chkShortcut).setVisibility(View.GONE);
		else
			findViewById(R.id.chkShortcut).setVisibility(View.VISIBLE);
		Button btn = (Button)findViewById(R.id.btnNext);
		// The initial state uses a looser rule: any prefilled text enables Next until the first
		// edit applies the 8-character limit.
		btn.setEnabled(edt.getText().length()>0);
		btn.setText(R.string.loginBtnNext);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edt = (EditText)findViewById(R.id.txtPhoneNumber);
				// Number and displayed country name are saved before the request because
				// RegisterNumber reads both back from preferences.
				app.preferenceSetString("loginNumber", edt.getText().toString());
				TextView spn = (TextView)findViewById(R.id.spinRegisterCountry);
				app.preferenceSetString("loginCountry", spn.getText().toString());
				((Button)v).setEnabled(false);
				((Button)v).setText(R.string.loginVerifyNumber);
				setToast(getString(R.string.loginVerifyNumber), ThemedToast.LENGTH_LONG);
				InputMethodManager ipm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				ipm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
				// The spinner and the disabled button stay as they are until a handler message
				// hides or restores them.
				findViewById(R.id.progressSpinnerNumber).setVisibility(View.VISIBLE);
				RegisterNumber();
			}
		});
	}

	private void setupFormPIN() {
		// The spinner is hidden only when no delayed-SMS timer has been created, so the wait after
		// a new registration keeps it visible.
		if (pinTimer == null)
			findViewById(R.id.progressSpinnerPIN).setVisibility(View.GONE);
		LinearLayout ll = (LinearLayout)findViewById(R.id.llLoginNumber);
		ll.setVisibility(View.GONE);
		ll = (LinearLayout)findViewById(R.id.llLoginPIN);
		ll.setVisibility(View.VISIBLE);
		// The name field appears only when no name is stored. RegisterNumber clears loginName
		// first and restores it only when the server returns Register.Name.
		if (app.preferences.getString("loginName", "").equals("")) {
			LinearLayout llName = (LinearLayout)findViewById(R.id.llLoginName);
			llName.setVisibility(View.VISIBLE);
			EditText txtLoginName = (EditText)findViewById(R.id.txtLoginName);
			txtLoginName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					EditText txtPIN = (EditText)findViewById(R.id.txtPIN);
					Button btn = (Button)findViewById(R.id.btnSignIn2);
					// Every keystroke saves the name at once. Sign-in needs a name of at least 2
					// characters and a PIN of at least 4.
					btn.setEnabled(s.length() >= 2 && txtPIN.getText().length() >= 4);
					app.preferenceSetString("loginName", s.toString());
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} else {
			LinearLayout llName = (LinearLayout)findViewById(R.id.llLoginName);
			llName.setVisibility(View.GONE);
		}
		EditText txtPIN = (EditText)findViewById(R.id.txtPIN);
		txtPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// A PIN already stored, for example by the SMS receiver, is prefilled into the masked
		// field.
		if (!app.preferences.getString("loginPIN", "").equals(""))
			txtPIN.setText(app.preferences.getString("loginPIN", ""));
		if (!app.preferences.getString("loginName", "").equals(""))
			txtPIN.setHint(R.string.PINhintExisting);
		txtPIN.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Button btn = (Button)findViewById(R.id.btnSignIn2);
				EditText txtName = (EditText)findViewById(R.id.txtLoginName);
				String strName = app.preferences.getString("loginName", "");
				// Sign-in needs a PIN of at least four digits, plus either a stored name or a
				// typed one of two or more characters. For example "123" keeps the button disabled
				// and "1234" with a stored name enables it.
				btn.setEnabled(s.toString().matches("^[\\d]{4,}$") && (!strName.equals("") || txtName.getText().length() >= 2));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				int length = text.length();
				if (length > 0) {
					// Digits only: a trailing non-digit is removed as soon as it is typed.
					if (!text.matches("^[\\d]+$"))
						s.delete(length-1, length);
				}
			}
		});
		Button btn = (Button)findViewById(R.id.btnSignIn2);
		btn.setText(R.string.loginBtnSignIn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText txtPIN = (EditText)findViewById(R.id.txtPIN);
				// The typed PIN is stored as its MD5 hex string, replacing any plain value. If the
				// encoding fails, the preference keeps its earlier value and verification still
				// goes ahead.
				String loginPIN = txtPIN.getText().toString();
				try {
					MD5 md5 = new MD5();
					md5.Update(loginPIN, null);
					loginPIN = md5.asHex();
					app.preferenceSetString("loginPIN", loginPIN);
				} catch (UnsupportedEncodingException uee) { }
				EditText txtName = (EditText)findViewById(R.id.txtLoginName);
				if (txtName.getText().length() > 0)
					app.preferenceSetString("loginName", txtName.getText().toString());
				setToast(getString(R.string.loginVerifyPIN), ThemedToast.LENGTH_LONG);
				Button btn = (Button)findViewById(R.id.btnSignIn2);
				btn.setEnabled(false);
				btn.setText(R.string.loginVerifyPIN);
				InputMethodManager ipm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden using the name field's window token, which belongs to the
				// same window as the PIN field.
				ipm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
				findViewById(R.id.progressSpinnerPIN).setVisibility(View.VISIBLE);
				RegisterPIN();
			}
		});
		Button btnTryAgain = (Button)findViewById(R.id.btnTryAgain);
		btnTryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setupFormNumber();
			}
		});
		Button btnResendPIN = (Button)findViewById(R.id.btnResendPIN);
		btnResendPIN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the service to send the PIN again. A reply with PIN.DisplayMessage becomes
				// a pinResend toast that disables the resend button. Any other reply opens the
				// error dialog, with PIN.ErrorMessage appended when present, and otherwise shows
				// the generic try-again text.
				HashMap<String, Object> args = new HashMap<String, Object>();
				args.put("num", app.preferences.getString("loginNumber", ""));
				app.process.AddProcess(C.AdvancedService, C.Advanced.RegisterResendPIN, args, new ProcessListener() {
					@Override
					public void OnResponse(ProcessResponseArgs args) {
						HashMap<String, Object> rtn = args.getArgs();
						Message msg = new Message();
						Bundle b = new Bundle();
						if (rtn.get("PIN.DisplayMessage") != null) {
							b.putString("pinResend", getString(R.string.resendingPIN));
							msg.what = ERROR_TOAST;
						} else {
							if (rtn.get("PIN.ErrorMessage") != null)
								b.putString("exception", String.format("%s\n%s", getString(R.string.forgotpinSendError), rtn.get("PIN.ErrorMessage").toString()));
							msg.what = ERROR_DIALOG;
						}
						msg.setData(b);
						handler.sendMessage(msg);
					}
					@Override
					public void OnError(ProcessErrorArgs args) {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("exception", String.format("%s\n%s", getString(R.string.forgotpinSendError), args.getErrorMessage()));
						msg.setData(b);
						msg.what = ERROR_DIALOG;
						handler.sendMessage(msg);
					}
				});
			}
		});
	}

	/**
	 * Creates the toast on first use and afterwards only updates its text and duration before
	 * showing it again.
	 */
	public void setToast(String message, int duration) {
		if (registerToast == null) {
			registerToast = ThemedToast.makeText(this, message, duration);
			registerToast.show();
		} else {
			registerToast.setText(message);
			registerToast.setDuration(duration);
			registerToast.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Result 51 marks leaving by back, as distinct from 52, which switchToHome sets on
		// success.
		setResult(51);
		this.finish();
	}

	/**
	 * Builds a dialog listing alCountries and makes the country field open it. Picking a row sets
	 * the field text, strPreferredCountry and app.strCountryCode, then refreshes the
	 * example-number hint for the new country.
	 */
	private void populateCountries() {
		final TextView spinCountries = (TextView)findViewById(R.id.spinRegisterCountry);
		final CountryAdapter adapter = new CountryAdapter(this, R.layout.simple_spinner_item, alCountries);
		// An empty preferred name leaves the field's current text unchanged.
		if (strPreferredCountry.length() > 0)
			spinCountries.setText(strPreferredCountry);
		final ListView lv = new ListView(this);
		final ThemedDialog countryDialog = new ThemedDialog(app, this, R.style.zing_dialog);
		countryDialog.setTitle(R.string.registerSpinCountryHint);
		countryDialog.setIcon(R.drawable.dialog_info);
		lv.setAdapter(adapter);
		lv.setDivider(getResources().getDrawable(R.drawable.zing_list_divider));
		lv.setDividerHeight(1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				spinCountries.setText(alCountries.get(position).name);
				strPreferredCountry = alCountries.get(position).name;
				app.strCountryCode = alCountries.get(position).code;
				EditText edt = (EditText)findViewById(R.id.txtPhoneNumber);
				edt.setHint(Handset.getExampleNumber(app));
				countryDialog.dismiss();
			}
		});
		countryDialog.setContentView(lv, true);
		spinCountries.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countryDialog.show();
			}
		});
	}

	/**
	 * Serves rows straight from the list it was given, and each row's id is its position.
	 */
	private class CountryAdapter extends ArrayAdapter<Country> {
		private ArrayList<Country> items;

		public CountryAdapter(Context context, int textViewResourceId, ArrayList<Country> alCountries) {
			super(context, textViewResourceId, alCountries);
			this.items = alCountries;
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
		public Country getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getPosition(Country item) {
			// Country does not override equals, so indexOf finds only the same instance, not an
			// equal name and code.
			return items.indexOf(item);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// New rows are inflated under the dialog theme so they match the picker's style. A
				// recycled convertView is reused as it is.
				v = View.inflate(new ContextThemeWrapper(Login.this, R.style.zing_dialog), R.layout.simple_spinner_item, null);
			}
			if (items != null) {
				Country c = items.get(position);
				if (c != null) {
					TextView tt = (TextView)v.findViewById(android.R.id.text1);
					if (tt != null) {
						tt.setText(c.name);
					}
				}
			}
			return v;
		}
	}

	/**
	 * Plain pair of country code and display name. Note that the constructor takes the code first.
	 */
	private class Country {
		public String name;
		public String code;
		
		public Country(String code, String name) {
			this.code = code;
			this.name = name;
		}
	}

	/**
	 * Builds a dialog only for ERROR_DIALOG and returns null for any other id. The dialog cannot
	 * be cancelled, and its OK button re-enables and relabels the sign-in button.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		AlertDialog d = null;
		switch (id) {
		case ERROR_DIALOG:
			d = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setIcon(R.drawable.dialog_error)
				.setTitle(getString(R.string.dialogErrorTitle))
				.setNeutralButton(getString(R.string.dialogOKButton), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Button btn = (Button)findViewById(R.id.btnSignIn2);
						btn.setEnabled(true);
						btn.setText(R.string.loginBtnSignIn);
						dialog.dismiss();
					}
				}).create();
			break;
		}
		return d;
	}

	/**
	 * A reply with countryList rebuilds alCountries and posts REFRESH_COUNTRIES. A reply without
	 * it posts a numberError toast instead. A failed request opens the error dialog.
	 */
	private void getCountries() {
		HashMap<String, Object> args = new HashMap<String, Object>();
		app.process.AddProcess(C.AdvancedService, C.Advanced.GetRegisterCountries, args, new ProcessListener() {
			@Override
			public void OnResponse(ProcessResponseArgs args) {
				HashMap<String, Object> rtn = args.getArgs();
				DataMap dmCountries = null;
				if (rtn.get("countryList") != null) {
					dmCountries = (DataMap)rtn.get("countryList");
				} else {
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("numberError", getString(R.string.errorTryAgainLater));
					msg.setData(b);
					msg.what = ERROR_TOAST;
					handler.sendMessage(msg);
				}
				// Set even when no list came back: it uses the server's preferredCountry or an
				// empty string. A matching country code in the list then overrides it.
				strPreferredCountry = rtn.get("preferredCountry") != null ? rtn.get("preferredCountry").toString() : "";
				if (dmCountries != null) {
					alCountries = new ArrayList<Country>();
					for (int i = 0; i < dmCountries.count(); i++) {
						Country c = new Country(dmCountries.item(i, "CountryCode"), dmCountries.item(i, "Name"));
						alCountries.add(c);
						if (c.code.toUpperCase().equals(app.strCountryCode.toUpperCase()))
							strPreferredCountry = c.name;
					}
					handler.sendEmptyMessage(REFRESH_COUNTRIES);
				}
			}
			@Override
			public void OnError(ProcessErrorArgs args) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("exception", args.getErrorMessage());
				msg.setData(b);
				msg.what = ERROR_DIALOG;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Clears loginName so the PIN form asks for a name unless the server supplies one. It then
	 * sends the stored number and country name, the screen size such as "720x1280", handset
	 * details, and the app version, which is empty when the package lookup fails.
	 */
	private void RegisterNumber() {
		app.preferenceSetString("loginName", "");
		HashMap<String, Object> args = new HashMap<String, Object>();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		args.put("num", app.preferences.getString("loginNumber", ""));
		args.put("cnt", app.preferences.getString("loginCountry", ""));
		args.put("scr", String.format("%dx%d", dm.widthPixels, dm.heightPixels));
		args.put("man", Handset.getManufacturer());
		args.put("mod", Handset.getModel());
		args.put("raw", "Android/" + Handset.getModel());
		args.put("imei", Handset.getIMEI(app));
		try {
			args.put("cver", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException nnfe) {
			args.put("cver", "");
		}
		args.put("plt", "Android");
		args.put("hst", "");
		app.process.AddProcess(C.AdvancedService, C.Advanced.RegisterNumber, args, new ProcessListener() {
			@Override
			public void OnResponse(ProcessResponseArgs args) {
				// Reply values are stored before any check, then START_TIMER is posted if
				// Register.New is present. Register.Error takes priority over everything else;
				// without it, CREATE_SHORTCUT is posted, followed by home when the connection is
				// authenticated, or the PIN form otherwise.
				HashMap<String, Object> rtn = args.getArgs();
				if (rtn.containsKey("Register.Number"))
					app.preferenceSetString("loginNumber", rtn.get("Register.Number").toString());
				if (rtn.containsKey("Register.Name"))
					app.preferenceSetString("loginName", rtn.get("Register.Name").toString());
				if (rtn.containsKey("Register.PIN"))
					app.preferenceSetString("loginPIN", rtn.get("Register.PIN").toString());
				// Terms are stored, or removed when absent, so a value from an earlier
				// registration does not linger.
				if (rtn.containsKey("Register.Terms"))
					app.preferenceSetString("loginTerms", rtn.get("Register.Terms").toString());
				else
					app.preferenceRemoveSetting("loginTerms");
				
				// The timer starts on Register.New even when the same reply also carries
				// Register.Error.
				if (rtn.containsKey("Register.New"))
					handler.sendEmptyMessage(START_TIMER);
				
				if (rtn.containsKey("Register.Error")) {
					// On error, number, name and PIN are all cleared, so the next onResume shows
					// the number form.
					app.preferenceRemoveSetting("loginNumber");
					app.preferenceRemoveSetting("loginName");
					app.preferenceRemoveSetting("loginPIN");
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("numberError", rtn.get("Register.Error").toString());
					msg.setData(b);
					msg.what = ERROR_TOAST;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(CREATE_SHORTCUT);
					if (app.connection.isAuthenticated()) {
						app.activitymanager.initActivity.authenticationHelper(rtn);
						handler.sendEmptyMessage(SUCCESS_GOTO_HOME);
					} else {
						Message msg = new Message();
						if (rtn.containsKey("Register.DisplayMessage")) {
							Bundle b = new Bundle();
							b.putString("message", rtn.get("Register.DisplayMessage").toString());
							msg.setData(b);
						}
						msg.what = SUCCESS_GOTO_PIN;
						handler.sendMessage(msg);
					}
				}
			}
			@Override
			public void OnError(ProcessErrorArgs args) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("exception", args.getErrorMessage());
				msg.setData(b);
				msg.what = ERROR_DIALOG;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Sends the number, the PIN from initActivity, the stored name and the same handset details as
	 * RegisterNumber. An error reply removes loginPIN and sends a pinError, which makes the
	 * handler return to the number form. A reply without an error still counts as success only
	 * when the connection is authenticated; otherwise it also ends as a pinError try-again toast.
	 */
	private void RegisterPIN() {
		HashMap<String, Object> args = new HashMap<String, Object>();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		args.put("num", app.preferences.getString("loginNumber", ""));
		args.put("pin", app.activitymanager.initActivity.getAuthenticationPIN());
		args.put("name", app.preferences.getString("loginName", ""));
		args.put("scr", String.format("%dx%d", dm.widthPixels, dm.heightPixels));
		args.put("man", Handset.getManufacturer());
		args.put("mod", Handset.getModel());
		args.put("raw", "Android/" + Handset.getModel());
		args.put("imei", Handset.getIMEI(app));
		try {
			args.put("cver", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException nnfe) {
			args.put("cver", "");
		}
		args.put("plt", "Android");
		args.put("hst", "");
		app.process.AddProcess(C.AdvancedService, C.Advanced.RegisterPIN, args, new ProcessListener() {
			@Override
			public void OnResponse(ProcessResponseArgs args) {
				HashMap<String, Object> rtn = args.getArgs();
				if (rtn.containsKey("Register.Error")) {
					app.preferenceRemoveSetting("loginPIN");
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("pinError", rtn.get("Register.Error").toString());
					msg.setData(b);
					msg.what = ERROR_TOAST;
					handler.sendMessage(msg);
				} else {
					if (app.connection.isAuthenticated()) {
						app.activitymanager.initActivity.authenticationHelper(rtn);
						// The stored login name becomes the own nick only when no nick is set yet.
						if (app.strOwnNick.length() == 0)
							app.strOwnNick = app.preferences.getString("loginName", "");
						handler.sendEmptyMessage(SUCCESS_GOTO_HOME);
					} else {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("pinError", getString(R.string.errorTryAgainLater));
						msg.setData(b);
						msg.what = ERROR_TOAST;
						handler.sendMessage(msg);
					}
				}
			}
			@Override
			public void OnError(ProcessErrorArgs args) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("exception", args.getErrorMessage());
				msg.setData(b);
				msg.what = ERROR_DIALOG;
				handler.sendMessage(msg);
			}
		});
	}
	
	private void switchToHome() {
		// Result 52 marks successful sign-in to the caller.
		setResult(52);
		this.finish();
	}

	/**
	 * Each PDU is parsed on a separate thread. A body containing four consecutive digits gives its
	 * PIN. The greedy leading group takes the last such run, so "Your PIN is 123456" yields
	 * "3456". Because matches needs the whole body and dot does not cross line breaks, a
	 * multi-line body is skipped.
	 */
	BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					new Thread(new Runnable() {
						public void run() {
							String strPIN = "";
							Object[] smsExtra = (Object[])extras.get("pdus");
							for (int i = 0; i < smsExtra.length; ++i) {
								SmsMessage sms = SmsMessage.createFromPdu((byte[])smsExtra[i]);
								final String body = sms.getMessageBody().toString();
								if (body.matches("(.*)(\\d{4})(.*)")) {
									strPIN = body.replaceAll("(.*)(\\d{4})(.*)", "$2");
									// replaceAll on a whole-string match leaves only group 2,
									// which is always four digits here, so the length check passes
									// for any body that matched.
									if (strPIN != null && strPIN.length() == 4)
										app.preferenceSetString("loginPIN", strPIN);
									final String strPINback = strPIN;
									runOnUiThread(new Runnable() {
										public void run() {
											LinearLayout ll = (LinearLayout)findViewById(R.id.llLoginPIN);
											// If the PIN form is not showing, it is opened, and it
											// prefills the PIN just stored. Otherwise the digits
											// go straight into the visible PIN field.
											if (ll == null || ll.getVisibility() != View.VISIBLE) {
												setupFormPIN();
											} else {
												EditText txtPIN = (EditText)findViewById(R.id.txtPIN);
												txtPIN.setText(strPINback);
											}
										}
									});
								}
							}
						}
					}).start();
				}
			}
		}
	};
	
	/**
	 * Created during construction with no Looper given, so it is bound to the thread that built
	 * the activity. This lets callbacks and timer tasks update views through it.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case ERROR_DIALOG: {
				// Hides both spinners and restores both buttons, since the error can come from any
				// of the requests.
				findViewById(R.id.progressSpinnerNumber).setVisibility(View.GONE);
				findViewById(R.id.progressSpinnerPIN).setVisibility(View.GONE);
				if (errorDialog == null)
					errorDialog = (AlertDialog)onCreateDialog(ERROR_DIALOG);
				if (errorDialog != null) {
					errorDialog.setMessage((b.containsKey("exception")
						? b.getString("exception")
						: getString(R.string.errorTryAgainLater))
					);
					errorDialog.show();
				}
				Button btnSignIn = (Button)findViewById(R.id.btnSignIn2);
				if (btnSignIn != null)
					btnSignIn.setEnabled(true);
				Button btn = (Button)findViewById(R.id.btnNext);
				if (btn != null) {
					btn.setEnabled(true);
					btn.setText(R.string.loginBtnNext);
				}
				break;
			}
			// Bundle keys are checked in order and only the first one found is acted on. A
			// pinError also sends the user back to the number form, while the timer's message key
			// only shows its toast and hides the PIN spinner.
			case ERROR_TOAST:
				if (b.containsKey("numberError")) {
					Button btn = (Button)findViewById(R.id.btnNext);
					btn.setEnabled(true);
					btn.setText(R.string.loginBtnNext);
					setToast(b.getString("numberError"), ThemedToast.LENGTH_LONG);
					findViewById(R.id.progressSpinnerNumber).setVisibility(View.GONE);
				} else if (b.containsKey("pinError")) {
					Button btn = (Button)findViewById(R.id.btnSignIn2);
					btn.setEnabled(true);
					btn.setText(R.string.loginBtnSignIn);
					setToast(b.getString("pinError"), ThemedToast.LENGTH_LONG);
					findViewById(R.id.progressSpinnerPIN).setVisibility(View.GONE);
					setupFormNumber();
				} else if (b.containsKey("pinResend")) {
					Button btn = (Button)findViewById(R.id.btnResendPIN);
					btn.setEnabled(false);
					setToast(b.getString("pinResend"), ThemedToast.LENGTH_LONG);
					findViewById(R.id.progressSpinnerPIN).setVisibility(View.GONE);
				} else if (b.containsKey("message")) {
					setToast(b.getString("message"), ThemedToast.LENGTH_LONG);
					findViewById(R.id.progressSpinnerPIN).setVisibility(View.GONE);
				}
				break;
			case SUCCESS_GOTO_HOME:
				// The connected-as toast uses the stored number, or the unknown string when none
				// is stored.
				setToast(String.format(getString(R.string.connectedAs), app.preferences.getString("loginNumber", getString(R.string.unknown))), ThemedToast.LENGTH_LONG);
				findViewById(R.id.progressSpinnerNumber).setVisibility(View.GONE);
				findViewById(R.id.progressSpinnerPIN).setVisibility(View.GONE);
				switchToHome();
				break;
			case SUCCESS_GOTO_PIN:
				// An optional display message from RegisterNumber is shown before switching to the
				// PIN form.
				Bundle b2 = msg.getData();
				if (b2.containsKey("message"))
					setToast(b2.getString("message"), ThemedToast.LENGTH_LONG);
				findViewById(R.id.progressSpinnerNumber).setVisibility(View.GONE);
				setupFormPIN();
				break;
			case REFRESH_COUNTRIES:
				populateCountries();
				break;
			case START_TIMER:
				// An earlier timer is cancelled before a new daemon timer is scheduled, so only
				// one delayed-SMS hint is pending at a time. The delay of 10000 ms is 10 seconds.
				if (pinTimer != null) {
					pinTimer.cancel();
					pinTimer.purge();
				}
				pinTimer = new Timer(true);
				pinTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("message", getString(R.string.smsDelayed));
						msg.setData(b);
						msg.what = ERROR_TOAST;
						handler.sendMessage(msg);
					}
				}, 10000);
				break;
			case CREATE_SHORTCUT:
				// A shortcut is created only when none has been recorded yet and the checkbox is
				// ticked. The flag is set after the call returns.
				if (!app.preferences.getBoolean("homeShortcutCreated", false) && ((CheckBox)findViewById(R.id.chkShortcut)).isChecked()) {
					createHomeShortcut();
					app.preferenceSetBoolean("homeShortcutCreated", true);
				}
				break;
			}
		}
	};
	
	/**
	 * Finds the first launcher activity whose label equals the app name and broadcasts an
	 * install-shortcut intent for it with the icon bitmap. When no label matches, nothing is sent.
	 * Any exception is only printed.
	 */
	private void createHomeShortcut() {
		try {
			int iApplicationID = -1;
			boolean bFound = false;
			String sApplicationName = getString(R.string.app_name);
			PackageManager packageManager = getPackageManager();
			List<ResolveInfo> res = packageManager.queryIntentActivities(new Intent(
				Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
			for (int k = 0; k < res.size(); k++) {
				if (res.get(k).activityInfo.loadLabel(packageManager).toString().equals(sApplicationName)) {
					bFound = true;
					iApplicationID = k;
					break;
				}
			}
			if (bFound) {
				ActivityInfo ai = res.get(iApplicationID).activityInfo;
				Intent shortcutIntent = new Intent();
				shortcutIntent.setClassName(ai.packageName, ai.name);
				Intent installShortcut = new Intent();
				installShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				installShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, sApplicationName);
				// Expects the icon to be a BitmapDrawable. Any other drawable type throws, and the
				// general catch below handles it.
				Bitmap image = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.icon)).getBitmap();
				installShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, image);
				installShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				sendBroadcast(installShortcut);
			}
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
