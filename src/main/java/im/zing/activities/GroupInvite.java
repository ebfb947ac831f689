/*
 * Shows a themed dialog listing every contact from app.getAllContacts() with a checkbox, lets the
 * user filter the list by name and tick contacts, then either invites the ticked contacts into an
 * existing group or asks the main activity to open a channel with them. onCreate builds the dialog
 * and seeds checkedStates, keyed by contactID, from the group's current members and an optional
 * preselected contact. It also wires the filter field to ContactAdapter's NameFilter. Row and
 * checkbox clicks flip entries in checkedStates and recount them to enable the Add button. For a
 * group of type 'C' the request goes through app.process, and its outcome returns through handler,
 * which shows a toast and finishes with a result code.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.utils.DataMap;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class GroupInvite extends cActivity {
    private ContactAdapter adapter;
    private InputMethodManager imm;
    /**
     * PROGRESS_DIALOG is the id that onCreateDialog understands; TOAST_ERROR and TOAST_SUCCESS are
     * the message codes that handler switches on.
     */
    private final int PROGRESS_DIALOG = 0;
    private final int TOAST_ERROR = 3;
    private final int TOAST_SUCCESS = 4;
    /**
     * Holds the tick state for every contact, not only the rows the filter currently shows, so
     * ticks survive filtering and the Add button sees hidden selections too.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
    /**
     * Full sorted contact list; NameFilter always searches this list, while the adapter's items
     * field holds the subset currently shown.
     */
    private ArrayList<Contact> contacts = null;
    private EditText et = null;
    private ListView lv = null;
    private TextView tv = null;
    private ThemedDialog dialog = null;
    /**
     * Optional "group" and "contact" extras: group decides which rows start ticked and locked, and
     * contact is a single contact that is preselected.
     */
    private Contact group = null;
    private Contact contact = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contacts = app.getAllContacts();
        dialog = new ThemedDialog(app, this);
        dialog.setIcon(R.drawable.dialog_info);
        dialog.setTitle(R.string.addContactsToGroupChat);
        // Any cancel of the dialog ends the activity with RESULT_CANCELED, so the caller can tell
        // it apart from a completed invite.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // With no contacts there is nothing to pick, so the user gets a toast and the activity
        // backs out; the dialog is never built further or shown.
        if (contacts.size() == 0) {
            ThemedToast.makeText(GroupInvite.this, getString(R.string.groupChatAddNoContacts),
                    ThemedToast.LENGTH_LONG).show();
            onBackPressed();
        } else {
            final Bundle extras = getIntent().getExtras();
            if ((extras != null) && extras.containsKey("group"))
                group = (Contact) extras.getSerializable("group");

            if ((extras != null) && extras.containsKey("contact"))
                contact = (Contact) extras.getSerializable("contact");

            Collections.sort(contacts, new Contact().new ContactNameComparable());
            adapter = new ContactAdapter(GroupInvite.this,
                    R.layout.contactrow_check, contacts);

            // Contacts already in the group start ticked; when no group is given, every contact
            // starts unticked.
            for (Contact c : contacts) {
                checkedStates.put(c.contactID, ((group != null) && (group.getChanContact(c.contactID) != null)));
            }

            // Runs after the loop so the preselected contact ends up ticked whatever the
            // membership check gave.
            if (contact != null) {
                checkedStates.put(contact.contactID, true);
            }

            // The content view is inflated with the current theme's dialog style so it matches the
            // ThemedDialog around it.
            View v = View.inflate(new ContextThemeWrapper(GroupInvite.this,
                    Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")),
                    R.layout.phonecontactslist, null);
            lv = (ListView) v.findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            dialog.setPositiveButton(getString(R.string.dialogAddButton), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Collects every ticked contactID, including rows hidden by the filter and
                    // existing group members, as items under the "id" key.
                    DataMap dmUsers = new DataMap("id");
                    for (int i : checkedStates.keySet()) {
                        if (checkedStates.get(i))
                            dmUsers.additem(String.valueOf(i));
                    }

                    // Only a group of type 'C' gets an invite request and stays open until handler
                    // reports back; every other case hands the ids to the main activity's
                    // openChannel, when it exists, and finishes at once with RESULT_OK.
                    if ((group != null) && (group.type == 'C')) {
                        inviteContacts(dmUsers);
                    } else {
                        if ((app.activitymanager != null) && (app.activitymanager.mainActivity != null))
                            app.activitymanager.mainActivity.openChannel(null, dmUsers);

                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
            // Add starts disabled even when ticks were preset; only the row and checkbox click
            // handlers enable it, once at least one entry is true.
            dialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
            tv = (TextView) v.findViewById(R.id.txtFilterNoResults);
            et = (EditText) v.findViewById(R.id.txtFilter);
            et.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                // Shows the clear icon on the right only while there is text, then refilters; the
                // filter runs asynchronously and its result arrives in NameFilter.publishResults.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        et.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, "search"), null, getResources()
                                .getDrawable(R.drawable.btn_delete), null);
                    } else {
                        et.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, "search"), null, null,
                                null);
                    }

                    adapter.getFilter().filter(s);
                }
            });

            et.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable, which is the
                    // clear icon set in onTextChanged.
                    final Drawable dRight = et.getCompoundDrawables()[2];
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (dRight != null) {
                            final Rect rBounds = dRight.getBounds();
                            final int x = (int) event.getX();
                            // A release within the icon's width of the right edge, with 16 extra
                            // pixels of slack, counts as tapping clear; for a 400-pixel field and
                            // a 32-pixel icon, x from 352 upward clears. The event becomes a
                            // cancel so the EditText does not also treat it as an ordinary tap.
                            if (x + 16 >= (et.getWidth() - rBounds.width())) {
                                et.setText("");
                                event.setAction(MotionEvent.ACTION_CANCEL);
                            }
                        }
                    }

                    // Always forwards the event so normal cursor placement and editing keep
                    // working.
                    return et.onTouchEvent(event);
                }
            });

            et.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                    boolean result = false;

                    // Down arrow moves focus from the filter field into the list; every other key
                    // is left to the EditText.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            lv.requestFocus();
                            result = true;
                            break;
                    }
                    return result;
                }
            });

            dialog.setContentView(v, true);
            // Runs updateList on the UI thread so the no-results label starts hidden and the list
            // is drawn before the dialog appears.
            runOnUiThread(updateList);
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetched lazily on the first resume and reused afterwards.
        if (imm == null)
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Posted to the EditText so it runs after the view is attached and has a window token,
        // keeping the soft keyboard from appearing over the dialog.
        et.post(new Runnable() {
            public void run() {
                imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sets the result before super.onBackPressed finishes the activity, so the caller receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only PROGRESS_DIALOG builds anything and other ids return null; inviteContacts calls
        // this directly rather than through showDialog, so the activity does not track that
        // dialog.
        ThemedProgressDialog dialog = null;

        switch (id) {
            case PROGRESS_DIALOG:
                ThemedProgressDialog progress = new ThemedProgressDialog(app, this);
                progress.setMessage(getString(R.string.channelOpenBusy));
                // Not cancelable, so the user waits until the invite request answers and a
                // callback dismisses it.
                progress.setCancelable(false);
                dialog = progress;
                break;

            default:
                break;
        }

        return dialog;
    }

    /**
     * Created on the UI thread while the activity is constructed; the process callbacks post here
     * so the toasts and finish() run on that thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                case TOAST_ERROR:
                    // Uses the bundle's "message" when present; sendEmptyMessage leaves the bundle
                    // empty, so the success path always falls back to the default string.
                    ThemedToast.makeText(GroupInvite.this,
                            b.containsKey("message") ? b.getString("message") : getString(R.string.errorTryAgainLater),
                            ThemedToast.LENGTH_LONG).show();
                    // RESULT_FIRST_USER lets the caller tell a failed invite apart from a cancel
                    // (RESULT_CANCELED) and a success (RESULT_OK).
                    setResult(RESULT_FIRST_USER);
                    finish();
                    break;

                case TOAST_SUCCESS:
                    ThemedToast.makeText(GroupInvite.this,
                            b.containsKey("message") ? b.getString("message") : getString(R.string.contactAddGroupSuccess),
                            ThemedToast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };

    /**
     * Hides the no-results label while the filter field is empty and redraws the rows from
     * checkedStates.
     */
    private Runnable updateList = new Runnable() {
        public void run() {
            if (et.getText().toString().length() == 0)
                tv.setVisibility(View.GONE);

            adapter.notifyDataSetChanged();
        }
    };

    private void inviteContacts(final DataMap dmUsers) {
        final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG);
        progress.show();
        HashMap<String, Object> args = new HashMap<String, Object>();
        // Channel id is the group type followed by its contactID; type 'C' with contactID 42 gives
        // "C42". Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        args.put("cid", String.format(Locale.ENGLISH, "%c%d", group.type, group.contactID));
        args.put("usrs", dmUsers);
        // Both callbacks dismiss the progress dialog before handing off to handler; the error text
        // is the generic retry message followed by the message carried in the error args.
        app.process.AddProcess(C.MessageService, C.Message.InviteChannelRecipients, args,
                new ProcessManager.ProcessListener() {
                    public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                        progress.dismiss();
                        handler.sendEmptyMessage(TOAST_SUCCESS);
                    }

                    public void OnError(ProcessManager.ProcessErrorArgs args) {
                        progress.dismiss();
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("message", String.format("%s %s", getString(R.string.errorTryAgainLater),
                                args.getErrorMessage()));
                        msg.setData(b);
                        msg.what = TOAST_ERROR;
                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * Reads from its own items field instead of the base ArrayAdapter storage, so NameFilter can
     * swap in a filtered list just by replacing items; it starts as the activity's full contacts
     * list.
     */
    private class ContactAdapter extends ArrayAdapter<Contact> implements Filterable {
        private ArrayList<Contact> items;
        private final Object lock = new Object();
        private NameFilter filter;

        public boolean hasStableIds() {
            return true;
        }

        public ContactAdapter(Context context, int textViewResourceId, ArrayList<Contact> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Contact getItem(int position) {
            return items.get(position);
        }

        public int getPosition(Contact item) {
            return items.indexOf(item);
        }

        /**
         * Ids are plain positions in the current items list, so the same contact gets a different
         * id after filtering.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused and only a fresh row is inflated; every field below is then
            // rebound because a reused row may belong to another contact.
            if (v == null) {
                v = View.inflate(new ContextThemeWrapper(GroupInvite.this,
                        Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")),
                        R.layout.contactrow_check, null);
            }

            if (items != null) {
                final Contact c = items.get(position);
                if (c != null) {
                    v.setTag(c);
                    v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            CheckBox cb = (CheckBox) v.findViewById(R.id.check);
                            // A disabled checkbox marks a locked row, such as an existing group
                            // member or the preselected contact, so taps on such a row change
                            // nothing.
                            if (cb.isEnabled()) {
                                // Flips the stored state and the box together, then counts every
                                // true entry so Add is enabled only while something is ticked;
                                // unticking the last of two ticks gives a count of 0 and disables
                                // it.
                                checkedStates.put(c.contactID, !checkedStates.get(c.contactID));
                                cb.toggle();
                                int counter = 0;
                                for (int i : checkedStates.keySet()) {
                                    if (checkedStates.get(i))
                                        counter++;
                                }

                                dialog.setButtonEnabled(ThemedDialog.POSITIVE, (counter > 0));
                            }
                        }
                    });

                    CheckBox cb = (CheckBox) v.findViewById(R.id.check);
                    TextView tt = (TextView) v.findViewById(R.id.toptext);
                    TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                    ImageView iv = (ImageView) v.findViewById(R.id.avatar);
                    if (tt != null)
                        tt.setText(c.displayName);
                    if (bt != null)
                        bt.setText(c.contactNumber);
                    if (cb != null) {
                        // Restored from checkedStates on every bind, so a recycled row shows the
                        // state of its current contact.
                        cb.setChecked(checkedStates.get(c.contactID));
                        cb.setTag(c);
                        // With a group, rows for current members are locked; without one, only the
                        // preselected contact's row is locked.
                        cb.setEnabled((group != null) ? (group.getChanContact(c.contactID) == null)
                                : ((contact == null) || (c.contactID != contact.contactID)));
                        cb.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The contact comes from the box's tag set just above; the count
                                // works as in the row handler, because this box handles its own
                                // clicks.
                                checkedStates.put(((Contact) (v.getTag())).contactID, !checkedStates.get(((Contact) (v.getTag())).contactID));
                                int counter = 0;
                                for (int i : checkedStates.keySet()) {
                                    if (checkedStates.get(i))
                                        counter++;
                                }
                                dialog.setButtonEnabled(ThemedDialog.POSITIVE, (counter > 0));
                            }
                        });
                    }
                    if (iv != null) {
                        Bitmap bm = null;
                        try {
                            // Loads the address-book photo by treating deviceID as a numeric
                            // contact id; a non-numeric deviceID or any read failure is caught and
                            // leaves bm null.
                            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(c.deviceID));
                            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
                            bm = (input != null) ? BitmapFactory.decodeStream(input) : null;
                            if (input != null) input.close();
                        } catch (Exception ex) {
                        }

                        // Without a device photo, the image cached for contactIconGUID in
                        // "profileStore" is used.
                        if (bm == null)
                            bm = app.cache.getImage("profileStore", c.contactIconGUID, "profile_none", false);

                        // Scale factors are the theme's listavatar size divided by the bitmap's
                        // width and height, fitting the avatar to that box in both directions.
                        Matrix matrix = new Matrix();
                        matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(),
                                Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                        iv.setImageBitmap(bm);
                    }
                }
            }

            return v;
        }

        public Filter getFilter() {
            if (filter == null)
                filter = new NameFilter();
            return filter;
        }

        private class NameFilter extends Filter {
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercased here and compared with lowercased display names, so matching ignores
                // case.
                constraint = constraint.toString().toLowerCase();
                final FilterResults result = new FilterResults();

                // Ensures items is never null before publishResults replaces it.
                if (items == null) {
                    synchronized (lock) {
                        items = new ArrayList<Contact>();
                    }
                }

                // A non-empty constraint keeps contacts whose lowercased displayName contains it
                // anywhere, so "an" matches both "Band" and "Plant Shop"; the contains check skips
                // any duplicate entries.
                if ((constraint != null) && (constraint.toString().length() > 0)) {
                    final ArrayList<Contact> filt = new ArrayList<Contact>();
                    for (Contact contact : contacts) {
                        if ((contact.displayName.toLowerCase().contains(constraint.toString()))
                                && (!filt.contains(contact)))
                            filt.add(contact);
                    }
                    result.count = filt.size();
                    result.values = filt;
                } else {
                    synchronized (lock) {
                        result.values = contacts;
                        result.count = contacts.size();
                    }
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces the rows; with no matches the list is hidden
                // and the no-results label shown, and otherwise the reverse.
                items = (ArrayList<Contact>) results.values;
                if (results.count > 0) {
                    tv.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                } else {
                    tv.setVisibility(View.VISIBLE);
                    lv.setVisibility(View.GONE);
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
