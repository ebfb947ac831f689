/*
 * Lets the user pick a query type from a spinner, type a support query and send both to the
 * profile service. onCreate builds a themed dialog whose send button stays disabled until the
 * query text is non-empty. Pressing send calls save, which shows a progress dialog and queues a
 * SendSupport process. The process listener hands its outcome to handler as a message, and handler
 * shows a toast and, on success, closes the activity. Cancelling the dialog also finishes the
 * activity.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.util.HashMap;

public class Support extends cActivity {

	/**
	 * These numbers are used in two ways: PROGRESS_DIALOG_SAVE is only passed to onCreateDialog,
	 * and the other two are only used as handler message codes.
	 */
	private final int PROGRESS_DIALOG_SAVE = 0;
	private final int SUCCESS_DIALOG_SAVE = 1;
	private final int ERROR_DIALOG_SAVE = 2;
	
	/**
	 * Kept as a field so the text watcher can still toggle the send button after onCreate has
	 * returned.
	 */
	private ThemedDialog dialog;
	
	private Spinner spinQueryType;
	private EditText txtQuery;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflates the layout with the dialog style of the theme saved in preferences, or of
		// "zing" when none is stored.
		View v = View.inflate(new ContextThemeWrapper(this,Theme.getThemeID(app,app.preferences.getString("theme", "zing"),"dialog")),R.layout.support, null);
		
		dialog = new ThemedDialog(app,this);
		dialog.setIcon(R.drawable.dialog_info);
		dialog.setTitle(R.string.settingsSupportTitle);
		
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {finish();}
		});
        
        spinQueryType = (Spinner) v.findViewById(R.id.spinSupportQueryType);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.settingsSpinSupportQueryArray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinQueryType.setAdapter(adapter);
        
        txtQuery = (EditText)v.findViewById(R.id.txtSettingsSupportQuery);
        
        // Only onTextChanged does any work, and it checks the field's whole text, so deleting back
        // to nothing disables the button again.
        txtQuery.addTextChangedListener(new android.text.TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only allow sending once a query has been entered
				dialog.setButtonEnabled(ThemedDialog.POSITIVE,txtQuery.getText().length() > 0);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
        
        dialog.setPositiveButton(getString(R.string.settingsBtnSupport), new DialogInterface.OnClickListener() {
        	 @Override  
        	 public void onClick(DialogInterface dialog, int which) {
        		 Support.this.save();
        	 }
        });

        // Starts disabled because the watcher only fires on edits, so an untouched empty field
        // would otherwise leave sending enabled.
        dialog.setButtonEnabled(ThemedDialog.POSITIVE,false);
        dialog.setContentView(v);
        dialog.show();
	}
	
	/**
	 * A Handler built with no arguments binds to the thread that constructs the activity, so the
	 * toasts and finish run there, whichever thread delivers the process callbacks. Any other
	 * message code is ignored.
	 */
	final Handler handler = new Handler()
    {
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case SUCCESS_DIALOG_SAVE:
					ThemedToast.makeText(Support.this,
							Support.this.getString(R.string.settingsStrSupportSendSuccess), ThemedToast.LENGTH_LONG).show();
					
					Support.this.finish();
					return;
				case ERROR_DIALOG_SAVE:				
					Bundle b = msg.getData();
					
					// OnError always puts an "exception" key in the bundle; the plain message
					// covers messages that arrive without one.
					if(b.containsKey("exception"))
						ThemedToast.makeText(Support.this,
								String.format(Support.this.getString(R.string.errorWithException),Support.this.getString(R.string.settingsStrSupportSendError),b.getString("exception")), ThemedToast.LENGTH_LONG).show();
					else
						ThemedToast.makeText(Support.this,
								Support.this.getString(R.string.settingsStrSupportSendError), ThemedToast.LENGTH_LONG).show();
					
					return;
			}
		}
    };
	
    private void save()
    {
    	// onCreateDialog is called directly rather than through showDialog, so each send gets a
    	// new progress dialog that only this method's listener shows and dismisses.
    	final ThemedProgressDialog progress = (ThemedProgressDialog)onCreateDialog(PROGRESS_DIALOG_SAVE);
    	progress.show();
    	
    	HashMap<String,Object> args = new HashMap<String,Object>();
    	// The label text of the selected spinner entry is sent as "type", not its index.
    	args.put("type", spinQueryType.getSelectedItem().toString());
    	args.put("desc", txtQuery.getText().toString());
    	
    	app.process.AddProcess(
    			C.ProfileService,
    			C.Profile.SendSupport,
    			args,
    			new ProcessManager.ProcessListener() {
					@Override
					public void OnResponse(ProcessManager.ProcessResponseArgs args) {
						// The progress dialog is dismissed before the message is posted, so it is
						// already closed when handler finishes the activity.
						progress.dismiss();
						
						handler.sendEmptyMessage(SUCCESS_DIALOG_SAVE);
					}
					
					@Override
					public void OnError(ProcessManager.ProcessErrorArgs args) {
						progress.dismiss();
						
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("exception", args.getErrorMessage());
						msg.setData(b);
						msg.what = ERROR_DIALOG_SAVE;
						
						handler.sendMessage(msg);
					}
				}
    	);
	}
    
    /* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case PROGRESS_DIALOG_SAVE:
        	ThemedProgressDialog progressDialogSend = new ThemedProgressDialog(app,this);
        	progressDialogSend.setMessage(R.string.settingsStrSupportSendMsg);
        	progressDialogSend.setCancelable(false);
            dialog = progressDialogSend;
            break;
        default:
            // Ids not handled here fall through to the Activity default.
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
	
}
