/*
 * Collects every phone number from the device contacts, normalizes it, and keeps as sync
 * candidates those the code can place (local pattern or a foreign dial code) that are not already
 * zing contacts. The full list of normalized numbers is saved both as a preference string and in
 * app.alDeviceSync. Control runs through handler messages: findPhoneContacts posts
 * SYNC_SUCCESS_INIT or SYNC_FAILED_INIT, init shows a confirm dialog with the count, and
 * syncContacts uploads the candidates and posts SYNC_SUCCESS or SYNC_FAILED. Returned contacts are
 * merged into the app and the contacts tab is refreshed.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.data.PhoneContact;
import im.zing.utils.DataMap;
import im.zing.utils.Handset;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactSync extends cActivity
{
	/**
	 * Dialog ids and handler message codes; the two progress ids are used only by onCreateDialog,
	 * the rest only as msg.what values.
	 */
	private final int PROGRESS_DIALOG_SYNC = 0;
	
	private final int SYNC_SUCCESS = 1;
	private final int SYNC_FAILED = 2;
	
	private final int PROGRESS_DIALOG_SYNC_INIT = 25;
	private final int SYNC_FAILED_INIT = 26;
	private final int SYNC_SUCCESS_INIT = 27;
	
	/**
	 * Replaced in findPhoneContacts and then read by init for the count and by syncContacts for
	 * the upload.
	 */
	ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();
	
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Get phone contacts to sync
        findPhoneContacts();
    }
    
    // Finalize activity initialization (after user has already been notified)
    @SuppressWarnings("deprecation")
	private void init()
    {
		// Inflate dialog xml
		View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.contactsync, null);
        
		// Add final count and check if app also sends sms invite to not found contacts
        TextView tv = (TextView)v.findViewById(R.id.lblTop);
    	// The label text is followed by the candidate count, e.g. the label and ' 3' for three
    	// contacts.
    	tv.setText(String.format("%s %d", getString(R.string.txtSyncContacts), contacts.size()));
    	
    	// The SMS-invite line switches to its 'no' wording unless the app allows SMS invites and
    	// the autosmsinvite preference is on.
    	if (!app.bInviteSMS || !app.preferences.getBoolean("autosmsinvite", false))
    	{
	    	tv = (TextView)v.findViewById(R.id.lblSendSMS);
	    	tv.setText(getResources().getString(R.string.txtSyncContactsSendSMSno));
    	}
    	
		// Show dialog
	    ThemedDialog dialog = new ThemedDialog(app, this);
	    
        dialog.setIcon(R.drawable.dialog_info);
	    dialog.setTitle(R.string.txtSyncContactsTitle);
	    dialog.setContentView(v);
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
				@Override
				public void onCancel (DialogInterface dialog) { finish(); }
	    	});
	    
	    // With candidates the positive button starts the upload; with none it only closes the
	    // activity.
	    if (contacts.size() > 0)
	    	dialog.setPositiveButton(getString(R.string.dialogAddButton), new DialogInterface.OnClickListener()
	    		{
					@Override
					public void onClick (DialogInterface dialog, int which) { syncContacts(); }
	    		});
	    else
	    	dialog.setPositiveButton(getString(R.string.dialogCloseButton), new DialogInterface.OnClickListener()
    		{
				@Override
				public void onClick (DialogInterface dialog, int which) { finish(); }
    		});
	    
        dialog.show();
    }
    
    private void syncContacts()
    {
    	final ThemedProgressDialog progress = (ThemedProgressDialog)onCreateDialog(PROGRESS_DIALOG_SYNC);
    	progress.show();
    	
    	DataMap dmUpload = new DataMap("number\u001fname");
    	
		for (PhoneContact pc : contacts)
			dmUpload.additem(pc.getContactDataMap());
		
		app.addLogItem("PIM sync", "Contacts found: " + String.valueOf(dmUpload.count()));
    	
    	HashMap<String, Object> args = new HashMap<String, Object>();
    	
    	args.put("lst", dmUpload);
    	
    	app.process.AddProcess(C.AdvancedService, C.Advanced.ContactSync, args, new ProcessManager.ProcessListener()
	    	{
	    		@Override
				public void OnResponse(ProcessManager.ProcessResponseArgs args)
				{
	    			progress.dismiss();
	    			
	    			// Stays 0 when the response has no 'Contacts.New', which leads the handler to
	    			// the 'no new contacts' toast.
	    			int imported = 0;
	    			
	    			HashMap<String, Object> rtn = args.getArgs();
	    			
	    			if (rtn.get("Contacts.New") != null)
	    			{
	    				imported = Integer.parseInt(rtn.get("Contacts.New").toString());
	    				app.addLogItem("PIM sync", "Response received: " + imported);
	    			}
	    			
	    			// Returned contacts are merged into the app's list, and the contacts tab is
	    			// redrawn only if it exists right now.
	    			if (rtn.get("Contacts.List") != null)
	    			{
	    				app.addContacts((DataMap)rtn.get("Contacts.List"));
	    				
	    				// Refresh contact list tab if currently shown
						if (app.activitymanager != null && app.activitymanager.contactsActivity != null)
							app.activitymanager.contactsActivity.refreshList(true);
	    			}
				
	    			Message msg = new Message();
	            	Bundle b = new Bundle();
	            	
	            	b.putInt("imported", imported);
	            	
	            	msg.setData(b);
	            	msg.what = SYNC_SUCCESS;
	            	
	    			// The toast and finish happen in the handler, not in this listener.
	    			ContactSync.this.handler.sendMessage(msg);
	    		}

				@Override
				public void OnError(ProcessManager.ProcessErrorArgs args)
				{
					progress.dismiss();
					
					app.addLogItem("PIM sync exception", args.getErrorMessage());
					
					Message msg = new Message();
	            	Bundle b = new Bundle();
	            	
	            	b.putString("exception", args.getErrorMessage());
	            	
	            	msg.setData(b);
	            	msg.what = SYNC_FAILED;
	            	
	            	ContactSync.this.handler.sendMessage(msg);
				}
	    	});
    }
    
    // Display progress dialog and find all contacts not already in Zing contact list
    private void findPhoneContacts()
    {
    	// Show busy initializing dialog
    	final ThemedProgressDialog progress = (ThemedProgressDialog)onCreateDialog(PROGRESS_DIALOG_SYNC_INIT);
    	progress.show();
    	
    	// Initialize overall array of found numbers
    	try
    	{
	        // Holds every normalized number read, candidates or not; it ends up in the preference
	        // and in app.alDeviceSync.
	        ArrayList<String> alDeviceSync = new ArrayList<String>();
	        contacts = new ArrayList<PhoneContact>();
			
			// Selects data rows of the phone MIME type, so a contact with two numbers yields two
			// rows and two PhoneContact objects sharing one contact ID.
			Cursor cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
			        new String[]{ContactsContract.Data.CONTACT_ID,
			        		ContactsContract.Contacts.DISPLAY_NAME,
			                ContactsContract.CommonDataKinds.Phone.NUMBER},
			                ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
			                null, null);
			
			if (cur.moveToFirst())
				do
				{
					boolean matched = false;
					
	                // Workaround to allow local number prefix removal
	                String thisNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^\\+0-9]", "");
	               
	                // Three outcomes: a match with the local pattern is rewritten with the merge
	                // pattern and counts as matched; a '+' number whose dial code differs from the
	                // app's is kept as-is and counts as matched; anything else is reformatted by
	                // Handset.formatNumber but stays unmatched, so it is recorded below yet never
	                // offered for sync.
	                if (app.sRegexSplitLocal != null && thisNumber.matches(app.sRegexSplitLocal))
                	{
	                	thisNumber = thisNumber.replaceFirst(app.sRegexSplitLocal, app.sRegexMergeLocal);
	                	
	                	matched = true;
                	}
	                
	                // An international number with another dial code is kept as it is
	            	if (!matched && app.sRegexDialCode != null && thisNumber.startsWith("+") && !thisNumber.startsWith("+" + app.sRegexDialCode))
	            		matched = true;
	            	
	            	// Format zing numbers to suit the install country
	            	if (!matched) thisNumber = Handset.formatNumber(app, thisNumber);
	            	
	                String thisID = cur.getString(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
	                String thisName = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
	                
	                PhoneContact pc = new PhoneContact(thisID, thisName, thisNumber);
	                
	                // Local numbers are matched against the previously built pattern
	                // If for some reason we can't handle it, we will drop it for the time being
	                if (matched && app.getContactByNumber(thisNumber) == null)
	                	contacts.add(pc);
	                
	                // Recorded whatever the outcome, including numbers that already belong to zing
	                // contacts.
	                alDeviceSync.add(thisNumber);
				}
				while (cur.moveToNext());
			cur.close();
					
			// Persist the stored device numbers
			try
	        {
				// The stored value is the list just read; list toString brackets are cut off,
				// leaving comma-separated numbers.
				String strSend = alDeviceSync.toString();
				// ArrayList.toString joins entries with ', ', so '[+311, +442]' becomes '+311,
				// +442' and an empty list '[]' becomes ''.
				strSend = strSend.substring(1, strSend.length() - 1);
				
				app.preferenceSetString("deviceSyncStore", strSend);
	        }
	        catch (Exception e) { }
			
			// Update numbers in application data objects
			app.alDeviceSync = alDeviceSync;
			
			// Report an error if no non-zing contacts were found
			// Otherwise continue with actual activity init
			if (contacts.size() == 0)
			{
				// Sent on the empty path so the activity closes with a toast instead of showing an
				// empty confirm dialog.
				Message msg = new Message();
	        	Bundle b = new Bundle();
	        	
	        	b.putString("exception", getString(R.string.contactSyncNoContactsInit));
	        	
	        	msg.setData(b);
	        	msg.what = SYNC_FAILED_INIT;
	        	
	        	handler.sendMessage(msg);
			}
			else
				handler.sendEmptyMessage(SYNC_SUCCESS_INIT);
    	}
    	catch (Exception e)
    	{
			// Any failure while reading contacts ends the same way, with the exception message
			// passed to the toast.
			Message msg = new Message();
        	Bundle b = new Bundle();
        	
        	b.putString("exception", e.getMessage());
        	
        	msg.setData(b);
        	msg.what = SYNC_FAILED_INIT;
        	
        	handler.sendMessage(msg);
    	}
    	
    	// The posted message runs only after this method returns, because handleMessage executes
    	// from the looper queue the handler was bound to when the activity was built.
    	progress.dismiss();
    }
    
    /**
     * Builds a new, non-cancelable progress dialog for either of the two progress ids and returns
     * null for any other id.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch(id)
        {
        case PROGRESS_DIALOG_SYNC_INIT:
        	ThemedProgressDialog initDialog = new ThemedProgressDialog(app, this);
        	dialog = initDialog;
        	
        	initDialog.setMessage(getString(R.string.contactSyncBusyInit));
        	initDialog.setCancelable(false);
        			
        	break;
        
        case PROGRESS_DIALOG_SYNC:
        	ThemedProgressDialog progressDialog = new ThemedProgressDialog(app, this);
        	dialog = progressDialog;
        	
			progressDialog.setMessage(getString(R.string.contactSyncBusy));
			progressDialog.setCancelable(false);
			
        	break;
        }
        
        return dialog;
    }
    
    /**
     * Receives both outcomes of reading the contacts and both outcomes of the upload; every branch
     * except SYNC_SUCCESS_INIT ends the activity.
     */
    final Handler handler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		Bundle b = msg.getData();
    		
    		switch (msg.what)
    		{
    		case SYNC_SUCCESS:
    			// A count above zero shows the success text followed by the number, e.g. the text
    			// and ' 4'; zero shows the 'no new contacts' text.
    			if (b.containsKey("imported"))
    			{
    				if (b.getInt("imported") > 0)
    					ThemedToast.makeText(ContactSync.this, String.format("%s %d", getString(R.string.contactSyncSuccess), b.getInt("imported")), ThemedToast.LENGTH_LONG).show();
    				else
    					ThemedToast.makeText(ContactSync.this, getString(R.string.contactSyncSuccessNoNew), ThemedToast.LENGTH_LONG).show();
    			}
    			
    			finish();
    			
    			break;
    			
    		case SYNC_FAILED:
    	        String strException = msg.getData().getString("exception");
    	        // The service error text is appended after the failure string, or ' unknown' when
    	        // none came with the message.
    	        ThemedToast.makeText(ContactSync.this, getString(R.string.contactSyncFailed) + (strException != null ? (" " + strException) : " unknown"), ThemedToast.LENGTH_LONG).show();
    	        
    	        finish();
    	        
    	        break;
    			
   			case SYNC_FAILED_INIT:
   				// Shows the failure text followed by the message under 'exception', or the 'no
   				// contacts' string when the bundle has no such key.
   				if (b.containsKey("exception"))
   					ThemedToast.makeText(ContactSync.this, String.format("%s %s", getString(R.string.contactSyncFailed), b.getString("exception")), ThemedToast.LENGTH_LONG).show();
   				else
   					ThemedToast.makeText(ContactSync.this, getString(R.string.contactSyncNoContactsInit), ThemedToast.LENGTH_LONG).show();
   				
   				finish();
   				
   				break;
   				
   			case SYNC_SUCCESS_INIT:
   				// Reached only when at least one candidate was found, so init can build the
   				// confirm dialog.
   				init();
   				
   				break;
   		}
   	}
    };
}
