/*
 * Shows a read-only themed dialog listing the members of the Contact passed in the "Group" extra,
 * with a top line saying whether every member is known. onCreate finishes at once when the extra
 * is missing or the group has no members. Otherwise it keeps the members that have a contactName,
 * sorts them and binds them to ContactAdapter. Each row shows name, number and avatar, with a
 * background chosen by status, and its profile icon opens ViewProfile for that contact. Both OK
 * and cancel just finish the activity.
 */
package im.zing.activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.data.Contact;
import im.zing.utils.Theme;
import im.zing.utils.ThemedDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class GroupListContacts extends cActivity {
    private ArrayList<Contact> m_contacts;
    private ContactAdapter m_adapter;
    private ThemedDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules the end, so the else branch is what keeps the rest of setup from
        // running without a group.
        if ((getIntent().getExtras() == null) || (!getIntent().getExtras().containsKey("Group")))
            finish();
        else {
            final Contact group = (Contact) getIntent().getExtras().getSerializable("Group");

            if ((group.contacts == null) || (group.contacts.size() == 0))
                finish();
            else {
                m_contacts = new ArrayList<Contact>();
                dialog = new ThemedDialog(app, this);
                dialog.setIcon(R.drawable.dialog_info);
                dialog.setTitle(R.string.groupListMembers);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        finish();
                    }
                });
                // Members without a contactName count as unknown and are left out; the gap between
                // the two counts feeds the top label.
                for (Contact c : group.contacts) {
                    if (c.contactName != null) m_contacts.add(c);
                }

                Collections.sort(m_contacts, new Contact().new ContactNameComparable());
                m_adapter = new ContactAdapter(GroupListContacts.this, R.layout.contactrow, m_contacts);

                View v = View.inflate(new ContextThemeWrapper(GroupListContacts.this,
                        Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")),
                        R.layout.dialog_group_members, null);
                ListView lv = (ListView) v.findViewById(android.R.id.list);
                lv.setAdapter(m_adapter);
                dialog.setPositiveButton(getString(R.string.dialogOKButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        });

                TextView tv = (TextView) v.findViewById(R.id.lblTop);
                // With 5 members of whom 3 have a contactName, someContactsUnknown is filled with
                // 2; when every member is named, allContactsKnown is shown instead.
                if (m_contacts.size() < group.contacts.size())
                    tv.setText(String.format(getString(R.string.someContactsUnknown),
                            (group.contacts.size() - m_contacts.size())));
                else
                    tv.setText(getString(R.string.allContactsKnown));

                dialog.setContentView(v, true);
                // Rows are refreshed on the UI thread before the dialog is shown.
                runOnUiThread(new Runnable() {
                    public void run() {
                        m_adapter.notifyDataSetChanged();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Reads from its items field, which is m_contacts, the list of named members only.
     */
    private class ContactAdapter extends ArrayAdapter<Contact> {
        public boolean hasStableIds() {
            return true;
        }

        private ArrayList<Contact> items;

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
         * Ids are plain positions in m_contacts, which does not change after onCreate.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused, and every field below is rebound for the current contact.
            if (v == null) {
                v = View.inflate(new ContextThemeWrapper(GroupListContacts.this,
                        Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")),
                        R.layout.contactrow, null);
            }
            if (items != null) {
                final Contact c = items.get(position);
                if (c != null) {
                    v.setTag(c);
                    v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));

                    TextView tt = (TextView) v.findViewById(R.id.toptext);
                    TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                    ImageView iv = (ImageView) v.findViewById(R.id.avatar);
                    ImageView infv = (ImageView) v.findViewById(R.id.viewprofile);
                    if (tt != null) tt.setText(c.displayName);
                    if (bt != null) bt.setText(c.contactNumber);
                    if (iv != null) {
                        Bitmap bm = null;

                        // The address-book photo is tried only when the deviceContactPicture
                        // preference is on, which defaults to off; a failure is caught and leaves
                        // bm null.
                        if (app.preferences.getBoolean("deviceContactPicture", false)) {
                            try {
                                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(c.deviceID));
                                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
                                bm = (input != null) ? BitmapFactory.decodeStream(input) : null;
                                if (input != null) input.close();
                            } catch (Exception ex) {
                            }
                        }

                        // Without a device photo, the image cached for contactIconGUID in
                        // "profileStore" is used.
                        if (bm == null) bm = app.cache.getImage("profileStore", c.contactIconGUID, "profile_none", false);


                        // Scale factors are the theme's listavatar size divided by the bitmap's
                        // width and height.
                        Matrix matrix = new Matrix();
                        matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(),
                                Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                        iv.setImageBitmap(bm);
                        // The background is the theme drawable named after the lowercased status,
                        // so the status "Away" looks up "contact_status_away".
                        iv.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contact_status_" + c.contactStatus.toLowerCase()));
                    }

                    // Passes the whole row contact as the "Contact" extra to ViewProfile.
                    if (infv != null) {
                        infv.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                startActivity(new Intent(GroupListContacts.this, ViewProfile.class).putExtra("Contact", c));
                            }
                        });
                    }
                }
            }

            return v;
        }
    }
}
