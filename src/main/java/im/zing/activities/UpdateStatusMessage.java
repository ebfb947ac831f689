/*
 * Shows a themed dialog where the user edits their own nick and status message, then sends the
 * changes to the profile service. The update button sends only one request: the nick if it
 * changed, otherwise the status. After a nick success the handler sends the status as a second
 * request if it also differs, so the two calls run one after the other. Service callbacks post
 * codes to the Handler, which shows toasts and either finishes with RESULT_OK or shows the dialog
 * again. Past statuses are kept in the app cache under "status". onResume copies them into
 * alStatus, which backs the picker list opened from the arrow drawable.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdateStatusMessage extends cActivity {

	/**
	 * PROGRESS_DIALOG is the id passed to onCreateDialog, while the TOAST_* values are msg.what
	 * codes read by the handler.
	 */
	private final int PROGRESS_DIALOG = 0;
	private final int TOAST_NICK_SUCCESS = 4;
	private final int TOAST_SUCCESS = 5;
	private final int TOAST_FAILED = 6;
	
	private ThemedDialog dialog=null;
	private EditText txtStatus=null;
	private EditText txtNick = null;
	
	/**
	 * onResume fills alStatus and onPause empties it. The list adapter wraps this same list, so
	 * notifyDataSetChanged shows a refill without building a new adapter.
	 */
	private ArrayList<String> alStatus=null;
	private ArrayAdapter<String> adapter=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// attach layout
		View li = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.updatestatusmessage, null);
		
		// set up dialog
		dialog = new ThemedDialog(app, this);
		dialog.setIcon(R.drawable.dialog_info);
		dialog.setTitle(R.string.publicProfile);
		// Back or cancel ends the whole activity with RESULT_CANCELED, because the dialog is its
		// only visible content.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface _dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		dialog.setPositiveButton(getString(R.string.update),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A changed nick takes priority. Its success path in the handler goes on
						// to send the status if needed. When neither field changed, the activity
						// just cancels. The dialog is dismissed in every case, and TOAST_FAILED
						// shows it again.
						if(!txtNick.getText().toString().equals(app.strOwnNick))
							updateNick(txtNick.getText().toString());
						else
							if(!txtStatus.getText().toString().equals(app.strOwnStatus))
								updateStatus(txtStatus.getText().toString());
							else
							{
								setResult(RESULT_CANCELED);
								finish();
							}
						dialog.dismiss();
					}
				});
		// button 0 is the positive (update) button
		dialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
		
		// set min size based on screen size
		int minSize;
		// Landscape takes the larger screen side and portrait the smaller, each scaled by 0.9 and
		// capped at 600. For example, portrait 400x640 gives 360, while portrait 720x1280 gives
		// 648, which is capped to 600.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			minSize = (int)(Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)*.90f);
		else
			minSize = (int)(Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)*.90f);
		if (minSize > 600)
			minSize = 600;
		
		//Setup the nick
		txtNick = (EditText) li.findViewById(R.id.txtNick);
		txtNick.setMinWidth(minSize);
		// The text is set before the watcher is attached, so filling in the current nick does not
		// enable the update button.
		txtNick.setText(app.strOwnNick);
		txtNick.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A nick shorter than two characters disables the update button.
				dialog.setButtonEnabled(ThemedDialog.POSITIVE, txtNick.getText().length() >= 2);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
		
		// set up text view
		txtStatus = (EditText) li.findViewById(R.id.txtStatus);
		txtStatus.setMinWidth(minSize);
		txtStatus.setText(app.strOwnStatus);
		txtStatus.setHint(R.string.setStatus);
		txtStatus.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any status, even an empty one, enables the button while the nick has two
				// characters or more.
				dialog.setButtonEnabled(ThemedDialog.POSITIVE, txtNick.getText().length() >= 2);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
		
		// put current status into cache
		if(app.strOwnStatus != null && app.strOwnStatus.length() > 0)
			app.cache.addItem("status", app.strOwnStatus, null);
		
		// populate dialog and show
		dialog.setContentView(li);
		dialog.show();
		
	}
	
	@Override
	public void onPause() {
		alStatus.clear();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// call base
		super.onResume();
		
		// check cache for statuses
		if (alStatus == null)
			alStatus = new ArrayList<String>();
		ArrayList<String> cachedStatuses = app.cache.getCachedIDs("status");
		// onPause clears alStatus, so appending here does not duplicate entries across resumes.
		for(String s:cachedStatuses)
			alStatus.add(s);
		cachedStatuses.clear();
		
		// populate statuses if needed
		if(alStatus.size()==0)
		{
			// With an empty cache, the resource defaults are written to the cache as well as
			// shown, so later resumes load them from the cache.
			String[] defaultStatuses = getResources().getStringArray(R.array.defaultStatuses);
			for(String s:defaultStatuses)
			{
				app.cache.addItem("status", s, null);
				alStatus.add(s);
			}
		}
		
		// refresh the list if it exists
		if(adapter != null)
		{
			// adapter exists only after openList has run at least once. Before that there is no
			// list to refresh.
			runOnUiThread(new Runnable() {
		        public void run() {
					adapter.notifyDataSetChanged();
		        }
			});
		}
		
		// add arrows
		if(alStatus.size()>1)
		{
			// The arrow and its touch listener appear only when there is more than one status to
			// choose from. With zero or one, both are removed.
			txtStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.zing_list_more), null);
			txtStatus.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// check to see if the edittext was clicked at the right compound drawable
					Drawable dRight = txtStatus.getCompoundDrawables()[2];
					if(event.getAction() == MotionEvent.ACTION_UP && dRight != null)
					{
						Rect rBounds = dRight.getBounds();
						// Worked example: with a field 400 px wide and a 48 px drawable, the
						// threshold is 352, so x=340 counts as a hit because 340+16=356 is at
						// least 352.
						final int x = (int)event.getX();
						// This treats a tap as hitting the arrow if it lands within the drawable's
						// width of the right edge, with 16 px of slack.
						if(x+16 >= (txtStatus.getWidth()-rBounds.width()))
						{
							openList();
							// The EditText then receives a cancel rather than a completed tap on
							// the arrow.
							event.setAction(MotionEvent.ACTION_CANCEL);
						}
					}
					
					// pass the event on to the edit text
					return txtStatus.onTouchEvent(event);
				}
			});
		}else{
			txtStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			txtStatus.setOnTouchListener(null);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only PROGRESS_DIALOG builds a dialog, and any other id returns null. It cannot be
		// cancelled, so it stays up until a callback dismisses it.
		ThemedProgressDialog pDialog = null;
		switch(id)
		{
			case PROGRESS_DIALOG:
				pDialog = new ThemedProgressDialog(app, this);
				pDialog.setCancelable(false);
				break;
		}
		return pDialog;
	}
	
	// send status to server
	private void updateStatus(final String status)
	{
		// dialog
		final ThemedProgressDialog progress = (ThemedProgressDialog)onCreateDialog(PROGRESS_DIALOG);
		// The progress dialog is dismissed in both OnResponse and OnError.
		progress.setMessage(getString(R.string.updateStatusBusy));
		progress.show();
		
		// build arguments
		final HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("status", status);

		// send process
		app.process.AddProcess(C.ProfileService, C.Profile.SetStatusMessage, args, new ProcessManager.ProcessListener() {
			@Override
			public void OnResponse(ProcessManager.ProcessResponseArgs args) {
				// close dialog
				progress.dismiss();
				
				// change own status
				app.strOwnStatus = status;
				// Storing the status in strOwnStatus lets TOAST_SUCCESS find that the field equals
				// the stored status and finish the activity.
				app.preferenceSetString("statusMessage", status);
				
				// update cache
				app.cache.addItem("status", status, null);
				
				// notify thru handler
				handler.sendEmptyMessage(TOAST_SUCCESS);
			}
			@Override
			public void OnError(ProcessManager.ProcessErrorArgs args) {
				// close dialog
				progress.dismiss();
				
				// create message and send thru handler
				Message msg = new Message();
				Bundle b = new Bundle();
				// The message is the failure string and the service's error text joined by one
				// space.
				b.putString("message", String.format("%s %s", getString(R.string.updateStatusFailed), args.getErrorMessage()));
				msg.setData(b);
				msg.what = TOAST_FAILED;
				handler.sendMessage(msg);
			}
		});
	}
	
	// send nick to server
	private void updateNick(final String nick)
	{
		// dialog
		final ThemedProgressDialog progress = (ThemedProgressDialog)onCreateDialog(PROGRESS_DIALOG);
		progress.setMessage(getString(R.string.updateNickBusy));
		progress.show();
		
		// build the request arguments
		final HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("nick", nick);

		// call the update nick process
		app.process.AddProcess(C.ProfileService, C.Profile.SetNick, args, new ProcessManager.ProcessListener() {
			// On success only app.strOwnNick is updated. The handler then decides whether the
			// status still needs sending.
			@Override
			public void OnResponse(ProcessManager.ProcessResponseArgs args) {
				// close dialog
				progress.dismiss();
				
				// set nick
				app.strOwnNick = nick;
				
				// send toast thru handler
				handler.sendEmptyMessage(TOAST_NICK_SUCCESS);
			}
			@Override
			public void OnError(ProcessManager.ProcessErrorArgs args) {
				// close dialog
				progress.dismiss();
				
				// create message and send thru handler
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("message", String.format("%s %s", getString(R.string.updateNickFailed), args.getErrorMessage()));
				msg.setData(b);
				msg.what = TOAST_FAILED;
				handler.sendMessage(msg);
			}
		});
	}
	
	// handler to display toast of the status
    final Handler handler = new Handler(){
        public void handleMessage(Message msg) {
        	Bundle bundle = msg.getData();
        	switch(msg.what) {
        		// This is the second half of the chain. An unchanged status finishes with
        		// RESULT_OK, while a changed one starts updateStatus, whose result arrives as
        		// TOAST_SUCCESS or TOAST_FAILED.
        		case TOAST_NICK_SUCCESS:
	    			ThemedToast.makeText(UpdateStatusMessage.this, 
	    					getString(R.string.updateNickSuccess),
	    					ThemedToast.LENGTH_SHORT).show();
	    			if(txtStatus.getText().toString().equals(app.strOwnStatus))
	    			{
	    				setResult(RESULT_OK);
	    				finish();
	    			}else
	    				updateStatus(txtStatus.getText().toString());
	    			break;
        		// No toast is shown here. The activity finishes only if the field still equals the
        		// status just stored.
        		case TOAST_SUCCESS:
	    			if(txtStatus.getText().toString().equals(app.strOwnStatus))
	    			{
	    				setResult(RESULT_OK);
	    				finish();
	    			}
	    			break;
	    		case TOAST_FAILED:
	    			// Only failure messages carry a "message" entry, and it is shown only when
	    			// present.
	    			if(bundle.containsKey("message"))
		    			ThemedToast.makeText(UpdateStatusMessage.this, 
		    					bundle.getString("message"),
		    					ThemedToast.LENGTH_SHORT).show();
	    			// The tap dismissed the dialog: it shows again, to try again or cancel.
	    			dialog.show();
	    			break;
        	}
        }
    };
	
	// pop out status list
	private void openList()
	{
		// get appropriate adapter
		adapter = new statusAdapter(this, R.layout.contactrow, alStatus);
		
		// create containing objects
		ListView listView = new ListView(this);
		final ThemedDialog listDialog = new ThemedDialog(app, this); 

		// set up the dialog
		listDialog.setTitle(R.string.setStatus);
		listDialog.setIcon(R.drawable.dialog_info);
		// The positive button only closes the list, and the status field keeps its text.
		listDialog.setPositiveButton(getString(R.string.dialogCancelButton),
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// set adapter on list and set listener
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Setting the text fires the status watcher, which enables the update button when
				// the nick has at least two characters.
				txtStatus.setText(alStatus.get(position));
				// close the list
				listDialog.dismiss();				
			}
		});
		
		// create dialog and display
		listDialog.setContentView(listView, true);
		listDialog.show();
	}
	
	
	/* Status Adapter */
	private class statusAdapter extends ArrayAdapter<String> 
	{
		private ArrayList<String> items;
	
		/**
		 * Item ids are just positions, as returned by getItemId.
		 */
		@Override
		public boolean hasStableIds()
		{
			return true;
		}
		
		public statusAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
		}
	    public int getCount() {
	        return this.items.size();
	    }
	    public String getItem(int i)
	    {
	        return this.items.get(i);
	    }
	    /**
	     * indexOf returns the first match, or -1 when the status is not in the list.
	     */
	    public int getPosition(String item)
	    {
	        return items.indexOf(item);
	    }
	    public long getItemId(int position)
	    {
	        return position;
	    }
	    public View getView(int position, View v, ViewGroup parent) 
	    {
	        View row;
	        
	        if (v == null) {
				// New rows use the same theme wrapper as the main dialog. Recycled rows are reused
				// as they are.
				row = View.inflate(new ContextThemeWrapper(UpdateStatusMessage.this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.contactrow, null);
	        } else {
	            row = v;
	        }
	        
	        // populate row contents
	        if (items != null)
	        {
		        // A null entry leaves a recycled row showing whatever it held before.
		        String s = items.get(position);
	        	if (s != null) 
		        {
		        	row.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));
		        	
		        	// fetch the refs once
		            TextView tt = (TextView) row.findViewById(R.id.toptext);
		            TextView bt = (TextView) row.findViewById(R.id.bottomtext);
		            ImageView iv = (ImageView) row.findViewById(R.id.avatar);
		            ImageView infv = (ImageView) row.findViewById(R.id.viewprofile);
		        	
	        		// main text is the status
		            if (tt != null) {
		            	tt.setText(s);
		            	tt.setPadding((int)getResources().getDimension(R.dimen.chat_paddingleft),
	    	    				0,
	    	    				(int)getResources().getDimension(R.dimen.chat_paddingright),
	    	    				0);
		            }
		            
		            // hide the other row elements
		        	if (bt != null)
		        		bt.setVisibility(View.GONE);
	        		// The contact row layout is reused, so its second line, avatar and profile
	        		// icon are hidden to leave only the status text.
	        		if (iv != null)
	        			iv.setVisibility(View.GONE);
	        		if (infv != null)
	        			infv.setVisibility(View.GONE);
		        }
	        }
	        return row;
	    }
	}
	/* End Status Adapter */
}
