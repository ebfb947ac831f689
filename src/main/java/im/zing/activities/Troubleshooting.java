/*
 * Shows the app's collected log in a themed dialog and, after a yes/no confirmation, uploads it to
 * the profile service. onCreate fills the dialog's text view from app.getLog, and its button calls
 * sendLog. sendLog shows the confirmation dialog from onCreateDialog and attaches the Yes action.
 * Yes shows a progress dialog, appends dumps of the profile and ad caches to the log and queues a
 * SendHandsetLog process. The listener reports through handler, which shows a toast and, on
 * success, finishes the activity; cancelling the main dialog finishes it too.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.utils.Handset;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.util.HashMap;

public class Troubleshooting extends cActivity {

	/**
	 * PROGRESS and CONFIRM are dialog ids for onCreateDialog; SUCCESS and ERROR are handler
	 * message codes.
	 */
	private final int PROGRESS_DIALOG_SENDLOG = 0;
	private final int SUCCESS_DIALOG_SENDLOG = 1;
	private final int ERROR_DIALOG_SENDLOG = 2;
	private final int CONFIRM_DIALOG_SENDLOG = 3;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = View.inflate(new ContextThemeWrapper(this,Theme.getThemeID(app,app.preferences.getString("theme", "zing"),"dialog")),R.layout.troubleshooting, null);
		
		// Kept local because after setup nothing else needs to reach this dialog.
		ThemedDialog dialog = new ThemedDialog(app,this);
		dialog.setIcon(R.drawable.dialog_info);
		dialog.setTitle(R.string.settingsTroubleshootingTitle);
		
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {finish();}
		});
        
        dialog.setPositiveButton(getString(R.string.settingsBtnTroubleshooting), new DialogInterface.OnClickListener() {
        	 @Override  
        	 public void onClick(DialogInterface dialog, int which) {
        		 Troubleshooting.this.sendLog();
        	 }
        });

        TextView txt = (TextView)v.findViewById(R.id.text);
        
        txt.setText(app.getLog());
        
        dialog.setContentView(v);
        dialog.show();
	}
	
	/**
	 * Created as a field, this Handler binds to the thread that constructs the activity, so the
	 * toasts and finish run there, whichever thread delivers the process callbacks. Other message
	 * codes are ignored.
	 */
	final Handler handler = new Handler()
    {
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case SUCCESS_DIALOG_SENDLOG:
					ThemedToast.makeText(Troubleshooting.this,
							Troubleshooting.this.getString(R.string.settingsTroubleshootingSendSuccess), ThemedToast.LENGTH_LONG).show();
					
					Troubleshooting.this.finish();
					return;
				case ERROR_DIALOG_SENDLOG:				
					Bundle b = msg.getData();
					
					// OnError always sets "exception"; the plain message covers messages built
					// without it.
					if(b.containsKey("exception"))
						ThemedToast.makeText(Troubleshooting.this,
								String.format(Troubleshooting.this.getString(R.string.errorWithException),Troubleshooting.this.getString(R.string.settingsTroubleshootingSendError),b.getString("exception")), ThemedToast.LENGTH_LONG).show();
					else
						ThemedToast.makeText(Troubleshooting.this,
								Troubleshooting.this.getString(R.string.settingsTroubleshootingSendError), ThemedToast.LENGTH_LONG).show();
					
					return;
			}
		}
    };
	
    private void sendLog()
    {
		// onCreateDialog supplies the icon, title, message and No button; the Yes button and its
		// sending action are attached here.
		ThemedDialog dialog = (ThemedDialog)onCreateDialog(CONFIRM_DIALOG_SENDLOG);

		dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener() {
			 @Override  
			 public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        	final ThemedProgressDialog progress = (ThemedProgressDialog)onCreateDialog(PROGRESS_DIALOG_SENDLOG);
				progress.show();
	        	// The log is read again at send time, then the raw "profileStore" and "adStore"
	        	// cache lists are appended, each under a label and followed by blank lines.
	        	String log = app.getLog();
	        	log += "profileCache:\n\n" + app.cache.getRawCacheListPlain("profileStore") + "\n\n";
	        	log += "adCache:\n\n" + app.cache.getRawCacheListPlain("adStore") + "\n\n";
	        	
	        	HashMap<String,Object> args = new HashMap<String,Object>();
	        	// "nfo" carries the handset platform description alongside the log text.
	        	args.put("nfo",Handset.getPhonePlatform());
	        	args.put("log",log);
	        	
	        	app.process.AddProcess(
	        			C.ProfileService,
	        			C.Profile.SendHandsetLog,
	        			args,
	        			new ProcessManager.ProcessListener() {
							@Override
							public void OnResponse(ProcessManager.ProcessResponseArgs args) {
								progress.dismiss();
								// A successful upload is itself recorded as a log item before the
								// activity closes.
								app.addLogItem(Handset.getTime(), "Troubleshooting log sent");
								handler.sendEmptyMessage(SUCCESS_DIALOG_SENDLOG);
							}
							
							@Override
							public void OnError(ProcessManager.ProcessErrorArgs args) {
								progress.dismiss();
								
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("exception", args.getErrorMessage());
								msg.setData(b);
								msg.what = ERROR_DIALOG_SENDLOG;
								
								handler.sendMessage(msg);
							}
						}
	        	);
			 }
		});
		
		dialog.show();
	}
    
    /* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case PROGRESS_DIALOG_SENDLOG:
        	ThemedProgressDialog progressDialogSendLog = new ThemedProgressDialog(app,this);
        	progressDialogSendLog.setMessage(R.string.settingsTroubleshootingSendMsg);
        	progressDialogSendLog.setCancelable(false);
            dialog = progressDialogSendLog;
            break;
        // No only dismisses the confirmation and does not finish, so the log dialog stays open.
        case CONFIRM_DIALOG_SENDLOG:
        	ThemedDialog confirmDialog = new ThemedDialog(app,this);
        	dialog = confirmDialog;
        	confirmDialog.setIcon(R.drawable.dialog_alert);
        	confirmDialog.setTitle(R.string.dialogConfirmTitle);
        	confirmDialog.setMessage(R.string.settingsTroubleshootingConfirmMsg);
        	confirmDialog.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener() {
       			 @Override  
       			 public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
       			 }
       		});
        	break;
        default:
            // Ids not handled here fall through to the Activity default.
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
	
}
