package im.zing.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import im.zing.JobTest;
import im.zing.R;
import im.zing.data.Contact;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowToast;

/**
 * The base of the chat tests: Ann signs in with Bob and Cy, other people on the stand-in, as her
 * contacts, and chats with them through the chat tabs that Home opens.
 */
public abstract class ChatJobTest extends JobTest {

	/**
	 * Ann is the signed-in user in every chat test; Bob and Cy exist only as accounts on the
	 * server.
	 */
	protected static final String ANN = "+27821110001", BOB = "+27821110002", CY = "+27821110003";
	/** Home's options for a chat tab. */
	protected static final int CLEAR = 5, NUDGE = 6, EMAIL = 7;

	/**
	 * Ann registers, Bob and Cy add her, and she signs in: she ends on Home.
	 */
	protected void signInWithContacts() {
		// Bob and Cy need accounts before they can add Ann. They add her after she registers, so
		// both are her contacts when she signs in.
		server.account(BOB, "Bob");
		server.account(CY, "Cy");
		register(ANN);
		server.addContact(BOB, ANN);
		server.addContact(CY, ANN);
		device.type(R.id.txtLoginName, "Ann");
		device.click(R.id.btnSignIn2);
		assertTrue(device.waitFor(this::atHome, WAIT));
		// The phone book prompt shows after Home is up, so waiting for Home alone could click No
		// before the prompt exists.
		assertTrue(device.waitFor(() -> device.texts().contains(string(R.string.txtSyncContactsTitle)), WAIT));
		device.click(R.id.btnNegative); // no phone book sync
	}

	/**
	 * Ann (named at her sign-in), Bob and Cy have accounts, so that the stand-in can hold what
	 * they had before she signs in.
	 */
	protected void accounts() {
		// Ann's name is left empty here; she gets one when she signs in.
		server.account(ANN, "");
		server.account(BOB, "Bob");
		server.account(CY, "Cy");
	}

	protected Home home() {
		// Throws ClassCastException if another screen is on top of Home.
		return (Home) device.top();
	}

	/**
	 * Opens the chat with the contact by a tap on the Contacts tab, then on the contact's row.
	 */
	protected ChatWindow openChat(String name) {
		// Tab 1 is the Contacts tab.
		device.tap(home().getTabHost().getTabWidget().getChildTabViewAt(1));
		// The list may not exist yet after the tap, so this polls until the row appears.
		assertTrue(device.waitFor(() -> contactRow(name) != null, WAIT));
		device.tap(contactRow(name));
		assertTrue(device.waitFor(() -> chat() != null && chat().contact.contactName.equals(name), WAIT));
		return chat();
	}

	/**
	 * Returns null while the list is not shown. Only the rows laid out as children are searched,
	 * so a contact scrolled off the list is not found.
	 */
	private View contactRow(String name) {
		ListView list = (ListView) device.view(android.R.id.list);
		for (int i = 0; list != null && i < list.getChildCount(); i++)
			if (list.getChildAt(i).getTag() instanceof Contact && ((Contact) list.getChildAt(i).getTag()).contactName.equals(name))
				return list.getChildAt(i);
		return null;
	}

	/**
	 * @return The chat in front, or null (also while another screen is in front of Home)
	 */
	protected ChatWindow chat() {
		return device.top() instanceof Home && home().getCurrentActivity() instanceof ChatWindow ? (ChatWindow) home().getCurrentActivity() : null;
	}

	/**
	 * Chooses one of Home's options (the phone's menu key) for the chat tab in front.
	 */
	protected void option(int id) {
		shadowOf(device.top()).clickMenuItem(id);
		// Lets 100 ms of the device's clock run, so that work the option posts is done before the
		// caller checks.
		device.run(100);
	}

	/**
	 * Types the text into the chat's input row and taps Send.
	 */
	protected void send(String text) {
		input().setText(text);
		device.click(R.id.btnNext);
	}

	protected TextView input() {
		return (TextView) chat().findViewById(R.id.chatInput).findViewById(R.id.text);
	}

	/**
	 * @return The chat's rows, in order
	 */
	protected List<View> rows() {
		LinearLayout body = (LinearLayout) chat().findViewById(R.id.llBody);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < body.getChildCount(); i++)
			rows.add(body.getChildAt(i));
		return rows;
	}

	/**
	 * @return The chat's row that shows this text, or null
	 */
	protected View row(String text) {
		for (View row : rows()) {
			// A row is either a bare TextView or holds one with id text. Rows with neither never
			// match.
			View v = row instanceof TextView ? row : row.findViewById(R.id.text);
			if (v != null && ((TextView) v).getText().toString().equals(text))
				return row;
		}
		return null;
	}

	/**
	 * @return The state of a sent row's icon: 0 sending, 1 sent, 2 read, 3 failed
	 */
	protected Object tick(String text) {
		// Null when no row shows the text. Throws if the row has no notification view.
		return row(text) == null ? null : row(text).findViewById(R.id.notification).getTag();
	}

	/**
	 * @return Home's tab with this title, or null
	 */
	protected View tab(String title) {
		TabWidget tabs = home().getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString().equals(title))
				return tabs.getChildTabViewAt(i);
		return null;
	}

	/**
	 * @return The count on the tab's badge, or "" when it shows none
	 */
	protected String badge(String title) {
		// Throws NullPointerException when no tab has this title.
		TextView badge = (TextView) tab(title).findViewById(R.id.notification);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	/**
	 * @return Whether a toast with this text was shown
	 */
	protected boolean toasted(int id) {
		// Checks both plain and custom toasts, so either kind counts.
		return ShadowToast.showedToast(string(id)) || ShadowToast.showedCustomToast(string(id), R.id.text);
	}

	/**
	 * @return The texts of the chat's rows
	 */
	protected List<String> lines() {
		List<String> lines = new ArrayList<String>();
		for (View row : rows()) {
			View text = row instanceof TextView ? row : row.findViewById(R.id.text);
			// Hidden texts are left out, unlike row(), which also matches an invisible one.
			if (text != null && text.getVisibility() == View.VISIBLE)
				lines.add(((TextView) text).getText().toString());
		}
		return lines;
	}
}
