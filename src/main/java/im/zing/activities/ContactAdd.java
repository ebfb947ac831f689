/*
 * Shows a dialog in which the user types one phone number and sends it to the advanced service as
 * a contact import; it can also open the phone-contacts list instead. A text watcher keeps only an
 * optional leading plus and digits, and enables the add button only for accepted number shapes.
 * The request's listener does no UI work itself: it posts a message to the handler, whose
 * handleMessage shows a toast and closes the activity on success, or shows an error dialog on
 * failure.
 */
package im.zing.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.data.PhoneContact;
import im.zing.utils.Handset;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAdd extends cActivity
{
	/**
	 * These ids do double duty: onCreateDialog switches on the dialog ids, and the handler
	 * switches on the message codes; DIALOG_ADD_FAILED serves as both.
	 */
	private final int PROGRESS_DIALOG_ADD = 0;
	
	private final int TOAST_ADD_SUCCESS = 5;
	private final int DIALOG_ADD_FAILED = 6;
	
	/**
	 * Request code for PhoneContactsList, matched again in onActivityResult.
	 */
	private final int PHONECONTACTSLIST = 99;
	
	private EditText txtNumber = null;
	/**
	 * Kept as a field because the result, error-dialog and handler paths must dismiss it before
	 * finishing.
	 */
	private ThemedDialog addDialog = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        // Inflate dialog view
		View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.contactadd, null);
		
	    addDialog = new ThemedDialog(app, this);
	    addDialog.setIcon(R.drawable.dialog_info);
	    addDialog.setTitle(R.string.quickadd);
	    addDialog.setContentView(v);
	    // Cancelling the dialog with back also ends the activity, so no empty activity is left
	    // behind.
	    addDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
				@Override
				public void onCancel (DialogInterface dialog) { finish(); }
	    	});
	    
	    addDialog.setButtonsOrientation(LinearLayout.VERTICAL);
	    addDialog.setPositiveButton(getString(R.string.dialogAddButton), new DialogInterface.OnClickListener()
	    	{
				@Override
				public void onClick (DialogInterface dialog, int which) { addContacts(txtNumber.getText().toString()); }
	    	});
	    // Starts disabled and is only switched on by the text watcher once the field holds an
	    // accepted number.
	    addDialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
	    
	    // Dialog width: 70% of the screen, capped at 400 pixels
	    int iWidth;
	    
	    // Landscape takes the longer screen side and portrait the shorter; on a 480x800 screen,
	    // portrait gives 480*0.7 = 336, while landscape gives 800*0.7 = 560, which the cap below
	    // cuts to 400.
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	    	iWidth = (int)(Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 0.7f);
	    else
	    	iWidth = (int)(Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 0.7f);
	    
	    if (iWidth > 400) iWidth = 400;
	    
	    // Hook into the number field and get control over the enabled state of the add button
	    txtNumber = (EditText)v.findViewById(R.id.txtNumber);
	    txtNumber.setMinWidth(iWidth);
	    
	    txtNumber.setHint(Handset.getExampleNumber(app));
	    
	    txtNumber.addTextChangedListener(new TextWatcher()
	    	{
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
				@Override
				public void afterTextChanged(Editable s)
				{
					String text = s.toString();
					int length = text.length();
					
					// Removes just the last character when the text stops fitting an optional plus
					// followed by digits; typing 'a' after '+31' leaves '+31'.
					if (length > 0 && !text.matches("^[\\+]?[\\d]*$"))
						s.delete(length - 1, length);
					
					// Accepts 4 or 5 bare digits (e.g. '1234'), an optional plus with 8 or more
					// digits (e.g. '+31612345678'), or anything matching the app's local-number
					// pattern when one is set.
					addDialog.setButtonEnabled(ThemedDialog.POSITIVE, text.matches("^[\\d]{4,5}$") || text.matches("^[\\+]?[\\d]{8,}$") || (app.sRegexSplitLocal != null && text.matches(app.sRegexSplitLocal)));
				}
	    	});
	    
	    // Convenient number/list selector
		// We filter the contacts by their already existing zing status
		ArrayList<PhoneContact> pcContacts = new ArrayList<PhoneContact>();
		
		// A phone contact is kept only when getContactByNumber finds no zing contact with that
		// number.
		for (PhoneContact pc : app.contacts) if (app.getContactByNumber(pc.contactNumber) == null) pcContacts.add(pc);

		// The list button is only offered when at least one phone contact is left to pick.
		if (pcContacts.size() > 0)
	    	addDialog.setNegativeButton(getString(R.string.selectFromList), new DialogInterface.OnClickListener()
		    	{
		    		@Override
		  	        public void onClick (DialogInterface dialog, int which)
		    		{
		    			startActivityForResult(new Intent(ContactAdd.this, PhoneContactsList.class), PHONECONTACTSLIST);
		  	        }
		    	});
		
    	addDialog.show();
	}
    
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
	   super.onActivityResult(requestCode, resultCode, data);

	   switch (requestCode)
	   {
		case PHONECONTACTSLIST:
		
			switch (resultCode)
			{
			// Any other result code leaves this activity and its dialog in place.
			case Activity.RESULT_OK:
				
				addDialog.dismiss();
				finish(); // we return the user to the contacts tab
				
				break;
			}
			
			break;
	   }
	}
    
    /**
     * Called directly by this class rather than through showDialog, so each call builds a new
     * dialog; unknown ids return null.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch(id)
        {
        case PROGRESS_DIALOG_ADD:
        	ThemedProgressDialog progressDialog = new ThemedProgressDialog(app, this);
        	dialog = progressDialog;
        	
			progressDialog.setMessage(getString(R.string.contactAddBusy));
			// Not cancelable, so the user cannot back out while the import request is pending.
			progressDialog.setCancelable(false);
			
        	break;
        	
        case DIALOG_ADD_FAILED:
        	ThemedDialog errorDialog = new ThemedDialog(app, this);
        	
            errorDialog.setIcon(R.drawable.dialog_error);
            errorDialog.setTitle(R.string.dialogErrorTitle);
            errorDialog.setPositiveButton(getString(R.string.dialogOKButton), new DialogInterface.OnClickListener()
		    	{
		    		// Acknowledging a failure still reports RESULT_OK to the caller, the same
		    		// result as a success.
		    		@Override public void onClick (DialogInterface dialog, int which) { dialog.dismiss(); addDialog.dismiss(); setResult(RESULT_OK); finish(); }
		    	});
            
            dialog = errorDialog;
        	
    		break;
        }
        
        return dialog;
    }    
    
    private void addContacts(final String number)
    {
    	// The progress dialog is local and captured by the listener, which dismisses it in both
    	// callbacks.
    	final ThemedProgressDialog progress = (ThemedProgressDialog)onCreateDialog(PROGRESS_DIALOG_ADD);
    	progress.show();
    	
    	HashMap<String, Object> args = new HashMap<String, Object>();
    	
    	args.put("num", number);
    	// Only the number is known here, so the name is sent empty.
    	args.put("name", "");
    	
    	app.process.AddProcess(C.AdvancedService, C.Advanced.ContactImport, args, new ProcessManager.ProcessListener()
	    	{
	    		@Override
				public void OnResponse(ProcessManager.ProcessResponseArgs args)
				{
	    			progress.dismiss();
	    			
	    			HashMap<String, Object> rtn = args.getArgs();
	    			
	    			Message msg = new Message();
	            	Bundle b = new Bundle();
	            	
	    			// A server message, when present, replaces the default success text in the
	    			// toast.
	    			if (rtn.get("msg") != null)
	    				b.putString("message", rtn.get("msg").toString());
	    			
	    			msg.what = TOAST_ADD_SUCCESS;
	            	msg.setData(b);
	            	
					ContactAdd.this.handler.sendMessage(msg);
	    		}

				@Override
				public void OnError(ProcessManager.ProcessErrorArgs args)
				{
					progress.dismiss();
					
					Message msg = new Message();
	            	Bundle b = new Bundle();
	            	
	            	b.putString("message", args.getErrorMessage());
	            	
	            	msg.setData(b);
	            	msg.what = DIALOG_ADD_FAILED;
	            	
					ContactAdd.this.handler.sendMessage(msg);
				}
	    	}); 
    }
    
    /**
     * Both callbacks of addContacts end up here, and each branch reads the optional 'message' key
     * from the bundle.
     */
    final Handler handler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		Bundle b = msg.getData();
    		
    		switch (msg.what)
    		{
    		case TOAST_ADD_SUCCESS:
        		// Falls back to the built-in success string when the response carried no 'msg'.
        		ThemedToast.makeText(ContactAdd.this, b.containsKey("message") ? b.getString("message") : getString(R.string.contactAddSuccess), ThemedToast.LENGTH_LONG).show();
        		
				addDialog.dismiss();
				setResult(RESULT_OK);
				finish();
				
				break;
    			
    		case DIALOG_ADD_FAILED:
				// Reuses onCreateDialog and fills in the message afterwards, using the service
				// error text or the generic failure string.
				ThemedDialog dialogAddFailed = (ThemedDialog)onCreateDialog(DIALOG_ADD_FAILED);
				
				dialogAddFailed.setMessage(b.containsKey("message") ? b.getString("message") : getString(R.string.contactAddFailed));

				dialogAddFailed.show();
				
				break;
   		}
   	}
    };
}
