/*
 * Fetches the user's past support queries from the profile service and lists them in a themed
 * full-screen dialog. onCreate calls getSupportQueries, which shows a progress dialog and queues a
 * SupportHistory process. A reply holding "lst" is stored in dmSupport and handler then calls
 * init; a missing list or an error leads handler to show a failure toast instead. init turns each
 * DataMap row into a SupportItem and binds them through SupportAdapter, whose rows open a popup
 * with the response and the original query. The dialog's button starts Support for a result, and
 * any return from it reloads the list through the same path.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.data.SupportItem;
import im.zing.utils.DataMap;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SupportList extends cActivity {

	/**
	 * Dialog ids (PROGRESS_DIALOG_INIT, SUPPORT_POPUP), handler message codes (TOAST_FAILED,
	 * INIT_DONE) and the Support request code (SUPPORT) are kept as distinct values.
	 */
	private final int PROGRESS_DIALOG_INIT = 0;
	private final int TOAST_FAILED = 5;
	private final int INIT_DONE = 6;
	private final int SUPPORT = 9;
	private final int SUPPORT_POPUP = 10;
	
	/**
	 * Written by the process callback and read by init only after INIT_DONE arrives, so init sees
	 * the reply that triggered it.
	 */
	private DataMap dmSupport = null;
	private ArrayList<SupportItem> alSupport = null;
	
	/**
	 * Stays null until the first successful load reaches init; handler relies on this to tell a
	 * failed first load from a failed reload.
	 */
	private ThemedDialog dialog;
	
	private ListView lv;
	private SupportAdapter spAdapter;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportQueries();
	}
	
	private void init() {
		dialog = new ThemedDialog(app,this);
		dialog.setIcon(R.drawable.dialog_info);
		dialog.setTitle(R.string.preferencesTitleSupport);
		
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {finish();}
		});
        
        dialog.setPositiveButton(getString(R.string.settingsBtnSupport), new DialogInterface.OnClickListener() {
        	 @Override  
        	 public void onClick(DialogInterface dialog, int which) {
        		 startActivityForResult(new Intent(SupportList.this,Support.class),SUPPORT);
        	 }
        });
        
        // A missing or empty list shows a plain message, while the button still lets the user open
        // Support to send a first query.
        if(dmSupport == null || dmSupport.count() == 0)
        {
        	// No support queries
        	dialog.setMessage(R.string.supportNoSupport);
        	dialog.show();
        }
        else
        {
        	// On a reload after returning from Support, the existing list is cleared and refilled
        	// rather than replaced.
        	if(alSupport == null)
        		alSupport = new ArrayList<SupportItem>(dmSupport.count());
        	else
        		alSupport.clear();
	        
        	// Date.parse turns each date string into milliseconds since the epoch, and an empty
        	// "respdate" becomes 0, which the rest of the class reads as no response yet. For
        	// example, a row with respdate "" gets dateResponse 0, so its row shows the pending
        	// text and the info icon.
        	for(int i=0;i<dmSupport.count();i++)
        		alSupport.add(new SupportItem(dmSupport.item(i,"id"),
        				dmSupport.item(i,"subj"),
        				dmSupport.item(i, "query"),
        				dmSupport.item(i, "response"),
        				Date.parse(dmSupport.item(i, "date")),
        				dmSupport.item(i, "respdate").length() > 0 ? Date.parse(dmSupport.item(i, "respdate")) : 0));
        	
        	
        	lv = new ListView(this);
        	
        	// contactrow is reused as the row layout; getView fills its text and image slots and
        	// hides its profile button.
        	spAdapter = new SupportAdapter(this,R.layout.contactrow,alSupport);
        	lv.setAdapter(spAdapter);
        	runOnUiThread(new Runnable() {
				public void run() {
					spAdapter.notifyDataSetChanged();
				}
			});
    	
        	dialog.setContentView(lv,true);
        	dialog.show();
        	dialog.setFullScreen();
        }
	}
	
	/**
	 * Holds the same list it passes to the superclass, so getCount, getItem and getPosition read
	 * alSupport directly.
	 */
	private class SupportAdapter extends ArrayAdapter<SupportItem> {
    	
    	private ArrayList<SupportItem> items;
        
        public boolean hasStableIds() {
        	return true;
        }
        
    	public SupportAdapter(Context context, int textViewResourceId,ArrayList<SupportItem> items) {
    		super(context, textViewResourceId, items);
    		this.items = items;
    	}

    	public int getCount() { return items.size(); }
    	
    	public SupportItem getItem(int position) { return items.get(position); }

    	public int getPosition(SupportItem item) { return items.indexOf(item); }
    	
    	/**
    	 * Row ids are simply list positions.
    	 */
    	public long getItemId(int position) {
    	     return position;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		final SupportItem item;
    		View v = convertView;
    		// Reuses a recycled row when one is handed over and inflates a themed contactrow only
    		// when there is none.
    		if (v == null) {
    			v = View.inflate(new ContextThemeWrapper(SupportList.this,Theme.getThemeID(app,app.preferences.getString("theme", "zing"),"dialog")),R.layout.contactrow, null);
    		}

    		if(items == null)
    			return v;

    		item = items.get(position);
    		if (item != null) {
    			v.setTag(item);
    			
    			v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));
    			
    			// Each bind installs a new listener that captures this position's item, so a
    			// recycled row opens the item it currently shows.
    			v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String message = "";
						// The popup text is the response section, or the pending notice, followed
						// by the query section. Stored times are in milliseconds and are divided
						// by 1000 before they go to getTimeFromEpoch.
						if(item.dateResponse > 0)
						{
							message += String.format(getString(R.string.supportResponded),
									app.getTimeFromEpoch(item.dateResponse/1000),
									item.response);
						}
						else
						{
							message += getString(R.string.supportPending);
						}
						
						message += String.format(getString(R.string.supportQuery),
								app.getTimeFromEpoch(item.dateQuery/1000),
								item.query);
						
						// SUPPORT_POPUP yields a fresh dialog whose OK button only dismisses it;
						// the title and message are filled in per click.
						ThemedDialog dialog = (ThemedDialog)onCreateDialog(SUPPORT_POPUP);
						dialog.setTitle(item.subject);
						dialog.setMessage(message);
						dialog.show();
					}
				});
    			
    			TextView tt = (TextView) v.findViewById(R.id.toptext);
    			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
    			ImageView iv = (ImageView) v.findViewById(R.id.avatar);
    			ImageView pv = (ImageView) v.findViewById(R.id.viewprofile);

	    		// Each view is null-checked, so a row layout lacking any of them is still filled
	    		// as far as it goes.
	    		if (tt != null) {
	    			tt.setText(item.query);
	    		}
	    		
	    		if (bt != null) {
	    			// A responded item shows when it was answered; a pending one shows when it was
	    			// asked.
	    			if(item.dateResponse > 0){
			    		bt.setText(String.format(getString(R.string.supportRespondedAt),
			    				app.getTimeFromEpoch(item.dateResponse/1000)));
	    			}else{
	    				bt.setText(String.format(getString(R.string.supportPendingAt),
	    						app.getTimeFromEpoch(item.dateQuery/1000)));
	    			}
	    		}

	    		if (iv != null) {
	    			if(item.dateResponse > 0){
	    				iv.setImageResource(R.drawable.dialog_success);
	    			}else{
	    				iv.setImageResource(R.drawable.dialog_info);
	    			}
	    		}
	    		if (pv != null) {
	    			pv.setVisibility(View.GONE);
	    		}
    		}
    		return v;
    	}

    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case PROGRESS_DIALOG_INIT:
            dialog = new ThemedProgressDialog(app,this);
            dialog.setCancelable(false);
            break;
        case SUPPORT_POPUP:
        	ThemedDialog alertDialog = new ThemedDialog(app,this);
            dialog = alertDialog;
            
            alertDialog.setPositiveButton(getString(R.string.dialogOKButton), new DialogInterface.OnClickListener() {
	        	 @Override  
	        	 public void onClick(DialogInterface dialog, int which) {
	        		 dialog.dismiss();
	        	 }
	        });
            
            break;
        default:
            // Unknown ids return null here instead of deferring to the superclass.
            dialog = null;
            break;
        }
        
        return dialog;
    }
	
	/**
	 * Also runs after each return from Support, so the progress dialog covers reloads as well as
	 * the first load.
	 */
	private void getSupportQueries()
    {
		final ThemedProgressDialog progress = (ThemedProgressDialog)onCreateDialog(PROGRESS_DIALOG_INIT);
		progress.setMessage(R.string.supportGettingQueries);
		progress.show();

    	// The args map is empty; the request names only the service and the method.
    	HashMap<String,Object> args = new HashMap<String,Object>();
    	app.process.AddProcess(
    			C.ProfileService,
    			C.Profile.SupportHistory,
    			args,
    			new ProcessManager.ProcessListener() {
					@Override
					public void OnResponse(ProcessManager.ProcessResponseArgs args) {
						progress.dismiss();
						
    		        	HashMap<String,Object> rtn = args.getArgs();
    		        	// A reply without "lst" is treated as a failure and shown with the generic
    		        	// retry text.
    		        	if(rtn.get("lst") == null)
    		        	{
    		        		Message msg = new Message();
							Bundle b = new Bundle();
							b.putString("message", getString(R.string.errorTryAgainLater));
							msg.setData(b);
    		        		msg.what = TOAST_FAILED;
    		        		
    		        		handler.sendMessage(msg);
    		        	}
    		        	else
    		        	{
    		        		dmSupport = (DataMap)rtn.get("lst");
		        			handler.sendEmptyMessage(INIT_DONE);
    		        	}
					}

					@Override
					public void OnError(ProcessManager.ProcessErrorArgs args) {
						progress.dismiss();
						
						Message msg = new Message();
						Bundle b = new Bundle();
						// On error the service's message is appended to the retry text after a
						// space.
						b.putString("message", String.format("%s %s", getString(R.string.errorTryAgainLater),args.getErrorMessage()));
						msg.setData(b);
						msg.what = TOAST_FAILED;
						
						handler.sendMessage(msg);
					}
				}
    	);
    }
	
	/**
	 * Built as a field, this Handler binds to the thread that constructs the activity, so init and
	 * finish run there rather than on the thread delivering the callbacks.
	 */
	final Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		Bundle b = msg.getData();
    		
    		switch(msg.what)
    		{
    			case TOAST_FAILED:
    				if(b.containsKey("message"))
    					ThemedToast.makeText(SupportList.this, b.getString("message"), ThemedToast.LENGTH_LONG).show();
    				// A first load that failed has no list to show, so the screen closes
    				if(dialog == null)
    					finish();
    				break;
    				
    			case INIT_DONE:
    				init();
    				break;
    		}
    	}
	};
    
    /**
     * Any result code from Support, including a cancelled one, triggers a refetch, so the list is
     * current whenever the user comes back.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case SUPPORT:
				getSupportQueries();
				break;
		}
	}
	
}
