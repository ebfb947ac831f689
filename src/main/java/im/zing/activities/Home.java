/*
 * Hosts the main tabbed screen: two fixed tabs, home and contacts, followed by one tab per open
 * chat, each tagged "tab_" plus a contact type character and ID, such as "tab_U42". onCreate
 * registers one broadcast receiver for screen, unlock and push events, and starts Init when there
 * is no authenticated connection. Only an INIT result of 52 calls init(), which builds the fixed
 * tabs, registers for push and then handles any pending share intent or chat to open. The tabList
 * collection mirrors the TabHost's tabs in order, so closing a chat removes its spec, clears the
 * TabHost and re-adds every remaining spec. Options menu groups are shown or hidden by the current
 * tab tag, and server-driven dialogs are queued so one is shown at a time.
 */
package im.zing.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import im.zing.R;
import im.zing.cApplication;
import im.zing.cTabActivity;
import im.zing.comms.C;
import im.zing.data.Contact;
import im.zing.utils.Handset;
import im.zing.utils.Logger;
import im.zing.utils.Ringtones;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Home extends cTabActivity
{
	/**
	 * Request code for the Init activity; onActivityResult matches it to handle the result codes
	 * 50, 51 and 52 that Init returns.
	 */
	private final int INIT = 65;
	/**
	 * Options menu item IDs; MENU_SETTINGS is also the request code for the Preferences activity,
	 * whose result codes onActivityResult handles.
	 */
	private final int MENU_SETTINGS = 99;
	private final int MENU_EXIT = 98;
	private final int MENU_LEAVE_GROUP = 1;
	private final int MENU_ADD_CONTACT = 2;
	private final int MENU_INVITE_TO_GROUP = 3;
	private final int MENU_CLOSE_CHAT = 4;
	private final int MENU_CHAT_CLEAR = 5;
	private final int MENU_CHAT_NUDGE = 6;
	private final int MENU_EMAIL_CHAT = 7;
	private final int MENU_ZONE_BROWSE = 8;
	private final int MENU_ZONE_LEAVE = 9;
	private final int MENU_ZONE_DETAIL = 11;
	private final int MENU_GROUP_ADD = 10;
	private final int MENU_CHAT_CLOSEALL = 14;
	private final int MENU_CONTACT_VIEW = 21;
	private final int MENU_CONTACT_CALL = 22;
	private final int MENU_CONTACT_BLOCK = 23;
	private final int MENU_REDEEM = 42;
	private final int MENU_CONTACT_UNBLOCK = 29;
	private final int CONTEXTMENU_CHANNEL_OPEN = 30;
	/**
	 * Pending ShareWith2 launch built from an ACTION_SEND intent; it is started and cleared once
	 * the tabs exist, either in init() or in onResume.
	 */
	private Intent shareWith = null;
	/**
	 * Contact key whose chat should be opened once tabs exist, taken from the "openTab" extra,
	 * looked up with app.getContact and cleared after use.
	 */
	private String openTab = null;
	/**
	 * Server-driven dialogs waiting to be shown; the head is the one on screen, and each dialog's
	 * handlers remove it and show the next.
	 */
	private ConcurrentLinkedQueue<ThemedDialog> systemDialogs = new ConcurrentLinkedQueue<ThemedDialog>();
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the theme's background colour; onCreate only set the plain resource colour.
		getWindow().setBackgroundDrawable(new ColorDrawable(Theme.getColorForTheme(app, "background")));
	}
	
	
	@Override
    protected void onNewIntent (Intent intent)
    {
		super.onNewIntent(intent);
		// A share intent is wrapped for ShareWith2 with all its extras copied, to be started later
		// once the tabs exist.
		if (Intent.ACTION_SEND.equals(intent.getAction()))
			this.shareWith = new Intent(this,ShareWith2.class).putExtras(intent);

		// Overwritten on every new intent, so an intent without the extra clears any pending chat
		// to open.
		openTab = intent.getStringExtra("openTab");
		
		// Without an authenticated connection, settings are reset and Init is started again; its
		// result comes back through onActivityResult with request code INIT.
		if (app.activitymanager == null || app.connection == null || !app.connection.isAuthenticated())
		{
			app.resetAllSettings();
			startActivityForResult(new Intent(this,Init.class),INIT);
		}
    }
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (getIntent().getStringExtra("openTab") != null)
    		openTab = getIntent().getStringExtra("openTab");
        
        if (Intent.ACTION_SEND.equals(getIntent().getAction()))
    		this.shareWith = new Intent(this,ShareWith2.class).putExtras(getIntent());

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.zing_background));
        // One receiver handles all five actions, and onDestroy's single unregisterReceiver call
        // removes it for every filter.
        registerReceiver(this.receiver,new IntentFilter (Intent.ACTION_SCREEN_ON));
		registerReceiver(this.receiver,new IntentFilter (Intent.ACTION_SCREEN_OFF));
		registerReceiver(this.receiver,new IntentFilter (Intent.ACTION_USER_PRESENT));
		// Push broadcasts are only accepted from senders that hold this permission.
		registerReceiver(this.receiver,new IntentFilter ("im.zing.C2DM.RECEIVE"),"im.zing.permission.C2D_MESSAGE",null);
		// Broadcast by the back-off alarm that handleC2DMregistration sets.
		registerReceiver(this.receiver,new IntentFilter ("im.zing.GCM.RETRY"));

        if (savedInstanceState == null)
        {
        	// first start: run initialization unless already connected and authenticated
        	if (app.activitymanager == null || app.connection == null || !app.connection.isAuthenticated())
        	{
        		app.resetAllSettings();
        		startActivityForResult(new Intent(this,Init.class),INIT);
        	}
        	else app.activitymanager.homeActivity = this;
        }
        
        // Notification sounds are written on a separate thread, so onCreate does not wait for
        // them.
        Thread t = new Thread(new Runnable() {
			public void run()
			{
				// make sure available notification sounds are correctly setup
				new Ringtones().writeNotificationSounds(app);
			}
		});
		t.start();
    }
    
    
    /**
     * Start initialization if necessary
     */
	private synchronized void init()
	{
		// initialize tabs if we are not recreating the Activity
		if (tabList.size() == 0)
		{
	    	// Home is added first and Contacts second; closeAllChats keeps exactly the first two
	    	// tabList entries and closeChat's reselection assumes two fixed tabs, so this order
	    	// must stay.
	    	setContentView(R.layout.home);
	        TabHost mTabHost = getTabHost();
	        
	        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        // The indicator is inflated against the tab widget for its layout parameters but not
	        // attached, because the TabSpec attaches it.
	        View tabIndicator = li.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
	        
	        TextView tv = (TextView)tabIndicator.findViewById(R.id.title);
	        tv.setText(R.string.tabHome);
        
	        ImageView iconView = (ImageView)tabIndicator.findViewById(R.id.icon);
	        iconView.setImageDrawable(Theme.getDrawableForTheme(app, "tab_home"));
			// The tags tab_Home and tab_Contacts are matched by onPrepareOptionsMenu to choose the
			// visible menu groups.
			TabHost.TabSpec mTabSpec = mTabHost.newTabSpec("tab_Home").setIndicator(tabIndicator).setContent(new Intent(this, HomeView.class));
			this.tabList.add(mTabSpec);
			
			tabIndicator = li.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
	        tv = (TextView)tabIndicator.findViewById(R.id.title);
	        tv.setText(R.string.tabContacts);
	        iconView = (ImageView)tabIndicator.findViewById(R.id.icon);
	        iconView.setImageDrawable(Theme.getDrawableForTheme(app, "tab_contacts"));
			mTabSpec = mTabHost.newTabSpec("tab_Contacts").setIndicator(tabIndicator).setContent(new Intent(this, ContactsView.class));
			this.tabList.add(mTabSpec);
			
			// Specs are collected in tabList before being added, so the list mirrors the TabHost
			// order that getTabIndex depends on.
			for (TabHost.TabSpec spec: this.tabList)
			{
				try
				{
					mTabHost.addTab(spec);
				}
				catch (NullPointerException ex)
				{
					Logger.log(this, "interface", cApplication.LOG_CRITICAL, String.format("init() unable to add tab with tag %s: %s", spec.getTag(), ex.getMessage()));
					Logger.writeStackTraceToLogFile(ex.getStackTrace());
					// re-initialize the TabHost with setup() and retry
					mTabHost.setup();
					mTabHost.addTab(spec);
				}
			}
			
			mTabHost.setCurrentTab(0);
		}
		
		// Register for push messages
		if (this.app.preferences.getBoolean("allowPush", true))
			this.app.registerForC2DM();
			
		// A share that arrived before initialization is launched now and cleared, so onResume does
		// not launch it again.
		if (this.shareWith != null)
		{
			startActivity(shareWith);
			this.shareWith = null;
		}
		
		// A requested chat is opened and focused; an unknown contact is ignored, but openTab is
		// cleared either way.
		if (openTab != null)
		{
			Contact c = app.getContact(openTab);			
			if (c != null) newChat(c, true, true);
			openTab = null;
		}
		
		if (app != null && app.connection != null)
			app.connection.Rush();
	}
	
	
	/**
	 * Activity was resumed, check for status changes
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Only resume activity if the keyguard is not locked
		KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		// The work below is skipped while the keyguard restricts input, so notifications are not
		// cleared behind the lock screen.
		boolean bUnlocked = km.inKeyguardRestrictedInputMode() == false;
		if (bUnlocked)
		{
			NotificationManager nm = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels every notification this app has posted, once the screen is usable.
			nm.cancelAll();
			
			// Pending share and chat requests wait until init() has built the tabs; before that,
			// init() handles them itself.
			if (tabList.size() > 0)
			{
				if (this.shareWith != null)
				{
					startActivity(shareWith);
					this.shareWith = null;
				}
				
				if (openTab != null)
				{
					Contact c = app.getContact(openTab);
					
					if (c != null)
						newChat(c, true, true);
					
					openTab = null;
				}
			}
			
			// Notifies app.idle, then passes code 20004 to the service handler; the receiver sends
			// the same code on unlock when the app is not in the background.
			if (app != null && app.idle != null)
				app.idle.NotifyActivity();
				
			app.handlerService(20004);
			
			// Points the activity manager's homeActivity field at this instance.
			if (app != null && app.activitymanager != null)
				app.activitymanager.homeActivity = this;
		}
	}
	
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
	
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Passes code 20003 to the service handler unless the activity now current is one of the
		// listed in-app screens. The null check is ORed with the whole chain of instanceof tests,
		// so with no activity manager the code is always sent.
		if (app != null && (app.activitymanager == null || 
				   !(app.activitymanager.currentActivity instanceof Preferences)
				&& !(app.activitymanager.currentActivity instanceof ViewWeb)
				&& !(app.activitymanager.currentActivity instanceof ViewMap)
				&& !(app.activitymanager.currentActivity instanceof ViewImage)
				&& !(app.activitymanager.currentActivity instanceof Advert)
				&& !(app.activitymanager.currentActivity instanceof UpdateStatusMessage)
				&& !(app.activitymanager.currentActivity instanceof Init)
				&& !(app.activitymanager.currentActivity instanceof Login)
				&& !(app.activitymanager.currentActivity instanceof ProfilePicture)
				&& !(app.activitymanager.currentActivity instanceof ChatWindow)))
			app.handlerService(20003);
	}
	
	
    /**
     * Unregister the broadcast receiver
     */
    @Override
    public void onDestroy()
    {
    	// One call unregisters the receiver for all five filters registered in onCreate.
    	unregisterReceiver(this.receiver);
    	super.onDestroy();
    }
	
	
	@Override
	public void onBackPressed()
	{
		// With the "shutdown" preference true, which is the default, Back only moves the task to
		// the background; otherwise it runs the full exit().
		if (this.app != null && this.app.preferences.getBoolean("shutdown",true) == true)
		{
			moveTaskToBack(false);
		}
		else exit();
	}
	
	
    /**
     * Dispatches on the broadcast action; app fields may be null, so NullPointerExceptions from
     * the service calls are swallowed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
		public void onReceive(Context context,Intent intent)
		{
			// Screen-on counts only when the keyguard is not restricting input; otherwise the
			// later USER_PRESENT broadcast sends the same two codes.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) 
			{
	        	KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
	        	if (km.inKeyguardRestrictedInputMode() == false)
	        	{
	        		try
		        	{
	        			app.handlerService(20002);
	        			
	        			if (!app.isBackground)
	        				app.handlerService(20004);
		        	} catch (NullPointerException ex) {/* ignore */}
		        }
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				try
	        	{
					app.handlerService(20001);
	        	} catch (NullPointerException ex) {/* ignore */}
			}
			else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
			{
				try
	        	{
					app.handlerService(20002);
					
					if (!app.isBackground)
						app.handlerService(20004);
	        	} catch (NullPointerException ex) {/* ignore */}
			}
			else if (intent.getAction().equals("im.zing.C2DM.RECEIVE"))
			{
				// Push registration results are handled by handleC2DMregistration.
				handleC2DMregistration(intent);
			}
			else if (intent.getAction().equals("im.zing.GCM.RETRY"))
			{
				// On a retry alarm it registers again if push is still allowed and deregisters
				// otherwise, so a preference change made during back-off is honoured.
				if (app == null || app.preferences == null)
					return;
				
				if (app.preferences.getBoolean("allowPush", true) == true)
					app.registerForC2DM();
				else app.deregisterFromC2DM();
			}
		}
    };
	
	
	/**
	 * Checks is a certain chat is open
	 * @param type The character indicating the chat type
	 * @param id The contact ID
	 * @return True if the chat is open
	 */
	public boolean hasChatTab(char type, int id)
	{
		// Tags are built as "tab_" plus the type character plus the ID, so type 'U' and ID 42 give
		// "tab_U42"; Locale.ENGLISH keeps the digits ASCII whatever the device locale.
		return tabExists(String.format(Locale.ENGLISH, "tab_%c%d", type, id));
	}
	
	
	/**
	 * Checks is a certain chat is open
	 * @param contact The contact for which you want to verify if the chat is open
	 * @return True if the chat is open
	 */
	public boolean hasChatTab(Contact contact)
	{
		return hasChatTab(contact.type, contact.contactID);
	}
	
	
	/**
	 * Creates a new chat tab
	 * @param contact Object representing the contact to chat with
	 * @param focusNewChat Set to switch tab and focus and create a new chat reqardless of the preference
	 * @param bNudge set to notify of a new message if chat is not created
	 */
	public void newChat(final Contact contact, boolean focusNewChat, final boolean bNudge)
	{
		// The tag format matches hasChatTab and closeChat, so a second call for the same contact
		// reuses the existing tab and only focuses or highlights it.
		final TabHost mTabHost = getTabHost();
		final String tab = String.format(Locale.ENGLISH, "tab_%c%d",contact.type,contact.contactID);
		
		if (!tabExists(tab))
		{
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			View tabIndicator = li.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
			TextView tv = (TextView)tabIndicator.findViewById(R.id.title);
			
			// The device address-book name is shown only when the deviceContactName preference is
			// on and that name is non-empty; otherwise contactName is used.
			if (this.app.preferences.getBoolean("deviceContactName",false) == true && contact.deviceName != null && !contact.deviceName.isEmpty())
				tv.setText(contact.deviceName);
			else tv.setText(contact.contactName);
			
			ImageView iconView = (ImageView)tabIndicator.findViewById(R.id.icon);
			// Contact types other than 'C', 'U' and 'Z' keep the layout's default icon.
			switch (contact.type)
			{
				case 'C':
					iconView.setImageDrawable(Theme.getDrawableForTheme(app, "tab_groupchat"));
					break;
				case 'U':
					iconView.setImageDrawable(Theme.getDrawableForTheme(app, "tab_chat"));
					break;
				case 'Z':
					iconView.setImageDrawable(Theme.getDrawableForTheme(app, "tab_zone"));
					break;
			}
			
			// Each chat tab hosts its own ChatWindow activity, started with the contact in the
			// "Contact" extra.
			TabHost.TabSpec spec = mTabHost.newTabSpec(tab).setIndicator(tabIndicator).setContent(new Intent(this, ChatWindow.class).putExtra("Contact", contact));
			
			// Appended to tabList before addTab, so getTabIndex below finds the new spec at its
			// TabHost position.
			this.tabList.add(spec);
			
			try
			{
				mTabHost.addTab(spec);
			}
			catch (Exception ex)
			{
				Logger.log(this, "interface", cApplication.LOG_CRITICAL, String.format("newChat() unable to add tab with tag %s", tab));
				Logger.writeStackTraceToLogFile(ex.getStackTrace());
				// re-initialize the TabHost with setup() and retry
				mTabHost.setup();
				mTabHost.addTab(spec);
			}
			
			// The index comes from tabList, so a tab whose spec is not found there gets no context
			// menu.
			final int index = getTabIndex(tab, false);
			if (index < 0) return;
			if (getTabHost().getTabWidget().getChildAt(index) != null)
			{
				// Long-pressing the tab indicator opens a context menu whose items depend on the
				// contact type.
				getTabHost().getTabWidget().getChildAt(index).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener ()
				{
					public void onCreateContextMenu(android.view.ContextMenu menu, android.view.View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
					{
						menu.setHeaderTitle(((TextView)v.findViewById(R.id.title)).getText().toString());
						
						// The listeners return false, so the click continues on to
						// onContextItemSelected, which finds no intent and passes it to the
						// superclass.
						menu.add(Menu.NONE,MENU_CLOSE_CHAT,Menu.NONE,getString(R.string.MENU_CLOSE_CHAT)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                		public boolean onMenuItemClick(MenuItem item)
	                		{
	                			closeChat(contact);
	                			return false;
	                		}
	                	});
						
						menu.add(Menu.NONE,MENU_CHAT_CLOSEALL,Menu.NONE,getString(R.string.MENU_CHAT_CLOSEALL)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                		public boolean onMenuItemClick(MenuItem item)
	                		{
	                			closeAllChats(false);
	                			return false;
	                		}
	                	});
						
						if (contact.type == 'U')
						{
							// Items that carry an intent are launched by onContextItemSelected
							// rather than by the menu itself.
							menu.add(Menu.NONE,MENU_CONTACT_VIEW,Menu.NONE,getString(R.string.MENU_CONTACT_VIEW)).setIntent(new Intent(Home.this,ViewProfile.class).putExtra("Contact",contact));
							menu.add(Menu.NONE,MENU_CONTACT_CALL,Menu.NONE,getString(R.string.MENU_CONTACT_CALL)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                    		public boolean onMenuItemClick(MenuItem item)
	                    		{
	                    			app.activitymanager.mainActivity.callContact(contact);
	                    			return false;
	                    		}
	                    	});
							menu.add(Menu.NONE,MENU_CONTACT_BLOCK,Menu.NONE,getString(R.string.MENU_CONTACT_BLOCK)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                    		public boolean onMenuItemClick(MenuItem item)
	                    		{
	                    			app.activitymanager.mainActivity.blockContact(contact);
	                    			return false;
	                    		}
	                    	});
							// For a one-to-one chat this item, labelled with the channel-open
							// string, opens GroupInvite with the contact in the "contact" extra,
							// the same extra the options menu's CONTEXTMENU_CHANNEL_OPEN uses.
							menu.add(Menu.NONE,MENU_INVITE_TO_GROUP,Menu.NONE,getString(R.string.CONTEXTMENU_CHANNEL_OPEN)).setIntent(new Intent(Home.this,GroupInvite.class).putExtra("contact",contact));
						}
						
						if (contact.type == 'C') 
						{
							// For a group chat, GroupInvite receives the contact in the "group"
							// extra instead.
							menu.add(Menu.NONE,MENU_INVITE_TO_GROUP,Menu.NONE,getString(R.string.MENU_INVITE_TO_GROUP)).setIntent(new Intent(Home.this,GroupInvite.class).putExtra("group",contact));
							menu.add(Menu.NONE,MENU_LEAVE_GROUP,Menu.NONE,getString(R.string.MENU_LEAVE_GROUP)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		                		public boolean onMenuItemClick(MenuItem item)
		                		{
		                			// Unlike closing, leaving also queues a leave request to the
		                			// server when a ChatWindow exists.
		                			leaveChannel(contact.contactID, contact.type);
		                			return false;
		                		}
		                	});
						}
						
						if (contact.type == 'Z')
						{
							// The detail URL is formatted from the zoneDetailURL string with
							// app.sZoneURL, the connection cache token and the contact ID; the
							// browse item is added only when zone browsing is enabled.
							menu.add(Menu.NONE,MENU_ZONE_DETAIL,Menu.NONE,getString(R.string.ViewDetails)).setIntent(new Intent(Home.this,ViewWeb.class).putExtra("url", String.format(getString(R.string.zoneDetailURL), app.sZoneURL, app.connection.Cache.Token, contact.contactID)));
							if (app.bBrowseZonesEnabled)
								menu.add(Menu.NONE,MENU_ZONE_BROWSE,Menu.NONE,getString(R.string.MENU_ZONE_BROWSE)).setIntent(new Intent(Home.this,ViewWeb.class).putExtra("url", String.format(getString(R.string.zoneBrowseURL), app.sZoneURL, app.connection.Cache.Token)));
						}
					}
				});
			}
		}
		
		// When not focusing, bNudge is passed as both the nudge and the mute flag, so highlightTab
		// plays a sound here only when bNudge is false, using the soundChat preference.
		if (!focusNewChat)
		{
			// Don't show new chat
			highlightTab(tab,bNudge,bNudge);
		}
		else
		{
			// Show new chat
			mTabHost.setCurrentTabByTag(tab);
			// The scroll is posted to the widget's queue, so it runs after this call returns.
			scrollToTab(tab);
		}
	}
	
	
	/**
	 * Scrolls tab into view
	 * @param tag The tag identifying the tab to scroll to
	 */
	public void scrollToTab(final String tag)
	{
		// Posted so it runs after pending UI work such as adding the tab; the index is looked up
		// when it runs, so a tab closed meanwhile is skipped.
		getTabHost().getTabWidget().post(new Runnable()
		{
			public void run()
			{
				final int index = getTabIndex(tag, false);
				if (index < 0) return;
				View v = getTabHost().getTabWidget().getChildAt(index);
				// Scrolls the tab strip so the tab's left edge is at the start of the visible
				// area.
				HorizontalScrollView hz = (HorizontalScrollView)findViewById(R.id.tabwidgetscroll);
				if (hz != null && v != null)
					hz.scrollTo(v.getLeft(), 0);
			}
		});
	}
	
	
	/**
	 * Increase notification count in a certain tab
	 * @param tag The unique identifier of the tab to notify
	 * @param count The number to add to the count, 0 to reset it
	 */
	public void addNotification(String tag, final int count)
	{
		// The index is resolved now, while the badge update is posted to the widget queue.
		final int index = getTabIndex(tag, false);
		
		if (index >= 0)
		{
			getTabHost().getTabWidget().post(new Runnable()
			{
				public void run()
				{
					View v = getTabHost().getTabWidget().getChildTabViewAt(index);
					
					if (v != null)
					{
						TextView txt = (TextView)v.findViewById(R.id.notification);
						
						if (txt != null)
						{
							// A count of 0 hides the badge and resets its stored total to 0.
							if (count == 0)
							{
								txt.setVisibility(View.GONE);
								txt.setTag(Integer.valueOf(count));
							}
							else
							{
								// Adds to the running total kept in the badge view's tag, 0 when
								// unset; a stored 98 plus 5 gives 103, shown as "100+", while
								// exactly 100 still shows "100".
								int total = Integer.parseInt(txt.getTag() != null ? txt.getTag().toString() : "0") + count;
								txt.setText(total > 100 ? "100+" : String.valueOf(total));
								txt.setVisibility(View.VISIBLE);
								txt.setTag(Integer.valueOf(total));
							}
						}
					}
				}
			});
		}
	}
	
	
	/**
	 * Sets notification count in a certain tab
	 * @param tag The unique identifier of the tab to notify
	 * @param count The count to show, 0 to hide it
	 */
	public void setNotification(String tag, final int count)
	{
		final int index = getTabIndex(tag, false);
		
		if (index >= 0)
		{
			getTabHost().getTabWidget().post(new Runnable()
			{
				public void run()
				{
					View v = getTabHost().getTabWidget().getChildTabViewAt(index);
					
					if (v != null)
					{
						TextView txt = (TextView)v.findViewById(R.id.notification);
						
						if (txt != null)
						{
							if (count == 0)
								txt.setVisibility(View.GONE);
							else
							{
								txt.setText(count > 100 ? "100+" : String.valueOf(count));
								txt.setVisibility(View.VISIBLE);
							}
							
							// The tag is set even when hiding, so a later addNotification
							// continues from this value; setNotification with 0 followed by
							// addNotification with 3 shows 3.
							txt.setTag(Integer.valueOf(count));
						}
					}
				}
			});
		}
	}
	
	
	/**
	 * Swipes to the next/previous tab
	 * @param bLeft True to swipe left, false to swipe right
	 */
	public void swipe(final boolean bLeft)
	{
		TabHost mTabHost = getTabHost();
		final int iOld = mTabHost.getCurrentTab();
		final int iNew;
		
		// bLeft false moves to the previous tab and wraps from the first to the last; bLeft true
		// moves to the next and wraps from the last to the first. With four tabs, previous from 0
		// gives 3 and next from 3 gives 0.
		if (bLeft == false)
		{
			if (iOld == 0)
				iNew = mTabHost.getTabWidget().getChildCount()-1;
			else
				iNew = iOld-1;
		}
		else if (iOld == mTabHost.getTabWidget().getChildCount()-1)
			iNew = 0;
		else iNew = iOld+1;
		
		final HorizontalScrollView hz = (HorizontalScrollView)findViewById(R.id.tabwidgetscroll);
		
		try
		{
			// The slide-in runs only when the system window animation scale is non-zero, and a
			// missing setting skips it; makeInAnimation's second argument, fromLeft, is true when
			// moving to the previous tab.
			if (Settings.System.getFloat(getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE) != 0)
				findViewById(android.R.id.tabcontent).startAnimation(AnimationUtils.makeInAnimation(this, bLeft == false));
		}
		catch (Settings.SettingNotFoundException ex) {/* ignore */}
		mTabHost.setCurrentTab(iNew);
		
		// The tab strip is scrolled so the new tab's left edge is visible.
		View v = mTabHost.getTabWidget().getChildAt(iNew);
		
		if (hz != null && v != null)
			hz.scrollTo(v.getLeft(), 0);
	}
	
	
	/**
	 * Opens a tab
	 * @param tag Which tab to open
	 */
	public void switchTab(String tag)
	{
		// Unknown tags are ignored.
		int index = getTabIndex(tag, false);
		
		if (index >= 0)
			switchTab(index);
	}
	
	
	/**
	 * Opens a tab
	 * @param index Position of the tab to open
	 */
	public void switchTab(final int index)
	{
		final HorizontalScrollView hz = (HorizontalScrollView)findViewById(R.id.tabwidgetscroll);
		
		try
		{
			// Always slides in from the left, whatever the direction of the switch.
			if (Settings.System.getFloat(getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE) != 0)
				findViewById(android.R.id.tabcontent).startAnimation(AnimationUtils.makeInAnimation(this, true));
		}
		catch (Settings.SettingNotFoundException ex) {/* ignore */}
		getTabHost().setCurrentTab(index);
		
		View v = getTabHost().getTabWidget().getChildAt(index);
		
		if (hz != null && v != null)
			hz.scrollTo(v.getLeft(), 0);
	}
	
	
	/**
	 * Highlights unread tab
	 * @param tag The unique identifier of the tab to notify
	 */
	public void highlightTab(String tag, final boolean bNudge, final boolean bMute)
	{
		TabHost mTabHost = getTabHost();
		
		// An inactive tab is highlighted; if the tab is already current, only its badge is cleared
		// through setNotification.
		if (!isTabActive(tag))
		{
			final int previousTab = mTabHost.getCurrentTab();
			final int newTab = getTabIndex(tag, false);
			
			if (newTab >= 0)
			{
				View v = mTabHost.getTabWidget().getChildTabViewAt(newTab);
				if (v != null && v.getBackground() != null)
				{
					// Forces the indicator background into the focused drawable state to mark the
					// tab as unread.
					v.getBackground().setState(new int[] { android.R.attr.state_focused });
					v.getBackground().invalidateSelf();
				}
				
				// The scroll is posted and reads the child positions when it runs.
				mTabHost.getTabWidget().post(new Runnable()
				{
					public void run()
					{
						View vOld = getTabHost().getTabWidget().getChildAt(previousTab);
						View vNew = getTabHost().getTabWidget().getChildAt(newTab);
						HorizontalScrollView hz = (HorizontalScrollView)findViewById(R.id.tabwidgetscroll);
						
						if (hz != null && vOld != null && vNew != null)
						{
							// Old tab at x=0 and new tab at x=300 in a strip 480 wide: 300 is not
							// above 480, so it scrolls to 0 and both show; with the new tab at
							// x=600 it scrolls to 600.
							if (Math.abs(vOld.getLeft() - vNew.getLeft()) > hz.getWidth())
								// they are too far apart, just scroll the tab we're opening
								hz.scrollTo(vNew.getLeft(), 0);
							else
								// they can both be displayed, scroll to show both
								hz.scrollTo(vOld.getLeft() < vNew.getLeft() ? vOld.getLeft() : vNew.getLeft(), 0);
						}
					}
				});
				
				// Vibrate and play notification sound if app is in the foreground and unlocked
				if (app.isBackground == false && app.isLocked == false)
				{
					// Vibrates for 300 ms; unless bMute, it plays the soundNudge or soundChat
					// preference, falling back to the default notification sound URI.
					Handset.vibrate(app,300);
					if (!bMute)
						Handset.playSound(app,this.app.preferences.getString(bNudge ? "soundNudge" : "soundChat",Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
				}
			}
		}
		else setNotification(tag, 0);
	}
	
	
	/**
	 * Check if the specified tab is currently active
	 * @param tag Tag identifying the tab to check for
	 * @return True if the tab is currently active
	 */
	public boolean isTabActive(String tag)
	{
		boolean active = false;
		
		try
		{
			// getCurrentTabTag can return null when there are no tabs, and the caught
			// NullPointerException then leaves the result false.
			active = getTabHost().getCurrentTabTag().equals(tag);
		} catch (NullPointerException ex) { /* ignore */ }
		
		return active;
	}
	
	
	/**
	 * Updates the display name showed on a tab
	 * @param tag Tag identifying the tab to update
	 * @param name The new name to display
	 */
	public void updateTabName(String tag, final String name)
	{
		final int index = getTabIndex(tag, false);
		
		if (index >= 0)
		{
			getTabHost().getTabWidget().post(new Runnable()
			{
				public void run()
				{
					// The index is fixed when the call is made; the title view is looked up only
					// when the posted task runs.
					TextView txt = (TextView)getTabHost().getTabWidget().getChildTabViewAt(index).findViewById(R.id.title);
					if (txt != null)
						txt.setText(name);
				}
			});
		}
	}
	
	
	/**
	 * Retrieves the tab position
	 * @param tag Tag identifying the tab to find
	 * @param bRemoveFromList Set to remove list entry after retrieving tab index
	 * @return The position of the tab as an integer
	 */
	private int getTabIndex(String tag, boolean bRemoveFromList)
	{
		// Walks tabList in order, counting positions, so the result equals the TabHost index only
		// while tabList mirrors the TabHost; [tab_Home, tab_Contacts, tab_U42] with "tab_U42"
		// gives 2, and a missing tag or an empty list gives -1.
		if (tabList == null || tabList.size() == 0) return -1;
		
		int position = -1;
		boolean found = false;

		for (TabHost.TabSpec spec: tabList)
		{
			position++;
			
			if (spec.getTag().equals(tag))
			{
				// The spec is removed after its position is counted, so the returned index is
				// where the tab was, and the loop stops right after the removal.
				if (bRemoveFromList)
					tabList.remove(spec);
				
				found = true;
				break;
			}
		}
		
		if (!found) position = -1;
		
		return position;
	}

	
	/**
	 * Closes a chat tab
	 * @param contactID The contact ID of the chat to close
	 * @param type The contact type of the chat to close
	 */
	public void closeChat(final int contactID, final char type)
	{
		final TabHost mTabHost = getTabHost();
		// Finds the position and removes the spec from tabList in a single step.
		final int position = getTabIndex(String.format(Locale.ENGLISH, "tab_%c%d",type,contactID), true);
		// The ChatWindow is dropped from the activity manager's list even when no tab is found.
		final ChatWindow chat = this.app.activitymanager.getChatWindow(contactID, type);
		
		// remove the chat window from the chat list
		if (chat != null && this.app.activitymanager.chatActivities != null)
			this.app.activitymanager.chatActivities.remove(chat);
		
		if (position >= 0)
		{
			// Selects tab 0 first, then clears the TabHost and re-adds the remaining tabList
			// specs, since TabHost has no call that removes a single tab.
			mTabHost.setCurrentTab(0);
			
			try
			{
				// Clearing and re-adding are queued with runOnUiThread; when called on the UI
				// thread they run at once and in this order.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						mTabHost.clearAllTabs();
					}
				});
			} catch (Exception notUsed) { /* ignore */ }
			
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					for (TabHost.TabSpec spec: tabList)
						mTabHost.addTab(spec);
				}
			});
			
			if (chat != null)
			{
				// The window is closed with force false and then finished.
				chat.close(false);
				chat.finish();
			}
			
			// Reselection with the two fixed tabs at 0 and 1: if only fixed tabs remain, 0 is
			// selected; a removed tab at position 3 or higher selects the one before it; a removed
			// tab at position 2 selects the chat that moved into 2. With Home, Contacts, U1, U2,
			// closing U2 at 3 selects 2, and closing U1 selects U2, now at 2.
			if (tabList.size() == 2)
				mTabHost.setCurrentTab(0);
			else if (position > 2)
				mTabHost.setCurrentTab(position-1);
			else mTabHost.setCurrentTab(2);
		}
	}
	
	
	/**
	 * Close a chat tab
	 * @param c The contact to close
	 */
	public void closeChat(Contact c)
	{
		closeChat(c.contactID, c.type);
	}
	
	
	/**
	 * Leave a channel (tab)
	 * @param contactID The list entry of the contact to leave
	 * @param type The contact type of the contact to leave
	 */
	public void leaveChannel(final int contactID, final char type)
	{
		// Does the same tab removal, rebuild and reselection as closeChat(int, char), but also
		// queues a leave request to the server.
		final TabHost mTabHost = getTabHost();
		final int position = getTabIndex(String.format(Locale.ENGLISH, "tab_%c%d",type,contactID), true);
		final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);
		
		// remove the chat window from the chat list
		if (chat != null && app.activitymanager.chatActivities != null)
			app.activitymanager.chatActivities.remove(chat);
		
		if (position >= 0)
		{
			mTabHost.setCurrentTab(0);
			
			try
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						mTabHost.clearAllTabs();
					}
				});
			} catch (Exception notUsed) { /* ignore */ }
			
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					for (TabHost.TabSpec spec: tabList)
						mTabHost.addTab(spec);
				}
			});
			
			if (chat != null)
			{
				HashMap<String,Object> args = new HashMap<String,Object>();
				// The channel ID is the type character followed by the number, e.g. "C17", and the
				// request is queued only when a ChatWindow exists.
				args.put("cid", String.format(Locale.ENGLISH, "%c%d", type, contactID));
				app.process.AddProcess(C.MessageService,C.Message.LeaveChannel,args);
				
				chat.close(false);
				chat.finish();
			}
			
			if (tabList.size() == 2)
				mTabHost.setCurrentTab(0);
			else if (position > 2)
				mTabHost.setCurrentTab(position-1);
			else mTabHost.setCurrentTab(2);
		}
	}
	
	
	/* Main menu */
	
	
	/**
	 * Closes all open chat tabs
	 */
	private void closeAllChats(boolean force)
	{
		TabHost mTabHost = getTabHost();
		
		// close open chat channels
		if (this.app != null && this.app.activitymanager != null && this.app.activitymanager.chatActivities != null &&
				this.app.activitymanager.chatActivities.size() > 0)
		{
			// Each open ChatWindow is closed with the force flag, true from exit() and false from
			// the menus, and finished; the list is then emptied.
			for (ChatWindow cw: this.app.activitymanager.chatActivities)
			{
				cw.close(force);
				cw.finish();
			}
			
			this.app.activitymanager.chatActivities.clear();
		}
		
		if (tabList != null && tabList.isEmpty() == false)
		{
			// Keeps the first two tabList entries, Home and Contacts from init(), drops every chat
			// spec, and rebuilds the TabHost from those two.
			ConcurrentLinkedQueue<TabHost.TabSpec> fixedTabs = new ConcurrentLinkedQueue<TabHost.TabSpec>();
			fixedTabs.add(tabList.poll());
			fixedTabs.add(tabList.poll());
			tabList.clear();
			tabList.addAll(fixedTabs);
			mTabHost.setCurrentTab(0);
			// Exceptions from clearAllTabs are ignored, so the fixed tabs are still re-added.
			try { mTabHost.clearAllTabs(); } catch (Exception notUsed) { /* ignore */ }
			for (TabHost.TabSpec spec: tabList)
				mTabHost.addTab(spec);
			mTabHost.setCurrentTab(0);
		}
	}
	
	
	/**
	 * Close a chat by its tag
	 * @param tabTag Tag identifying the tab
	 */
	private void closeChat(String tabTag)
	{
		// Strips "tab_" and parses the rest: a purely numeric remainder such as "42" is taken as a
		// 'U' contact; otherwise the first character is the type, so "tab_Z7" gives 'Z' and 7. An
		// unparsable ID returns without closing, and IDs of 0 or less are ignored.
		String target = tabTag.substring(4);
		int contactID;
		char type = 'U';
		
		try
		{
			contactID = Integer.parseInt(target);
		}
		catch (NumberFormatException notUsed)
		{
			type = target.charAt(0);
			try { contactID = Integer.parseInt(target.substring(1)); } catch (NumberFormatException notused) { return; }
		}
		
		if (contactID > 0)
			closeChat(contactID, type);
	}
	
	
	/**
	 * Leave a channel (tab)
	 * @param tabTag Tag identifying the tab
	 */
	private void leaveChannel(String tabTag)
	{
		int contactID;
		char type = 'C';
		
		try
		{
			// Skips "tab_" and the type character and always uses type 'C', so "tab_C17" leaves
			// channel 17; a non-numeric rest returns silently.
			contactID = Integer.parseInt(tabTag.substring(5));
		}
		catch (NumberFormatException ex) { return; }
		
		if (contactID > 0)
			leaveChannel(contactID, type);
	}
	
	
	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
	    if (imm != null)
	    {
	    	// The soft keyboard is hidden through the focused view's window token, and focus is
	    	// then cleared from that view.
	    	View v = getCurrentFocus();
	    	if (v != null)
	    	{
	    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    		v.clearFocus();
	    	}
	    }
	}
	
	
	/**
	 * Builds the options menu
	 * Only called the first time the options menu is activated
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		// Hides the soft keyboard before the menu is built.
		hideKeyboard();
		
		// Items go into groups 0 to 8, which onPrepareOptionsMenu shows by current tab: 0 settings
		// and exit, 1 contact actions, 2 group add and zone browse, 3 clear, email and close all,
		// 4 nudge and profile actions, 5 group invite and leave, 6 zone leave, 7 channel open, 8
		// close chat. The third argument sets the order within the menu.
		menu.add(0,MENU_SETTINGS,100,getString(R.string.MENU_SETTINGS)).setIcon(R.drawable.menu_settings);
		menu.add(0,MENU_EXIT,101,getString(R.string.MENU_EXIT)).setIcon(R.drawable.menu_exitsmollan);
		menu.add(1,MENU_ADD_CONTACT,1,getString(R.string.quickadd)).setIcon(R.drawable.menu_addcontact);
		menu.add(1,MENU_CONTACT_UNBLOCK,2,getString(R.string.MENU_CONTACT_UNBLOCK)).setIcon(R.drawable.menu_unblock_user);
		menu.add(2,MENU_GROUP_ADD,1,getString(R.string.CONTEXTMENU_GROUP_ADD)).setIcon(R.drawable.menu_addgroup);
		if (this.app.bBrowseZonesEnabled)
			menu.add(2,MENU_ZONE_BROWSE,2,getString(R.string.MENU_ZONE_BROWSE)).setIcon(R.drawable.menu_zones);
		menu.add(7,CONTEXTMENU_CHANNEL_OPEN,3,getString(R.string.CONTEXTMENU_CHANNEL_OPEN)).setIcon(R.drawable.menu_groupchat);
		menu.add(3,MENU_CHAT_CLEAR,2,getString(R.string.MENU_CHAT_CLEAR)).setIcon(R.drawable.menu_clear);
		menu.add(3,MENU_EMAIL_CHAT,4,getString(R.string.MENU_EMAIL_CHAT)).setIcon(R.drawable.menu_send);
		menu.add(3,MENU_CHAT_CLOSEALL,6,getString(R.string.MENU_CHAT_CLOSEALL)).setIcon(R.drawable.menu_end_chat);
		menu.add(8,MENU_CLOSE_CHAT,5,getString(R.string.MENU_CLOSE_CHAT)).setIcon(R.drawable.menu_end_chat);
		menu.add(4,MENU_CHAT_NUDGE,1,getString(R.string.MENU_CHAT_NUDGE)).setIcon(R.drawable.menu_notifications);
		menu.add(4,MENU_CONTACT_VIEW,15,getString(R.string.MENU_CONTACT_VIEW));
		menu.add(4,MENU_CONTACT_CALL,16,getString(R.string.MENU_CONTACT_CALL));
		menu.add(4,MENU_CONTACT_BLOCK,17,getString(R.string.MENU_CONTACT_BLOCK));
		menu.add(5,MENU_INVITE_TO_GROUP,0,getString(R.string.MENU_INVITE_TO_GROUP)).setIcon(R.drawable.menu_addcontact);
		menu.add(5,MENU_LEAVE_GROUP,7,getString(R.string.MENU_LEAVE_GROUP)).setIcon(R.drawable.menu_end_chat);
		menu.add(6,MENU_ZONE_LEAVE,5,getString(R.string.MENU_ZONE_LEAVE)).setIcon(R.drawable.menu_end_chat);
		
		return true;
	}
	
	
	/**
	 * This is called right before the menu is shown, every time it is shown. You can use 
	 * this method to efficiently enable/disable items or otherwise modify the menu while it is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Groups are chosen by the current tag: Contacts, Home, or a chat tab prefixed tab_U,
		// tab_C or tab_Z; a tag matching none of these leaves visibility unchanged.
		TabHost mTabHost = this.getTabHost();
		
		if (mTabHost != null && mTabHost.getCurrentTabTag() != null)
		{
			if (mTabHost.getCurrentTabTag().equals("tab_Contacts"))
			{
				menu.setGroupVisible(0, true);
				menu.setGroupVisible(1, true);
				menu.setGroupVisible(2, false);
				menu.setGroupVisible(3, false);
				menu.setGroupVisible(4, false);
				menu.setGroupVisible(5, false);
				menu.setGroupVisible(6, false);
				menu.setGroupVisible(7, false);
				menu.setGroupVisible(8, false);
			}
			else if (mTabHost.getCurrentTabTag().equals("tab_Home"))
			{
				menu.setGroupVisible(0, true);
				menu.setGroupVisible(1, true);
				menu.setGroupVisible(2, true);
				menu.setGroupVisible(3, false);
				menu.setGroupVisible(4, false);
				menu.setGroupVisible(5, false);
				menu.setGroupVisible(6, false);
				menu.setGroupVisible(7, true);
				menu.setGroupVisible(8, false);
			}
			else if (mTabHost.getCurrentTabTag().startsWith("tab_U"))
			{
				menu.setGroupVisible(0, true);
				menu.setGroupVisible(1, false);
				menu.setGroupVisible(2, false);
				menu.setGroupVisible(3, true);
				menu.setGroupVisible(4, true);
				menu.setGroupVisible(5, false);
				menu.setGroupVisible(6, false);
				menu.setGroupVisible(7, true);
				menu.setGroupVisible(8, true);
			}
			else if (mTabHost.getCurrentTabTag().startsWith("tab_C"))
			{
				menu.setGroupVisible(0, true);
				menu.setGroupVisible(1, false);
				menu.setGroupVisible(2, false);
				menu.setGroupVisible(3, true);
				menu.setGroupVisible(4, false);
				menu.setGroupVisible(5, true);
				menu.setGroupVisible(6, false);
				menu.setGroupVisible(7, false);
				menu.setGroupVisible(8, true);
			}
			else if (mTabHost.getCurrentTabTag().startsWith("tab_Z"))
			{
				menu.setGroupVisible(0, true);
				menu.setGroupVisible(1, false);
				menu.setGroupVisible(2, false);
				menu.setGroupVisible(3, true);
				menu.setGroupVisible(4, false);
				menu.setGroupVisible(5, false);
				menu.setGroupVisible(6, true);
				menu.setGroupVisible(7, false);
				menu.setGroupVisible(8, false);
			}
		}
		else
		{
			// With no current tab, the same groups as the Home tab are shown.
			menu.setGroupVisible(0, true);
			menu.setGroupVisible(1, true);
			menu.setGroupVisible(2, true);
			menu.setGroupVisible(3, false);
			menu.setGroupVisible(4, false);
			menu.setGroupVisible(5, false);
			menu.setGroupVisible(6, false);
			menu.setGroupVisible(7, true);
			menu.setGroupVisible(8, false);
		}
		
		return true;
	}
	
	
	/**
	 * Starts a tab menu item's intent from here: the menu itself would start it from its window's
	 * context, which is no activity.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getIntent() == null)
			return super.onContextItemSelected(item);
		startActivity(item.getIntent());
		return true;
	}
	
	
	/**
	 * Runs when the menu is clicked
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Chat actions find the ChatWindow by the current tag minus "tab_", so "tab_U42" gives
		// "U42", and do nothing when none is found.
		switch (item.getItemId())
		{
			case MENU_EXIT:
				exit();
				break;
				
			case MENU_LEAVE_GROUP:
				leaveChannel(getTabHost().getCurrentTabTag());
				break;
								
			case MENU_CLOSE_CHAT:
			// Leaving a zone is handled as a plain chat close, with no server leave request.
			case MENU_ZONE_LEAVE:
				closeChat(getTabHost().getCurrentTabTag());
				break;
				
			case MENU_CHAT_NUDGE:
				ChatWindow chat = app.activitymanager.getChatWindow(getTabHost().getCurrentTabTag().substring(4));
				if (chat != null)
					chat.menuSendNudge();
				break;
				
			case MENU_CHAT_CLEAR:
				final ChatWindow clearChat = app.activitymanager.getChatWindow(getTabHost().getCurrentTabTag().substring(4));
				ThemedDialog dialog;
				
				if (clearChat != null)
				{
					// Asks for confirmation; Yes clears the visible window and the locally cached
					// history, and queues a server request carrying the contact ID.
					dialog = new ThemedDialog(app, this);
					
					dialog.setMessage(R.string.clearHistory);
					dialog.setIcon(R.drawable.dialog_info);
					dialog.setTitle(R.string.settingsStrChatOptionsClearMsg);
					dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							clearChat.menuClearChatWindow();
							app.cache.clearMessageHistory(clearChat.contact.contactID, clearChat.contact.type);
							
							// send request to delete all messages from server
							HashMap<String,Object> args = new HashMap<String,Object>();
							args.put("id", String.valueOf(clearChat.contact.contactID));
							app.process.AddProcess(C.MessageService, C.Message.ClearMessageHistory, args);
							
							dialog.dismiss();
						}
					});
					
					dialog.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					
					dialog.show();
				}
				break;
				
			case MENU_ADD_CONTACT:
				this.app.activitymanager.mainActivity.AddContacts();
				break;
				
			case MENU_GROUP_ADD:
				this.app.activitymanager.mainActivity.addGroup();
				break;
				
			case MENU_EMAIL_CHAT:
				ChatWindow emailChat = app.activitymanager.getChatWindow(getTabHost().getCurrentTabTag().substring(4));
				if (emailChat != null)
					emailChat.menuEmail();
				break;
				
			case MENU_ZONE_BROWSE:
				startActivity(new Intent(this,ViewWeb.class).putExtra("url", String.format(getString(R.string.zoneBrowseURL), this.app.sZoneURL, this.app.connection.Cache.Token)));
				break;
				
			case MENU_SETTINGS:
				// Started for a result, so onActivityResult can act on the codes Preferences
				// returns.
				startActivityForResult(new Intent(this,Preferences.class),MENU_SETTINGS);
				break;
				
			case MENU_CHAT_CLOSEALL:
				closeAllChats(false);
				break;
				
			case MENU_CONTACT_VIEW:
				ChatWindow profileChat = app.activitymanager.getChatWindow(getTabHost().getCurrentTabTag().substring(4));
				if (profileChat != null)
					startActivity(new Intent(this,ViewProfile.class).putExtra("Contact",profileChat.contact));
				break;
				
			case MENU_CONTACT_CALL:
				ChatWindow callChat = app.activitymanager.getChatWindow(getTabHost().getCurrentTabTag().substring(4));
				if (callChat != null && this.app.activitymanager.mainActivity != null)
					this.app.activitymanager.mainActivity.callContact(callChat.contact);
				break;
				
			case MENU_CONTACT_BLOCK:
				ChatWindow blockChat = app.activitymanager.getChatWindow(getTabHost().getCurrentTabTag().substring(4));
				if (blockChat != null && this.app.activitymanager.mainActivity != null)
					this.app.activitymanager.mainActivity.blockContact(blockChat.contact);
				break;
				
			case MENU_INVITE_TO_GROUP:
				ChatWindow groupChat = app.activitymanager.getChatWindow(getTabHost().getCurrentTabTag().substring(4));
				if (groupChat != null)
				{
					groupChat.inviteContacts();
				}
				break;
				
			case CONTEXTMENU_CHANNEL_OPEN:
				// Without an open chat window, GroupInvite is opened with no contact.
				ChatWindow cw = app.activitymanager.getChatWindow(getTabHost().getCurrentTabTag().substring(4));
				if (cw != null)
					startActivity(new Intent(this,GroupInvite.class).putExtra("contact",cw.contact));
				else startActivity(new Intent(this,GroupInvite.class));
				break;
				
			case MENU_CONTACT_UNBLOCK:
				startActivity(new Intent(this, ContactUnblock.class));
				break;
				
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	
	/**
	 * Left empty so that a tab's child activity calling finish() does not finish this host
	 * activity, which the default implementation would do.
	 */
	@Override
	public void finishFromChild(Activity child)
	{
	}
	
	
	public void restart()
	{
		final Intent intent = getIntent();
	    // Re-sends this activity's original intent with its original flags.
	    PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(intent), intent.getFlags());
	    AlarmManager mgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
	    // An RTC alarm relaunches the activity two seconds of wall-clock time later, after exit()
	    // below has shut the app down.
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
	    exit();
	}
	
	
	public void exit()
	{
		try
		{
			// Chat windows are closed with force, and any failure is ignored so that shutdown
			// still runs.
			closeAllChats(true);
		}
		catch (Exception e) {/* silently ignore */}

		app.shutdown();
		app.resetAllSettings();
		finish();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		
		// Preferences (MENU_SETTINGS) results: RESULT_OK refreshes the display name through
		// updateYouBar, 50 restarts, 51 exits, 53 resets all preferences and restarts. Init
		// results: 50 restarts, 51 exits, 52 finishes startup.
		switch (requestCode)
		{
			case MENU_SETTINGS:
				switch (resultCode)
				{
					case RESULT_OK:
						if (this.app.activitymanager.mainActivity != null)
							this.app.activitymanager.mainActivity.updateYouBar(this.app.preferences.getString("displayName",null),null);
						break;
						
	                case 51:
	                	exit();
	                    break;
	                    
	                case 50:
	                	restart();
	                	break;
	                    
	                case 53:
	                	this.app.resetAllPreferences();
	                	this.restart();
	            		break;
				}
				break;
			case INIT:
				switch (resultCode)
				{
					case 50:
						restart();
						break;
						
					case 51:
						exit();
						break;
						
					case 52:
						// Shows the contact sync prompt unless "autocsync" was turned off by its
						// don't-ask-again box, then init() builds the tabs.
						if (this.app.preferences.getBoolean("autocsync", true) == true)
							contactSyncPopup();
						this.init();
						if (this.shareWith != null)
							startActivity(shareWith);
						break;
				}
				break;
		}
	}
	
	
	/**
	 * Dialog popup for contact synchronization
	 */
	private void contactSyncPopup()
	{
		// The popup is inflated with the dialog theme that matches the "theme" preference, which
		// defaults to "zing".
		View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(this.app,
				this.app.preferences.getString("theme", "zing"), "dialog")), R.layout.contactsyncpopup, null);

		final CheckBox chkDontAskAgain = (CheckBox) v.findViewById(R.id.chkDontAskAgain);

		// initialize checkbox state and attach change listener
		chkDontAskAgain.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking don't-ask-again stores autocsync as false, which stops onActivityResult
				// from showing this popup again.
				Home.this.app.preferenceSetBoolean("autocsync", !isChecked);
			}
		});
		// Writes the box's current state now, so autocsync matches it even if the box is never
		// toggled.
		this.app.preferenceSetBoolean("autocsync", !chkDontAskAgain.isChecked());

		// initialize dialog UI
		ThemedDialog dialog;
		final CheckBox chkSendSms = (CheckBox) v.findViewById(R.id.chkSendSMS);
		
		// ask user if he/she wishes to send sms invites
		chkSendSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Stores the SMS invite choice as soon as the box changes.
				Home.this.app.preferenceSetBoolean("autosmsinvite", isChecked);
			}
		});
		
		// enable SMS invite question
		if (this.app.bInviteSMS)
			v.findViewById(R.id.layoutSendSMS).setVisibility(View.VISIBLE);

		dialog = new ThemedDialog(this.app, this);
		dialog.setIcon(R.drawable.dialog_info);
		dialog.setTitle(R.string.txtSyncContactsTitle);
		dialog.setContentView(v);
		dialog.setPositiveButton(getString(R.string.dialogYesButton), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				// Yes records autoincsync as true and starts ContactSync; No records it as false.
				Home.this.app.preferenceSetBoolean("autoincsync", true);
				Home.this.startActivity(new Intent(Home.this, ContactSync.class));
			}
		});
		dialog.setNegativeButton(getString(R.string.dialogNoButton), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				Home.this.app.preferenceSetBoolean("autoincsync", false);
			}
		});
		dialog.show();
	}
	
	
	/**
	 * With removeHead, the answered dialog is dropped first, and the new head, if any, is shown;
	 * with three queued, answering the first shows the second.
	 */
	private void processSystemDialogs(boolean removeHead)
	{
		// discard head
		if (removeHead && systemDialogs.size() > 0)
			systemDialogs.remove();
		
		// show new dialog (if available)
		if (systemDialogs.size() > 0)
			systemDialogs.peek().show();
	}
	
	
	/**
	 * Controller for showing system dialogs messages
	 * @param type The dialog type
	 * @param input The input to use for the dialog
	 */
	public void addSystemDialog(final String type, final String input)
	{
		// Type "SD" builds a two-button message dialog and any other type builds an input dialog;
		// it is shown at once only when the queue was empty before this add, otherwise it waits
		// for the one on screen to be answered.
		systemDialogs.add(type.equals("SD") ? createSystemDialog(input) : createSystemInput(input));
		if (systemDialogs.size() == 1)
			processSystemDialogs(false);
	}
	
	
	/**
	 * Creates a dialog with requested input
	 * @param input String containing the input parameters
	 * @return A ThemedDialog object
	 */
	private ThemedDialog createSystemDialog(String input)
	{
		// Fields are separated by the U+001F unit separator: 0 is the ID echoed back as "pid", 1
		// the title, 2 the message, and 3 and 4 the two button labels, which are also sent back as
		// the result.
		final String[] items = input.split(String.valueOf('\u001f'));
		final ThemedDialog dialog = new ThemedDialog(this.app, this);
		
		dialog.setTitle(items[1]);
		dialog.setIcon(R.drawable.dialog_error);
		
		// Cancelling reports an empty result and moves on to the next queued dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface d)
            {
            	// send dialog response to the server
            	HashMap<String,Object> args = new HashMap<String,Object>();
				args.put("pid", items[0]);
				args.put("rslt", "");
				app.process.AddProcess(C.SecurityService, C.Security.ProcessDialogResult, args);
                
                processSystemDialogs(true);
            }
        });
		
		// add button 1
		dialog.setPositiveButton(items[3], new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface d, int which)
			{
				// send dialog response to the server
            	HashMap<String,Object> args = new HashMap<String,Object>();
				args.put("pid", items[0]);
				args.put("rslt", items[3]);
				app.process.AddProcess(C.SecurityService, C.Security.ProcessDialogResult, args);
                
				d.dismiss();
				processSystemDialogs(true);
			}
		});
		
		// add button 2
		dialog.setNegativeButton(items[4], new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface d, int which)
			{
				// send dialog response to the server
            	HashMap<String,Object> args = new HashMap<String,Object>();
				args.put("pid", items[0]);
				args.put("rslt", items[4]);
				app.process.AddProcess(C.SecurityService, C.Security.ProcessDialogResult, args);
				
				d.dismiss();
				processSystemDialogs(true);
			}
		});
		
		dialog.setMessage(items[2]);
		
		return dialog;
	}
	
	
	/**
	 * Creates a dialog for user input
	 * @param input String containing the input parameters
	 * @return A ThemedDialog object
	 */
	private ThemedDialog createSystemInput(String input)
	{
		// Uses the same separator as createSystemDialog: 0 ID, 1 title, 2 prompt, 3 "P" for masked
		// input, 4 "N" for the numeric field, 5 and 6 the minimum and maximum length.
		final String[] items = input.split(String.valueOf('\u001f'));
		ThemedDialog dialog = new ThemedDialog(this.app, this);
		// Non-numeric bounds make parseInt throw before the dialog is built.
		final int iMin = Integer.parseInt(items[5]);
		final int iMax = Integer.parseInt(items[6]);
		final EditText text;
		
		View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(
				this.app, this.app.preferences.getString("theme", "zing"), "dialog")),
				R.layout.dialog_input, null);
		TextView txt = (TextView)v.findViewById(R.id.lblTop); 
		txt.setText(items[2]);
		
		if (items[4].equals("N"))
			text = (EditText)v.findViewById(R.id.txtNumber);
		else text = (EditText)v.findViewById(R.id.text);
		
		if (items[3].equals("P"))
			text.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		text.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Submit is enabled only for lengths from iMin to iMax inclusive; with 4 and 6,
				// three characters disable it and four to six enable it.
				dialog.setButtonEnabled(ThemedDialog.POSITIVE, s.length() >= iMin && s.length() <= iMax);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s)
			{
				// Text beyond iMax is cut off, so with iMax 6 a seventh character is removed.
				if (s.length() > iMax)
					s.delete(iMax, s.length());
			}
		});
		
		text.setHint(null);
		text.setVisibility(View.VISIBLE);
		
		dialog.setTitle(items[1]);
		dialog.setIcon(R.drawable.dialog_error);
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface d)
            {
            	// send dialog response to the server
            	HashMap<String,Object> args = new HashMap<String,Object>();
				args.put("pid", items[0]);
				args.put("rslt", "");
				app.process.AddProcess(C.SecurityService, C.Security.ProcessInputResult, args);
				
				processSystemDialogs(true);
            }
        });
		
		// add button 1
		dialog.setPositiveButton(getString(R.string.dialogSubmitButton), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface d, int which)
			{
				// send dialog response to the server
            	HashMap<String,Object> args = new HashMap<String,Object>();
				args.put("pid", items[0]);
				// The entered text is sent as the result.
				args.put("rslt", text.getText().toString());
				app.process.AddProcess(C.SecurityService, C.Security.ProcessInputResult, args);
				
				d.dismiss();
				processSystemDialogs(true);
			}
		});
		// Submit starts disabled until the text length is in range.
		dialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
		
		// add button 2
		dialog.setNegativeButton(getString(R.string.dialogCancelButton), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface d, int which)
			{
				// send dialog response to the server
            	HashMap<String,Object> args = new HashMap<String,Object>();
				args.put("pid", items[0]);
				args.put("rslt", "");
				app.process.AddProcess(C.SecurityService, C.Security.ProcessInputResult, args);
				
				d.dismiss();
				processSystemDialogs(true);
			}
		});
		
		dialog.setContentView(v);
		
		return dialog;
	}
	
	
	/**
	 * Handles push message registration response
	 * @param intent
	 */
	private void handleC2DMregistration(Intent intent)
	{
		Logger.log(this, "push", cApplication.LOG_VERBOSE, "handleC2DMregistration() Started");
		
		final HashMap<String,Object> args = new HashMap<String,Object>();
		
		// disable push UNTIL we get a successful registration
		boolean pushDisabled = true;
		
		// Only one of error, unregistered or registration_id is acted on, checked in that order.
		if (intent.getStringExtra("error") != null)
		{
			Logger.log(this, "push", cApplication.LOG_WARNING, String.format("handleC2DMregistration() error: %s", intent.getStringExtra("error")));
			
			// Only SERVICE_NOT_AVAILABLE schedules a retry; other errors just leave push disabled.
			if (intent.getStringExtra("error").equals("SERVICE_NOT_AVAILABLE"))
			{
				// back off exponentially and retry
				long backOffTime = Long.parseLong(this.app.preferences.getString("gcmRegistrationBackOff", "10000"));
				long nextAttempt = SystemClock.elapsedRealtime() + backOffTime;
				
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				// Identical PendingIntents match, so setting the alarm again replaces a pending
				// retry rather than adding another.
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent().setAction("im.zing.GCM.RETRY"), 0);
				
				am.set(AlarmManager.ELAPSED_REALTIME, nextAttempt, pi);
				
				backOffTime *= 2;
				this.app.preferenceSetString("gcmRegistrationBackOff",String.valueOf(backOffTime));
			}
		}
		else if (intent.getStringExtra("unregistered") != null)
		{
			Logger.log(this, "push", cApplication.LOG_INFO, String.format("handleC2DMregistration() unregistered: %s", intent.getStringExtra("unregistered")));
			Logger.log(this, "push", cApplication.LOG_DEBUG, "handleC2DMregistration() removing registration ID");
			// The registration is reported to the server as an empty id.
			args.put("id","");
		}
		else if (intent.getStringExtra("registration_id") != null)
		{
			Logger.log(this, "push", cApplication.LOG_INFO, "handleC2DMregistration() registered");
			Logger.log(this, "push", cApplication.LOG_DEBUG, "handleC2DMregistration() updating registration ID");
			args.put("id",intent.getStringExtra("registration_id"));
			
			// we have a successful push registration, enable push
			pushDisabled = false;
		}
		
		// args holds one entry only in the unregistered and registered cases, so an error sends
		// nothing, and the ID is sent only over an authenticated connection; in every case the
		// service is told through "NOPUSH" whether push is now disabled.
		if (this.app != null)
		{
			// send registration id to server if we have one
			if (this.app.process != null && this.app.connection != null &&
					this.app.connection.isAuthenticated() && args.size() == 1)
				this.app.process.AddProcess(C.SecurityService, C.Security.PushNotificationID,args);
			
			// tell the service whether push is disabled
			this.app.handlerService("NOPUSH", String.valueOf(pushDisabled));
		}
	}
}
