package im.zing;

import android.app.Activity;

import im.zing.activities.ChatWindow;
import im.zing.activities.ContactsView;
import im.zing.activities.Home;
import im.zing.activities.HomeView;
import im.zing.activities.Init;

import java.util.ArrayList;

/**
 * The app's open screens, so that events and other screens can reach them.
 */
public class ActivityManager {

	public Home homeActivity;
	public HomeView mainActivity;
	public ContactsView contactsActivity;
	public Init initActivity;
	public ArrayList<ChatWindow> chatActivities;
	public Activity currentActivity;

	/**
	 * Called by the base activities once their onCreate has run: the interface is started when
	 * the app has none, as on a first start or after resetAllSettings.
	 */
	static cApplication attach(Activity a) {
		// attach runs for every base activity, but only the first after a start or a reset finds
		// no activitymanager and starts the interface.
		cApplication app = (cApplication) a.getApplicationContext();
		if (app.activitymanager == null)
			app.initInterface();
		return app;
	}

	static void resumed(Activity a) {
		cApplication app = (cApplication) a.getApplicationContext();
		// Before the interface exists there is nothing to record, so a resume then is ignored.
		if (app.activitymanager != null)
			app.activitymanager.setCurrentActivity(a);
	}

	public void setCurrentActivity(Activity a) {
		currentActivity = a;
	}

	public ChatWindow getChatWindow(int contactID, char type) {
		// The field is read once, so the null check and the loop see the same list.
		ArrayList<ChatWindow> chats = chatActivities;
		if (chats != null)
			for (ChatWindow cw : chats.toArray(new ChatWindow[0]))
				if (cw.contact != null && cw.contact.contactID == contactID && cw.contact.type == type)
					return cw;
		return null;
	}

	/**
	 * @param target A chat target such as "17" (a user), "C42" or "Z5"
	 */
	public ChatWindow getChatWindow(String target) {
		try {
			// A bare number is a user, so "17" looks up 17 of type 'U'.
			return getChatWindow(Integer.parseInt(target), 'U');
		} catch (NumberFormatException e) {
			try {
				// Otherwise the first character is the type and the rest the id, so "C42" is 42 of
				// type 'C'; "C" alone gives null.
				return getChatWindow(Integer.parseInt(target.substring(1)), target.charAt(0));
			} catch (NumberFormatException ee) {
				return null;
			}
		}
	}
}
