/*
 * Runs the home screen: a header bar with the user's own picture, name and status above one
 * scrolling list built from up to four sections (notifications, recent chats, zones and groups).
 * renderTab fills the shared items list with Group objects, and HomeAdapter flattens it into
 * positions: one header row per group, then that group's contacts, with rows of collapsed groups
 * drawn as hidden views rather than removed. Event methods such as onRecentAdded, onZoneAdded and
 * addNotification edit items in place and then call refreshList, which tells the adapter on the UI
 * thread. Server calls go through app.process; their listeners send Messages to handler, which
 * shows toasts or opens a channel chat. Confirmation and progress dialogs come from
 * onCreateDialog, which this class calls directly, so each use gets a fresh dialog.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cApplication;
import im.zing.cListActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.data.Group;
import im.zing.data.HistoryMessage;
import im.zing.data.cCache.CacheImage;
import im.zing.data.cCache.CacheImageListener;
import im.zing.utils.BitmapScaler;
import im.zing.utils.DataMap;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Depends on app.activitymanager and its homeActivity for tabs, chats, swipes and restarts.
 * onCreate registers this instance as the manager's mainActivity, and several methods dereference
 * homeActivity without first checking activitymanager.
 */
public class HomeView extends cListActivity {
    /**
     * Item ids for the long-press menu. onCreateContextMenu adds them and onContextItemSelected
     * switches on them, so each value must stay distinct within this set.
     */
    private final int CONTEXTMENU_VIEW = 0;
    private final int CONTEXTMENU_CHAT = 1;
    private final int CONTEXTMENU_REMOVE = 2;
    private final int CONTEXTMENU_BLOCK = 3;
    private final int CONTEXTMENU_CALL = 4;
    private final int CONTEXTMENU_BROADCAST = 5;
    private final int CONTEXTMENU_GROUP_CONTACT_CHANGE = 6;
    private final int CONTEXTMENU_GROUP_REMOVE = 8;
    private final int CONTEXTMENU_GROUP_ADD = 9;
    private final int CONTEXTMENU_CHANNEL_OPEN = 10;
    private final int CONTEXTMENU_DETAILS = 11;
    private final int CONTEXTMENU_ZONE_REMOVE = 12;
    private final int CONTEXTMENU_ZONE_BROWSE = 13;
    /**
     * TOAST is a message code for handler, while the DIALOG_ and PROGRESS_DIALOG values pick a
     * builder in onCreateDialog. The sets may share values, as TOAST and CONTEXTMENU_VIEW both do,
     * because each set is matched in its own switch.
     */
    private final int TOAST = 0;
    private final int DIALOG_CALL = 2;
    private final int DIALOG_BLOCK = 3;
    private final int PROGRESS_DIALOG = 4;
    private final int DIALOG_REMOVE = 5;
    private final int DIALOG_REMOVE_GROUP = 7;
    private final int DIALOG_REMOVE_ZONE = 9;
    private final int DIALOG_TIP = 8;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. CHANNEL_OPEN
     * is used instead as a message code that openChannel sends to handler.
     */
    private final int PROFILE_PICTURE = 99;
    private final int GROUP_ADD = 98;
    private final int GROUP_CONTACT_CHANGE = 97;
    private final int STATUS = 96;
    private final int CHANNEL_OPEN = 95;
    private final int MENU_SETTINGS = 94;
    private final int GET_BLOCKED_SUCCESS = 1;
    private final int GET_BLOCKED_FAILED = 2;
    /**
     * Set by the gesture listener's onScroll and cleared by its next onDown. Being volatile, a
     * write is seen at once by any thread that reads it.
     */
    protected volatile boolean isScrolling = false;
    private HomeAdapter adapter;
    /**
     * The sections behind the list, shared by renderTab, the event methods and HomeAdapter, which
     * receives this same list in onCreate. The adapter and every loop here cast each element to
     * Group, so nothing else may be added to it.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    private ListView lv;
    /**
     * Fed by touchListener with every touch event that the profile hit test does not consume.
     * Whatever this detector returns becomes onTouch's return value, and true stops the ListView
     * from also handling that event.
     */
    private GestureDetector gestureDetector = new GestureDetector(app, new GestureDetector.SimpleOnGestureListener() {
        // On an empty list the down is claimed, so the list does not react to it. After a scroll,
        // the down goes straight to the list's own onTouchEvent and the flag is cleared. Otherwise
        // the default false lets the list handle the touch as usual.
        public boolean onDown(MotionEvent e) {
            if (items == null || items.size() == 0) {
                return true;
            } else if (isScrolling) {
                isScrolling = false;
                return lv.onTouchEvent(e);
            } else {
                return super.onDown(e);
            }
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // Records that a drag happened, so that the next down is forwarded to the list. The
            // default return of false leaves the drag to the list's own scrolling.
            isScrolling = true;
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        // A swipe needs the horizontal travel to be at least the vertical travel, above
        // SWIPE_MIN_DISTANCE, and faster than SWIPE_THRESHOLD_VELOCITY. For example, a drag from
        // x=300 to x=50 with 20 pixels of vertical drift has dX 250 and negative velocityX, so it
        // calls swipe(true) if both thresholds pass. A rightward fling calls swipe(false). Any
        // exception, such as a null start event or a missing host, is swallowed and the fling is
        // not consumed.
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            try {
                float dX = Math.abs(e1.getX() - e2.getX());
                float dY = Math.abs(e1.getY() - e2.getY());
                if (dX >= dY && dX > cApplication.SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > cApplication.SWIPE_THRESHOLD_VELOCITY) {
                    if (velocityX > 0) {
                        app.activitymanager.homeActivity.swipe(false);
                    } else {
                        app.activitymanager.homeActivity.swipe(true);
                    }

                    return true;
                }
            } catch (Exception e) {
            }

            return false;
        }
    });
    private Group mRecentGroup;
    // Opens the profile when a recent-contact row is tapped near its info icon
    private OnTouchListener touchListener = new OnTouchListener() {
        // Only ACTION_UP is hit-tested. Rows and icon are measured in raw screen coordinates with
        // getLocationOnScreen, so the list's scroll offset and the bar above it do not skew the
        // test. When no recent-chat row claims the tap, or anything throws, the event falls
        // through to gestureDetector.
        public boolean onTouch(View v, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                try {
                    if (v instanceof ListView) {
                        // getChildAt indexes count from the first visible row. If rows 10 to 14
                        // are on screen, total is 4 and children 0 to 4 are checked, five rows in
                        // all.
                        int total = lv.getLastVisiblePosition()
                                - lv.getFirstVisiblePosition();
                        int[] coords = new int[2];
                        for (int i = 0; i <= total; i++) {
                            View sub = lv.getChildAt(i);
                            if (sub != null) {
                                // getView sets the btnExtra tag to true only on recent-chat rows,
                                // so other rows never open a profile from here.
                                if (sub.getTag(R.id.btnExtra) != null
                                        && sub.getTag(R.id.btnExtra).equals(true)) {
                                    sub.getLocationOnScreen(coords);
                                    int top = coords[1];
                                    int bottom = top + sub.getHeight();
                                    if (e.getRawY() >= top && e.getRawY() <= bottom) {
                                        ImageView infv = (ImageView) sub
                                                .findViewById(R.id.viewprofile);
                                        infv.getLocationOnScreen(coords);
                                        // The tap counts when its x plus 16 pixels passes the info
                                        // icon's left edge. With the icon at x=400, a tap at 390
                                        // gives 406 and opens the profile, while a tap at 380
                                        // gives 396 and does not.
                                        if (((int) e.getRawX() + 16) > coords[0]) {
                                            startActivity(new Intent(HomeView.this, ViewProfile.class)
                                                    .putExtra("Contact", (Contact) sub.getTag()));
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e2) {
                }
            }
            // Downs, moves and unclaimed ups all reach the detector, so swipe detection and the
            // scroll flag see the whole gesture.
            return gestureDetector.onTouchEvent(e);
        }
    };
    /**
     * Makes the list visible and then notifies the adapter. HomeAdapter.notifyDataSetChanged
     * recounts rows from items, so this must run on the UI thread, which refreshList ensures.
     */
    private Runnable updateList = new Runnable() {
        public void run() {
            lv.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Built when the activity is constructed, so it is bound to the looper of the main thread.
     * Process listeners can send Messages to it from any thread, and the toasts and chat openings
     * happen on the UI thread.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                case TOAST:
                    // Bundles without a message key are ignored.
                    if (b.containsKey("message")) {
                        ThemedToast.makeText(HomeView.this, b.getString("message"), ThemedToast.LENGTH_LONG).show();
                    }
                    break;
                case CHANNEL_OPEN:
                    // Both keys are needed. For an id of "C42" and a name of "Team", the chat
                    // contact gets type 'C' and contactID 42. An id whose tail is not a number,
                    // such as "Cx", ends the case with nothing shown.
                    if (b.containsKey("id") && b.containsKey("name")) {
                        // The id is a type character followed by the numeric channel id
                        char type = b.getString("id").charAt(0);
                        int contactID;

                        try {
                            contactID = Integer.parseInt(
                                    b.getString("id").substring(1));
                        } catch (NumberFormatException e) {
                            break;
                        }

                        // The status fields are set to empty strings because list rows and menus
                        // call length() and equals on them.
                        Contact c = new Contact();
                        c.contactID = contactID;
                        c.type = type;
                        c.contactName = b.getString("name");
                        c.statusMessage = "";
                        c.contactStatus = "";
                        // If the host tab activity has gone, the new channel is dropped.
                        if (app.activitymanager != null &&
                                app.activitymanager.homeActivity != null) {
                            app.activitymanager.homeActivity.newChat(c, true, false);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Safe to call from any thread. runOnUiThread runs updateList at once on the UI thread and
     * posts it from any other thread, so it runs after Runnables already posted, such as the list
     * edit in addNotification.
     */
    public void refreshList() {
        runOnUiThread(updateList);
    }

    /**
     * The platform calls this, rather than recreating the activity, only for configuration changes
     * the activity declares it handles; items and the adapter then survive. The window background
     * drawable is cleared again afterwards.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the activity manager, many methods here would dereference null, so the activity
        // finishes. It returns result 50, the code that onActivityResult answers with a restart
        // when it comes back from the settings request.
        if (app.activitymanager == null) {
            setResult(50);
            finish();
        } else {
            // The adapter must exist before renderTab and refreshList run, since updateList calls
            // adapter.notifyDataSetChanged. It is handed the items list itself, so later edits to
            // items reach it without another setListAdapter.
            app.activitymanager.mainActivity = this;
            adapter = new HomeAdapter(this, R.layout.contactrow, items);
            setListAdapter(adapter);
            setContentView(R.layout.homeview);

            // The bar's background and text styles come from the current theme. Each view is
            // skipped if the layout lacks it.
            View v = findViewById(R.id.youbar);
            if (v != null) {
                v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "mebarbackground"));
                TextView txt = (TextView) v.findViewById(R.id.toptext);
                if (txt != null) {
                    txt.setTextColor(Theme.getColorForTheme(app, "mebartoptext"));
                    txt.setTextSize(Theme.getDimenForTheme(app, "mebartoptext"));
                }

                txt = (TextView) v.findViewById(R.id.bottomtext);
                if (txt != null) {
                    txt.setTextColor(Theme.getColorForTheme(app, "mebarbottomtext"));
                    txt.setTextSize(Theme.getDimenForTheme(app, "mebarbottomtext"));
                }
            }

            lv = getListView();
            // With dividers off, collapsed sections' hidden rows take no space between the visible
            // ones. The touch listener sees every touch first, for the info-icon hit test and
            // swipe detection.
            lv.setDividerHeight(0);
            lv.setOnTouchListener(touchListener);
            lv.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                // No menu is built while the list is not shown. The pressed position goes through
                // adapter.getItem, which returns either a section's Group header or one of its
                // Contact rows.
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                    if (lv.isShown()) {
                        Object row = adapter.getItem(((AdapterContextMenuInfo) menuInfo).position);
                        // Exact class comparison, so a row is treated as a contact only if it is a
                        // Contact itself and not a subclass.
                        if (row.getClass().equals(Contact.class)) {
                            // The section that owns the row decides the menu. Notification rows
                            // match no case and get no items.
                            switch (adapter.getGroupForPosition(((AdapterContextMenuInfo) menuInfo).position).type) {
                                case Group.RECENT:
                                    menu.setHeaderTitle(((Contact) row).displayName);
                                    menu.add(Menu.NONE, CONTEXTMENU_CHAT, Menu.NONE, R.string.CONTEXTMENU_CHAT);
                                    menu.add(Menu.NONE, CONTEXTMENU_VIEW, Menu.NONE, R.string.MENU_CONTACT_VIEW);
                                    menu.add(Menu.NONE, CONTEXTMENU_CALL, Menu.NONE, R.string.MENU_CONTACT_CALL);
                                    menu.add(Menu.NONE, CONTEXTMENU_BLOCK, Menu.NONE, R.string.MENU_CONTACT_BLOCK);
                                    menu.add(Menu.NONE, CONTEXTMENU_REMOVE, Menu.NONE, R.string.Remove);
                                    break;
                                case Group.GROUP:
                                    // Only real group rows, of type 'C', get items. The "no
                                    // groups" placeholder, of type 'I', gets none.
                                    if (((Contact) row).type == 'C') {
                                        menu.setHeaderTitle(((Contact) row).contactName);
                                        // statusMessage holds the member-name summary built by
                                        // populateGroups or onContactRemoved. It is non-empty only
                                        // when at least one member resolved, so the open-channel
                                        // and broadcast items appear only when the group has
                                        // members to reach.
                                        if (((Contact) row).statusMessage.length() > 0) {
                                            menu.add(Menu.NONE, CONTEXTMENU_CHANNEL_OPEN, Menu.NONE,
                                                    getString(R.string.CONTEXTMENU_CHANNEL_OPEN));
                                        }
                                        if (((Contact) row).statusMessage.length() > 0) {
                                            menu.add(Menu.NONE, CONTEXTMENU_BROADCAST, Menu.NONE,
                                                    getString(R.string.CONTEXTMENU_BROADCAST));
                                        }
                                        menu.add(Menu.NONE, CONTEXTMENU_GROUP_CONTACT_CHANGE, Menu.NONE,
                                                getString(R.string.CONTEXTMENU_GROUP_CONTACT_CHANGE));
                                        menu.add(Menu.NONE, CONTEXTMENU_GROUP_REMOVE, Menu.NONE,
                                                getString(R.string.CONTEXTMENU_GROUP_REMOVE));
                                    }
                                    break;
                                case Group.ZONE:
                                    // Only joined zones, of type 'Z', get items. The invite row
                                    // and the "no zones" placeholder, both of type 'I', get none.
                                    if (((Contact) row).type == 'Z') {
                                        menu.setHeaderTitle(((Contact) row).contactName);
                                        menu.add(Menu.NONE, CONTEXTMENU_CHAT, Menu.NONE, R.string.CONTEXTMENU_CHAT);
                                        menu.add(Menu.NONE, CONTEXTMENU_DETAILS, Menu.NONE, R.string.ViewDetails);
                                        menu.add(Menu.NONE, CONTEXTMENU_ZONE_REMOVE, Menu.NONE, R.string.Remove);
                                    }
                                    break;
                            }
                        } else {
                            // Header rows: the groups header offers creating a group, and the
                            // zones header offers browsing when that feature is on. The other
                            // sections' headers get no items.
                            switch (((Group) row).type) {
                                case Group.GROUP:
                                    menu.setHeaderTitle(getString(R.string.menuTitleGroup));
                                    menu.add(Menu.NONE, CONTEXTMENU_GROUP_ADD, Menu.NONE,
                                            getString(R.string.CONTEXTMENU_GROUP_ADD));
                                    break;
                                case Group.ZONE:
                                    if (app.bBrowseZonesEnabled) {
                                        menu.setHeaderTitle(getString(R.string.zones));
                                        // The browse link is built now, from the zoneBrowseURL
                                        // format, the zone URL and the session token current at
                                        // this moment. It is attached as the item's intent, which
                                        // onContextItemSelected starts.
                                        menu.add(Menu.NONE, CONTEXTMENU_ZONE_BROWSE, Menu.NONE, getString(R.string.MENU_ZONE_BROWSE))
                                                .setIntent(new Intent(HomeView.this, ViewWeb.class)
                                                        .putExtra("url", String.format(getString(R.string.zoneBrowseURL),
                                                                app.sZoneURL, app.connection.Cache.Token)));
                                    }
                                    break;
                            }
                        }
                    }
                }
            });

            // Order matters: renderTab fills items, refreshList shows them, and updateYouBar with
            // null starts loading the user's own picture from the cache.
            renderTab();
            refreshList();
            updateYouBar(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null items list cannot be drawn, so the host restarts the tabs, or this activity
        // finishes when there is no host.
        if (items == null) {
            if (app.activitymanager != null && app.activitymanager.homeActivity != null) {
                app.activitymanager.homeActivity.restart();
            } else {
                finish();
            }
        } else {
            // An empty list is not redrawn here.
            if (items.size() > 0) {
                refreshList();
            }

            MotionEvent cancel;
            try {
                // A synthetic ACTION_CANCEL at the current uptime, with zero coordinates, clears
                // any touch left in progress from before the pause, such as a pressed row or a
                // drag that never got its up event. Failures are ignored.
                cancel = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0,
                        0, 0);
                lv.dispatchTouchEvent(cancel);
            } catch (Exception e) {
            }

            // Brings the home tab to the front and sets its notification count to zero.
            if (app.activitymanager.homeActivity != null) {
                app.activitymanager.homeActivity.scrollToTab("tab_Home");
                app.activitymanager.homeActivity.setNotification("tab_Home", 0);
            }
        }
    }

    public void onBackPressed() {
        // The app field may be null here, so it is restored from the application context. Back is
        // then handed to the host tab activity, or the activity just finishes.
        if (app == null) {
            app = (cApplication) getApplicationContext();
        }

        if (app != null && app.activitymanager != null && app.activitymanager.homeActivity != null) {
            app.activitymanager.homeActivity.onBackPressed();
        } else {
            finish();
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The item comes from the row view's tag, which getView sets on visible rows. A freshly
        // inflated hidden or empty row has no tag, so clicking it only reaches super.
        Object item = v.getTag();

        if (item != null) {
            if (item.getClass().equals(Contact.class)) {
                switch (adapter.getGroupForPosition(position).type) {
                    case Group.NOTIFICATION:
                        // "ST" shows the tip text in a dialog and drops the row at once. Such rows
                        // are not written to the notice cache by addNotification, so no cache
                        // entry needs removing.
                        if (((Contact) item).contactStatus.equals("ST")) {
                            ThemedDialog dialog = (ThemedDialog) onCreateDialog(DIALOG_TIP);
                            dialog.setMessage(((Contact) item).statusMessage);
                            dialog.show();

                            onNotificationRemoved((Contact) item);
                        } else if (((Contact) item).contactStatus.equals("NP")) {
                            startActivity(new Intent(HomeView.this, SupportList.class));
                            app.preferenceRemoveSetting("supportResponses");
                            onNotificationRemoved((Contact) item);
                        } else if (((Contact) item).contactStatus.equals("NS")) {
                            // Notice fields are separated by the unit separator character
                            final String[] fields = ((Contact) item).statusMessage.split(String.valueOf((char) 31));
                            // fields[0] is the body, fields[1] an optional link prefix and
                            // fields[2] the button label, while renderTab takes fields[3] as the
                            // title. At least two fields are needed, and three when fields[1] is
                            // non-empty. An empty fields[1] gives a plain close button instead.
                            ThemedDialog dialog = (ThemedDialog) onCreateDialog(DIALOG_TIP);
                            dialog.setTitle(((Contact) item).contactName);
                            dialog.setIcon(R.drawable.dialog_alert);
                            dialog.setMessage(fields[0]);
                            if (fields[1].length() > 0) {
                                dialog.setPositiveButton(fields[2],
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The link is the prefix followed directly by the
                                                // session token, joined with "%s%s".
                                                startActivity(new Intent(HomeView.this, ViewWeb.class)
                                                        .putExtra("url", String.format("%s%s", fields[1],
                                                                app.connection.Cache.Token))
                                                );
                                                dialog.dismiss();
                                            }
                                        });
                            } else {
                                dialog.setPositiveButton(getString(R.string.dialogCloseButton),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                            dialog.show();

                            // The cache entry is keyed by the whole notice string, so removing it
                            // here stops renderTab from rebuilding this notice.
                            app.cache.removeItem("notice", ((Contact) item).statusMessage);
                            onNotificationRemoved((Contact) item);
                        }
                        break;
                    case Group.RECENT:
                        app.activitymanager.homeActivity.newChat((Contact) item, true, false);
                        break;
                    case Group.GROUP:
                        // An 'I' row in groups is the "no groups" placeholder, so tapping it
                        // starts group creation.
                        if (((Contact) item).type == 'I') {
                            addGroup();
                        } else {
                            // A group with no resolved members offers to pick members. The Group
                            // passed on has a name and id only, and its result returns as
                            // GROUP_CONTACT_CHANGE.
                            if (((Contact) item).contacts == null || ((Contact) item).contacts.size() == 0) {
                                ThemedDialog dialog = (ThemedDialog) onCreateDialog(DIALOG_TIP);
                                dialog.setTitle(((Contact) item).contactName);
                                dialog.setMessage(R.string.groupEmptyPrompt);
                                dialog.setNegativeButton(getString(R.string.dialogNoButton),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                dialog.setPositiveButton(getString(R.string.dialogYesButton),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Group g = new Group(((Contact) item).contactName, ((Contact) item).contactID);
                                                startActivityForResult(new Intent(HomeView.this, GroupChangeContact.class)
                                                        .putExtra("Group", g), GROUP_CONTACT_CHANGE);
                                                dialog.dismiss();
                                            }
                                        });
                                dialog.show();
                            } else {
                                // A group with members shows them in a dialog list. The layout is
                                // inflated with the dialog variant of the theme named in
                                // preferences, and its filter box is hidden. The left button opens
                                // the group's channel, and the right button edits members, passing
                                // the current member list.
                                ContactAdapter membersAdapter = new ContactAdapter(this, R.layout.contactrow, ((Contact) item).contacts);
                                View view = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.groupcontactslist, null);
                                view.findViewById(R.id.txtFilter).setVisibility(View.GONE);
                                ListView membersList = (ListView) view.findViewById(android.R.id.list);
                                membersList.setAdapter(membersAdapter);
                                ThemedDialog dialog = new ThemedDialog(app, this);
                                dialog.setTitle(((Contact) item).contactName);
                                dialog.setNegativeButton(getString(R.string.CONTEXTMENU_CHANNEL_OPEN), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        openChannel(String.valueOf(((Contact) item).contactID), null);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setPositiveButton(getString(R.string.CONTEXTMENU_GROUP_CONTACT_CHANGE),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Group g = new Group(((Contact) item).contactName, ((Contact) item).contactID);
                                                g.contacts = ((Contact) item).contacts;
                                                startActivityForResult(new Intent(HomeView.this, GroupChangeContact.class)
                                                        .putExtra("Group", g), GROUP_CONTACT_CHANGE);
                                                dialog.dismiss();
                                            }
                                        });
                                dialog.setContentView(view, true);
                                dialog.show();
                            }
                        }
                        break;
                    case Group.ZONE:
                        // contactID -1 marks the "no zones" placeholder, which opens zone browsing
                        // when that feature is on. Any other 'I' row is the invite row (id 0): it
                        // opens the invite page and is then removed through onZoneRemoved, which
                        // matches by contactID. Joined zones open their chat.
                        if (((Contact) item).type == 'I') {
                            if (((Contact) item).contactID == -1) {
                                if (app.bBrowseZonesEnabled) {
                                    startActivity(new Intent(HomeView.this, ViewWeb.class)
                                            .putExtra("url", String.format(getString(R.string.zoneBrowseURL),
                                                    app.sZoneURL, app.connection.Cache.Token)));
                                }
                            } else {
                                startActivity(new Intent(HomeView.this, ViewWeb.class)
                                        .putExtra("url", String.format(getString(R.string.zoneInviteURL),
                                                app.sZoneURL, app.connection.Cache.Token)));

                                onZoneRemoved((Contact) item);
                            }
                        } else {
                            app.activitymanager.homeActivity.newChat((Contact) item, true, false);
                        }
                        break;
                }
            } else {
                // Tapping a header toggles the section and saves the state under that section's
                // key, so renderTab restores it. The defaults there leave recent chats expanded
                // and the other sections collapsed.
                switch (((Group) item).type) {
                    case Group.NOTIFICATION:
                        ((Group) item).toggleCollapsed();
                        app.preferenceSetBoolean("notificationCollapsed", ((Group) item).collapsed);
                        break;
                    case Group.RECENT:
                        ((Group) item).toggleCollapsed();
                        app.preferenceSetBoolean("recentCollapsed", ((Group) item).collapsed);
                        break;
                    case Group.GROUP:
                        ((Group) item).toggleCollapsed();
                        app.preferenceSetBoolean("groupCollapsed", ((Group) item).collapsed);
                        break;
                    case Group.ZONE:
                        // An empty zones section opens browsing instead of toggling. When browsing
                        // is on, populateZones and onZoneRemoved put a placeholder row in an
                        // otherwise empty section, so the section can only be found empty here by
                        // other paths.
                        if (((Group) item).contacts == null || ((Group) item).contacts.size() == 0) {
                            if (app.bBrowseZonesEnabled) {
                                startActivity(
                                        new Intent(HomeView.this, ViewWeb.class)
                                                .putExtra(
                                                        "url",
                                                        String.format(
                                                                getString(R.string.zoneBrowseURL),
                                                                app.sZoneURL,
                                                                app.connection.Cache.Token)));
                            }
                        } else {
                            ((Group) item).toggleCollapsed();
                            app.preferenceSetBoolean("zoneCollapsed", ((Group) item).collapsed);
                        }
                        break;
                }
                // Only header taps redraw the list here. getView re-reads each group's collapsed
                // flag through isHidden, so the toggle shows on this redraw.
                refreshList();
            }
        }
        super.onListItemClick(l, v, position, id);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle b = null;

        // b stays null when the finished activity returned no data intent.
        if (data != null) {
            b = data.getExtras();
        }

        switch (requestCode) {
            case STATUS:
                switch (resultCode) {
                    case RESULT_OK:
                        // Passing nulls keeps app.strOwnNick and app.strOwnStatus and just redraws
                        // the bar from their current values.
                        updateYouBar(null, null);
                        break;
                }
                break;
            case GROUP_CONTACT_CHANGE:
                // A successful member change rebuilds the groups section and names the group in a
                // toast if it was returned. A cancel is reported as a failure.
                if (resultCode == RESULT_OK) {
                    updateGroups();

                    if (b != null && b.containsKey("group")) {
                        ThemedToast.makeText(this,
                                String.format(
                                        getString(R.string.groupChangeContactSuccess),
                                        b.getString("group")),
                                ThemedToast.LENGTH_SHORT).show();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    ThemedToast.makeText(this,
                            getString(R.string.groupChangeContactFailed),
                            ThemedToast.LENGTH_SHORT).show();
                }
                break;
            case GROUP_ADD:
                switch (resultCode) {
                    case RESULT_OK:
                        // A new group with both name and id chains straight into the member
                        // picker, whose result comes back as GROUP_CONTACT_CHANGE. Without those
                        // extras the section is still rebuilt and a plain success toast is shown.
                        if (b != null && b.containsKey("group") && b.containsKey("groupID")) {
                            updateGroups();
                            startActivityForResult(
                                    new Intent(this, GroupChangeContact.class)
                                            .putExtra(
                                                    "Group",
                                                    new Group(
                                                            b.getString("group"),
                                                            b.getInt("groupID"))),
                                    GROUP_CONTACT_CHANGE);
                        } else {
                            updateGroups();
                            ThemedToast.makeText(this, getString(R.string.groupAddSuccess),
                                    ThemedToast.LENGTH_SHORT).show();
                        }
                        break;
                    // RESULT_FIRST_USER means the group could not be added. The toast includes the
                    // returned exception text when there is one.
                    case RESULT_FIRST_USER:
                        if (b != null && b.containsKey("exception")) {
                            ThemedToast.makeText(this,
                                    String.format(getString(R.string.groupAddFailedException),
                                            b.getString("exception")),
                                    ThemedToast.LENGTH_SHORT).show();
                        } else {
                            ThemedToast.makeText(this,
                                    getString(R.string.groupAddFailed),
                                    ThemedToast.LENGTH_SHORT).show();
                        }
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
            case MENU_SETTINGS:
                // OK takes the display name from preferences, and a null there leaves the nick
                // unchanged. Codes 50, 51 and 53 are handed to the host as restart, exit, and
                // reset-then-restart. Each needs the host, so with no host even the preference
                // reset for 53 is skipped.
                switch (resultCode) {
                    case RESULT_OK:
                        updateYouBar(app.preferences.getString("displayName", null), null);
                        break;
                    case 50:
                        if (app.activitymanager != null &&
                                app.activitymanager.homeActivity != null) {
                            app.activitymanager.homeActivity.restart();
                        }
                        break;
                    case 51:
                        if (app.activitymanager != null &&
                                app.activitymanager.homeActivity != null) {
                            app.activitymanager.homeActivity.exit();
                        }
                        break;
                    case 53:
                        if (app.activitymanager != null &&
                                app.activitymanager.homeActivity != null) {
                            app.resetAllPreferences();
                            app.activitymanager.homeActivity.restart();
                        }
                        break;
                }
                break;
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Every contact action reads the Contact that getView stored as the pressed row's tag.
        // True marks the item as handled, and false lets the system go on processing it.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case CONTEXTMENU_VIEW:
                startActivity(new Intent(this, ViewProfile.class)
                        .putExtra("Contact", (Contact) info.targetView.getTag()));
                return true;
            case CONTEXTMENU_CHAT:
                app.activitymanager.homeActivity.newChat(
                        (Contact) info.targetView.getTag(), true, false);
                return true;
            case CONTEXTMENU_REMOVE:
                removeContact((Contact) info.targetView.getTag());
                return true;
            case CONTEXTMENU_BLOCK:
                blockContact((Contact) info.targetView.getTag());
                return true;
            case CONTEXTMENU_CALL:
                callContact((Contact) info.targetView.getTag());
                return true;
            case CONTEXTMENU_BROADCAST:
                // A Group is built from the group row and given its members, since sendBroadcast
                // needs both the id and the member list.
                Contact contact = (Contact) info.targetView.getTag();
                Group group = new Group(contact.contactName, contact.contactID);
                group.contacts = contact.contacts;
                sendBroadcast(group);
                return true;
            case CONTEXTMENU_GROUP_CONTACT_CHANGE:
                // The current members go along so the picker starts from them.
                Contact c = (Contact) info.targetView.getTag();
                Group g = new Group(c.contactName, c.contactID);
                g.contacts = c.contacts;
                startActivityForResult(
                        new Intent(this, GroupChangeContact.class)
                                .putExtra("Group", g),
                        GROUP_CONTACT_CHANGE);
                return true;
            case CONTEXTMENU_GROUP_REMOVE:
                removeGroup((Contact) info.targetView.getTag());
                return true;
            case CONTEXTMENU_GROUP_ADD:
                addGroup();
                return true;
            case CONTEXTMENU_CHANNEL_OPEN:
                openChannel(String.valueOf(((Contact) info.targetView.getTag()).contactID), null);
                return true;
            case CONTEXTMENU_DETAILS:
                // The details link fills the zoneDetailURL format with the zone URL, the session
                // token and the zone's numeric id.
                startActivity(new Intent(HomeView.this, ViewWeb.class)
                        .putExtra("url", String.format(getString(R.string.zoneDetailURL), app.sZoneURL,
                                app.connection.Cache.Token, ((Contact) info.targetView.getTag()).contactID)));
                return true;
            case CONTEXTMENU_ZONE_REMOVE:
                removeZone((Contact) info.targetView.getTag());
                return true;
            case CONTEXTMENU_ZONE_BROWSE: // its intent, from this activity rather than the menu's context
                startActivity(item.getIntent());
                return true;
        }

        return false;
    }

    /**
     * Each call builds a new dialog, because callers invoke this directly instead of through
     * showDialog, so the activity does not keep or reuse them. Callers cast the result to
     * ThemedDialog or ThemedProgressDialog and add the message and the positive action, so they
     * must ask for an id handled here.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_CALL:
                ThemedDialog dialogCall = new ThemedDialog(app, this);
                // The call dialog gets only its No button here. callContact adds Yes.
                dialogCall.setMessage(R.string.promptVoiceCall);
                dialogCall.setIcon(R.drawable.dialog_alert);
                dialogCall.setTitle(R.string.promptVoiceCallTitle);
                dialogCall.setNegativeButton(getString(R.string.dialogNoButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = dialogCall;
                break;
            case DIALOG_BLOCK:
                ThemedDialog dialogBlockInit = new ThemedDialog(app, this);
                dialogBlockInit.setIcon(R.drawable.dialog_alert);
                dialogBlockInit.setTitle(R.string.dialogBlockContactTitle);
                dialogBlockInit.setNegativeButton(getString(R.string.dialogNoButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = dialogBlockInit;
                break;
            case DIALOG_REMOVE:
                ThemedDialog dialogRemoveInit = new ThemedDialog(app, this);
                dialogRemoveInit.setIcon(R.drawable.dialog_alert);
                dialogRemoveInit.setTitle(R.string.dialogRemoveContactTitle);
                dialogRemoveInit.setNegativeButton(getString(R.string.dialogNoButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = dialogRemoveInit;
                break;
            case DIALOG_REMOVE_ZONE:
                ThemedDialog dialogRemoveZoneInit = new ThemedDialog(app, this);
                dialogRemoveZoneInit.setIcon(R.drawable.dialog_alert);
                dialogRemoveZoneInit.setTitle(R.string.zoneRemoveConfirmTitle);
                dialogRemoveZoneInit.setNegativeButton(getString(R.string.dialogNoButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = dialogRemoveZoneInit;
                break;
            case DIALOG_REMOVE_GROUP:
                ThemedDialog dialogRemoveGroupInit = new ThemedDialog(app, this);
                dialogRemoveGroupInit.setIcon(R.drawable.dialog_alert);
                dialogRemoveGroupInit.setTitle(R.string.groupRemoveConfirmTitle);
                dialogRemoveGroupInit.setNegativeButton(getString(R.string.dialogNoButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = dialogRemoveGroupInit;
                break;
            case DIALOG_TIP:
                // The tip dialog comes with a close button. Notice rows set their own positive
                // button later, after taking the dialog from here.
                ThemedDialog dialogTip = new ThemedDialog(app, this);
                dialog = dialogTip;
                dialogTip.setIcon(R.drawable.dialog_info);
                dialogTip.setTitle(R.string.txtTipPopupTitle);
                dialogTip.setPositiveButton(getString(R.string.txtTipPopupClose), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case PROGRESS_DIALOG:
                // Not cancelable, so the user cannot dismiss it. Each process listener must close
                // it in both its response and its error path.
                ThemedProgressDialog busyDialog = new ThemedProgressDialog(app, this);
                busyDialog.setCancelable(false);
                dialog = busyDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * A null bitmap starts an asynchronous load of the user's own picture, and a given bitmap is
     * scaled and shown at once. The given-bitmap path touches the ImageView directly, so it must
     * run on the UI thread.
     */
    public void updateYouBar(Bitmap bm) {
        View v = findViewById(R.id.youbar);
        if (v != null) {
            final ImageView iv = (ImageView) v.findViewById(R.id.avatar);

            if (iv != null) {
                if (bm == null) {
                    // The picture is looked up in the profile store by app.strOwnPicGUID with no
                    // device id, using "profile_none" as the placeholder. Each callback may run
                    // off the UI thread, so it builds the bitmap there and posts only
                    // setImageBitmap.
                    app.cache.getImage("profileStore", app.strOwnPicGUID, null, "profile_none", new CacheImageListener() {
                        public void returnPlaceHolder(CacheImage args) {
                            Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
                            Matrix matrix = new Matrix();
                            // The scale factors are the theme's chatavatar size divided by the
                            // bitmap's width and by its height. The scaled copy, filtered, goes
                            // through BitmapScaler.scaleCircle before it is shown.
                            matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
                            final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    iv.setImageBitmap(bmf);
                                }
                            });
                        }

                        public void onSuccess(CacheImage args, String guid, String deviceID) {
                            Bitmap bm = ((BitmapDrawable) args.drawable).getBitmap();
                            Matrix matrix = new Matrix();
                            matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
                            final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    iv.setImageBitmap(bmf);
                                }
                            });
                        }

                        public void onError(CacheImage args) {
                            Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
                            Matrix matrix = new Matrix();
                            matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
                            final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    iv.setImageBitmap(bmf);
                                }
                            });
                        }
                    }, 10, 7);
                } else {
                    Matrix matrix = new Matrix();
                    matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
                    iv.setImageBitmap(BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true)));
                }

                // Tapping the avatar opens the profile picture screen under request code
                // PROFILE_PICTURE.
                iv.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        startActivityForResult(new Intent(HomeView.this, ProfilePicture.class), PROFILE_PICTURE);
                    }
                });
            }

            TextView txt = (TextView) v.findViewById(R.id.toptext);
            if (txt != null) {
                // An empty nick falls back to the localized "you" text, and an empty status to the
                // set-status prompt.
                txt.setText(app.strOwnNick.length() > 0 ? app.strOwnNick : getString(R.string.you));
                // The name and the status both open the status editor under STATUS, whose OK
                // result redraws both.
                txt.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        startActivityForResult(
                                new Intent(HomeView.this, UpdateStatusMessage.class),
                                STATUS);
                    }
                });
            }
            txt = (TextView) v.findViewById(R.id.bottomtext);
            if (txt != null) {
                txt.setText(app.strOwnStatus.length() > 0 ? app.strOwnStatus : getString(R.string.setStatus));
                txt.setFocusable(true);
                txt.setFocusableInTouchMode(true);
                txt.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        startActivityForResult(
                                new Intent(HomeView.this, UpdateStatusMessage.class),
                                STATUS);
                    }
                });
            }

            ImageView imageView = (ImageView) v.findViewById(R.id.viewprofile);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Null arguments keep the current values. For example, updateYouBar(null, "Busy") changes only
     * app.strOwnStatus, then redraws both lines with the same fallbacks as the other overload.
     */
    public void updateYouBar(String name, String status) {
        if (name != null) app.strOwnNick = name;
        if (status != null) app.strOwnStatus = status;

        View v = findViewById(R.id.youbar);
        if (v != null) {
            TextView txt = (TextView) v.findViewById(R.id.bottomtext);
            if (txt != null)
                txt.setText(app.strOwnStatus.length() > 0 ? app.strOwnStatus : getString(R.string.setStatus));
            txt = (TextView) v.findViewById(R.id.toptext);
            if (txt != null)
                txt.setText(app.strOwnNick.length() > 0 ? app.strOwnNick : getString(R.string.you));
        }
    }

    private void renderTab() {
        // Clears the list in place when it exists, so the adapter, which holds the same list,
        // keeps seeing it. Sections are added in a fixed order, and adapter positions depend on
        // that order.
        if (items == null) {
            items = new ArrayList<Object>();
        } else {
            items.clear();
        }

        Group group = new Group();
        group.groupName = getString(R.string.notifications);
        group.type = Group.NOTIFICATION;
        // Notifications default to collapsed when no state is saved.
        group.collapsed = app.preferences.getBoolean("notificationCollapsed", true);
        // The count is stored as a string. A count of 1 picks the singular support text and higher
        // counts the plural, each formatted with the number. No row is made at zero.
        int counter = Integer.parseInt(app.preferences.getString("supportResponses", "0"));
        Contact c;

        if (counter > 0) {
            c = new Contact();
            c.contactStatus = "NP";
            c.contactName = String.format(
                    counter == 1 ? app.getString(R.string.support1)
                            : app.getString(R.string.support2),
                    counter);
            group.addContact(c);
            items.add(group);
        }

        // Each cached notice id is the whole notice string. Its fourth field, after splitting on
        // char 31, becomes the row name. The contains check adds the notifications group only
        // once, however many notices there are.
        if (app.cache.getCacheCount("notice") > 0) {
            ArrayList<String> notices = app.cache.getCachedIDs("notice");

            for (String s : notices) {
                String[] item = s.split(String.valueOf((char) 31));
                c = new Contact();
                c.contactStatus = "NS";
                c.contactName = item[3];
                c.statusMessage = s;
                group.addContact(c);
                if (!items.contains(group)) {
                    items.add(group);
                }
            }
        }

        group = new Group();
        group.groupName = getString(R.string.recentChats);
        group.type = Group.RECENT;
        // Recent chats default to expanded. A null from getRecents still adds an empty section.
        group.collapsed = app.preferences.getBoolean("recentCollapsed", false);
        ArrayList<Contact> contacts = app.cache.getRecents();
        if (contacts != null) {
            for (Contact recent : contacts) {
                group.addContact(recent);
            }
        }
        // updateGroups removes the groups section and appends a rebuilt one, which keeps this
        // order only while groups stays last.
        items.add(group);
        items.add(populateZones());
        items.add(populateGroups());
        // Called last, once items holds every section.
        app.event.setReadyToProcess(true);
    }

    /**
     * Builds the zones section from app.dmZones, then puts an invite row first when there are
     * pending invites. It adds a "no zones" placeholder only when browsing is enabled and the
     * section is still empty.
     */
    private Group populateZones() {
        Group group = new Group();
        Contact c;
        group.groupName = getString(R.string.zones);
        group.type = Group.ZONE;
        group.collapsed = app.preferences.getBoolean("zoneCollapsed", true);
        if (app.dmZones != null && app.dmZones.count() > 0) {
            for (int i = 0; i < app.dmZones.count(); i++) {
                c = new Contact();
                c.contactName = app.dmZones.item(i, "Name").toString();
                c.type = 'Z';
                // The first character of the ID is dropped. An ID such as "Z17" gives 17, and
                // removeZone rebuilds "Z17" from the type and the id.
                c.contactID = Integer.parseInt(app.dmZones.item(i, "ID").substring(1));
                // chanContactID carries the unread count, which getView draws as a badge when it
                // is above zero.
                c.chanContactID = Integer.parseInt(app.dmZones.item(i, "Unread").toString());
                c.statusMessage = app.dmZones.item(i, "Status").toString();
                c.contactStatus = "NONE";
                try {
                    // The GUID is upper-cased. A missing or failing field is skipped, leaving the
                    // row without an icon GUID.
                    c.contactIconGUID = app.dmZones.item(i, "GUID").toString().toUpperCase();
                } catch (Exception e) {
                }
                group.addContact(c);
            }
        }

        // The invite row goes first with contactID 0 and the invite count. The plural suffix is ""
        // for 1 and "s" for more, so 3 invites fill the text with 3 and "s".
        if (app.iZoneInvites > 0) {
            c = new Contact();
            c.contactName = String.format(getString(R.string.zoneInvite), app.iZoneInvites, app.iZoneInvites > 1 ? "s" : "");
            c.contactID = 0;
            c.type = 'I';
            c.chanContactID = app.iZoneInvites;
            c.statusMessage = "";
            group.addContact(0, c);
        }

        // contactID -1 marks this placeholder, and getView's header count and onZoneAdded both
        // look for it. It is not added when an invite row exists.
        if (app.bBrowseZonesEnabled && (group.contacts == null || group.contacts.size() == 0)) {
            c = new Contact();
            c.contactName = getString(R.string.noZones);
            c.contactID = -1;
            c.type = 'I';
            c.chanContactID = app.iZoneInvites;
            c.statusMessage = getString(R.string.noZonesDesc);
            group.addContact(0, c);
        }
        return group;
    }

    /**
     * Builds the groups section from app.dmGroups. Each row carries its resolved members and a
     * name summary, and a placeholder is added when there are no groups.
     */
    private Group populateGroups() {
        Group group = new Group();
        Contact c;
        group.groupName = getString(R.string.groups);
        group.type = Group.GROUP;
        group.collapsed = app.preferences.getBoolean("groupCollapsed", true);
        if (app.dmGroups != null && app.dmGroups.count() > 0) {
            for (int i = 0; i < app.dmGroups.count(); i++) {
                c = new Contact();
                c.contactName = app.dmGroups.item(i, "Name").toString();
                // Group IDs are parsed whole, with no prefix to strip.
                c.contactID = Integer.parseInt(app.dmGroups.item(i, "ID"));
                c.type = 'C';
                c.statusMessage = "";
                // UserIDs is a semicolon list. For "5;9;12", where only 5 and 9 resolve, to
                // display names X and Y, the summary builds as "X, Y, " and is trimmed to "X, Y".
                // Unknown ids are skipped.
                if (app.dmGroups.item(i, "UserIDs").toString().length() > 0) {
                    c.contacts = new ArrayList<Contact>();
                    for (String userId : app.dmGroups.item(i, "UserIDs").toString().split(";")) {
                        Contact contact = app.getContact(userId);
                        if (contact != null) {
                            c.contacts.add(contact);
                            c.statusMessage += contact.displayName + ", ";
                        }
                    }

                    // With no resolvable members the list is set back to null, so getView shows a
                    // count of 0 and a tap offers to add members.
                    if (c.contacts.size() == 0) {
                        c.contacts = null;
                    }

                    if (c.statusMessage.length() > 0) {
                        c.statusMessage = c.statusMessage.substring(0, c.statusMessage.length() - 2);
                    }
                }

                try {
                    c.contactIconGUID = app.dmGroups.item(i, "cacheguid").toString();
                } catch (Exception e) {
                }

                group.addContact(c);
            }
        }
        // The 'I' placeholder with contactID -1 shows as a count of 0 in the header, and tapping
        // it opens group creation.
        if (group.contacts == null || group.contacts.size() == 0) {
            c = new Contact();
            c.contactName = getString(R.string.noGroups);
            c.contactID = -1;
            c.type = 'I';
            c.statusMessage = getString(R.string.noGroupsDesc);
            group.addContact(0, c);
        }

        return group;
    }

    public void updateGroups() {
        // The loop stops right after changing items, so the for-each iterator is not advanced over
        // the changed list, which would throw ConcurrentModificationException.
        if (items != null && items.size() > 0) {
            for (Object group : items) {
                if (((Group) group).type == Group.GROUP) {
                    items.remove(group);
                    items.add(populateGroups());
                    break;
                }
            }
        }

        refreshList();
    }

    /**
     * Matches zones by contactID, so passing the invite row (id 0) removes that row. The inner
     * break stops iterating the list it just changed. Any chat tab for the zone is closed on the
     * host's UI thread.
     */
    public void onZoneRemoved(Contact c) {
        if (items != null && items.size() > 0) {
            for (Object group : items) {
                if (((Group) group).type == Group.ZONE) {
                    for (Contact zone : ((Group) group).contacts) {
                        if (zone.contactID == c.contactID) {
                            ((Group) group).contacts.remove(zone);
                            break;
                        }
                    }

                    // Refills an emptied section with the same -1 placeholder that populateZones
                    // uses, so the header keeps showing a count of 0.
                    if (app.bBrowseZonesEnabled && (((Group) group).contacts == null ||
                            ((Group) group).contacts.size() == 0)) {
                        Contact placeholder = new Contact();
                        placeholder.contactName = getString(R.string.noZones);
                        placeholder.contactID = -1;
                        placeholder.type = 'I';
                        placeholder.chanContactID = app.iZoneInvites;
                        placeholder.statusMessage = getString(R.string.noZonesDesc);
                        ((Group) group).addContact(0, placeholder);
                    }
                }
            }
        }

        if (app.activitymanager.homeActivity != null && c != null) {
            if (app.activitymanager.homeActivity.hasChatTab(c)) {
                app.activitymanager.homeActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        app.activitymanager.homeActivity.closeChat(c);
                    }
                });
            }
        }
        refreshList();
    }

    /**
     * Adds c to the first zones section. A lone -1 placeholder is removed first. Invite rows go to
     * the top and joined zones to the end.
     */
    public void onZoneAdded(Contact c) {
        if (items != null && items.size() > 0) {
            for (Object group : items) {
                if (((Group) group).type == Group.ZONE) {
                    if (((Group) group).contacts == null) {
                        ((Group) group).contacts = new ArrayList<Contact>();
                    }

                    if (((Group) group).contacts.size() == 1 &&
                            ((Group) group).contacts.get(0).contactID == -1) {
                        ((Group) group).contacts.remove(0);
                    }

                    if (c.type == 'I') {
                        ((Group) group).contacts.add(0, c);
                    } else {
                        ((Group) group).contacts.add(c);
                    }

                    break;
                }
            }
        }

        refreshList();
    }

    /**
     * Stores the unread count on the matching zone. getView draws a badge for counts above zero
     * and the plain name at zero. An unknown id changes nothing but still redraws.
     */
    public void onZoneUnreadUpdate(int zoneID, int count) {
        if (items != null && items.size() > 0) {
            for (Object group : items) {
                if (((Group) group).type == Group.ZONE) {
                    for (Contact zone : ((Group) group).contacts) {
                        if (zone.contactID == zoneID) {
                            zone.chanContactID = count;
                            break;
                        }
                    }
                }
            }
        }

        refreshList();
    }

    /**
     * Updates the invite row, found as the 'I' row whose id is not the -1 placeholder, or creates
     * one through onZoneAdded. A lone placeholder is removed first. For a count of 2 the text
     * takes 2 and "s".
     */
    public void onZoneInvited(int count) {
        Contact c = null;

        if (items != null && items.size() > 0) {
            for (Object group : items) {
                if (((Group) group).type == Group.ZONE) {

                    for (Contact zone : ((Group) group).contacts) {
                        if (zone.type == 'I' && zone.contactID != -1) {
                            c = zone;
                            break;
                        }
                    }

                    if (((Group) group).contacts.size() == 1 &&
                            ((Group) group).contacts.get(0).contactID == -1) {
                        ((Group) group).contacts.remove(0);
                    }
                }
            }
        }

        if (c == null) {
            c = new Contact();
            c.contactID = 0;
            c.contactName = String.format(getString(R.string.zoneInvite), count, count > 1 ? "s" : "");
            c.type = 'I';
            c.chanContactID = count;
            c.statusMessage = "";
            onZoneAdded(c);
        } else {
            c.contactName = String.format(getString(R.string.zoneInvite), count, count > 1 ? "s" : "");
            c.chanContactID = count;
            refreshList();
        }
    }

    /**
     * Returns the Contact held in the list itself, so edits to it show on the next refresh.
     * Returns null when absent. Id 0 matches the invite row and -1 the placeholder.
     */
    public Contact getZone(int zoneID) {
        if (items != null && items.size() > 0) {
            for (Object group : items) {
                if (((Group) group).type == Group.ZONE) {
                    for (Contact c : ((Group) group).contacts) {
                        if (c.contactID == zoneID) {
                            return c;
                        }
                    }
                }
            }
        }

        return null;
    }

    public void addGroup() {
        startActivityForResult(new Intent(this, GroupAdd.class), GROUP_ADD);
    }

    public void addNotification(final Contact c) {
        // Only "NS" notices are written to the notice cache, which renderTab reads to rebuild
        // them.
        if (c.contactStatus.equals("NS")) {
            app.cache.addItem("notice", c.statusMessage, null);
        }

        // The list is edited on the UI thread, where the adapter reads it. The refreshList call
        // below runs after this Runnable whether or not the caller is on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Group notifications = null;
                if (items == null) {
                    items = new ArrayList<Object>();
                }

                for (Object o : items) {
                    // The section is found by comparing its title with the localized notifications
                    // text, not by type. A missing section is created at index 0 with the saved
                    // collapsed state.
                    if (((Group) o).groupName.equals(getString(R.string.notifications))) {
                        notifications = ((Group) o);
                    }
                }

                if (notifications == null) {
                    notifications = new Group();
                    notifications.groupName = getString(R.string.notifications);
                    notifications.type = Group.NOTIFICATION;
                    notifications.collapsed = app.preferences.getBoolean("notificationCollapsed", true);
                    items.add(0, notifications);
                }

                if (notifications.contacts == null) {
                    notifications.contacts = new ArrayList<Contact>();
                }

                // There is at most one "NP" support row. A new one only renames the existing row,
                // and other notices are always appended.
                if (c.contactStatus.equals("NP")) {
                    boolean bAdd = true;

                    if (notifications.contacts.size() > 0) {
                        for (Contact notification : notifications.contacts) {
                            if (notification.contactStatus.equals("NP")) {
                                bAdd = false;
                                notification.contactName = c.contactName;
                                break;
                            }
                        }
                    }

                    if (bAdd) notifications.contacts.add(c);
                } else {
                    notifications.contacts.add(c);
                }
            }
        });

        refreshList();
    }

    /**
     * Removes the row by equals. An emptied section is dropped from items, so its header goes
     * away, just as renderTab leaves out an empty notifications section.
     */
    private void onNotificationRemoved(Contact c) {
        if (items != null && items.size() > 0) {
            for (Object group : items) {
                if (((Group) group).type == Group.NOTIFICATION) {
                    ((Group) group).contacts.remove(c);

                    if (((Group) group).contacts.size() == 0) {
                        items.remove(group);
                    }

                    break;
                }
            }
        }

        refreshList();
    }

    /**
     * Removes the contact from recent chats and from every group's member list. Groups that lost
     * the member get their summary rebuilt with the same join-and-trim as populateGroups.
     * Placeholder rows with null members are skipped.
     */
    public void onContactRemoved(Contact c) {
        if (items != null && items.size() > 0) {
            for (Object group : items) {
                if (((Group) group).type == Group.RECENT) {
                    ((Group) group).removeContact(c);
                } else if (((Group) group).type == Group.GROUP) {
                    for (Contact g : ((Group) group).contacts) {
                        if (g.contacts != null && g.contacts.remove(c)) {
                            g.statusMessage = "";
                            for (Contact member : g.contacts) {
                                g.statusMessage += member.displayName + ", ";
                            }

                            if (g.statusMessage.length() > 0) {
                                g.statusMessage = g.statusMessage.substring(0, g.statusMessage.length() - 2);
                            }
                        }
                    }
                }
            }
        }

        refreshList();
    }

    public void onRecentAdded(Contact c) {
        if (items != null && items.size() > 0) {
            for (Object group : items) {
                // A contact already in recent chats is left alone. New ones go to the top.
                if (((Group) group).type == Group.RECENT && !((Group) group).isContact(c)) {
                    final Group g = (Group) group;
                    g.addContact(0, c);

                    // Caps the section at seven. An eighth entry at index 7 is removed, so the
                    // oldest one drops off.
                    if (g.contacts.size() > 7) {
                        g.contacts.remove(7);
                    }

                    // Persist the recent contact ids in the background
                    new Thread(new Runnable() {
                        public void run() {
                            // Builds a string such as ";5;9" for ids 5 and 9 and stores it under
                            // 'R' with key 0, on a new thread so the caller is not held up.
                            String s = "";
                            for (Contact c : g.contacts) {
                                s = String.format("%s;%d", s, c.contactID);
                            }
                            app.cache.addPersistent('R', 0L, s);
                        }
                    }).start();
                    break;
                }
            }
        }

        refreshList();
    }

    /**
     * Removes the group row by equals and adds the -1 placeholder when the section becomes empty.
     */
    private void onGroupRemoved(Contact c) {
        if (items != null && items.size() > 0) {
            for (Object group : items) {
                if (((Group) group).type == Group.GROUP) {
                    ((Group) group).contacts.remove(c);

                    if (((Group) group).contacts == null ||
                            ((Group) group).contacts.size() == 0) {
                        Contact placeholder = new Contact();
                        placeholder.contactName = getString(R.string.noGroups);
                        placeholder.contactID = -1;
                        placeholder.type = 'I';
                        placeholder.statusMessage = getString(R.string.noGroupsDesc);
                        ((Group) group).addContact(0, placeholder);

                    }
                }
            }
        }

        refreshList();
    }

    public void callContact(final Contact c) {
        // Yes places a phone call. Dialing needs the call permission, and any exception when
        // starting the call, such as a missing permission, becomes a toast through handler.
        ThemedDialog dialog = (ThemedDialog) onCreateDialog(DIALOG_CALL);
        dialog.setPositiveButton(getString(R.string.dialogYesButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            Intent intent = new Intent(android.content.Intent.ACTION_CALL);
                            // A plus sign is put before contactNumber, so the number must not
                            // already start with one.
                            intent.setData(Uri.parse("tel:+" + c.contactNumber));
                            startActivity(intent);
                        } catch (Exception e) {
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            msg.what = TOAST;
                            b.putString("message",
                                    String.format("%s %s",
                                            getString(R.string.contactCallFailed),
                                            e.getMessage() != null ? e.getMessage() : getString(R.string.unknown))
                            );
                            msg.setData(b);

                            handler.sendMessage(msg);
                        }
                    }
                });
        dialog.show();
    }

    public void blockContact(final Contact c) {
        // A null contact only shows a failure toast. Otherwise the user confirms, a progress
        // dialog shows, and the block request is queued.
        if (c == null) {
            Message msg = new Message();
            Bundle b = new Bundle();
            msg.what = TOAST;
            b.putString("message",
                    String.format("%s %s",
                            getString(R.string.contactBlockFailed),
                            getString(R.string.unknown)));
            msg.setData(b);
            handler.sendMessage(msg);
        } else {
            ThemedDialog dialog = (ThemedDialog) onCreateDialog(DIALOG_BLOCK);
            dialog.setMessage(String.format(getString(R.string.contactBlockInit), c.displayName));
            dialog.setPositiveButton(getString(R.string.dialogYesButton),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            final ThemedProgressDialog progress =
                                    (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG);
                            progress.setMessage(
                                    String.format(
                                            getString(R.string.contactBlockBusy),
                                            c.displayName));
                            progress.show();

                            HashMap<String, Object> args = new HashMap<String, Object>();
                            args.put("id", c.contactID);
                            app.process.AddProcess(C.ProfileService, C.Profile.BlockContact, args,
                                    new ProcessManager.ProcessListener() {
                                        public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                                            progress.dismiss();
                                            HashMap<String, Object> rtn = args.getArgs();
                                            Message msg = new Message();
                                            msg.what = TOAST;
                                            Bundle b = new Bundle();

                                            // The response carries BlockContactMsg only on
                                            // failure, and its text follows the failure prefix.
                                            // Its absence counts as success.
                                            if (rtn.get("BlockContactMsg") != null) {
                                                b.putString("message",
                                                        String.format(
                                                                "%s %s",
                                                                getString(R.string.contactBlockFailed),
                                                                rtn.get("BlockContactMsg").toString()));
                                            } else {
                                                b.putString("message",
                                                        getString(R.string.contactBlockSuccess));
                                            }
                                            msg.setData(b);
                                            handler.sendMessage(msg);
                                        }

                                        public void OnError(ProcessManager.ProcessErrorArgs args) {
                                            progress.dismiss();
                                            Message msg = new Message();
                                            Bundle b = new Bundle();

                                            msg.what = TOAST;

                                            b.putString("message",
                                                    String.format("%s %s",
                                                            getString(R.string.contactBlockFailed),
                                                            args.getErrorMessage()));
                                            msg.setData(b);
                                            handler.sendMessage(msg);
                                        }
                                    });
                        }
                    });
            dialog.show();
        }
    }

    public void removeContact(final Contact c) {
        // Same flow as blockContact for removal. RemoveContactMsg in the response marks a failure.
        // This method does not edit the list itself.
        if (c == null) {
            Message msg = new Message();
            Bundle b = new Bundle();
            msg.what = TOAST;
            b.putString("message",
                    String.format("%s %s",
                            getString(R.string.contactRemoveFailed),
                            getString(R.string.unknown)));
            msg.setData(b);
            handler.sendMessage(msg);
        } else {
            ThemedDialog dialog = (ThemedDialog) onCreateDialog(DIALOG_REMOVE);
            dialog.setMessage(String.format(getString(R.string.contactRemoveInit), c.displayName));
            dialog.setPositiveButton(getString(R.string.dialogYesButton),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            final ThemedProgressDialog progress =
                                    (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG);
                            progress.setMessage(String.format(getString(R.string.contactRemoveBusy), c.displayName));
                            progress.show();

                            HashMap<String, Object> args = new HashMap<String, Object>();
                            args.put("id", c.contactID);
                            app.process.AddProcess(C.ProfileService, C.Profile.RemoveContact, args,
                                    new ProcessManager.ProcessListener() {
                                        public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                                            progress.dismiss();
                                            HashMap<String, Object> rtn = args.getArgs();
                                            Message msg = new Message();
                                            msg.what = TOAST;
                                            Bundle b = new Bundle();

                                            if (rtn.get("RemoveContactMsg") != null) {
                                                b.putString("message",
                                                        String.format(
                                                                "%s %s",
                                                                getString(R.string.contactRemoveFailed),
                                                                rtn.get("RemoveContactMsg").toString()));
                                            } else {
                                                b.putString(
                                                        "message",
                                                        getString(R.string.contactRemoveSuccess));
                                            }
                                            msg.setData(b);
                                            handler.sendMessage(msg);
                                        }

                                        public void OnError(ProcessManager.ProcessErrorArgs args) {
                                            progress.dismiss();
                                            Message msg = new Message();
                                            Bundle b = new Bundle();

                                            msg.what = TOAST;

                                            b.putString("message",
                                                    String.format("%s %s",
                                                            getString(R.string.contactRemoveFailed),
                                                            args.getErrorMessage()));
                                            msg.setData(b);
                                            handler.sendMessage(msg);
                                        }
                                    });
                        }
                    });
            dialog.show();
        }
    }

    private void removeGroup(final Contact g) {
        // A null group only shows a failure toast. Otherwise the user confirms and the group id is
        // sent as "gid".
        if (g == null) {
            Message msg = new Message();
            Bundle b = new Bundle();
            msg.what = TOAST;
            b.putString("message",
                    String.format("%s %s",
                            getString(R.string.groupRemoveGroupFailed),
                            getString(R.string.unknown)));
            msg.setData(b);
            handler.sendMessage(msg);
        } else {
            ThemedDialog dialog = (ThemedDialog) onCreateDialog(DIALOG_REMOVE_GROUP);
            dialog.setMessage(String.format(getString(R.string.groupRemoveConfirm), g.contactName));
            dialog.setPositiveButton(getString(R.string.dialogYesButton),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            final ThemedProgressDialog progress =
                                    (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG);
                            progress.setMessage(String.format(getString(R.string.groupRemoveBusy), g.contactName));
                            progress.show();

                            HashMap<String, Object> args = new HashMap<String, Object>();
                            args.put("gid", g.contactID);
                            app.process.AddProcess(C.ProfileService, C.Profile.RemoveGroup, args,
                                    new ProcessManager.ProcessListener() {
                                        public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                                            progress.dismiss();
                                            HashMap<String, Object> rtn = args.getArgs();
                                            Bundle b = new Bundle();
                                            Message msg = new Message();
                                            msg.what = TOAST;

                                            // Success is shown by the RemoveGroup.newList key. The
                                            // row's members are cleared before onGroupRemoved
                                            // takes the row out of the section.
                                            if (rtn.get("RemoveGroup.newList") != null) {
                                                if (g.contacts != null) {
                                                    g.contacts.clear();
                                                }
                                                onGroupRemoved(g);
                                                b.putString("message",
                                                        getString(R.string.groupRemoveGroupSuccess));
                                            } else {
                                                b.putString("message",
                                                        String.format(
                                                                "%s %s",
                                                                getString(R.string.groupRemoveGroupFailed),
                                                                getString(R.string.unknown)));
                                            }
                                            msg.setData(b);
                                            handler.sendMessage(msg);
                                        }

                                        public void OnError(ProcessManager.ProcessErrorArgs args) {
                                            progress.dismiss();
                                            String strException = args.getErrorMessage();
                                            Bundle b = new Bundle();
                                            Message msg = new Message();
                                            msg.what = TOAST;

                                            b.putString("message",
                                                    String.format(
                                                            "%s %s",
                                                            getString(R.string.groupRemoveGroupFailed),
                                                            strException.length() == 0 ?
                                                                    getString(R.string.unknown) :
                                                                    strException));
                                            msg.setData(b);
                                            handler.sendMessage(msg);
                                        }
                                    });
                        }
                    });
            dialog.show();
        }
    }

    private void removeZone(final Contact zone) {
        // A null zone only shows a failure toast. Otherwise the user confirms and the request to
        // leave the zone is queued.
        if (zone == null) {
            Message msg = new Message();
            Bundle b = new Bundle();
            msg.what = TOAST;
            b.putString("message",
                    String.format(
                            "%s %s",
                            getString(R.string.removeZoneFailed),
                            getString(R.string.unknown)));
            msg.setData(b);
            handler.sendMessage(msg);
        } else {
            ThemedDialog dialog = (ThemedDialog) onCreateDialog(DIALOG_REMOVE_ZONE);
            dialog.setMessage(String.format(getString(R.string.groupRemoveConfirm), zone.contactName));
            dialog.setPositiveButton(getString(R.string.dialogYesButton),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            final ThemedProgressDialog progress =
                                    (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG);
                            progress.setMessage(String.format(
                                    getString(R.string.zoneRemoveBusy),
                                    zone.contactName));
                            progress.show();

                            HashMap<String, Object> args = new HashMap<String, Object>();
                            // The zone id is rebuilt with its type prefix: type 'Z' and id 17 give
                            // "Z17", matching the form populateZones strips.
                            args.put("zid", String.format("%c%s", zone.type, zone.contactID));
                            app.process.AddProcess(C.MessageService, C.Message.LeaveZone, args,
                                    new ProcessManager.ProcessListener() {
                                        // Any response counts as success. The zone row is removed
                                        // and its chat tab closed through onZoneRemoved.
                                        public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                                            progress.dismiss();
                                            Bundle b = new Bundle();
                                            Message msg = new Message();
                                            msg.what = TOAST;
                                            b.putString("message",
                                                    getString(R.string.removeZoneSuccess));
                                            msg.setData(b);
                                            handler.sendMessage(msg);
                                            onZoneRemoved(zone);
                                        }

                                        public void OnError(ProcessManager.ProcessErrorArgs args) {
                                            progress.dismiss();
                                            String strException = args.getErrorMessage();
                                            Bundle b = new Bundle();
                                            Message msg = new Message();
                                            msg.what = TOAST;

                                            b.putString("message",
                                                    String.format(
                                                            "%s %s",
                                                            getString(R.string.removeZoneFailed),
                                                            strException.length() == 0 ?
                                                                    getString(R.string.unknown) :
                                                                    strException));
                                            msg.setData(b);
                                            handler.sendMessage(msg);
                                        }
                                    });
                        }
                    });
            dialog.show();
        }
    }

    public void AddContacts() {
        startActivity(new Intent(this, ContactAdd.class));
    }

    /**
     * A non-null users map is sent as "usrs" in place of gid, so only one of the two keys goes
     * out. On success the channel's id and name go to handler as CHANNEL_OPEN, which opens the
     * chat. A response lacking either key just closes the progress dialog.
     */
    public void openChannel(String gid, DataMap users) {
        HashMap<String, Object> args = new HashMap<String, Object>();

        if (users != null) {
            args.put("usrs", users);
        } else {
            args.put("gid", gid);
        }

        final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG);
        progress.setMessage(getString(R.string.channelOpenBusy));
        progress.show();

        app.process.AddProcess(C.MessageService, C.Message.CreateChannel, args,
                new ProcessManager.ProcessListener() {
                    public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                        progress.dismiss();
                        HashMap<String, Object> rtn = args.getArgs();
                        if (rtn.get("channel.id") != null && rtn.get("channel.name") != null) {
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putString("id", rtn.get("channel.id").toString());
                            b.putString("name", rtn.get("channel.name").toString());
                            msg.setData(b);
                            msg.what = CHANNEL_OPEN;
                            handler.sendMessage(msg);
                        }
                    }

                    public void OnError(ProcessManager.ProcessErrorArgs args) {
                        progress.dismiss();
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        msg.what = TOAST;
                        b.putString(
                                "message",
                                String.format("%s %s",
                                        getString(R.string.channelOpenFailed),
                                        args.getErrorMessage()));
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * Shows a dialog for writing one message to all of a group's members. Its only caller offers
     * it only when the group's summary is non-empty, so g.contacts has at least one member.
     */
    private void sendBroadcast(final Group g) {
        View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(app,
                app.preferences.getString("theme", "zing"), "dialog")),
                R.layout.groupmessage, null);
        final ThemedDialog dialog = new ThemedDialog(app, this);
        final EditText et = (EditText) v.findViewById(R.id.txtMessage);
        et.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps Send enabled only while the text is non-empty, so deleting every character
                // disables it again.
                dialog.setButtonEnabled(ThemedDialog.POSITIVE, s.length() > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        dialog.setIcon(R.drawable.dialog_info);
        dialog.setTitle(R.string.groupSendMsgTitle);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        dialog.setPositiveButton(getString(R.string.groupSendMsgTitle),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap<String, Object> args = new HashMap<String, Object>();
                        args.put("ugid", String.valueOf(g.groupID));
                        args.put("msg", et.getText().toString());
                        // Queued with no listener, so a failed send is not reported here.
                        app.process.AddProcess(C.MessageService, C.Message.SendGroupMessage, args);
                        // Each member with an open chat tab has the text echoed into that chat
                        // window. Every member, tab or not, gets a history entry with the current
                        // time.
                        for (Contact c : g.contacts) {
                            if (app.activitymanager.homeActivity.hasChatTab(c)) {
                                app.activitymanager
                                        .getChatWindow(c.contactID, c.type)
                                        .handlerMessageSent(
                                                et.getText().toString(),
                                                0,
                                                System.currentTimeMillis(), true);
                            }
                            app.cache.addMessageHistory(c.contactID, c.type,
                                    new HistoryMessage(true, System.currentTimeMillis(), et.getText().toString()),
                                    false);
                        }
                        dialog.dismiss();
                    }
                });
        // Send starts disabled until the watcher sees text.
        dialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * Flattens items into positions: each section header followed by its contacts. With 1
     * notification, 3 recent chats, 1 zone row and 2 groups, the headers sit at 0, 2, 6 and 8, and
     * the count is 11.
     */
    private class HomeAdapter extends ArrayAdapter<Object> {
        /**
         * The same list object as the activity's items, handed in by onCreate.
         */
        private ArrayList<Object> items;
        // The rows the list was told of when last notified, on the UI thread (-1 until then), so
        // that rows the event thread adds or removes meanwhile show from the next notification on.
        private int rows = -1;

        public HomeAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public void notifyDataSetChanged() {
            // Clearing the stored count first makes getCount walk the sections. The result is
            // kept, and getCount returns it until the next notify.
            rows = -1;
            rows = getCount();
            super.notifyDataSetChanged();
        }

        /**
         * Counts every header and contact, including rows of collapsed sections, because those are
         * still drawn as hidden views. Returns the stored count whenever one is set.
         */
        public int getCount() {
            if (rows >= 0) return rows;
            int count = 0;
            if (items != null) {
                for (Object group : items) {
                    count++;
                    count += ((Group) group).getContactsCount();
                }
            }
            return count;
        }

        /**
         * Walks headers and contacts in the same order as getCount. In the example above, position
         * 4 is the second recent chat. Positions past the end give null.
         */
        public Object getItem(int position) {
            int count = 0;
            if (items != null) {
                for (Object o : items) {
                    if (count == position) return o;
                    count++;
                    if (((Group) o).getContactsCount() > 0) {
                        for (Contact contact : ((Group) o).contacts) {
                            if (count == position) return contact;
                            count++;
                        }
                    }
                }
            }

            return null;
        }

        /**
         * count ends each section on its last row's position. In the example, notifications end at
         * 1, recent chats at 5 and zones at 7, so position 7 gives zones and position 8 gives
         * groups. Positions past the end give null.
         */
        public Group getGroupForPosition(int position) {
            int count = -1;
            if (items != null) {
                for (Object group : items) {
                    count++;
                    count += ((Group) group).getContactsCount();
                    if (count >= position) {
                        return (Group) group;
                    }
                }
            }

            return null;
        }

        /**
         * Matches by identity. An item that is not found gives 0, the same as the first header.
         */
        public int getPosition(Object item) {
            int count = 0;
            if (items != null) {
                for (Object group : items) {
                    if (group == item) return count;
                    count++;
                    if (((Group) group).getContactsCount() > 0) {
                        for (Contact contact : ((Group) group).contacts) {
                            if (contact == item) return count;
                            count++;
                        }
                    }
                }
            }

            return 0;
        }

        public long getItemId(int position) {
            return position;
        }

        // A row is hidden when it belongs to a collapsed group and is not the group header
        private boolean isHidden(int position) {
            // For the recent-chats header at 2 with rows 3 to 5, position 4 first passes
            // notifications (count becomes 2). It then ends at 6, which is above 4, so the result
            // is recent chats' collapsed flag. At position 2 the header check returns false.
            int count = 0;
            if (items != null) {
                for (Object group : items) {
                    if (count == position) return false;
                    count += ((Group) group).getContactsCount();
                    count++;
                    if (count > position) return ((Group) group).collapsed;
                }
            }
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            Object o = getItem(position);
            if (app != null && app.cache != null && o != null) {
                // Hidden rows reuse a LinearLayout convertView as it is, or else inflate the empty
                // layout marked GONE. Keeping them as rows keeps positions aligned with getItem.
                if (isHidden(position)) {
                    if (convertView instanceof LinearLayout) {
                        v = convertView;
                    } else {
                        v = ((LayoutInflater) getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty, null);
                        v.setVisibility(View.GONE);
                    }
                } else {
                    // Visible rows always inflate a new contactrow, so a new holder is built for
                    // each. The item tag set here is what clicks and the long-press menu read.
                    v = ((LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contactrow, null);
                    v.setVisibility(View.VISIBLE);
                    v.setTag(o);

                    ViewHolder vh = (ViewHolder) v.getTag(R.id.content);
                    if (vh == null) {
                        vh = new ViewHolder();
                        vh.iv = (ImageView) v.findViewById(R.id.avatar);
                        vh.tt = (TextView) v.findViewById(R.id.toptext);
                        vh.ttc = (LinearLayout) v.findViewById(R.id.toptextcontainer);
                        vh.bt = (TextView) v.findViewById(R.id.bottomtext);
                        vh.infv = (ImageView) v.findViewById(R.id.viewprofile);
                        vh.status = (ImageView) v.findViewById(R.id.status);
                    }

                    v.setTag(R.id.content, vh);

                    if (o instanceof Group) {
                        Group g = (Group) o;

                        // Header rows show only the title, with a section background, 10 dp extra
                        // right padding and a 15 dp left margin, which TypedValue converts to
                        // pixels for this display.
                        if (vh.bt != null) vh.bt.setVisibility(View.GONE);
                        if (vh.iv != null) vh.iv.setVisibility(View.GONE);
                        if (vh.infv != null) vh.infv.setVisibility(View.GONE);

                        if (vh.tt != null) {
                            vh.tt.setBackgroundColor(getResources().getColor(R.color.contactGroupBackground));
                            vh.tt.setPadding(vh.tt.getPaddingLeft(), vh.tt.getPaddingTop(), vh.tt.getPaddingRight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), vh.tt.getPaddingBottom());
                            vh.ttc.setBackgroundDrawable(getResources().getDrawable(R.drawable.trans_line));
                            LinearLayout.LayoutParams params;

                            if (vh.ttc.getLayoutParams() != null && vh.ttc.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                params = (LinearLayout.LayoutParams) vh.ttc.getLayoutParams();
                            } else {
                                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            }

                            params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            vh.ttc.setLayoutParams(params);

                            // A lone placeholder entry does not count
                            int count = g.getContactsCount();
                            // A section holding only its -1 placeholder shows a count of 0, as in
                            // "Groups (0)".
                            if (count == 1 && g.contacts.get(0).contactID == -1) {
                                count = 0;
                            }
                            vh.tt.setText(String.format("%s (%d)", g.groupName, count));
                            vh.tt.setTextColor(Theme.getColorForTheme(app, "listContactsHeaderText"));
                        }
                    } else {
                        final Contact c = (Contact) o;
                        // The section decides the icon, texts and info button. The btnExtra tag is
                        // false on every section except recent chats, whose true value turns on
                        // touchListener's hit test.
                        int groupType = getGroupForPosition(position).type;
                        v.setVisibility(View.VISIBLE);
                        v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));

                        if (vh.iv != null) {
                            switch (groupType) {
                                case Group.NOTIFICATION:
                                    v.setTag(R.id.btnExtra, false);
                                    if (c.contactStatus.equals("NP")) {
                                        vh.iv.setImageResource(R.drawable.dialog_success);
                                    } else if (c.contactStatus.equals("NS")) {
                                        vh.iv.setImageResource(R.drawable.dialog_alert);
                                    } else {
                                        vh.iv.setImageResource(R.drawable.dialog_info);
                                    }
                                    vh.iv.setBackgroundResource(R.drawable.contact_status_transparent);
                                    break;
                                case Group.RECENT:
                                    if (app != null && app.cache != null) {
                                        // The holder keeps the guid and device id it asked for, so
                                        // the callbacks can check that an image belongs to this
                                        // row.
                                        vh.guid = c.contactIconGUID;
                                        vh.devID = c.deviceID;
                                        v.setTag(R.id.btnExtra, true);
                                        final ViewHolder vhf = vh;
                                        app.cache.getImage("profileStore", vhf.guid,
                                                vhf.devID, "profile_none", new CacheImageListener() {
                                                    public void returnPlaceHolder(CacheImage args) {
                                                        Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
                                                        Matrix matrix = new Matrix();
                                                        // Scaling matches updateYouBar but uses the theme's
                                                        // listavatar size. Each callback posts only the UI
                                                        // work.
                                                        matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                                                        final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                vhf.iv.setImageBitmap(bmf);
                                                                vhf.status.setVisibility(View.VISIBLE);
                                                                // The status dot shows online when contactStatus
                                                                // equals "a" in any case, and offline otherwise.
                                                                vhf.status.setImageDrawable(c.contactStatus.toLowerCase().equals("a") ? getResources().getDrawable(R.drawable.contact_online) : getResources().getDrawable(R.drawable.contact_offline));
                                                            }
                                                        });
                                                    }

                                                    public void onSuccess(CacheImage args, String guid, String deviceID) {
                                                        // A loaded image is used only if its device id
                                                        // equals the row's, when both exist, or its guid
                                                        // matches. Any other result is ignored.
                                                        if ((deviceID != null && vhf.devID != null && vhf.devID.equals(deviceID)) || vhf.guid.equals(guid)) {
                                                            Bitmap bm = ((BitmapDrawable) args.drawable).getBitmap();
                                                            Matrix matrix = new Matrix();
                                                            matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                                                            final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    vhf.iv.setImageBitmap(bmf);
                                                                    vhf.status.setVisibility(View.VISIBLE);
                                                                    vhf.status.setImageDrawable(c.contactStatus.toLowerCase().equals("a") ? getResources().getDrawable(R.drawable.contact_online) : getResources().getDrawable(R.drawable.contact_offline));
                                                                }
                                                            });
                                                        }
                                                    }

                                                    public void onError(CacheImage args) {
                                                        Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
                                                        Matrix matrix = new Matrix();
                                                        matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                                                        final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                vhf.iv.setImageBitmap(bmf);
                                                                vhf.status.setVisibility(View.VISIBLE);
                                                                vhf.status.setImageDrawable(c.contactStatus.toLowerCase().equals("a") ? getResources().getDrawable(R.drawable.contact_online) : getResources().getDrawable(R.drawable.contact_offline));
                                                            }
                                                        });
                                                    }
                                                }, 10, 7);
                                    } else {
                                        Bitmap bm = BitmapFactory.decodeResource(HomeView.this.getResources(), R.drawable.zing_profile_none);
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(Theme.getDimenForTheme(HomeView.this.app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(HomeView.this.app, "listavatar") / bm.getHeight());
                                        bm = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
                                        vh.iv.setImageBitmap(bm);
                                        vh.status.setVisibility(View.VISIBLE);
                                        vh.status.setImageDrawable(c.contactStatus.toLowerCase().equals("a") ? getResources().getDrawable(R.drawable.contact_online) : getResources().getDrawable(R.drawable.contact_offline));
                                    }
                                    break;
                                case Group.GROUP:
                                    v.setTag(R.id.btnExtra, false);
                                    vh.iv.setImageDrawable(Theme.getDrawableForTheme(app, "profile_group"));
                                    vh.iv.setBackgroundResource(R.drawable.contact_status_transparent);
                                    break;
                                case Group.ZONE:
                                    v.setTag(R.id.btnExtra, false);
                                    // Invite and placeholder rows use the themed zone_none icon.
                                    // Joined zones load their icon by GUID with no device id, and
                                    // accept it only when the guid matches.
                                    if (c.type == 'I') {
                                        vh.iv.setImageDrawable(Theme.getDrawableForTheme(app, "zone_none"));
                                    } else {
                                        if (app != null && app.cache != null) {
                                            vh.guid = c.contactIconGUID;
                                            final ViewHolder vhf = vh;
                                            app.cache.getImage("profileStore", vhf.guid,
                                                    null, "zone_none", new CacheImageListener() {
                                                        public void returnPlaceHolder(CacheImage args) {
                                                            Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "zone_none")).getBitmap();
                                                            Matrix matrix = new Matrix();
                                                            matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                                                            final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    vhf.iv.setImageBitmap(bmf);
                                                                }
                                                            });
                                                        }

                                                        public void onSuccess(CacheImage args, String guid, String deviceID) {
                                                            if (vhf.guid.equals(guid)) {
                                                                Bitmap bm = ((BitmapDrawable) args.drawable).getBitmap();
                                                                Matrix matrix = new Matrix();
                                                                matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                                                                final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        vhf.iv.setImageBitmap(bmf);
                                                                    }
                                                                });
                                                            }
                                                        }

                                                        public void onError(CacheImage args) {
                                                            Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "zone_none")).getBitmap();
                                                            Matrix matrix = new Matrix();
                                                            matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                                                            final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    vhf.iv.setImageBitmap(bmf);
                                                                }
                                                            });
                                                        }
                                                    }, 10, 7);
                                        } else {
                                            vh.iv.setImageResource(R.drawable.zing_zone_none);
                                        }
                                    }
                                    vh.iv.setBackgroundResource(R.drawable.contact_status_transparent);
                                    break;
                            }
                        }

                        if (vh.tt != null) {
                            vh.tt.setTextColor(Theme.getColorForTheme(app, "listContactsPrimaryText"));
                            switch (groupType) {
                                case Group.NOTIFICATION:
                                    vh.tt.setText(c.contactName);
                                    break;
                                case Group.RECENT:
                                    vh.tt.setText(c.displayName);
                                    break;
                                case Group.GROUP:
                                    if (c.type == 'I') {
                                        vh.tt.setText(c.contactName);
                                    } else {
                                        // Real groups show their resolved member count, or 0 when
                                        // members are null.
                                        vh.tt.setText(String.format("%s (%d)", c.contactName, c.contacts != null ? c.contacts.size() : 0));
                                    }
                                    break;
                                case Group.ZONE:
                                    if (c.type == 'I') {
                                        vh.tt.setText(c.contactName);
                                    } else if (c.chanContactID > 0) {
                                        // Render the unread count as a badge image appended to the zone name
                                        TextView txt = new TextView(HomeView.this);
                                        // The badge TextView is never attached to a window. It is
                                        // measured and laid out by hand so its drawing cache can
                                        // be built as a bitmap.
                                        txt.setDrawingCacheEnabled(true);
                                        txt.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                                        txt.setTextSize(10);
                                        txt.setGravity(Gravity.CENTER);
                                        txt.setTextColor(getResources().getColor(android.R.color.white));
                                        txt.setBackgroundResource(R.drawable.notification_overlay);
                                        txt.setText(String.valueOf(c.chanContactID));
                                        txt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                                        txt.layout(0, 0, txt.getMeasuredWidth(), txt.getMeasuredHeight());
                                        txt.buildDrawingCache();
                                        Bitmap bm = txt.getDrawingCache();
                                        if (bm != null) {
                                            // The name gets three trailing spaces, and the badge
                                            // replaces the middle one. For "Lobby" the text is
                                            // "Lobby   " and the span covers index 6. Without a
                                            // bitmap the count falls back to "(n)" text.
                                            SpannableStringBuilder builder = new SpannableStringBuilder(String.format("%s   ", c.contactName));
                                            builder.setSpan(new ImageSpan(HomeView.this, bm, ImageSpan.ALIGN_BASELINE), c.contactName.length() + 1, c.contactName.length() + 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            vh.tt.setText(builder);
                                        } else {
                                            vh.tt.setText(String.format("%s (%d)", c.contactName, c.chanContactID));
                                        }
                                    } else {
                                        vh.tt.setText(c.contactName);
                                    }
                                    break;
                            }
                        }

                        if (vh.bt != null) {
                            vh.bt.setTextColor(Theme.getColorForTheme(app, "listContactsSecondaryText"));
                            vh.bt.setVisibility(View.VISIBLE);
                            switch (groupType) {
                                case Group.NOTIFICATION:
                                    if (c.contactStatus.equals("NP")) {
                                        vh.bt.setVisibility(View.GONE);
                                    } else if (c.contactStatus.equals("NS")) {
                                        // Shows the text before the first char 31, which is the
                                        // notice body, so the string must contain that separator.
                                        vh.bt.setText(c.statusMessage.substring(0,
                                                c.statusMessage.indexOf((char) 31)));
                                    } else {
                                        vh.bt.setText(c.statusMessage);
                                    }
                                    break;
                                case Group.RECENT:
                                    // An online contact shows its status message, or the localized
                                    // online text when that is empty. Others show last seen, with
                                    // lastSeen taken as milliseconds and divided into seconds:
                                    // 90000 becomes 90.
                                    if (c.contactStatus.toUpperCase().equals("A")) {
                                        if (c.statusMessage.length() > 0) {
                                            vh.bt.setText(c.statusMessage);
                                        } else {
                                            vh.bt.setText(getString(R.string.online));
                                        }
                                    } else {
                                        vh.bt.setText(String.format(getString(R.string.lastSeen), app.getTimeFromEpoch(c.lastSeen / 1000L)));
                                    }
                                    break;
                                case Group.GROUP:
                                    // Groups show the member-name summary, or the group-empty
                                    // text.
                                    vh.bt.setText(c.statusMessage.length() > 0 ? c.statusMessage : getString(R.string.groupEmpty));
                                    break;
                                case Group.ZONE:
                                    if (c.statusMessage.length() > 0) {
                                        vh.bt.setText(c.statusMessage);
                                    } else {
                                        vh.bt.setVisibility(View.GONE);
                                    }
                                    break;
                            }
                        }

                        if (vh.infv != null) {
                            // Recent chats open the profile, and real groups open their channel.
                            // The icon is hidden elsewhere, including on 'I' rows.
                            switch (groupType) {
                                case Group.RECENT:
                                    vh.infv.setVisibility(View.VISIBLE);
                                    vh.infv.setImageDrawable(Theme.getDrawableForTheme(app, "contactinfo"));
                                    vh.infv.setOnClickListener(new OnClickListener() {
                                        public void onClick(View v) {
                                            startActivity(new Intent(HomeView.this, ViewProfile.class)
                                                    .putExtra("Contact", c));
                                        }
                                    });
                                    break;
                                case Group.GROUP:
                                    if (c.type == 'I') {
                                        vh.infv.setVisibility(View.GONE);
                                    } else {
                                        vh.infv.setVisibility(View.VISIBLE);
                                        vh.infv.setImageDrawable(Theme.getDrawableForTheme(app, "groupinfo"));
                                        vh.infv.setOnClickListener(new OnClickListener() {
                                            public void onClick(View v) {
                                                openChannel(String.valueOf(c.contactID), null);
                                            }
                                        });
                                    }
                                    break;
                                default:
                                    vh.infv.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    }
                }
            } else {
                // A null item, or no app or cache, gives a hidden empty row.
                v = ((LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty, null);
                v.setVisibility(View.GONE);
            }
            return v;
        }

        /**
         * devID and guid record what each row asked the image cache for, so late callbacks can be
         * matched.
         */
        private class ViewHolder {
            TextView bt;
            String devID, guid;
            ImageView infv, iv, status;
            TextView tt;
            LinearLayout ttc;
        }
    }

    /**
     * Lists a group's members in the dialog that onListItemClick shows. It is created only when
     * the member list is non-empty. Rows are recycled, and each keeps its holder under the
     * R.id.content tag.
     */
    private class ContactAdapter extends ArrayAdapter<Contact> {
        private ArrayList<Contact> items;

        public ContactAdapter(Context context, int textViewResourceId, ArrayList<Contact> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Reads the list directly, so the list must not be null.
         */
        public int getCount() {
            return items.size();
        }

        public Contact getItem(int position) {
            return items.get(position);
        }

        /**
         * indexOf gives -1 when the contact is not listed.
         */
        public int getPosition(Contact item) {
            return items.indexOf(item);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Ids are positions, which stay stable as long as the member list does not change while
         * the dialog is open.
         */
        public boolean hasStableIds() {
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contactrow, null);
            }

            if (items != null) {
                ViewHolder vh = (ViewHolder) v.getTag(R.id.content);
                if (vh == null) {
                    vh = new ViewHolder();
                    vh.iv = (ImageView) v.findViewById(R.id.avatar);
                    vh.tt = (TextView) v.findViewById(R.id.toptext);
                    vh.bt = (TextView) v.findViewById(R.id.bottomtext);
                    vh.infv = (ImageView) v.findViewById(R.id.viewprofile);
                }

                v.setTag(R.id.content, vh);

                // The top line shows the display name and the bottom line contactNumber. The row
                // tag holds the contact.
                final Contact c = items.get(position);

                if (c != null) {
                    v.setTag(c);
                    v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));
                    if (vh.tt != null) {
                        vh.tt.setText(c.displayName);
                    }
                    if (vh.bt != null) {
                        vh.bt.setText(c.contactNumber);
                    }

                    if (vh.iv != null) {
                        if (app != null && app.cache != null) {
                            vh.guid = c.contactIconGUID;
                            vh.devID = c.deviceID;
                            final ViewHolder vhf = vh;
                            // Loads the member's picture the same way recent-chat rows do,
                            // applying it only when the device id or guid matches the holder's.
                            app.cache.getImage("profileStore", vhf.guid, vhf.devID, "profile_none", new CacheImageListener() {
                                public void returnPlaceHolder(CacheImage args) {
                                    Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                                    final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            vhf.iv.setImageBitmap(bmf);
                                        }
                                    });
                                }

                                public void onSuccess(CacheImage args, String guid, String deviceID) {
                                    if ((deviceID != null && vhf.devID != null && vhf.devID.equals(deviceID)) || vhf.guid.equals(guid)) {
                                        Bitmap bm = ((BitmapDrawable) args.drawable).getBitmap();
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                                        final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                vhf.iv.setImageBitmap(bmf);
                                            }
                                        });
                                    }
                                }

                                public void onError(CacheImage args) {
                                    Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                                    final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            vhf.iv.setImageBitmap(bmf);
                                        }
                                    });
                                }
                            }, 10, 7);
                        } else {
                            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.zing_profile_none);
                            Matrix matrix = new Matrix();
                            matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                            bm = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
                            vh.iv.setImageBitmap(bm);
                        }
                    }
                    if (vh.infv != null) {
                        // Tapping the info icon opens the member's profile.
                        vh.infv.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                startActivity(new Intent(HomeView.this, ViewProfile.class).putExtra("Contact", c));
                            }
                        });
                    }
                }
            }
            return v;
        }

        private class ViewHolder {
            TextView bt;
            String devID, guid;
            ImageView infv, iv;
            TextView tt;
        }
    }
}
