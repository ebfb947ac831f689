/*
 * Checks the Contacts tab end to end. A simulated server creates accounts, adds this phone's
 * number and changes presence, names and status. Meanwhile the device taps, types and
 * long-presses, and sees(), gone() or waitFor poll the visible texts. Most tests start with
 * atContacts(), which signs in and opens the tab; annAndBobAddMe() then fills the list with one
 * online and one offline contact. Device.phoneBook entries are set before signing in or
 * relaunching.
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import im.zing.JobTest;
import im.zing.R;
import im.zing.host.Device;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * The Contacts tab against the stand-in server: the list and its groups, adding, finding friends,
 * profiles, calling, blocking and removing, and what other people do.
 */
public class ContactsTest extends JobTest {

	static final String ME = "+27820000010", ANN = "+27820000011", BOB = "+27820000012", CARL = "+27820000013";

	/**
	 * Signs in with a number the stand-in knows (so no "SMS is late" toast comes 10 s later),
	 * declines to look through the phone book, and opens the Contacts tab.
	 */
	private void atContacts() {
		server.account(ME, "");
		signIn(ME, "Me");
		device.tap(string(R.string.dialogNoButton));
		device.tap("Contacts");
	}

	/** Ann (online) and Bob (offline) have accounts; each adds this one. */
	private void annAndBobAddMe() {
		server.account(ANN, "Ann");
		server.account(BOB, "Bob");
		server.online(ANN, true);
		server.addContact(ANN, ME);
		server.addContact(BOB, ME);
		assertTrue(device.waitFor(() -> device.texts().contains("Bob"), WAIT));
	}

	@Test
	public void contactsAreListedOnlineAndOfflineAndFiltered() throws Exception {
		atContacts();
		// An empty list shows a panel whose buttons are Add and Sync.
		assertTrue("no contacts: the panel offers Add and Sync", shown(R.id.btnAddNewContact) && shown(R.id.btnSyncContacts));
		annAndBobAddMe();
		assertFalse(shown(R.id.rlNoContacts));
		// After the first three texts come each group header with its count, then each contact's
		// name and its number without the plus sign.
		assertEquals(List.of("Online (1)", "Ann", "27820000011", "Offline (1)", "Bob", "27820000012"), device.texts().subList(3, 9));
		device.screenshot(new File("target/contacts.png"));

		// The filter matches names: bo keeps only BOB's row, a text matching nobody shows
		// rlEmptyFilter, and an empty filter restores the list.
		device.type(R.id.txtFilter, "bo");
		gone("Ann");
		sees("Bob");
		device.type(R.id.txtFilter, "zed");
		assertTrue("no match: its panel", device.waitFor(() -> shown(R.id.rlEmptyFilter), WAIT));
		device.type(R.id.txtFilter, "");
		// A tap on a group header collapses it and a second tap opens it again, so later checks
		// can see BOB.
		device.tap("Offline (1)");
		assertFalse("the collapsed group hides its contacts", device.texts().contains("Bob"));
		device.tap("Offline (1)");

		// Presence changes move contacts between the groups and update the counts in the headers.
		server.online(BOB, true);
		sees("Online (2)");
		server.online(ANN, false);
		assertTrue(device.waitFor(() -> device.texts().subList(3, 6).equals(List.of("Online (1)", "Bob", "27820000012")), WAIT));
	}

	@Test
	public void aContactAddedJustBeforeAFrameShowsAfterIt() throws Exception {
		atContacts();
		annAndBobAddMe();
		server.account(CARL, "Carl");
		server.addContact(CARL, ME); // the event thread adds Carl and posts the list's update
		// The server's event runs on another thread, so this sleeps in real time, polling every 20
		// ms up to WAIT, until the app holds three contacts.
		for (long end = System.currentTimeMillis() + WAIT; app().getContactCount() < 3 && System.currentTimeMillis() < end; )
			Thread.sleep(20);
		ListView list = (ListView) device.view(android.R.id.list);
		// Moving the list by one pixel forces a layout before the posted update runs; the new
		// contact must still appear after it.
		list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom()); // a frame moves the list before the update runs
		sees("Carl");
	}

	@Test
	public void addByNumber() {
		atContacts();
		server.account(ANN, "Ann");
		device.click(R.id.btnAddNewContact);
		// +2782 is too short, so Add stays disabled; the local form of ANN's number is accepted
		// and finds the account.
		device.type(R.id.txtNumber, "+2782");
		assertFalse("a number too short keeps Add disabled", device.view(R.id.btnPositive).isEnabled());
		device.type(R.id.txtNumber, "0820000011");
		device.tap(device.view(R.id.btnPositive)); // a finger on Add
		sees(string(R.string.contactAddSuccess), "Ann");

		// Adding a number that has no account shows the not on ZiNG yet message instead of a
		// contact.
		shadowOf(device.top()).clickMenuItem(2); // Add contact
		assertTrue(device.waitFor(() -> device.top() instanceof ContactAdd, WAIT));
		device.type(R.id.txtNumber, CARL);
		device.click(R.id.btnPositive);
		sees(CARL + " not on ZiNG yet");
	}

	@Test
	public void addFromThePhoneBook() {
		Device.phoneBook("Ann Smith", "082 000 0011");
		Device.phoneBook("Carl", CARL);
		Device.phoneBook("Dan", "27 82 000 0014"); // a form the server's regex leaves to the phone's formatter
		server.account(ANN, "Ann");
		atContacts();
		device.click(R.id.btnAddNewContact);
		device.tap(string(R.string.selectFromList));
		// Entries with and without an account are both listed, and Add stays disabled until one is
		// ticked.
		sees("Ann Smith", "Dan");
		assertFalse("nothing ticked: Add is disabled", device.view(R.id.btnPositive).isEnabled());
		device.tap("Ann Smith");
		device.tap("Carl");
		// Ticking one registered and one unregistered entry brings up the SMS prompt; after
		// Continue, the unregistered number is reported without its plus sign and the registered
		// one is added.
		device.click(R.id.btnPositive);
		sees(string(R.string.txtSyncContactsSendSMS));
		device.tap(string(R.string.dialogContinueButton));
		sees("27820000013 not on ZiNG yet", "Ann");
	}

	@Test
	public void findFriendsFromTheContactsTabAndFromSettings() {
		Device.phoneBook("Ann", ANN);
		Device.phoneBook("Bob", "0820000012");
		server.account(ANN, "Ann");
		server.account(BOB, "Bob");
		atContacts();
		device.click(R.id.btnSyncContacts);
		// Both phone book numbers have accounts, so the sync prompt and the success message both
		// count 2.
		sees(string(R.string.txtSyncContacts) + " 2");
		device.tap(string(R.string.dialogAddButton));
		sees(string(R.string.contactSyncSuccess) + " 2", "Ann", "Bob");

		shadowOf(device.top()).clickMenuItem(99); // Settings
		assertTrue(device.waitFor(() -> device.top() instanceof Preferences, WAIT));
		ListView list = (ListView) device.top().findViewById(android.R.id.list);
		// Finds the row holding the sync preference by identity and clicks it; here that reports
		// contactSyncNoContactsInit.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == ((Preferences) device.top()).findPreference("sync"))
				list.performItemClick(null, i, i);
		sees(string(R.string.contactSyncFailed) + " " + string(R.string.contactSyncNoContactsInit));
	}

	@Test
	public void newPhoneBookNumbersAreUploadedAtTheNextStart() {
		Device.phoneBook("Ann", ANN);
		server.account(ANN, "Ann");
		server.account(BOB, "Bob");
		server.account(ME, "");
		signIn(ME, "Me");
		device.tap(string(R.string.dialogYesButton)); // look through the phone book, and from now on
		sees(string(R.string.txtSyncContacts) + " 1");
		device.tap(string(R.string.dialogAddButton));
		sees(string(R.string.contactSyncSuccess) + " 1");
		// Exit closes every activity; the number added after that must be uploaded at the next
		// launch, and only that one, since the first was synced already.
		shadowOf(device.top()).clickMenuItem(98); // Exit
		assertTrue(device.waitFor(() -> device.top() == null, WAIT));

		Device.phoneBook("Bob", BOB);
		// Device.launch starts the app afresh against the same server and replaces the old device.
		device = Device.launch();
		assertTrue(device.waitFor(this::atHome, WAIT));
		device.tap("Contacts");
		sees("Bob");
		assertEquals("only the new number", List.of("27820000012"), server.synced(ME));
	}

	@Test
	public void aContactsProfile() {
		atContacts();
		annAndBobAddMe();
		// The rename and the new status come from the server; the profile shows the status in
		// quotes and the number without a plus sign.
		server.rename(ANN, "Annie");
		server.status(ANN, "Out running");
		sees("Annie");
		device.longPress("Annie");
		device.tap("View profile");
		sees("\"Out running\"");
		List<String> texts = device.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of(string(R.string.profileNumber), "27820000011", "Name", "Annie", "Last seen")));
	}

	@Test
	public void callAContact() {
		atContacts();
		annAndBobAddMe();
		device.longPress("Ann");
		device.tap("Call");
		// The call starts only after the voice call prompt, and its intent dials the number with
		// its plus sign.
		sees(string(R.string.promptVoiceCall));
		device.tap(string(R.string.dialogYesButton));
		Intent call = device.sent.get(device.sent.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:+27820000011"), call.getData());
	}

	@Test
	public void blockAndUnblock() {
		atContacts();
		annAndBobAddMe();
		device.longPress("Bob");
		device.tap("Block");
		// Block asks first; once blocked, the contact leaves the list and shows only in the
		// Unblock list.
		sees(String.format(string(R.string.contactBlockInit), "Bob"));
		device.tap(string(R.string.dialogYesButton));
		sees(string(R.string.contactBlockSuccess));
		gone("Bob");

		shadowOf(device.top()).clickMenuItem(29); // Unblock contacts
		sees("Bob");
		// Unblock stays disabled until a contact is ticked; once none are blocked, reopening the
		// list shows lblNoContacts.
		assertFalse("nothing ticked: Unblock is disabled", device.view(R.id.btnPositive).isEnabled());
		device.tap("Bob");
		device.click(R.id.btnPositive);
		sees(string(R.string.unblockSuccess));
		shadowOf(device.top()).clickMenuItem(29);
		assertTrue("none blocked: the label says so", device.waitFor(() -> shown(R.id.lblNoContacts), WAIT));
	}

	@Test
	public void removeAContact() {
		atContacts();
		annAndBobAddMe();
		device.longPress("Ann");
		device.tap("Remove");
		sees(String.format(string(R.string.contactRemoveInit), "Ann"));
		device.tap(string(R.string.dialogYesButton));
		// ANN was the only online contact, so the online header drops to 0.
		sees(string(R.string.contactRemoveSuccess), "Online (0)");
		gone("Ann");
	}
}
