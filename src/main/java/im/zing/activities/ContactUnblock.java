/*
 * Fetches the user's blocked contacts from the profile service, shows them as a checkable list in
 * a themed dialog, and sends the ticked numbers back to the service to unblock them. onCreate
 * starts the fetch. Its callbacks post to the handler, which calls onInitDone after both success
 * and failure, so the dialog is built even when the fetch fails. checkedStates, keyed by
 * contactID, holds the tick state that the row listeners, the Unblock button's enabled state and
 * unblockContacts all share. A successful unblock shows a toast and finishes; a failed one opens
 * an error dialog whose OK button finishes the activity.
 */
package im.zing.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class ContactUnblock extends cActivity {

	private ThemedDialog dialog;
	private ListView lv;

	/**
	 * Ids shared by onCreateDialog and the handler. PROGRESS_DIALOG_FAILED serves both as a dialog
	 * id and as a message code, while the SUCCESS and POPULATE_SUCCESS/FAILED values are used only
	 * as message codes.
	 */
	private final int PROGRESS_DIALOG = 0;
	private final int PROGRESS_DIALOG_SUCCESS = 1;
	private final int PROGRESS_DIALOG_FAILED = 2;
	private final int PROGRESS_DIALOG_POPULATE_START = 3;
	private final int PROGRESS_DIALOG_POPULATE_SUCCESS = 4;
	private final int PROGRESS_DIALOG_POPULATE_FAILED = 5;

	private ArrayList<Contact> m_contacts = null;
	/**
	 * Each shown contact needs an entry here before getView or unblockContacts reads it, because
	 * reading a missing key unboxes null. Contacts that share an ID share one entry.
	 */
	private HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
	private Runnable updateList;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dereferences m_adapter, which is only assigned in onInitDone, so this may run only after
		// that point.
		updateList = new Runnable() {
			public void run() {
				m_adapter.notifyDataSetChanged();
			}
		};

		m_contacts = new ArrayList<Contact>();
		// Runs asynchronously. The list and dialog are built later, when the handler receives a
		// POPULATE message.
		getBlockedContacts();
	}

	/**
	 * Wraps m_contacts itself, so contacts added to that list show up after notifyDataSetChanged.
	 * Ids are row positions, which stay valid only because the list is sorted once and not changed
	 * afterwards.
	 */
	private class ContactAdapter extends ArrayAdapter<Contact> {
		private ArrayList<Contact> items;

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

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null) {
				// Inflates new rows with the dialog theme chosen by the "theme" preference, which
				// defaults to "zing".
				v = View.inflate(new ContextThemeWrapper(ContactUnblock.this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.contactrow_check, null);
			}
			if (items != null) {
				final Contact c = items.get(position);
				if (c != null) {
					// The contact is stored on the view and read back in the listeners because
					// convertView is recycled: a recycled row must act for its current contact,
					// not the one it was first built for.
					v.setTag(c);
					v.setBackgroundDrawable(Theme.getDrawableForTheme(app, "contactbackground"));
					v.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v){
							CheckBox cb = (CheckBox) v.findViewById(R.id.check);
							// A click on the row flips the map entry, toggles the box to match,
							// and then recounts the ticked entries. For example, ticking one of
							// two contacts gives a counter of 1 and enables Unblock; unticking it
							// again gives 0 and disables the button.
							if(cb.isEnabled()) {
								checkedStates.put(((Contact) v.getTag()).contactID, !checkedStates.get(((Contact) v.getTag()).contactID));
								cb.toggle();
								Set<Integer> keys = checkedStates.keySet();
								int counter = 0;
								for (int i : keys) {
									if (checkedStates.get(i)) {
										counter++;
									}
								}
								dialog.setButtonEnabled(ThemedDialog.POSITIVE, counter > 0 ? true : false); // update buttons
							}
						}
					});
					CheckBox cb = (CheckBox) v.findViewById(R.id.check);
					TextView tt = (TextView) v.findViewById(R.id.toptext);
					TextView bt = (TextView) v.findViewById(R.id.bottomtext);
					ImageView iv = (ImageView) v.findViewById(R.id.avatar);
					if (tt != null) tt.setText(c.contactName);
					if (bt != null) bt.setText(c.contactNumber);
					if (cb != null) {
						// Restores the tick from the map, since a recycled view keeps whatever
						// state its previous row left.
						cb.setChecked(checkedStates.get(c.contactID));
						cb.setTag(c);
						// A click on the box itself has already toggled the box, so only the map
						// is flipped and the button state recomputed here.
						cb.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								checkedStates.put(((Contact) v.getTag()).contactID, !checkedStates.get(((Contact) v.getTag()).contactID));
								Set<Integer> keys = checkedStates.keySet();
								int counter = 0;
								for (int i : keys) {
									if (checkedStates.get(i)) {
										counter++;
									}
								}
								dialog.setButtonEnabled(ThemedDialog.POSITIVE, counter > 0 ? true : false);
							}
						});
					}
					if (iv != null) {
						// Falls back to the "profile_none" image when the cache has nothing for
						// the icon GUID.
						Bitmap bm = app.cache.getImage("profileStore", c.contactIconGUID, "profile_none", false);
						Matrix matrix = new Matrix();
						// The scale factors are the theme's list avatar size divided by the
						// bitmap's width and height, so the copy made below fits the avatar slot.
						matrix.postScale(Theme.getDimenForTheme(app, "listavatar") / bm.getWidth(),
								Theme.getDimenForTheme(app, "listavatar") / bm.getHeight());
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
						iv.setImageBitmap(bm);
					}
				}
			}
			return v;
		}
	};
	private ContactAdapter m_adapter;

	private void onInitDone() {
		// Sorts by name before the adapter is built, so rows appear in name order. The comparator
		// is an inner class of Contact, which is why a throwaway Contact instance is created.
		Collections.sort(m_contacts, new Contact().new ContactNameComparable());
		m_adapter = new ContactAdapter(ContactUnblock.this, R.layout.contactrow_check, m_contacts);
		// setup checked status
		for(Contact c : m_contacts) {
			// Every contact starts unticked, matching the disabled Unblock button set below.
			checkedStates.put(c.contactID, false);
		}
		// The same themed inflation as the rows, used here for the whole dialog body.
		View v = View.inflate(new ContextThemeWrapper(ContactUnblock.this, Theme.getThemeID(app, app.preferences.getString("theme", "zing"), "dialog")), R.layout.contactunblock, null);
		lv = (ListView) v.findViewById(android.R.id.list);
		lv.setAdapter(m_adapter);

		dialog = new ThemedDialog(app, this);
		dialog.setIcon(R.drawable.dialog_info);
		dialog.setTitle(R.string.unblockContacts);
		// Cancelling the dialog ends the activity, so the activity never lingers without its
		// dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		// The Unblock button exists only when there is something to unblock, and it starts
		// disabled until a row is ticked.
		if(m_contacts.size() > 0) {
			dialog.setPositiveButton(getString(R.string.btnUnblock), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					unblockContacts();
					dialog.dismiss();
				}
			});
			dialog.setButtonEnabled(ThemedDialog.POSITIVE, false);
		}

		// With no contacts, which includes a failed fetch, the no-contacts label replaces the list
		// label and the list itself.
		if (m_contacts.size() == 0) {
			TextView tvNoContacts = (TextView) v.findViewById(R.id.lblNoContacts);
			tvNoContacts.setVisibility(TextView.VISIBLE);
			TextView tvContacts = (TextView) v.findViewById(R.id.lblContacts);
			tvContacts.setVisibility(TextView.GONE);
			lv.setVisibility(ListView.GONE);
			dialog.setContentView(v);
		} else {
			dialog.setContentView(v, true);
		}

		// Refreshes the adapter so the list reflects m_contacts once the dialog content is set.
		runOnUiThread(updateList);
		dialog.show();
	}

	private void unblockContacts() {
		// The progress dialog is not cancelable, so the user waits for the service reply.
		final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG);
		progress.show();
		DataMap dm = new DataMap("Number");

		// Only ticked contacts are sent, and the service gets their phone numbers under "ids", not
		// their contactIDs.
		for (Contact c : m_contacts) {
			if(checkedStates.get(c.contactID)) {
				dm.additem(c.contactNumber);
			}
		}

    	java.util.HashMap<String, Object> args = new java.util.HashMap<String, Object>();
    	args.put("ids", dm);
		// Success is signalled regardless of the response content; the reply is not inspected.
		app.process.AddProcess(C.ProfileService, C.Profile.UnblockContacts, args, new ProcessManager.ProcessListener() {
			public void OnResponse(ProcessManager.ProcessResponseArgs args) {
				progress.dismiss();
				handler.sendEmptyMessage(PROGRESS_DIALOG_SUCCESS);
			}

			public void OnError(ProcessManager.ProcessErrorArgs args) {
				progress.dismiss();
				Message msg = new Message();
				Bundle b = new Bundle();
				// The service error text travels in the message bundle under "exception" so the
				// handler can append it to the failure message.
				b.putString("exception", args.getErrorMessage());
				msg.setData(b);
				msg.what = PROGRESS_DIALOG_FAILED;
				handler.sendMessage(msg);
			}
		});
	}

	private void getBlockedContacts() {
		final ThemedProgressDialog progress = (ThemedProgressDialog) onCreateDialog(PROGRESS_DIALOG_POPULATE_START);
		progress.show();

    	java.util.HashMap<String, Object> args = new java.util.HashMap<String, Object>();
		app.process.AddProcess(C.ProfileService, C.Profile.GetUserBlockedContacts, args, new ProcessManager.ProcessListener() {
			public void OnResponse(ProcessManager.ProcessResponseArgs args) {
				progress.dismiss();
				// Each row of "blockedcontacts" supplies UserID, Nick and Number. A UserID that is
				// not an integer makes parseInt throw before the handler is notified.
				DataMap dmBlocked = (DataMap) args.getArgs().get("blockedcontacts");
				if (dmBlocked.count() > 0) {
					for (int i = 0; i < dmBlocked.count(); i++) {
						Contact c = new Contact();
						c.contactID = Integer.parseInt(dmBlocked.item(i, "UserID"));
						c.contactName = dmBlocked.item(i, "Nick").toString();
						c.contactNumber = dmBlocked.item(i, "Number").toString();
						m_contacts.add(c);
					}
				}
				handler.sendEmptyMessage(PROGRESS_DIALOG_POPULATE_SUCCESS);
			}

			public void OnError(ProcessManager.ProcessErrorArgs args) {
				progress.dismiss();
				// A failed fetch is not reported as an error. onInitDone still runs with an empty
				// list, so the user sees the no-contacts dialog.
				handler.sendEmptyMessage(PROGRESS_DIALOG_POPULATE_FAILED);
			}
		});
	}

	/**
	 * Created without a Looper argument, so the handler is bound to the thread that constructs the
	 * activity and runs the dialog work there.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_DIALOG_SUCCESS:
				// inform and exit
				ThemedToast.makeText(ContactUnblock.this, getString(R.string.unblockSuccess), ThemedToast.LENGTH_LONG).show();
				finish();
				break;
			case PROGRESS_DIALOG_FAILED:
				// Built fresh through a direct onCreateDialog call rather than showDialog, so the
				// activity does not manage or reuse this dialog.
				ThemedDialog dialogUnblockFailed = (ThemedDialog) onCreateDialog(PROGRESS_DIALOG_FAILED);
				Bundle b = msg.getData();
				// Appends the service error when the bundle carries "exception" and the generic
				// try-again text otherwise.
				dialogUnblockFailed.setMessage(getString(R.string.unblockFailed) + (b.containsKey("exception") ? b.getString("exception") : getString(R.string.errorTryAgainLater)));
				dialogUnblockFailed.show();
				break;
			case PROGRESS_DIALOG_POPULATE_SUCCESS:
			case PROGRESS_DIALOG_POPULATE_FAILED:
				onInitDone();
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case PROGRESS_DIALOG:
			ThemedProgressDialog busyDialog = new ThemedProgressDialog(app, this);
			busyDialog.setMessage(getString(R.string.unblockBusy));
			busyDialog.setCancelable(false);
			dialog = busyDialog;
			break;
		case PROGRESS_DIALOG_POPULATE_START:
			ThemedProgressDialog listDialog = new ThemedProgressDialog(app, this);
			dialog = listDialog;
			listDialog.setMessage(getString(R.string.unblockGetList));
			listDialog.setCancelable(false);
			break;
		case PROGRESS_DIALOG_FAILED:
			ThemedDialog dialogUnblockFailed = new ThemedDialog(app, this);
			dialogUnblockFailed.setIcon(R.drawable.dialog_error);
			dialogUnblockFailed.setTitle(getString(R.string.dialogErrorTitle));
			dialogUnblockFailed.setPositiveButton(getString(R.string.dialogOKButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			dialog = dialogUnblockFailed;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
}
