/*
 * Asks for a group name in a themed dialog, has the profile service create the group, and reports
 * the outcome to the calling activity through setResult. The Add button is enabled only while the
 * name has at least two characters. On a response carrying "CreateGroup.newList", app.dmGroups is
 * replaced with that list, and the new group's ID is looked up by name. The handler then maps each
 * outcome to a result: RESULT_OK with optional group extras, RESULT_FIRST_USER with the error
 * bundle, or RESULT_CANCELED on cancel or back.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.utils.DataMap;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;

import java.util.HashMap;

public class GroupAdd extends cActivity {

	private ThemedDialog dialog;
	private EditText edt;

	/**
	 * The dialog id and the two handler message codes.
	 */
	private final int PROGRESS_DIALOG_ADD = 0;
	private final int SUCCESS = 1;
	private final int FAILED = 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        dialog = new ThemedDialog(app, this);
        dialog.setTitle(R.string.btnAddGroup);
        dialog.setIcon(R.drawable.dialog_info);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
        });

		View v = View.inflate(new ContextThemeWrapper(GroupAdd.this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.groupadd, null);
        dialog.setPositiveButton(getString(R.string.btnAddGroup), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
                // edt is assigned just below, before the dialog is shown, so it is set by the time
                // this button can be clicked.
                addGroup(edt.getText().toString());
        	}
        });

        edt = (EditText) v.findViewById(R.id.txtName);
		edt.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { /* nothing */ }
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { /* nothing */ }
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The threshold is two characters, so "a" leaves the button disabled and "ab"
				// enables it.
				dialog.setButtonEnabled(ThemedDialog.POSITIVE, s.length() >= 2);
			}
		});
        // Starts disabled to match the empty field.
        dialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
        dialog.setContentView(v);

		dialog.show();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	private void addGroup(String strGroup) {
		final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG_ADD);
		// The group name is formatted into the busy text before the dialog is shown.
		progress.setMessage(String.format(getString(R.string.groupAddBusy), strGroup));
		progress.show();

		java.util.HashMap<String, Object> args = new java.util.HashMap<String, Object>();
		args.put("name", strGroup);
		args.put("uids", "");

		app.process.AddProcess(C.ProfileService, C.Profile.CreateGroup, args, new ProcessManager.ProcessListener() {
			public void OnResponse(ProcessManager.ProcessResponseArgs args) {
				progress.dismiss();

				java.util.HashMap<String, Object> rtn = args.getArgs();
				// A response without the new list counts as failure and carries no extras.
				if (rtn.get("CreateGroup.newList") != null) {
					app.dmGroups = (DataMap) rtn.get("CreateGroup.newList");
					try {
						// The new ID is read from the returned list's row whose Name matches the
						// requested name. If the ID is not numeric, success is still reported,
						// only without the group extras.
						int newID = Integer.parseInt(app.dmGroups.item(app.dmGroups.indexof("Name", strGroup), "ID"));
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("group", strGroup);
						b.putInt("groupID", newID);
						msg.setData(b);
						msg.what = SUCCESS;
						handler.sendMessage(msg);
					} catch(NumberFormatException e) {
						handler.sendEmptyMessage(SUCCESS);
					}
				} else {
					handler.sendEmptyMessage(FAILED);
				}
			}

			public void OnError(ProcessManager.ProcessErrorArgs args) {
				progress.dismiss();
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("exception", args.getErrorMessage());
				msg.setData(b);
				msg.what = FAILED;
				handler.sendMessage(msg);
			}
		});
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			Bundle b;
			switch (msg.what) {
			// Extras are copied only when present, so a caller can receive RESULT_OK with no group
			// or groupID.
			case SUCCESS:
				b = msg.getData();
				if (b.containsKey("group")) intent.putExtra("group", b.getString("group"));
				if (b.containsKey("groupID")) intent.putExtra("groupID", b.getInt("groupID"));
				setResult(RESULT_OK, intent);
				finish();
				break;
			case FAILED:
				// Passes along the error bundle, which holds "exception" when the service reported
				// an error and is empty when the new list was missing.
				intent.putExtras(msg.getData());
				setResult(RESULT_FIRST_USER, intent);
				finish();
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case PROGRESS_DIALOG_ADD:
			ThemedProgressDialog progressDialog = new ThemedProgressDialog(app, this);
			dialog = progressDialog;
			progressDialog.setCancelable(false);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
}
