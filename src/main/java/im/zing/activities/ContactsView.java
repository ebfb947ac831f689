package im.zing.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.zing.R;
import im.zing.cApplication;
import im.zing.cListActivity;
import im.zing.comms.C;
import im.zing.data.Contact;
import im.zing.data.Group;
import im.zing.data.cCache;
import im.zing.utils.BitmapScaler;
import im.zing.utils.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * Displays the list of contacts stored in the aplication. Has a filter to narrow the list.
 * 
 */
public class ContactsView extends cListActivity {
	private EditText et;
	private Button btnFilter;
	private ListView lv;
	private ContactAdapter adapter;

	private GestureDetector gestureDetector;
	private final int CONTEXTMENU_VIEW = 0;
	private final int CONTEXTMENU_CHAT = 1;
	private final int CONTEXTMENU_REMOVE = 2;
	private final int CONTEXTMENU_BLOCK = 3;
	private final int CONTEXTMENU_CALL = 4;

	/**
	 * Set while the list is being scrolled; the next down event is then passed straight to the list.
	 */
	protected volatile boolean isScrolling = false;

	/** {@inheritDoc} */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Clears the window background again after a configuration change; the list rows draw
		// their own themed backgrounds.
		getWindow().setBackgroundDrawable(null);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Without an activity manager this screen cannot work, so it hands result code 50 back to
		// the caller and closes before any view or adapter is set up.
		super.onCreate(savedInstanceState);
		if (this.app.activitymanager == null) {
			setResult(50);
			finish();
			return;
		}
		// Registers this instance so that other activities can reach the contacts screen through
		// the activity manager.
		this.app.activitymanager.contactsActivity = this;

		//Make sure the contact list exists before handing it to the adapter
		if (this.app.alContacts == null)
			this.app.alContacts = new ArrayList<Object>();
		// The adapter is given the application's own group list, not a copy, so sorting or editing
		// app.alContacts changes what the list shows after the next notifyDataSetChanged.
		this.adapter = new ContactAdapter(this, R.layout.contactrow, this.app.alContacts);
		setListAdapter(this.adapter);

		setContentView(R.layout.contactsview);

		//Filter code
		this.et = (EditText) findViewById(R.id.txtFilter);
		//Button that removes the focus from the filter
		this.btnFilter = (Button) findViewById(R.id.txtFilterButton);
		this.btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactsView.this.et.clearFocus();
			}
		});
		//Filter text box listener
		this.et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			/*
			 * Apply the filter on the list
			 */
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				//If there is any text filtered show the button
				if (s.length() > 0) {
					ContactsView.this.btnFilter.setVisibility(View.VISIBLE);
					ContactsView.this.btnFilter.setText(getResources().getString(R.string.dialogCancelButton));
				}
				//Otherwise hide the button
				else {
					ContactsView.this.btnFilter.setVisibility(View.GONE);
				}
				//And apply the filter on the list
				ContactsView.this.adapter.getFilter().filter(s);
			}
		});
		//Clears the filter when the drawable on the right of the text box is tapped
		this.et.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Index 2 of getCompoundDrawables is the drawable on the right of the text box,
				// which acts as the clear button.
				Drawable dRight = ContactsView.this.et.getCompoundDrawables()[2];
				if (event.getAction() == MotionEvent.ACTION_UP) {
					//If the finger is on the X button, then clear the filter
					if (dRight != null) {
						Rect rBounds = dRight.getBounds();
						int x = (int) event.getX();
						// The 16 pixels widen the tap area to the left of the drawable. For
						// example, with the box's right edge at 700 and a 48 pixel wide drawable,
						// a lift at x = 640 or more counts as a tap on it (640 + 16 >= 652).
						if (x + 16 >= ContactsView.this.et.getWidth() - rBounds.width()) {
							ContactsView.this.et.setText("");
							// Turning the lift into a cancel stops the text box from treating the
							// same touch as a normal tap once the text has been cleared.
							event.setAction(MotionEvent.ACTION_CANCEL);
						}
					}
				}
				//Pass on the event to the text box
				return ContactsView.this.et.onTouchEvent(event);
			}
		});
		//Handle some key press events
		this.et.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				switch (keyCode) {
					//If the down arrow key is hit change focus to the list, allowing arrow navigation through the list
					case KeyEvent.KEYCODE_DPAD_DOWN:
						// Bring focus over to the list
						getListView().requestFocus();
						// Consuming the key keeps the text box from also handling the down arrow
						// once focus has moved to the list.
						return true;
					default:
						return false;
				}
			}
		});
		//Add contact button
		Button bt = (Button) findViewById(R.id.btnAddNewContact);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(ContactsView.this, ContactAdd.class));
			}
		});
		//Sync contacts button
		bt = (Button) findViewById(R.id.btnSyncContacts);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(ContactsView.this, ContactSync.class));
			}
		});
		//Getting the list of contacts
		this.lv = getListView();
		//Setting the divider height (contact list tops and bottoms)
		this.lv.setDividerHeight(0);
		//Context menu handling
		this.lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
				//Checking if the list is on display
				if (!ContactsView.this.lv.isShown())
					return;
				//Get the item that was selected with the long click
				Object row = ContactsView.this.adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
				//Make sure it is a Contact
				if (!row.getClass().equals(Contact.class))
					return;
				//Get the contact (so we can add the display name to the list)
				Contact c = (Contact) row;
				menu.setHeaderTitle((c).displayName);

				//Here we add the menu items
				menu.add(Menu.NONE, CONTEXTMENU_CHAT, Menu.NONE, "Start chat");
				menu.add(Menu.NONE, CONTEXTMENU_VIEW, Menu.NONE, "View profile");
				menu.add(Menu.NONE, CONTEXTMENU_CALL, Menu.NONE, "Call");
				menu.add(Menu.NONE, CONTEXTMENU_BLOCK, Menu.NONE, "Block");
				menu.add(Menu.NONE, CONTEXTMENU_REMOVE, Menu.NONE, "Remove");
			}
		});

		//Detects scrolling and horizontal swipes on the list (swipes switch tabs)
		this.gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(final MotionEvent ev) {
				// we need to override this to make scrolling work.
				if (ContactsView.this.isScrolling) {
					ContactsView.this.isScrolling = false;
					return ContactsView.this.lv.onTouchEvent(ev);
				}
				return super.onDown(ev);
			}

			@Override
			public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
				// we are scrolling.
				ContactsView.this.isScrolling = true;
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
				try {
					float dX = Math.abs(e1.getX() - e2.getX());
					float dY = Math.abs(e1.getY() - e2.getY());
					// left or right
					if (dX >= dY) {
						// A fling has to cover more than SWIPE_MIN_DISTANCE pixels and go faster
						// than 200 pixels per second horizontally to count as a tab swipe.
						if ((dX > cApplication.SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > cApplication.SWIPE_THRESHOLD_VELOCITY)) {
							// A positive horizontal velocity is a left-to-right fling, which calls
							// swipe(false). A right-to-left fling calls swipe(true).
							if (velocityX > 0) {
								ContactsView.this.app.activitymanager.homeActivity.swipe(false);
								return true;
							}
							ContactsView.this.app.activitymanager.homeActivity.swipe(true);
							return true;
						}
					}
					return false;
				}
				catch (Exception e) {
					return false;
				}
			}
		});
		/*
		 * This section handles touch events that handle specific to the ListItem clicks, since we made them custom.
		 */
		this.lv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				//Only handle the finger being lifted from the screen
				if (event.getAction() == MotionEvent.ACTION_UP)
					try {
						if (v instanceof ListView) {
							//Number of visible rows to check
							int total = ContactsView.this.lv.getLastVisiblePosition() - ContactsView.this.lv.getFirstVisiblePosition();
							int[] lvTopLeft = new int[2];
							for (int i = 0; i <= total; i++) {
								View vi = ContactsView.this.lv.getChildAt(i);
								// Only contact rows carry the R.id.btnExtra tag (it is set in
								// getView). Group headers and hidden rows are skipped.
								if (vi == null || vi.getTag(R.id.btnExtra) == null)
									//Only do this for contact ListItems
									continue;
								//Get the top and bottom of the row on screen
								vi.getLocationOnScreen(lvTopLeft);
								int top = lvTopLeft[1];
								int bottom = top + vi.getHeight();
								//If the touch was not on the current ContactList item, do nothing
								if (!(event.getRawY() >= top && event.getRawY() <= bottom)) {
									continue;
								}
								//Touch was on a ListItem, get the "view profile" ImageView on the ListItem
								ImageView infv = ((ImageView) vi.findViewById(R.id.viewprofile));
								infv.getLocationOnScreen(lvTopLeft);
								//If the user touched the profile icon area, start a "viewProfile" activity
								if ((int) event.getRawX() + 16 > lvTopLeft[0]) {
									ContactsView.this.startActivity(new Intent(ContactsView.this, ViewProfile.class).putExtra("Contact", (Contact) vi.getTag()));
									// Returning true here keeps this lift from reaching the
									// gesture detector or the item click handler.
									return true;
								}
							}
						}
					}
					catch (Exception e) {
					}
				// The gesture detector's answer decides whether the list also handles the event.
				// Returning false lets the list scroll and click as usual.
				return ContactsView.this.gestureDetector.onTouchEvent(event);
			}
		});
		//Item click handling
		this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				//Figure out what was pressed (contact or group row?)
				Object item = v.getTag();
				// Hidden rows and empty rows carry no tag, so clicks on them do nothing.
				if (item == null)
					return;
				//Contact, start a chat
				if (item.getClass().equals(Contact.class)) {
					ContactsView.this.app.activitymanager.homeActivity.newChat((Contact) item, true, false);
				}
				//Was a group, collapse/expand it
				else {
					((Group) item).toggleCollapsed();
					//If it was the offline group, store its collapsed state
					if (((Group) item).groupID == -1) {
						ContactsView.this.app.preferenceSetBoolean("offlineCollapsed", ((Group) item).collapsed);
					}
					// Toggling a group's collapsed state changes which rows isHidden reports, so
					// the list is redrawn.
					refreshList(true);
				}
			}
		});

		//Initial filtering with an empty search string
		this.adapter.getFilter().filter("");
		refreshList(true);
	}

	//If we are resuming, check that nothing was killed on the activities, if so restart the application
	@Override
	public void onResume() {
		super.onResume();
		// A missing contact list on resume means the application state was lost. The home activity
		// restarts everything, or this screen simply closes when there is no home activity.
		if (this.app.alContacts == null) {
			if (this.app.activitymanager != null && this.app.activitymanager.homeActivity != null)
				this.app.activitymanager.homeActivity.restart();
			else
				finish();
			return;
		}
		refreshList(true);
		// Cancels any swipe motions that may be started on the list
		this.lv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
		//Make sure the home activity shows the contacts tab
		if (this.app.activitymanager.homeActivity != null)
			this.app.activitymanager.homeActivity.scrollToTab("tab_Contacts");
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The menu info gives the long-pressed row view. Its tag is the Contact set in getView,
		// which is why each case can cast it.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case CONTEXTMENU_CHAT:
				this.app.activitymanager.homeActivity.newChat((Contact) menuInfo.targetView.getTag(), true, false);
				return true;
			case CONTEXTMENU_VIEW:
				startActivity(new Intent(ContactsView.this, ViewProfile.class).putExtra("Contact", (Contact) menuInfo.targetView.getTag()));
				return true;
			case CONTEXTMENU_REMOVE:
				this.app.activitymanager.mainActivity.removeContact((Contact) menuInfo.targetView.getTag());
				return true;
			case CONTEXTMENU_BLOCK:
				this.app.activitymanager.mainActivity.blockContact((Contact) menuInfo.targetView.getTag());
				return true;
			case CONTEXTMENU_CALL:
				this.app.activitymanager.mainActivity.callContact((Contact) menuInfo.targetView.getTag());
				return true;
		}
		return false;
	}

	/**
	 * Hook for pressing the "back" button
	 */
	@Override
	public void onBackPressed() {
		// While the home activity exists, the back button is routed to it instead of closing this
		// screen on its own.
		if (this.app.activitymanager.homeActivity != null)
			this.app.activitymanager.homeActivity.onBackPressed();
		else {
			finish();
		}
	}

	/**
	 * Refresh the list of contacts, optionally sorting the groups and their contacts first, and updates the UI.
	 * 
	 * @param sort
	 * 		If "true", it also sorts the list
	 */
	public void refreshList(final boolean sort) {
		if (sort && this.app.alContacts != null) {
			// Every entry in alContacts is treated as a Group here. Groups are sorted first, and
			// then the contacts inside each group.
			Collections.sort(this.app.alContacts, (new Group()).new GroupComparable());
			if (this.app.alContacts.size() > 0) {
				for (Object g : this.app.alContacts) {
					ArrayList<Contact> contacts = ((Group) g).contacts;
					if (contacts != null && contacts.size() > 0) {
						Collections.sort(contacts, (new Contact()).new ContactComparable());
					}
				}
			}
		}
		// Sorting can happen on any thread, but the view update is always posted to the UI thread,
		// through the list, so that it runs once the list is attached (Home re-adds its tabs).
		this.lv.post(this.updateList);
	}

	private Runnable updateList = new Runnable() {
		@Override
		public void run() {
			// This is the code that actually calls the UI
			RelativeLayout rlNoContacts = (RelativeLayout) findViewById(R.id.rlNoContacts);
			RelativeLayout rlEmptyFilter = (RelativeLayout) findViewById(R.id.rlEmptyFilter);
			//Show the list only if there are contacts
			if (ContactsView.this.app.getContactCount() > 0) {
				rlNoContacts.setVisibility(View.GONE);
				ContactsView.this.et.setVisibility(View.VISIBLE);
				ContactsView.this.lv.setVisibility(View.VISIBLE);
			}
			else {
				rlNoContacts.setVisibility(View.VISIBLE);
				ContactsView.this.et.setVisibility(View.GONE);
				ContactsView.this.lv.setVisibility(View.GONE);
			}
			// The "no matches" layout is only hidden here when the filter text is empty. With text
			// entered, publishResults decides whether it shows.
			if (ContactsView.this.et.getText().toString().length() == 0)
				rlEmptyFilter.setVisibility(View.GONE);
			ContactsView.this.adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Adapter class for the contact list.
	 * 
	 */
	private class ContactAdapter extends ArrayAdapter<Object> implements Filterable {
		private ArrayList<Object> items;
		// The list is told its rows when it is notified, on the UI thread: contacts that the event
		// thread adds meanwhile show from the next notification on.
		private int rows;
		private NameFilter filter;
		private final Object lock = new Object();

		/**
		 * Constructor for the contact adapter. Mainly just a call to the super.
		 * 
		 * @param context
		 * 		The context to which this adapter operates
		 * @param textViewResourceId
		 * 		The layout of each list item's text view
		 * @param items
		 * 		The list of groups to display.
		 */
		public ContactAdapter(final Context context, final int textViewResourceId, final ArrayList<Object> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Used to get the total size of the list. This includes the amount of contacts + the number of groups.
		 * 
		 * @return
		 * 		The size of the list of items.
		 */
		@Override
		public int getCount() {
			return this.rows;
		}

		@Override
		public void notifyDataSetChanged() {
			this.rows = countRows();
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetInvalidated() {
			this.rows = countRows();
			super.notifyDataSetInvalidated();
		}

		private int countRows() {
			// The count is one row for each group header plus one for each of its contacts, even
			// for collapsed groups. For example, groups of 2, 0 and 1 contacts give 3 + 3 = 6
			// rows.
			int count = 0;
			if (this.items != null) {
				for (Object group : this.items) {
					count++;
					count += ((Group) group).getContactsCount();
				}
			}
			return count;
		}

		/**
		 * Gets the item at the current position of the list.
		 * 
		 * @param position
		 * 		The position to get, where one is a group and all subcontact count towards the position
		 * @return
		 * 		The item of the specified position. Return type can be either a Group or Contact.
		 */
		@Override
		public Object getItem(final int position) {
			// Positions run through a flat list: a group header, then that group's contacts. With
			// groups A (2 contacts), B (0) and C (1), position 0 is A, 1 and 2 are A's contacts, 3
			// is B, 4 is C and 5 is C's contact.
			int count = 0;
			if (this.items != null) {
				for (Object o : this.items) {
					if (count == position)
						return o;
					count++;
					int groupcount = ((Group) o).getContactsCount();
					if (groupcount == 0)
						continue;
					if (groupcount + count > position)
						return ((Group) o).contacts.get(position - count);
					count += groupcount;
				}
			}
			// A position past the last row gives null, and getView draws an invisible empty view
			// for it.
			return null;
		}

		/**
		 * Gets the position of the specified item in the internal list.
		 * 
		 * @param item
		 * 		The item to find the position of.
		 * @return
		 * 		The position of the specified item, or 0 if not found.
		 */
		@Override
		public int getPosition(final Object item) {
			// This works out the same flat position that getItem uses. For example, the second
			// contact of the first group is at 1 + 1 = 2. An item that is not found gives 0, the
			// first header.
			int count = 0;
			if (this.items != null) {
				for (Object o : this.items) {
					if (o == item)
						return count;
					count++;
					if (((Group) o).getContactsCount() > 0)
						if (((Group) o).contacts.contains((Contact) item)) {
							count += ((Group) o).contacts.indexOf((Contact) item);
							return count;
						}
					count += ((Group) o).getContactsCount();
				}
			}
			return 0;
		}

		/**
		 * Used to request the id of an item. id is defined as the position that the item is at in the list.
		 * 
		 * @param position
		 * 		The position in which the item is listed
		 * @return
		 * 		The position in which the item is listed. This is known as the id.
		 */
		@Override
		public long getItemId(final int position) {
			// The ID is just the flat position, so IDs are not stable when the list is sorted or
			// filtered.
			return position;
		}

		/**
		 * Returns true if the item is hidden (due to its parent group being collapsed).
		 * 
		 * @param position
		 * 		The position of the item to lookup
		 * @return
		 * 		"True" if the item's parent group is collapsed, otherwise "false".
		 */
		private boolean isHidden(final int position) {
			// Group headers are never hidden. A contact row is hidden when the group it belongs to
			// is collapsed. Each group covers its header plus its contacts.
			int count = 0;
			if (this.items != null)
				for (Object o : this.items) {
					if (count == position)
						return false;
					count += ((Group) o).getContactsCount() + 1;
					if (count > position)
						return ((Group) o).collapsed;
				}
			return false;
		}

		/**
		 * Used to request the view for a particular position in the list.
		 * 
		 * @param position
		 * 		The position of the item being displayed.
		 * @param convertView
		 * 		The old view, only reused for hidden items
		 * @param parent
		 * 		The parent of the view.
		 * @return
		 * 		The view that should be displayed at this position. Can return either one of two options:
		 * 		<ol><li> Contact Row
		 * <li> EmptyView (used instead of null)</ol>
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final Object o = getItem(position);
			View v;

			//Don't draw an empty view
			if (o == null) {
				v = ((LayoutInflater) ContactsView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty, null);
				v.setVisibility(View.GONE);
			}
			//Check that the item is not in a collapsed groupd
			else if (isHidden(position)) {
				// A hidden row reuses the old view only when it is a LinearLayout. Anything else
				// gets a freshly inflated empty view that is set to GONE.
				if (convertView instanceof LinearLayout)
					v = convertView; //Return the view if it was an empty view
				else {
					v = ((LayoutInflater) ContactsView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty, null);
					v.setVisibility(View.GONE);
				}
			}
			else {
				//Here we inflate a new view
				v = ((LayoutInflater) ContactsView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contactrow, null);
				//Setting the dithers to allow smooth gradiants on the background of the rows
				ContactsView.this.getWindow().setFormat(PixelFormat.RGBA_8888);
				v.getBackground().setDither(true);

				v.setVisibility(View.VISIBLE);
				// The row tag holds the Group or Contact. Click and menu handlers read it back
				// from here.
				v.setTag(o);

				//Get the contents of the row
				ViewHolder vh = (ViewHolder) v.getTag(R.id.content);

				//If the tag was null we create a tag to store the item in
				if (vh == null) {
					//Define the tag and set the items in the viewholder
					vh = new ViewHolder();
					vh.iv = (ImageView) v.findViewById(R.id.avatar);
					vh.tt = (TextView) v.findViewById(R.id.toptext);
					vh.ttc = (LinearLayout) v.findViewById(R.id.toptextcontainer);
					vh.bt = (TextView) v.findViewById(R.id.bottomtext);
					vh.infv = (ImageView) v.findViewById(R.id.viewprofile);
					vh.status = (ImageView) v.findViewById(R.id.status);
				}
				v.setTag(R.id.content, vh);

				//If the item is a group
				if (o instanceof Group) {
					Group g = (Group) o;

					if (vh.bt != null) {
						/*
						 * If the group is not empty, then hide the "Empty" msg, but if it is empty, show the message.
						 */

						if (g.contacts == null || g.contacts.size() <= 0) {
							vh.bt.setVisibility(View.VISIBLE);
							vh.bt.setTextColor(Theme.getColorForTheme(ContactsView.this.app, "listContactsHeaderText"));
							// Group ID -2 shows the "online empty" message. Any other empty group
							// shows the "offline empty" message.
							if (g.groupID == -2)
								vh.bt.setText(getString(R.string.onlineEmpty));
							else
								vh.bt.setText(getString(R.string.offlineEmpty));
						}
						else
							vh.bt.setVisibility(View.GONE);
                                                LinearLayout.LayoutParams params = null;
                                                if (vh.bt.getLayoutParams() != null && vh.bt.getLayoutParams() instanceof LinearLayout.LayoutParams)
                                                        params = (LinearLayout.LayoutParams) vh.bt.getLayoutParams();
                                                else
                                                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							// TypedValue converts 15dp to pixels. For example, at a display
							// density of 2.0 that is 30 pixels.
							params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());																params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
																params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                vh.bt.setLayoutParams(params);
					}

					//Hide the avatar
					if (vh.iv != null)
						vh.iv.setVisibility(View.GONE);

					//Set the info button to invisible
					if (vh.infv != null)
						vh.infv.setVisibility(View.GONE);

					//Set the format of the whole row's top text
					if (vh.tt != null) {
						//Background of the header
						vh.tt.setBackgroundColor(getResources().getColor(R.color.contactGroupBackground));
						//Format of the padding
						vh.tt.setPadding(vh.tt.getPaddingLeft(), vh.tt.getPaddingTop(), vh.tt.getPaddingRight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), vh.tt.getPaddingBottom());
						//The line that is drawn above and below the header
						vh.ttc.setBackgroundDrawable(getResources().getDrawable(R.drawable.trans_line));
						//The margin of the header
                                                LinearLayout.LayoutParams params = null;
                                                if (vh.ttc.getLayoutParams() != null && vh.ttc.getLayoutParams() instanceof LinearLayout.LayoutParams)
                                                        params = (LinearLayout.LayoutParams) vh.ttc.getLayoutParams();
                                                else
                                                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                                                vh.ttc.setLayoutParams(params);

						//Text that will be displayed
						vh.tt.setText(g.groupName + " (" + g.getContactsCount() + ")");
						vh.tt.setTextColor(Theme.getColorForTheme(ContactsView.this.app, "listContactsHeaderText"));
					}
				}
				//The ListItem is a contact, set the data displayed at that position
				else {
					//Cast it to a contact
					final Contact c = (Contact) o;

					v.setVisibility(View.VISIBLE);
					v.setBackgroundDrawable(Theme.getDrawableForTheme(ContactsView.this.app, "contactbackground"));

					//Set a tag indicating that this is not a group
					v.setTag(R.id.btnExtra, true);

					//Set the contact avatar
					if (vh.iv != null) {
						//If the image cache is available, load the avatar through it
						if (ContactsView.this.app != null && ContactsView.this.app.cache != null) {
							// The holder records which image and device it asked for, so a
							// returning image can be checked against it.
							vh.guid = c.contactIconGUID;
							vh.devID = c.deviceID;
							final ViewHolder vhf = vh;
							// The callbacks may run off the UI thread. Each one builds the bitmap
							// where it runs and posts only the view changes to the UI thread.
							ContactsView.this.app.cache.getImage("profileStore", vh.guid, vh.devID, "profile_none", new cCache.CacheImageListener() {
								@Override
								public void returnPlaceHolder(final cCache.CacheImage args) {
									Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(ContactsView.this.app, "profile_none")).getBitmap();
									int width = bm.getWidth();
									int height = bm.getHeight();
									float newWidth = Theme.getDimenForTheme(ContactsView.this.app, "listavatar");
									float newHeight = Theme.getDimenForTheme(ContactsView.this.app, "listavatar");

									// calculate the scale
									float scaleWidth = newWidth / width;
									float scaleHeight = newHeight / height;

									// createa matrix for the manipulation
									final Matrix matrix = new Matrix();
									// resize the bit map
									matrix.postScale(scaleWidth, scaleHeight);
									// recreate the new Bitmap
									final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true));
									//Show the image and the status icon on the UI thread
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											vhf.iv.setImageBitmap(bmf);
											vhf.status.setVisibility(View.VISIBLE);
											// A status of "a", in any case, shows the online icon.
											// Every other value shows the offline icon.
											vhf.status.setImageDrawable((c.contactStatus.toLowerCase().equals("a")) ? ContactsView.this.getResources().getDrawable(R.drawable.contact_online) : ContactsView.this.getResources().getDrawable(R.drawable.contact_offline));
										}
									});
								}

								@Override
								public void onSuccess(final cCache.CacheImage args, final String guid, final String deviceID) {
									// The image is only applied if its device ID or GUID matches
									// what this row requested. Any other image is ignored.
									if ((deviceID != null && vhf.devID != null && vhf.devID.equals(deviceID)) || vhf.guid.equals(guid) == true) {
										Bitmap bm = ((BitmapDrawable) args.drawable).getBitmap();
										int width = bm.getWidth();
										int height = bm.getHeight();
										float newWidth = Theme.getDimenForTheme(ContactsView.this.app, "listavatar");
										float newHeight = Theme.getDimenForTheme(ContactsView.this.app, "listavatar");

										// calculate the scale
										float scaleWidth = newWidth / width;
										float scaleHeight = newHeight / height;

										// createa matrix for the manipulation
										final Matrix matrix = new Matrix();
										// resize the bit map
										matrix.postScale(scaleWidth, scaleHeight);
										// recreate the new Bitmap
										final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true));
										//Show the image and the status icon on the UI thread
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												vhf.iv.setImageBitmap(bmf);
												vhf.status.setVisibility(View.VISIBLE);
												vhf.status.setImageDrawable((c.contactStatus.toLowerCase().equals("a")) ? ContactsView.this.getResources().getDrawable(R.drawable.contact_online) : ContactsView.this.getResources().getDrawable(R.drawable.contact_offline));
											}
										});
									}
								}

								@Override
								public void onError(final cCache.CacheImage args) {
									Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(ContactsView.this.app, "profile_none")).getBitmap();
									int width = bm.getWidth();
									int height = bm.getHeight();
									float newWidth = Theme.getDimenForTheme(ContactsView.this.app, "listavatar");
									float newHeight = Theme.getDimenForTheme(ContactsView.this.app, "listavatar");

									// calculate the scale
									float scaleWidth = newWidth / width;
									float scaleHeight = newHeight / height;

									// createa matrix for the manipulation
									final Matrix matrix = new Matrix();
									// resize the bit map
									matrix.postScale(scaleWidth, scaleHeight);
									// recreate the new Bitmap
									final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true));

									//Show the image and the status icon on the UI thread
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											vhf.iv.setImageBitmap(bmf);
											vhf.status.setVisibility(View.VISIBLE);
											vhf.status.setImageDrawable((c.contactStatus.toLowerCase().equals("a")) ? ContactsView.this.getResources().getDrawable(R.drawable.contact_online) : ContactsView.this.getResources().getDrawable(R.drawable.contact_offline));
										}
									});
								}
							}, 10, 7);
						}
						//Without the cache, display the default profile image
						else {
							// Without an image cache, this uses the built-in profile drawable
							// instead of the themed placeholder.
							Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.zing_profile_none);
							int width = bm.getWidth();
							int height = bm.getHeight();
							float newWidth = Theme.getDimenForTheme(ContactsView.this.app, "listavatar");
							float newHeight = Theme.getDimenForTheme(ContactsView.this.app, "listavatar");
							// calculate the scale
							float scaleWidth = newWidth / width;
							float scaleHeight = newHeight / height;
							// createa matrix for the manipulation
							Matrix matrix = new Matrix();
							// resize the bit map
							matrix.postScale(scaleWidth, scaleHeight);
							// recreate the new Bitmap
							bm = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true));
							vh.iv.setImageBitmap(bm);
							vh.status.setVisibility(View.VISIBLE);
							vh.status.setImageDrawable((c.contactStatus.toLowerCase().equals("a")) ? ContactsView.this.getResources().getDrawable(R.drawable.contact_online) : ContactsView.this.getResources().getDrawable(R.drawable.contact_offline));
						}
					}

					//When an item has it's info button (i) pressed, start a new ViewProfile activity
					if (vh.infv != null) {
						vh.infv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								// c is captured per row, so each info button opens the profile of
								// its own contact.
								startActivity(new Intent(ContactsView.this, ViewProfile.class).putExtra("Contact", c));
							}
						});
						vh.infv.setVisibility(View.VISIBLE);
					}

					//Use the display name for the name to display for this item
					if (vh.tt != null) {
						vh.tt.setText(c.displayName);
						vh.tt.setTextColor(Theme.getColorForTheme(ContactsView.this.app, "listContactsPrimaryText"));
						vh.tt.setVisibility(View.VISIBLE);
					}

					//Use the phone number as the sub-label of the contact list item
					if (vh.bt != null) {
						vh.bt.setText(c.contactNumber);
						vh.bt.setVisibility(View.VISIBLE);
						vh.bt.setTextColor(Theme.getColorForTheme(ContactsView.this.app, "listContactsSecondaryText"));
					}
				}
			}
			return v;
		}

		/**
		 * Gets the contact filter.
		 * 
		 * @return
		 * 		The name filter, created on first use
		 */
		@Override
		public Filter getFilter() {
			// Only one filter is created, so every call to getFilter returns the same NameFilter.
			if (this.filter == null)
				this.filter = new NameFilter();
			return this.filter;
		}

		/**
		 * Used for the row view "tag" for the rows. Any extra data that should be stored for a cell that can be accessed quickly should be placed here.
		 * 
		 */
		private class ViewHolder {
			ImageView iv;
			TextView tt;
			TextView bt;
			ImageView infv;
			ImageView status;
			LinearLayout ttc;
			String guid;
			String devID;
		}

		/**
		 * Filter class for the contacts list.
		 * 
		 */
		private class NameFilter extends Filter {
			/**
			 * This filter has to take raw data and apply the search string. This is then passed to the adapters raw data.
			 * 
			 * @param constraint
			 * 		The string that is searched for.
			 * @return
			 * 		The whole new contact and group structure for the filtered results
			 */
			@Override
			protected FilterResults performFiltering(final CharSequence constraint) {
				//Make sure we ignore case
				CharSequence sequence = constraint.toString().toLowerCase(Locale.ENGLISH);

				FilterResults result = new FilterResults();

				//If the items are null, initialize a new list
				if (ContactAdapter.this.items == null) {
					// An empty list is put in place so that items is never left null while results
					// are being built.
					synchronized (ContactAdapter.this.lock) {
						ContactAdapter.this.items = new ArrayList<Object>();
					}
				}

				//If we have a string apply the filter
				if (sequence != null && sequence.toString().length() > 0) {
					//Create a new contact and group list that will be the filter
					ArrayList<Object> filt = new ArrayList<Object>();

					//Loop the groups in the whole array
					for (Object g : ContactsView.this.app.alContacts) {
						//If a group is empty, don't bother adding it to the list as it won't be drawn anyway
						if (((Group) g).getContactsCount() > 0) {
							//Create a new group with no contacts in it
							Group group = new Group(((Group) g).groupName, ((Group) g).groupID);
							// Copying the collapsed flag keeps matches inside a collapsed group
							// hidden.
							group.collapsed = ((Group) g).collapsed;

							//Loop the contacts in the group and check if they match the search string
							for (Contact contact : ((Group) g).contacts) {
								//If a match was found add it to the list
								if (contact.displayName.toLowerCase(Locale.ENGLISH).contains(sequence.toString())) {
									// A group is added the first time one of its contacts matches,
									// and only once.
									if (!filt.contains(group)) {
										filt.add(group);
									}
									group.addContact(contact);
								}
							}
						}
					}

					//Once we have the whole filtered list set the results to this list and the length of the list
					result.count = filt.size();
					result.values = filt;
				}
				else {
					synchronized (ContactAdapter.this.lock) {
						//Without a search string, set the values to be all items in all lists
						result.values = ContactsView.this.app.alContacts;
						result.count = (ContactsView.this.app.alContacts != null) ? ContactsView.this.app.alContacts.size() : 0;
					}
				}
				return result;
			}

			/**
			 * Publishes the filtered list to the adapter so that it can adjust the data available on display so that it only displays the filtered values.
			 * 
			 * @param constraint
			 * 		The text that should be searched for in the filter
			 * @param results
			 * 		The filtered results including the filtered list of items
			 */
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(final CharSequence constraint, final FilterResults results) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlEmptyFilter);
				//Setting the filtered items to the results of the filter
				ContactAdapter.this.items = (ArrayList<Object>) results.values;

				//If we have results, hide the "no matches" layout
				if (results.count > 0) {
					//Show the contact list
					rl.setVisibility(View.GONE);
					ContactAdapter.this.notifyDataSetChanged();
				}
				//If we have no results, show the "no matches" layout
				else if (ContactsView.this.app.alContacts.size() > 0) {
					rl.setVisibility(View.VISIBLE);
					// Invalidating, rather than notifying a change, tells the list that the old
					// data is gone.
					ContactAdapter.this.notifyDataSetInvalidated();
				}
			}
		}
	}
}
