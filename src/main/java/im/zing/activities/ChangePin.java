/*
 * Shows a dialog for changing the login PIN and sends the change to the profile service. The three
 * password fields share a TextWatcher that enables the change button, and that button opens a
 * confirmation dialog. Yes calls save(), which shows a progress dialog and queues a ChangePIN
 * process with the old and new PIN. The process listener reports back through handler, which shows
 * a toast and finishes on success, or shows an error dialog on failure. On success the MD5 hex of
 * the new PIN is also stored in the "loginPIN" preference.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.utils.MD5;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class ChangePin extends cActivity {

  /**
   * Read by the TextWatcher and by save(), so save relies on these views still holding the entered
   * text.
   */
  private EditText oldPIN, newPIN, newPINConfirm;
  
  /**
   * These numbers serve both as onCreateDialog ids and as handler message codes;
   * SUCCESS_DIALOG_SAVE and PIN_ERROR are handled only by handler.
   */
  private final int PROGRESS_DIALOG_SAVE = 0;
  private final int SUCCESS_DIALOG_SAVE = 1;
  private final int ERROR_DIALOG_SAVE = 2;
  private final int CONFIRM_DIALOG_SAVE = 4;
  private final int PIN_ERROR = 3;
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout is inflated with the current theme's dialog style, read from the "theme"
      // preference with "zing" as the default.
      final View view = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.changepin, null);
      final ThemedDialog dialog = new ThemedDialog(app, this);
      dialog.setIcon(R.drawable.dialog_info);
      dialog.setTitle(R.string.settingsChangePINTitle);
      dialog.setContentView(view);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      });
      dialog.setPositiveButton(getString(R.string.settingsBtnChangePIN), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The main dialog is dismissed once the confirmation is shown; cancelling or answering
          // No there finishes the activity.
          showDialog(CONFIRM_DIALOG_SAVE);
          dialog.dismiss();
        }
      });
      // Starts disabled because all three fields are empty.
      dialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
      TextWatcher watcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {           
        }
        public void beforeTextChanged(CharSequence s, int start,
            int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start,
            int before, int count) {
          // Enabled only when the current and new PIN have at least four characters and the
          // confirmation matches exactly. For example, "1234", "5678" and "567" keep the button
          // off until the last field reads "5678".
          dialog.setButtonEnabled(ThemedDialog.POSITIVE, oldPIN.getText().length() >= 4 && newPIN.getText().length() >= 4 && newPIN.getText().toString().equals(newPINConfirm.getText().toString()));
        }
      };
      oldPIN = (EditText)view.findViewById(R.id.txtSettingsChangePINCurrent);
      newPIN = (EditText)view.findViewById(R.id.txtSettingsChangePINNew);
      newPINConfirm = (EditText)view.findViewById(R.id.txtSettingsChangePINConfirm);
      oldPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());
      oldPIN.addTextChangedListener(watcher);
      newPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());
      newPIN.addTextChangedListener(watcher);
      newPINConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
      newPINConfirm.addTextChangedListener(watcher);
      dialog.show();

  }
  /**
   * Runs UI work from the process listener on the thread that created the activity.
   */
  final Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case PIN_ERROR:
          ThemedToast.makeText(ChangePin.this, getString(R.string.settingsStrChangePINSaveError), ThemedToast.LENGTH_LONG).show();
          break;
      case SUCCESS_DIALOG_SAVE:
          ThemedToast.makeText(ChangePin.this, getString(R.string.settingsStrChangePINSaveSuccess), ThemedToast.LENGTH_LONG).show();
          finish();
          break;
      case ERROR_DIALOG_SAVE: {
          // The error dialog is built directly through onCreateDialog, so each failure gets a
          // fresh dialog. When an exception text is present it is formatted into the message;
          // otherwise the default save-error text stays. Closing it does not finish the activity.
          ThemedDialog dialog = (ThemedDialog)onCreateDialog(ERROR_DIALOG_SAVE);
          Bundle b = msg.getData();
          if (b.containsKey("exception"))
            dialog.setMessage(String.format(getString(R.string.errorWithException), getString(R.string.settingsStrChangePINSaveError), b.getString("exception")));
          dialog.show();
          break;
      }
    }
  }
  };
  /**
   * Called only from the confirmation dialog's Yes button. The non-cancelable progress dialog is
   * dismissed in both listener callbacks.
   */
  private void save() {
    final ThemedProgressDialog progress = (ThemedProgressDialog)onCreateDialog(PROGRESS_DIALOG_SAVE);
    progress.show();
    HashMap<String, Object> args = new HashMap<String, Object>();
    // "op" and "np" carry the old and new PIN exactly as typed.
    args.put("op", oldPIN.getText().toString());
    args.put("np", newPIN.getText().toString());
    app.process.AddProcess(C.ProfileService, C.Profile.ChangePIN, args, new ProcessManager.ProcessListener() {
      public void OnResponse(ProcessManager.ProcessResponseArgs response) {
        progress.dismiss();
        HashMap<String, Object> rtn = response.getArgs();
        // A "Profile.ChangePINError" entry marks a failure even though OnResponse was called, and
        // its text becomes the dialog's exception.
        if (rtn.get("Profile.ChangePINError") != null) {
          Message msg = new Message();
          Bundle b = new Bundle();
          b.putString("exception", rtn.get("Profile.ChangePINError").toString());
          msg.setData(b);
          msg.what = ERROR_DIALOG_SAVE;
          handler.sendMessage(msg);
        }
        else {

          try {
            // The stored value is the MD5 hex of the new PIN. If encoding fails, the preference
            // keeps its old value but success is still reported.
            MD5 md5 = new MD5();
            String strPIN = newPIN.getText().toString();
            md5.Update(strPIN, null);
            strPIN = md5.asHex();
            app.preferenceSetString("loginPIN", strPIN);
          } catch (UnsupportedEncodingException e) {
          }     
          handler.sendEmptyMessage(SUCCESS_DIALOG_SAVE);
        }
      }

      // Process errors take the same error-dialog path as a failure reported in the response.
      public void OnError(ProcessManager.ProcessErrorArgs response) {
        progress.dismiss();
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("exception", response.getErrorMessage());
        msg.setData(b);
        msg.what = ERROR_DIALOG_SAVE;
        handler.sendMessage(msg);
      }
    });
  }
  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog ids without a case here go to the superclass.
    Dialog result = null;
    switch (id) {
    case PROGRESS_DIALOG_SAVE: {
      ThemedProgressDialog progress = new ThemedProgressDialog(app, this);
      progress.setMessage(getString(R.string.settingsStrChangePINSaveMsg));
      progress.setCancelable(false);
      result = progress;
      break;
    }
    case ERROR_DIALOG_SAVE: {
      ThemedDialog error = new ThemedDialog(app, this);
      error.setMessage(R.string.settingsStrChangePINSaveError);
      error.setIcon(R.drawable.dialog_error);
      error.setTitle(R.string.dialogErrorTitle);
      error.setPositiveButton(getString(R.string.dialogOKButton), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      error.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          dialog.dismiss();
        }
      });
      result = error;
      break;
    }
    case CONFIRM_DIALOG_SAVE: {
      ThemedDialog confirmDialog = new ThemedDialog(app, this);
      result = confirmDialog;
      confirmDialog.setMessage(R.string.updatepinnow);
      confirmDialog.setIcon(R.drawable.dialog_alert);
      confirmDialog.setTitle(R.string.settingsBtnChangePIN);
      confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          dialog.dismiss();
          finish();
        }
      });
      confirmDialog.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          finish();
        }
      });
      confirmDialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          save();
          dialog.dismiss();
        }
      });
      break;
    }
    default:
        result = super.onCreateDialog(id);
    }
    return result;
  }
}
