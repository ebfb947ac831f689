/*
 * Shows a themed dialog that lists device phone contacts whose numbers have no matching app
 * contact, sorted by name, each with a checkbox, and sends the checked numbers as one import
 * request. The contact list, the filter box, the row checkboxes and the Add button all share the
 * checkedStates map, which is keyed by number. A name filter narrows the adapter's own items list
 * but always searches the full pcContacts list. After the user confirms, addContacts starts a
 * background process whose callbacks post Messages to handler, which shows a toast and finishes
 * the activity with a result.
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
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.C;
import im.zing.comms.ProcessManager;
import im.zing.data.PhoneContact;
import im.zing.utils.DataMap;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;
import im.zing.utils.ThemedProgressDialog;
import im.zing.utils.ThemedToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PhoneContactsList extends cActivity {
    /**
     * Dialog ids and handler message codes use one numbering, so DIALOG_ADD_FAILED serves as both
     * a dialog id and a message code without clashing with the others.
     */
    private static final int PROGRESS_DIALOG_ADD = 0;
    private static final int DIALOG_ADD_FAILED = 2;

    private static final int TOAST_ADD_SUCCESS = 4;
    private static final int TOAST_ADD_FAILED = 5;

    private InputMethodManager imm;
    private PhoneContactAdapter pcAdapter;
    /**
     * Keyed by contact number, so contacts that share a number share one checked state; onCreate
     * fills it with false for every listed contact before any row can read it.
     */
    private HashMap<String, Boolean> checkedStates = new HashMap<String, Boolean>();
    /**
     * Full, unfiltered list of candidates; the adapter's items field may point at a filtered copy,
     * but the filter always restarts from this list.
     */
    private ArrayList<PhoneContact> pcContacts = null;
    private EditText et = null;
    private ListView lv = null;
    private TextView tv = null;

    /**
     * Hides the no-results text when the filter is empty, then refreshes the list.
     */
    private Runnable updateList = new Runnable() {
        public void run() {
            if (et.getText().toString().length() == 0) tv.setVisibility(View.GONE);
            pcAdapter.notifyDataSetChanged();
        }
    };

    private ThemedDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps only contacts whose number does not already resolve to an app contact, so numbers
        // already present are never offered.
        pcContacts = new ArrayList<PhoneContact>();
        for (Iterator<PhoneContact> iterator =
                app.contacts.iterator(); iterator.hasNext();) {
            PhoneContact pc = iterator.next();
            if (app.getContactByNumber(pc.contactNumber) == null) pcContacts.add(pc);
        }

        dialog = new ThemedDialog(app, this);
        dialog.setIcon(R.drawable.dialog_info);
        dialog.setTitle(R.string.quickadd);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // With no candidates the dialog only shows a message; et, lv and tv stay null and the
        // cancel listener is the only way out.
        if (pcContacts.size() == 0) {
            dialog.setMessage(R.string.phoneNoContacts);
        } else {
            // The comparator is an inner class of PhoneContact, so a throwaway PhoneContact
            // instance is created only to construct it.
            Collections.sort(pcContacts, (new
                    PhoneContact()).new PhoneContactNameComparable());

            pcAdapter = new PhoneContactAdapter(this, R.layout.contactrow_check, pcContacts);

            // The layout is inflated with the dialog variant of the theme stored under the "theme"
            // preference, defaulting to "zing".
            View v = View.inflate(new ContextThemeWrapper(this, Theme.getThemeID(
                    app, app.preferences.getString(
                            "theme", "zing"), "dialog"))
                    , R.layout.phonecontactslist, null);

            lv = (ListView) v.findViewById(android.R.id.list);
            lv.setAdapter(pcAdapter);

            // Every listed number starts unchecked; the row and checkbox listeners later negate
            // these values.
            for (Iterator<PhoneContact> iterator =
                    pcContacts.iterator(); iterator.hasNext();) {
                PhoneContact c = iterator.next();
                checkedStates.put(c.contactNumber, false);
            }

            // Add opens a second confirmation dialog, and the import starts only when that
            // dialog's Continue is pressed.
            dialog.setPositiveButton(getString(R.string.dialogAddButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each checked number becomes an item whose second field,
                                    // after the U+001F separator, is left empty to fit the
                                    // two-column header.
                                    final DataMap dmNumbers = new DataMap("number\u001fname");

                                    Set<String> keys = checkedStates.keySet();
                                    for (Iterator<String> i = keys.iterator(); i.hasNext();) {
                                        String s = i.next();
                                        if (checkedStates.get(s)) dmNumbers.additem(s + "\u001f");
                                    }

                                    // Cancel on the confirmation closes only that dialog, leaving
                                    // the selection intact for another try.
                                    final ThemedDialog confirmDialog =
                                            new ThemedDialog(app, PhoneContactsList.this);
                                    confirmDialog.setIcon(R.drawable.dialog_alert);
                                    confirmDialog.setTitle(R.string.dialogConfirmTitle);
                                    confirmDialog.setMessage(R.string.txtSyncContactsSendSMS);
                                    confirmDialog.setPositiveButton(getString(
                                            R.string.dialogContinueButton),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    addContacts(dmNumbers);
                                                    dialog.dismiss();
                                                }
                                            });
                                    confirmDialog.setNegativeButton(getString(
                                            R.string.dialogCancelButton),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    confirmDialog.show();
                                }
                            });

            // Add starts disabled and is re-enabled by the click listeners only while at least one
            // number is checked.
            dialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
            tv = (TextView) v.findViewById(R.id.txtFilterNoResults);
            et = (EditText) v.findViewById(R.id.txtFilter);
            et.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(android.text.Editable s) { }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                // The clear icon on the right is shown only while there is text, which the touch
                // listener relies on to detect a clear tap.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0)
                        et.setCompoundDrawablesWithIntrinsicBounds(
                                Theme.getDrawableForTheme(app, "search"), null,
                                getResources().getDrawable(R.drawable.btn_delete), null);
                    else et.setCompoundDrawablesWithIntrinsicBounds(
                            Theme.getDrawableForTheme(app, "search"), null, null, null);

                    // Filtering runs asynchronously; publishResults swaps the adapter's items when
                    // it finishes.
                    pcAdapter.getFilter().filter(s);
                }
            });

            // Drawable index 2 is the right-hand compound drawable, which is null while the field
            // is empty.
            et.setOnTouchListener(new android.view.View.OnTouchListener() {
                public boolean onTouch(View v, android.view.MotionEvent event) {
                    Drawable dRight = et.getCompoundDrawables()[2];
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP && dRight != null) {
                        Rect rBounds = dRight.getBounds();
                        final int x = (int) event.getX();
                        // With a field width of 300 and an icon width of 40, a release at x 250
                        // gives 266 >= 260 and clears the text, while x 240 gives 256 and does
                        // not.
                        if (x + 16 >= et.getWidth() - rBounds.width()) {
                            et.setText("");

                            // Cancel the further handling.
                            event.setAction(android.view.MotionEvent.ACTION_CANCEL);
                        }
                    }

                    // The event, possibly changed to a cancel, is still passed to the field so its
                    // normal touch handling keeps working.
                    return et.onTouchEvent(event);
                }
            });

            // Only D-pad down is consumed, moving focus from the filter into the list; every other
            // key is left to the field.
            et.setOnKeyListener(new android.view.View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                    boolean consumed = false;
                    switch (keyCode) {
                        case android.view.KeyEvent.KEYCODE_DPAD_DOWN: {
                            lv.requestFocus();
                            consumed = true;
                        }
                    }

                    return consumed;
                }
            });

            dialog.setContentView(v, true);

            // onCreate already runs on the UI thread, so this runs at once and hides the
            // no-results text while the filter is still empty.
            runOnUiThread(updateList);
        }

        // The dialog is shown in both branches, with or without a list.
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is fetched once and reused on later resumes.
        if (imm == null)
            imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // The filter field only exists when there are contacts to list.
        if (et != null) {
            // Posting to the field defers the call until the view is attached, so its window token
            // is available for hiding the keyboard.
            et.post(new Runnable() {
                public void run() {
                    imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog exists from onCreate on, so this dismisses it before the activity finishes
        // with a cancelled result.
        if (dialog != null) dialog.dismiss();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Called directly by this class rather than through showDialog, so each call builds a new
     * dialog instance; unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case PROGRESS_DIALOG_ADD:
                final ThemedProgressDialog progress = new ThemedProgressDialog(app, this);
                progress.setMessage(getString(R.string.contactAddBusy));
                progress.setCancelable(false);
                result = progress;
                break;
            case DIALOG_ADD_FAILED:
                ThemedDialog dialogError = new ThemedDialog(app, this);
                dialogError.setIcon(R.drawable.dialog_error);
                dialogError.setTitle(R.string.dialogErrorTitle);
                dialogError.setPositiveButton(getString(R.string.dialogOKButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                PhoneContactsList.this.dialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                result = dialogError;
                break;
        }
        return result;
    }

    /**
     * Created with the activity, so messages posted from the process callbacks are handled on the
     * activity's thread, where dialogs and toasts can be touched.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch (msg.what) {
                case TOAST_ADD_SUCCESS:
                    removeDialog(PROGRESS_DIALOG_ADD);

                    // A server message, when present, takes precedence over the default success
                    // text.
                    ThemedToast.makeText(PhoneContactsList.this, b.containsKey(
                            "message") ? b.getString("message") : getString(
                                    R.string.contactAddSuccess), ThemedToast.LENGTH_LONG).show();
                    PhoneContactsList.this.dialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case DIALOG_ADD_FAILED:
                    ThemedDialog dialogAddFailed = (ThemedDialog) onCreateDialog(
                            DIALOG_ADD_FAILED);
                    dialogAddFailed.setMessage(b.containsKey("message") ? b.getString(
                            "message") : getString(R.string.contactAddFailed));
                    dialogAddFailed.show();
                    break;
                case TOAST_ADD_FAILED:
                    if (b.containsKey("message")) ThemedToast.makeText(PhoneContactsList.this, b
                            .getString("message"), ThemedToast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows a non-cancellable progress dialog, then hands the DataMap of numbers to the background
     * process under the key "lst".
     */
    private void addContacts(DataMap dmNumbers) {
        final ThemedProgressDialog progress =
                (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG_ADD);
        progress.show();

        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("lst", dmNumbers);

        app.process.AddProcess(C.AdvancedService, C.Advanced.ContactImport, args, new ProcessManager.ProcessListener() {

            public void OnResponse(ProcessManager.ProcessResponseArgs
                    args) {
                progress.dismiss();

                // Without a "msg" value no data is attached and getData returns an empty Bundle,
                // so the handler falls back to the default success text.
                HashMap<String, Object> rtn = args.getArgs();
                Message msg = new Message();
                Bundle b = new Bundle();
                if (rtn.get("msg") != null) {
                    b.putString("message", rtn.get("msg").toString());
                    msg.setData(b);
                }

                msg.what = TOAST_ADD_SUCCESS;
                handler.sendMessage(msg);
            }

            // Errors post TOAST_ADD_FAILED, which only shows a toast, so the list dialog stays
            // open and the selection remains for a retry.
            public void OnError(ProcessManager.ProcessErrorArgs args) {
                progress.dismiss();

                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("message", args.getErrorMessage());
                msg.setData(b);
                msg.what = TOAST_ADD_FAILED;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Keeps its own items reference, separate from the list held by ArrayAdapter, so getCount,
     * getItem and getPosition follow the current filter result.
     */
    private class PhoneContactAdapter extends ArrayAdapter<PhoneContact> implements Filterable {
        private ArrayList<PhoneContact> items;
        /**
         * Guards the swaps of items and reads of pcContacts done on the filter's worker thread.
         */
        private final Object lock = new Object();
        private NameFilter filter;

        public PhoneContactAdapter(Context context, int textViewResourceId,
                                   ArrayList<PhoneContact> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PhoneContact getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getPosition(PhoneContact item) {
            return items.indexOf(item);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused through convertView, so every listener, tag and checkbox state is set
         * again on each bind rather than only when a row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null)
                v = View.inflate(new ContextThemeWrapper(PhoneContactsList.this, Theme.
                        getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")),
                        R.layout.contactrow_check, null);

            if (items != null) {
                PhoneContact c = items.get(position);
                if (c != null) {
                    v.setTag(c);
                    v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));
                    // A row tap updates the map and toggles the checkbox manually, but only when
                    // the checkbox is enabled.
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            CheckBox cb = (CheckBox) v.findViewById(R.id.check);
                            if (cb.isEnabled()) {
                                checkedStates.put(((PhoneContact) v.getTag()).contactNumber,
                                        !checkedStates.get(((PhoneContact) v.getTag())
                                                .contactNumber));
                                cb.toggle();

                                // The map is recounted after each toggle; Add is enabled when at
                                // least one value is true.
                                int counter = 0;
                                Set<String> keys = checkedStates.keySet();
                                for (Iterator<String> i = keys.iterator(); i.hasNext();)
                                    if (checkedStates.get(i.next())) counter++;

                                dialog.setButtonEnabled(ThemedDialog.POSITIVE, counter > 0);
                            }
                        }
                    });

                    CheckBox cb = (CheckBox) v.findViewById(R.id.check);
                    TextView tt = (TextView) v.findViewById(R.id.toptext);
                    TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                    ImageView iv = (ImageView) v.findViewById(R.id.avatar);

                    if (tt != null)
                        tt.setText(c.contactName);

                    if (bt != null)
                        bt.setText(c.contactNumber);

                    if (cb != null) {
                        // The box state comes from the map rather than from the reused view, so a
                        // recycled row never shows another contact's check.
                        cb.setChecked(checkedStates.get(c.contactNumber));
                        cb.setTag(c);
                        // Disabled when the number has an app contact by the time the row is
                        // bound, which also blocks the row tap above.
                        cb.setEnabled(app.getContactByNumber(c.contactNumber) == null);

                        // A checkbox click has already toggled the box itself, so only the map is
                        // flipped here.
                        cb.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                checkedStates.put(((PhoneContact) v.getTag()).contactNumber,
                                        !checkedStates.get(((PhoneContact) v.getTag())
                                                .contactNumber));

                                int counter = 0;
                                Set<String> keys = checkedStates.keySet();
                                for (Iterator<String> i = keys.iterator(); i.hasNext();) {
                                    if (checkedStates.get(i.next())) counter++;
                                }

                                dialog.setButtonEnabled(ThemedDialog.POSITIVE, counter > 0);
                            }
                        });
                    }

                    if (iv != null) {
                        Bitmap bm = null;

                        try {
                            // contactID is parsed as a long to build the contact URI; a
                            // non-numeric id throws and is caught below.
                            Uri uri = ContentUris.withAppendedId(
                                    ContactsContract.Contacts.CONTENT_URI, Long.
                                            parseLong(c.contactID));
                            InputStream input =
                                    ContactsContract.Contacts.openContactPhotoInputStream(
                                            getContentResolver(), uri);

                            if (input != null) {
                                bm = BitmapFactory.decodeStream(input);
                                input.close();
                            }
                        } catch (Exception e) {
                            // Failure falls back to the default avatar below.
                        }

                        // The cached "profile_none" image from "profileStore" is the avatar when
                        // no photo could be read.
                        if (bm == null) bm = app.cache.getImage(
                                "profileStore", "", "profile_none", false);

                        // Scales by the theme's "listavatar" size divided by the bitmap's width
                        // and height, so both sides come out at that size.
                        Matrix matrix = new Matrix();
                        matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm
                                .getWidth(), Theme.getDimenForTheme(app, "listavatar") / bm
                                .getHeight());
                        bm = Bitmap.createBitmap(bm, 0, 0,
                                bm.getWidth(), bm.getHeight(), matrix, true);

                        iv.setImageBitmap(bm);
                    }
                }
            }
            return v;
        }

        /**
         * One NameFilter is created lazily and reused for every query.
         */
        @Override
        public android.widget.Filter getFilter() {
            if (filter == null) filter = new NameFilter();
            return filter;
        }

        /**
         * Matches contact names case-insensitively by substring; performFiltering runs on the
         * Filter's worker thread and publishResults on the UI thread.
         */
        private class NameFilter extends android.widget.Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                // Both the prefix and each name are lowercased, so "An" matches "Joanna" and
                // "Andy".
                CharSequence s = prefix.toString().toLowerCase();
                FilterResults result = new FilterResults();

                if (items == null) synchronized (lock) {
                    items = new ArrayList<PhoneContact>();
                }

                // An empty prefix returns the full pcContacts list itself instead of a copy.
                if (s != null && s.toString().length() > 0) {
                    ArrayList<PhoneContact> filt = new ArrayList<PhoneContact>();
                    for (Iterator<PhoneContact> iterator =
                            pcContacts.iterator(); iterator.hasNext();) {
                        PhoneContact contact = iterator.next();
                        // A contact is skipped if filt already contains it, so the result holds no
                        // duplicates.
                        if (contact.contactName.toLowerCase().contains(s.toString())
                                && !filt.contains(contact)) filt.add(contact);
                    }
                    result.count = filt.size();
                    result.values = filt;
                } else {
                    synchronized (lock) {
                        result.values = pcContacts;
                        result.count = pcContacts.size();
                    }
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // From here on the adapter shows this list, either the full pcContacts or a
                // filtered copy.
                items = (ArrayList<PhoneContact>) results.values;
                // A non-empty result hides the no-results text and shows the list; zero matches do
                // the reverse and invalidate the adapter.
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
