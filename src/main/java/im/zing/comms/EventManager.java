package im.zing.comms;

import android.content.DialogInterface;

import im.zing.R;
import im.zing.activities.Advert;
import im.zing.activities.ChatWindow;
import im.zing.cApplication;
import im.zing.data.Contact;
import im.zing.data.HistoryMessage;
import im.zing.data.PhoneContact;
import im.zing.utils.ThemedDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The EventManager class processes events received from the server, and performs
 * the desired actions.<br />
 * Events that cannot be actioned yet are queued until the application is ready to process them.
 */
public class EventManager implements ConnectionManager.ConnectionManagerEventListener {

	/**
	 * Events that arrive before the app can act on them wait here. OnScheduledCheck drains this
	 * queue before it looks at events held in the cache.
	 */
	private ConcurrentLinkedQueue<EventArgs> _EventQueue = new ConcurrentLinkedQueue<EventArgs>();
	/**
	 * Set from outside once the UI is ready, and cleared by shutdown ("SX") and lockout ("SL")
	 * events. While it is false, OnEvent queues events instead of processing them.
	 */
	private boolean bReadyToProcess = false;
	private cApplication app;
	private ConnectionManager _manager;
	/**
	 * Set by the first "SX" event, so a burst of shutdown events shows only one dialog.
	 */
	private boolean bShuttingDown = false;
	/**
	 * Time in milliseconds when the first end-chat request without an open tab was added to
	 * arrEndChats. Zero means no batch is pending.
	 */
	private long lastBatchEndChatsSent = 0;
	/**
	 * Targets of end-chat requests that arrived while no tab was open. Null whenever nothing is
	 * pending, never an empty list. It is only touched from the synchronized ProcessEvent.
	 */
	private ArrayList<String> arrEndChats;

	/**
	 * @param appContext - The application object
	 * @param appConnectionManager - The ConnectionManager object associated with this service
	 */
	public EventManager(cApplication appContext, ConnectionManager appConnectionManager) {
		arrEndChats = null;
		_manager = appConnectionManager;
		app = appContext;
	}

	/**
	 * Set the 'ready to process' field
	 *
	 * @param value -
	 */
	public void setReadyToProcess(boolean value) {
		bReadyToProcess = value;
	}

	@Override
	public void OnEvent(final EventArgs args) {
		// Shutdown turns off processing for good. bShuttingDown is set after the dialog is posted,
		// so a later "SX" event skips the dialog but still keeps processing off.
		if (args.code.equals("SX")) { //We have a shutdown event, so just stop processing things, and throw a dialog
			bReadyToProcess = false;
			if (!bShuttingDown) {
				if (app.activitymanager.homeActivity != null) {
					// Dialogs must be built on the UI thread, and OnEvent is called from the
					// connection side.
					app.activitymanager.homeActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ThemedDialog dialog = new ThemedDialog(app, app.activitymanager.homeActivity);
							dialog.setMessage(args.value.toString());
							// Not cancelable, so the user has to choose between reconnecting and
							// exiting.
							dialog.setCancelable(false);
							dialog.setIcon(R.drawable.dialog_alert);
							dialog.setTitle(app.getString(R.string.systemNoticeTitle));
							dialog.setPositiveButton(app.getString(R.string.dialogReconnectButton), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// The home activity may have gone away between showing the
									// dialog and the button press, so it is checked again here.
									if (app.activitymanager.homeActivity != null) {
										app.activitymanager.homeActivity.restart();
									}
								}
							});
							dialog.setNegativeButton(app.getString(R.string.dialogExitButton), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if (app.activitymanager.homeActivity != null) {
										app.activitymanager.homeActivity.exit();
									}
								}
							});
							dialog.show();
						}
					});
				}
			}
			bShuttingDown = true;
		} else if (args.code.equals("SL")) {
			// A lockout also stops processing. Unlike "SX", it is not guarded by bShuttingDown, so
			// every "SL" event shows a dialog.
			bReadyToProcess = false;
			if (app.activitymanager.homeActivity != null) {
				app.activitymanager.homeActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ThemedDialog dialog = new ThemedDialog(app, app.activitymanager.homeActivity);
						// The lockout string is a format pattern, and the event value is
						// substituted into it.
						dialog.setMessage(String.format(app.getString(R.string.systemLockoutMsg),args.value.toString()));
						dialog.setCancelable(false);
						dialog.setIcon(R.drawable.dialog_alert);
						dialog.setTitle(app.getString(R.string.systemNoticeTitle));
						dialog.setPositiveButton(app.getString(R.string.dialogExitButton), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (app.activitymanager.homeActivity != null) {
									app.activitymanager.homeActivity.exit();
								}
								}
						});
						dialog.show();
					}
				});
			}
		}
		else if (app.activitymanager.homeActivity != null && bReadyToProcess && !app.isLocked && !app.isBackground) {
			//We're ready to process events, so process this one now
			ProcessEvent(args);
		}
		else if (args.code.matches("UN|AD|(U|X|Z)(M|P|L|U|S)")) { //We have a message or nudge event, but we are not ready to process it yet
			//in which case it's best to queue it for the chat window, so that it maintains the correct order

			int contactID = 0;
			// A target that is a bare number is a one-to-one contact ('U'). Any other target
			// carries its type as the first character, e.g. "C42" gives type 'C' and ID 42.
			char contactType = 'U';

			try {
				contactID = Integer.parseInt(args.target);
			} catch (NumberFormatException e) {
				// If the part after the first character does not parse either, contactID stays 0
				// and the event is still queued under type+0.
				contactType = args.target.charAt(0);
				try {
					contactID = Integer.parseInt(args.target.substring(1));
				} catch (NumberFormatException f) {
				}
			}

			// An end-chat status (value starting "S") for a group or zone with no tab is only
			// acknowledged. It is not stored, because there is no window it could end.
			if ((args.code.startsWith("X") || args.code.startsWith("Z")) && app.activitymanager.homeActivity != null && !app.activitymanager.homeActivity.hasChatTab(contactType, contactID) && args.value.toString().startsWith("S")) {
				// Event IDs "0" and "P0" never receive a summary acknowledgement. The same rule
				// applies everywhere NotifySummaryPending is called.
				if (!args.id.equals("0") && !args.id.equals("P0")) //Acknowledge the end chat event
					_manager.NotifySummaryPending(C.EVENT_DELIVERY_CONFIRMATION_SUCCESS, args.id);
			} else {
				queueEventForWindow(args);
			}
		}
		else {
			//A normal event, queue it for now
			queueEvent(args);
		}
	}

	/**
	 * Enqueues an event.<br />
	 * Thread safe.
	 *
	 * @param evt -
	 */
	private void queueEvent(EventArgs evt) {
		// Defensive: the field is initialised at construction, and this only recreates the queue
		// if it was ever set to null.
		if (_EventQueue == null)
			_EventQueue = new ConcurrentLinkedQueue<EventArgs>();
		// ConcurrentLinkedQueue.add is lock-free and never blocks, so it can be called from the
		// socket thread.
		_EventQueue.add(evt);
	}

	/**
	 * The processing queue.<br />
	 * Thread safe.<br />
	 * Called by the ConnectionManager's OnScheduledCheck event.
	 */
	@Override
	public void OnScheduledCheck() {
		// Nothing is drained while the app is locked or in the background. Events keep
		// accumulating until the next check after it returns.
		if (!app.isLocked && !app.isBackground) {
			//Process events arriving over the socket first (they are the most recent), then those in the cache (ie older)
			while(!_EventQueue.isEmpty() && app.activitymanager.homeActivity != null && bReadyToProcess)
				ProcessEvent(_EventQueue.poll());

			// Cached events are handled per target. A target is either replayed into an open
			// window, promoted to a new tab, or discarded.
			if (app.cache.getCacheCount("events") > 0 && bReadyToProcess && app.activitymanager.homeActivity != null) { //Only run through this code if there are actually some cached events
				//Get all the targets from the cache - these are the entities we may or may not already be chatting to
				ArrayList<String> alQueuedTargets = app.cache.getQueuedEventTargets();

				if (alQueuedTargets != null) {
					int contactID = 0;
					char contactType = 'U';
					for (String cID : alQueuedTargets) {
						// Reset for each target, so a failed parse cannot carry the previous
						// target's type or ID forward.
						contactID = 0;
						contactType = 'U';

						try {
							contactID = Integer.parseInt(cID);
						} catch (NumberFormatException e) {
							contactType = cID.charAt(0);
							try {
								contactID = Integer.parseInt(cID.substring(1));
							} catch (NumberFormatException f) {
								// Targets that cannot be parsed are skipped and left in the cache.
								continue;
							}
						}

						// The window takes priority over the tab check. An open window means the
						// events can be replayed right away, and they are removed from the cache
						// as they are read.
						if (app.activitymanager.getChatWindow(contactID, contactType) != null)
							flushQueueForContact(cID); //We actually have an open window with this person, so let's get those queued events processed and cleared out of the database
						else if (!app.activitymanager.homeActivity.hasChatTab(contactType, contactID)) {
							//There isn't a chat tab for them yet; create it only if the queued events call for it
							ArrayList<EventArgs> queue = app.cache.getQueuedEventsForTarget(cID, false);
							boolean intrude = false; //By default, just leave the messages queued for now until the window is shown again.
							//Only a user event or an invite will make us show the tab and let the user know about it.
							for (EventArgs queued : queue) //Loop through all the queued events
							{
								// One-to-one codes, or any value starting "I" (an invite), make
								// the tab worth creating. Group or zone traffic alone does not.
								if (queued.code.matches("UM|UP|UL|UU|UN") || queued.value.toString().startsWith("I")) { //Is there a user event or an invite?
                                    intrude = true; //Yes, so make the window exist
                                    break;
                                }
							}

							if (intrude)
							{
								Contact c = null;
								switch (contactType) {
									case 'U':
										c = app.getContact(contactID, contactType);
										break;
									case 'C':
										c = new Contact();
										c.contactID = contactID;
										c.type = contactType;
										c.contactStatus = "A";
										c.statusMessage = "";
										// Placeholder name, used when no queued group message
										// carries a name.
										c.contactName = app.getString(R.string.menuTitleGroup); //Default value before a group message arrives
										for (EventArgs queued : queue) //Find the first queued group message; it might give us a more sensible name
										{
											if (queued.code.matches("XM|XP|XL|XS|XU"))
											{
												// Fields are separated by the unit separator
												// (U+001F). In group messages field 2 holds the
												// group name, e.g. "5␟88␟Friends␟..." gives
												// "Friends".
												String[] items = queued.value.toString().split(String.valueOf('\u001f'));

												// Only the first matching message is read, whether
												// or not its name is empty.
												if (items[2].length() > 0) //Is there a group name?
                                                    c.contactName = items[2];
                                                break;
											}
										}
										break;
									case 'Z':
										if (app.activitymanager != null && app.activitymanager.mainActivity != null)
											c = app.activitymanager.mainActivity.getZone(contactID);
										if (c == null) //No zone found, so contact is *probably* a new Zone invite
										{
											c = new Contact();
											c.contactID = contactID;
											c.type = contactType;
											c.contactStatus = "A";
											c.statusMessage = "";
											c.contactName = app.getString(R.string.menuTitleGroup); //Default value before a zone message arrives
										}
										for (EventArgs queued : queue) //Find the first queued zone message; it might give us a more sensible name
										{
											if (queued.code.matches("ZM|ZP|ZL|ZS|ZU"))
											{
												String[] items = queued.value.toString().split(String.valueOf('\u001f'));

												if (items[2].length() > 0) //Is there a group name?
                                                    c.contactName = items[2];
                                                break;
											}
										}
										break;
								}

								// For 'U', getContact may return null for an unknown contact. In
								// that case no tab is created and the events stay cached.
								if (c != null && app.activitymanager != null && app.activitymanager.homeActivity != null) {
									//Lastly, open up the relevant window
									final Contact contact = c;

									// newChat touches views, so it has to run on the UI thread.
									// The queued events stay in the cache and are replayed once
									// the window exists.
									app.activitymanager.homeActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// This runs later on the UI thread, so the activity
											// references are checked again.
											if (app.activitymanager != null && app.activitymanager.homeActivity != null) {
												app.activitymanager.homeActivity.newChat(contact, false, false); //New session, but don't highlight, we don't know what's been queued yet

												int counter = queue.size();
												
												//Advert events don't count towards the total event number
												for (EventArgs queued : queue)
													if (queued.code.equals("AD"))
														counter--;
												
												//Just make sure that we aren't the visible tab already
												if (!app.activitymanager.homeActivity.isTabActive(String.format(Locale.ENGLISH,"tab_%c%d",contact.type,contact.contactID)))
													app.activitymanager.homeActivity.addNotification(String.format(Locale.ENGLISH,"tab_%c%d",contact.type,contact.contactID),1);
											}
										}
									});
								}
							}
							else
								app.cache.deleteQueuedEventsForTarget(cID); //Clear them out of the cache
						}
					}
				}
			}
		}
	}

	/**
	 * Processes an event.<br />
	 * Thread safe.<br />
	 * If the event can be actioned this is done.
	 * If it cannot, it is queued until the system is in a state to action it.
	 *
	 * @param args -
	 */
	public synchronized void ProcessEvent(EventArgs args) {

		// A group end-chat that arrives before its window exists is stored for that window, so it
		// is replayed in order after the messages queued ahead of it.
		if (args.code.equals("XS"))
			if(args.value.toString().startsWith("S")) { //EndChat
				int contactID = 0;
				char contactType = 'U';

				//Unparseable target, doesn't make sense to continue
				try {
					contactID = Integer.parseInt(args.target);
				} catch (NumberFormatException e) {
					contactType = args.target.charAt(0);
					try {
						contactID = Integer.parseInt(args.target.substring(1));
					} catch (NumberFormatException f) {
						return;
					}
				}
				if (app.activitymanager.getChatWindow(contactID, contactType) == null) {
					queueEventForWindow(args);
					return;
				}
			}

		// Per-contact codes go through window, tab and end-chat handling. Every other code goes
		// straight to OnEvent.
		if (args.code.matches("UN|(U|X|Z)(M|P|L|U|S)")) //We have a human
		{
			int contactID = 0;
			char contactType = 'U';

			//Unparseable target, doesn't make sense to continue
			try {
				contactID = Integer.parseInt(args.target);
			} catch (NumberFormatException e) {
				contactType = args.target.charAt(0);
				try {
					contactID = Integer.parseInt(args.target.substring(1));
				} catch (NumberFormatException f) {
					return;
				}
			}

			// A window is open, so the event is applied directly and acknowledged with "50" on
			// success or "51" on failure.
			if (app.activitymanager != null && app.activitymanager.getChatWindow(contactID, contactType) != null) {
				//Log the message
				if (args.code.equals("UM"))
					app.dbLog(this, android.os.Process.myTid(), cApplication.LOG_DEBUG, "ProcessEvent", args.toString());

				boolean success = OnEvent(args.code, args.target, args.timestamp, args.value, args.cached);

				//Remove end chat request from pending list
				if (arrEndChats != null) {
					// Any activity for a target cancels its pending end-chat. An emptied list is
					// set back to null and the timer is reset, keeping the null-means-empty rule.
					arrEndChats.remove(args.target);
					if (arrEndChats.size() == 0) {
						arrEndChats = null;
						lastBatchEndChatsSent = 0;
					}
				}

				//Send out a summary response if appropriate
				if (!args.id.equals("0") && !args.id.equals("P0"))
					_manager.NotifySummaryPending(success ? C.EVENT_DELIVERY_CONFIRMATION_SUCCESS : C.EVENT_DELIVERY_CONFIRMATION_FAILURE, args.id);
			} else {
				//We have an active tab or someone is talking to us, but no window is open yet
				if (app.activitymanager != null && app.activitymanager.homeActivity != null && app.activitymanager.homeActivity.hasChatTab(contactType, contactID)) {
					//We have an open tab for this target, so queue the event for its window
					if (arrEndChats != null) {
						arrEndChats.remove(args.target);
						if (arrEndChats.size() == 0) {
							arrEndChats = null;
							lastBatchEndChatsSent = 0;
						}
					}
					// The tab exists but its window has not been created yet. The event waits in
					// the cache for that window.
					queueEventForWindow(args);
				}
				else if (contactType != 'U' && !args.value.toString().startsWith("I"))
				{
					// End-chat requests for groups or zones with no open tab are batched instead
					// of being handled one at a time.
					if (args.value.toString().startsWith("S")) { //EndChat request when there isn't an open tab
						//Record the time when this alert arrived
						if (lastBatchEndChatsSent == 0)
							lastBatchEndChatsSent = System.currentTimeMillis();

						//Add the end chat request to the pending list (and create the list if needed)
						if (arrEndChats == null)
							arrEndChats = new ArrayList<String>();
						// Duplicate requests for the same target are collapsed into one entry.
						if (!arrEndChats.contains(args.target))
							arrEndChats.add(args.target);

						//Send out a summary response if appropriate
						if (!args.id.equals("0") && !args.id.equals("P0"))
							_manager.NotifySummaryPending(C.EVENT_DELIVERY_CONFIRMATION_SUCCESS, args.id);
					} else {
						// Group or zone traffic other than end-chat opens a tab, so it no longer
						// has an end-chat pending.
						preOnEventCreateTab(args);
						if (arrEndChats != null) {
							arrEndChats.remove(args.target);
							if (arrEndChats.size() == 0) {
								arrEndChats = null;
								lastBatchEndChatsSent = 0;
							}
						}
					}
				} else
					preOnEventCreateTab(args);
			}
		}
		else //No humans, so just go and deal with it
		{
			// Non-chat events (contact, zone, notice, system and advert codes) are applied with no
			// window lookup.
			boolean success = OnEvent(args.code, args.target, args.timestamp, args.value, args.cached);

			//Send out a summary response if appropriate
			if (!args.id.equals("0") && !args.id.equals("P0"))
				_manager.NotifySummaryPending(success ? C.EVENT_DELIVERY_CONFIRMATION_SUCCESS : C.EVENT_DELIVERY_CONFIRMATION_FAILURE, args.id);
		}

		//Check whether to send a batch of EndChat requests
		if (lastBatchEndChatsSent > 0 &&
			System.currentTimeMillis() - lastBatchEndChatsSent > 60000 &&
			arrEndChats != null) {
			//Generate a process to send the EndChat requests
			for (String target : arrEndChats) {
				// One process is created per target, each with its own argument map.
				HashMap<String, Object> procargs = new HashMap<String, Object>();
				procargs.put("trgt", target);
				app.process.AddProcess(C.MessageService, C.Message.EndChat, procargs);
			}

			//Reset the list etc.
			lastBatchEndChatsSent = 0;
			// After the flush, the list is set back to null, so the next end-chat request starts a
			// new batch and a new timer.
			arrEndChats = null;
		}
	}


	/**
	 * Processes every event for a given target.<br />
	 * Thread safe.
	 *
	 * @param cID -
	 */
	public void flushQueueForContact(final String cID) {
		//Retrieve the queued events for that target, and run each of them through ProcessEvent
		ArrayList<EventArgs> alEvents = app.cache.getQueuedEventsForTarget(cID, true);

		if (alEvents != null) {
			// ProcessEvent is synchronized per event, not for the whole loop, so new events can
			// interleave with the replay.
			for (EventArgs queued : alEvents)
				ProcessEvent(queued);
		}
	}


	/**
	 * Looks for the right chat window to perform the event on.
	 * If no Chat Window, a check is performed for a corresponding tab. Failing that, a new chat is
	 * created, and the event is queued for it.
	 *
	 * @param args - EventArgs, which gets broken down into component parts now.
	 * @return true if a chat window already exists for the target
	 **/
	private boolean preOnEventCreateTab(EventArgs args) {
		// Stays false unless the window is already open. In that case the caller's event is not
		// applied here at all.
		boolean success = false;

		char type = 'U';
		int contactID;

		try {
			contactID = Integer.parseInt(args.target);
		} catch (NumberFormatException e) {
			type = args.target.charAt(0);
			try {
				contactID = Integer.parseInt(args.target.substring(1));
			} catch (NumberFormatException f) {
				return false;
			}
		}
		Contact c = null;
		// items[2] is read as the group or zone name when a new Contact is built. A value with
		// fewer than three fields throws at that point.
		String[] items = args.value.toString().split(String.valueOf('\u001f'));
		switch (type) {
			case 'U':
				c = app.getContact(contactID, type);
				break;
			case 'C':
				c = new Contact();
				c.contactID = contactID;
				c.type = type;
				c.contactStatus = "A"; //Default for the contact's presence
				c.contactName = items[2];
				c.statusMessage = "";
				break;
			case 'Z':
				if (app.activitymanager != null && app.activitymanager.mainActivity != null)
					c = app.activitymanager.mainActivity.getZone(contactID);
				if (c == null)
				{
					//This event is a new Zone invite then
					c = new Contact();
					c.contactID = contactID;
					c.type = type;
					c.contactStatus = "A";
					c.contactName = items[2];
					c.statusMessage = "";
				}
				break;
		}
		if (c != null)
		{
			// With the window already open, nothing is queued, and the true result tells the
			// caller so.
			if (app.activitymanager.getChatWindow(contactID, type) != null)
				success = true;
			else {
				if (app.activitymanager.homeActivity != null && app.activitymanager.homeActivity.hasChatTab(type, contactID)) {
					//We have an open tab for this target, so queue the event for its window
					queueEventForWindow(args);
				} else {
					//Lastly, open up the relevant window
					final Contact contact = c;

					if (app.activitymanager.homeActivity != null) {
						app.activitymanager.homeActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// newChat is posted to the UI thread and runs after this method
								// returns. The event is queued immediately below, so it is already
								// in the cache when the window replays it.
								app.activitymanager.homeActivity.newChat(contact, false, false); //New session, but don't highlight, we don't know what's been queued yet
								app.activitymanager.homeActivity.addNotification(String.format(Locale.ENGLISH, "tab_%c%d", contact.type, contact.contactID), 1);
							}
						});
					}

					queueEventForWindow(args);
				}
			}
		}

		return success;
	}

	/**
	 * Applies one event. Returns true when it was handled, and the caller turns that into a "50"
	 * or "51" acknowledgement. Any exception thrown inside, such as a value with too few fields,
	 * ends up as false.
	 */
	public boolean OnEvent(String Code, String Target, Date Timestamp, Object Data, boolean wasCached) {
		try {
			// "CR": remove a contact. The contact list, the main screen and any open chat tab are
			// updated.
			if (Code.equals("CR")) {
				char type = 'U';
				int contactID;
				try {
					contactID = Integer.parseInt(Target);
				} catch (NumberFormatException e) {
					type = Target.charAt(0);
					try {
						contactID = Integer.parseInt(Target.substring(1));
					} catch (NumberFormatException f) {
						return false;
					}
				}

				Contact contact = app.getContact(contactID, type);
				if (app.alContacts != null && contact != null)
					app.removeContact(contact);
				if (app.activitymanager.contactsActivity != null)
					app.activitymanager.contactsActivity.refreshList(false);
				if (contact != null && app.activitymanager.mainActivity != null)
					app.activitymanager.mainActivity.onContactRemoved(contact);

				if (app.activitymanager.homeActivity != null && contact != null && app.activitymanager.homeActivity.hasChatTab(contact)) {
					app.activitymanager.homeActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The contact is looked up before removal, so it can still identify
							// the tab to close.
							app.activitymanager.homeActivity.closeChat(contact);
						}
					});
				}

				return true;
			} else if (Code.equals("ZR")) {
				// Zone targets always carry a type prefix, so the first character is skipped
				// without being checked.
				char type = 'Z';
				int contactID;
				try {
					contactID = Integer.parseInt(Target.substring(1));
				} catch (NumberFormatException e) {
					return false;
				}

				// A bare Contact with only ID and type is enough to identify the zone for removal.
				Contact c = new Contact();
				c.contactID = contactID;
				c.type = type;

				if (c != null && app.activitymanager.mainActivity != null)
					app.activitymanager.mainActivity.onZoneRemoved(c);

				if (app.activitymanager.homeActivity != null && c != null && app.activitymanager.homeActivity.hasChatTab(c)) {
					app.activitymanager.homeActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							app.activitymanager.homeActivity.closeChat(c);
						}
					});
				}

				return true;
			} else if (Code.equals("CA")) {
				String[] items = Data.toString().split(String.valueOf('\u001f'));
				// Fields are passed out of order (6 before 4 and 5). The last argument is true
				// only when the value has exactly 9 fields.
				app.addContact(items[0], items[1], items[2], items[6], items[4], items[5], items[7], items.length == 9);
				if (app.activitymanager.contactsActivity != null)
					app.activitymanager.contactsActivity.refreshList(true);

				return true;
			} else if (Code.equals("ZA")) { //new zone
				int contactID;
				try {
					contactID = Integer.parseInt(Target.substring(1));
				} catch (NumberFormatException e) {
					return false;
				}
				String[] items = Data.toString().split(String.valueOf('\u001f'));
				Contact c = new Contact();
				c.contactName = items[0];
				c.type = 'Z';
				c.contactID = contactID;
				c.statusMessage = items[2];
				// "NONE" marks a zone as having no presence state, unlike the "A" default used for
				// chat contacts.
				c.contactStatus = "NONE";

				try {
					// The icon field is optional. If it is missing, the exception is swallowed and
					// the icon stays unset.
					c.contactIconGUID = items[3].toUpperCase(Locale.ENGLISH);
				} catch (Exception e) {
				}

				if (c != null && app.activitymanager.mainActivity != null) {
					app.activitymanager.mainActivity.onZoneAdded(c);
					return true;
				} else
					return false;
			} else if (Code.equals("ZC")) { //zone unread update
				int contactID;
				try {
					contactID = Integer.parseInt(Target.substring(1));
				} catch (NumberFormatException e) {
					return false;
				}

				if (app.activitymanager.mainActivity != null) {
					// The value is the unread count itself. If it does not parse, the outer catch
					// returns false.
					app.activitymanager.mainActivity.onZoneUnreadUpdate(contactID, Integer.parseInt(Data.toString()));
					return true;
				} else
					return false;
			} else if (Code.equals("NU")) {
				char type = 'U';
				int contactID;
				try {
					contactID = Integer.parseInt(Target);
				} catch (NumberFormatException e) {
					type = Target.charAt(0);
					try {
						contactID = Integer.parseInt(Target.substring(1));
					} catch (NumberFormatException f) {
						return false; //Unparseable target, doesn't make sense to continue
					}
				}

				Contact contact = app.getContact(contactID, type);
				if (contact != null) {
					contact.contactName = (String) Data;
					PhoneContact pc = app.getPhoneContact(contact.contactNumber);
					if (pc != null) {
						contact.deviceID = pc.contactID;
						contact.deviceName = pc.contactName;
						if (app.preferences.getBoolean("deviceContactName", false) && contact.deviceName != null && !contact.deviceName.equals("")) {
							// If the device name already starts with the server name, it is shown
							// alone. Otherwise both are shown, e.g. "Sam Home (Sam)".
							if (contact.deviceName.startsWith(contact.contactName))
								contact.displayName = contact.deviceName;
							else
								contact.displayName = String.format(Locale.ENGLISH, "%s (%s)", contact.deviceName, contact.contactName); //Could do with internationalizing
						} else
							contact.displayName = contact.contactName;
					} else
						contact.displayName = contact.contactName;

					if (app.activitymanager.contactsActivity != null)
						app.activitymanager.contactsActivity.refreshList(false);
					if (app.activitymanager.mainActivity != null)
						app.activitymanager.mainActivity.updateGroups();

					//We might have the window for this person open
					//So here we must update any open chat windows with the new name
					final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);

					if (chat != null) {
						// The tab label is set to the raw server name, not to the display name
						// worked out above.
						app.activitymanager.homeActivity.updateTabName(String.format(Locale.ENGLISH,"tab_%c%d", type, contactID), (String) Data);
						app.activitymanager.homeActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								chat.updateStatus();
							}
						});
					}
				}
				return true;
			} else if (Code.equals("SU")) {
				char type = 'U';
				int contactID;
				try {
					contactID = Integer.parseInt(Target);
				} catch (NumberFormatException e) {
					type = Target.charAt(0);
					try {
						contactID = Integer.parseInt(Target.substring(1));
					} catch (NumberFormatException f) {
						return false; //Unparseable target, doesn't make sense to continue
					}
				}

				Contact contact = app.getContact(contactID, type);

				if (contact != null) {
					contact.statusMessage = (String) Data;
					if (app.activitymanager.contactsActivity != null)
						app.activitymanager.contactsActivity.refreshList(false);
					if (app.activitymanager.mainActivity != null)
						app.activitymanager.mainActivity.refreshList();

					//Check whether they are being chatted to at the moment,
					//and if true update the status panel to reflect the new news
					final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);
					if (chat != null && app.activitymanager.homeActivity != null) {
						app.activitymanager.homeActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								chat.updateStatus();
							}
						});
					}
				}
				return true;
			}
			//======================================================================
			/////////////////////// User Message Section  ///////////////////////////
			/////////////////////(User, Channel, Zone etc.)//////////////////////////
			//======================================================================
			else if (Code.matches("(U|X|Z)(M|P|L|U)")) {
				//Mark that there's been a user interaction
				app.idle.NotifyActivity();

				char type = 'U';
				int contactID;

				try {
					contactID = Integer.parseInt(Target);
				} catch (NumberFormatException e) {
					type = Target.charAt(0);
					try {
						contactID = Integer.parseInt(Target.substring(1));
					} catch (NumberFormatException f) {
						return false;
					} //Unparseable target, doesn't make sense to continue
				}
				// A limit of -1 keeps trailing empty fields, so fixed indexes stay valid when the
				// last fields are blank.
				String[] items = Data.toString().split(String.valueOf('\u001f'), -1);
				long msgID = 0;

				//======================================
				//Build a new Contact object to pass around now
				Contact c = null;
				switch (type) {
					case 'C': //Group
						c = new Contact();

						c.contactID = contactID;
						c.type = type;
						c.contactStatus = "A"; //Default for the contact's presence
						c.chanName = items[2]; //The group name
						c.contactName = items[3]; //The sender name in the group
						try {
							c.chanContactID = Integer.parseInt(items[4]);
						} catch (NumberFormatException ex) {
							c.chanContactID = 0;
						}
						// Only plain group messages ("XM") carry an icon in field 5. Other group
						// codes leave the icon empty.
						c.contactIconGUID = Code.equals("XM") ? items[5].toUpperCase(Locale.ENGLISH) : ""; //icon GUID

						//Set the message ID - but only if it exists
						try {
							msgID = Long.parseLong(items[1]); //The msgID
						} catch (NumberFormatException e) {
							try {
								// Message IDs may carry a one-character prefix, e.g. "P1234" gives
								// 1234. If neither form parses, the ID is 0.
								msgID = Long.parseLong(items[1].substring(1)); //Strip out the first character first
							} catch (Exception f) {
								msgID = 0;
							}
						}
						break;
					case 'U': //One-to-one chat
						// getContact may return null here, and the next line then throws. The
						// outer catch turns that into false.
						c = app.getContact(contactID, type);
						c.lastSeen = Timestamp.getTime();

						//Set the message ID - but only if it exists
						try {
							msgID = Long.parseLong(items[0]); //The msgID
						} catch (NumberFormatException e) {
							try {
								msgID = Long.parseLong(items[0].substring(1)); //Strip out the first character first
							} catch (Exception f) {
								msgID = 0;
							}
						}
						break;
					case 'Z': //Zone
						c = new Contact();
						c.contactID = contactID;
						c.type = type;
						c.contactStatus = "A"; //Default for the contact's presence

						// A zone block with a single field carries no sender details, so the
						// contact is left with only ID, type and status.
						if (items.length > 1) { //Ignore an empty block
							c.chanName = items[2];
							c.contactName = items[3];
							try {
								c.chanContactID = Integer.parseInt(items[4]);
							} catch (NumberFormatException ex) {
								c.chanContactID = 0;
							}
							c.contactIconGUID = Code.equals("ZM") ? items[6].toUpperCase(Locale.ENGLISH) : "";

							//Set the message ID - but only if it exists
							try {
								msgID = Long.parseLong(items[1]); //The msgID
							} catch (NumberFormatException e) {
								try {
									msgID = Long.parseLong(items[1].substring(1)); //Strip out the first character first
								} catch (Exception f) {
									msgID = 0;
								}
							}
						}
						break;
				}
				final Contact contact = c;

				if (app.activitymanager.homeActivity == null)
					return false;


				if (contact == null)
					return false;

				//======================================
				//Get the ChatWindow object
				final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);

				if (chat == null) {
					return false;
				}
				//======================================
				//Generate the message type (msg, pcs, params etc.)
				int msgType = 0; //Message
				if (Code.endsWith("L"))
					msgType = 2; //Parameters
				else if (Code.endsWith("P"))
					msgType = 1; //Multiple messages (ie. a PCS)
				else if (Code.endsWith("U"))
					msgType = 3; //Unknown/unsupported message format!

				//======================================
				// Okay, now the message itself
				final String fMessage;
				String strMessage = "";

				if (Code.equals("UM")) {
					// Field layout differs by origin: the message text is at index 1 for users, 6
					// for groups and 7 for zones.
					strMessage = items[1]; //Just the message
				} else if (Code.equals("XM")) {
					strMessage = items[6]; //Just the message
				} else if (Code.equals("ZM")) {
					strMessage = items[7]; //Just the message
				} else {
					//Pack the message fields back into a single string to pass around
					if (Code.equals("UP"))
						strMessage = String.format(Locale.ENGLISH, "%s%c%s%c%s%c%s", items[1].toUpperCase(Locale.ENGLISH), '\u001f', items[3], '\u001f', items[4], '\u001f', items[2]);
					else if (Code.equals("XP")) {
						strMessage = String.format(Locale.ENGLISH, "%s%c%s%c%s%c%s", items[5].toUpperCase(Locale.ENGLISH), '\u001f', items[7], '\u001f', items[8], '\u001f', items[6]);
					} else if (Code.equals("ZP")) {
						strMessage = String.format(Locale.ENGLISH, "%s%c%s%c%s%c%s", items[6].toUpperCase(Locale.ENGLISH), '\u001f', items[8], '\u001f', items[9], '\u001f', items[7]);
					} else if (Code.equals("UL")) //Params
					{
						strMessage = String.format(Locale.ENGLISH, "%s%c%s%c%s", items[1], '\u001f', items[2], '\u001f', items[3]);
					} else if (Code.equals("XL")) //Params
					{
						strMessage = String.format(Locale.ENGLISH, "%s%c%s%c%s", items[5], '\u001f', items[6], '\u001f', items[7]);
					} else if (Code.equals("ZL")) //Params
					{
						strMessage = String.format(Locale.ENGLISH, "%s%c%s%c%s", items[6], '\u001f', items[7], '\u001f', items[8]);
					} else if (Code.equals("UU")) {
						//Attempt to beat Unknown bodies into submission XD
						strMessage = String.format(Locale.ENGLISH, "%s%c%s", items[1], '\u001f', items[2]);
					} else if (Code.equals("XU")) {
						//Attempt to beat Unknown bodies into submission XD
						strMessage = String.format(Locale.ENGLISH, "%s%c%s", items[5], '\u001f', items[6]);
					} else if (Code.equals("ZU")) {
						//Attempt to beat Unknown bodies into submission XD
						strMessage = String.format(Locale.ENGLISH, "%s%c%s", items[6], '\u001f', items[7]);
					}
				}
				fMessage = strMessage;
				//======================================
				//Quick check to see if the message's already been processed
				boolean bSent = false;
				if (Code.startsWith("Z"))
				{
					//Only check the sent flag if the block has enough fields
					if (items.length > 5)
						bSent = items[5].equals("S");
				}
				// For users and groups, a message that matches the last stored history item is not
				// shown again. If it was already read, a notification is queued instead. Zones are
				// never checked this way.
				if ((type != 'Z' && app.cache.isLastMessageHistoryItem(contactID,type,new HistoryMessage(bSent, Timestamp.getTime(), 0, fMessage, msgID, msgType, null, contact.contactName, null)))) {
					if (msgID > 0 && app.cache.getTimeReadOfMessage(msgID) > 0)
						app.process.AddNotification(C.SUMMARYEVENT_MESSAGE_READ_SEND,String.valueOf(msgID));
				} else {
					final long fMsgID = msgID;
					final int fMsgType = msgType;
					final boolean fSent = bSent;
					chat.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (fSent)
								chat.handlerMessageSent(fMessage, fMsgType, Timestamp.getTime(), contact.type == 'Z');
							else
								chat.handlerMessageReceived(contact, fMessage, Timestamp.getTime(), fMsgID, fMsgType);
						}
					});
				}

				chat.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The tab is highlighted even when the message was a duplicate and was not
						// shown.
						app.activitymanager.homeActivity.highlightTab(String.format(Locale.ENGLISH,"tab_%c%d", contact.type, contact.contactID), false, false);
					}
				});

				// Replayed cached events add no tab badge. queueEventForWindow already counted
				// them when they were stored.
				if (wasCached == false) {
					chat.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (app.activitymanager.homeActivity.isTabActive(String.format(Locale.ENGLISH, "tab_%c%d", contact.type, contact.contactID)) == false)
								app.activitymanager.homeActivity.addNotification(String.format(Locale.ENGLISH, "tab_%c%d", contact.type, contact.contactID), 1);
						}
					});
				}
				return true;
			} else if (Code.equals("UN")) {
				char type = 'U';
				int contactID;

				try {
					contactID = Integer.parseInt(Target);
				} catch (NumberFormatException e) {
					type = Target.charAt(0);
					try {
						contactID = Integer.parseInt(Target.substring(1));
					} catch (NumberFormatException f) {
						return false;
					} //Unparseable target, doesn't make sense to continue
				}

				final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);
				if (chat == null)
					return false;

				if (app.activitymanager.homeActivity == null)
					return false;

				chat.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						chat.handlerNudge();
						app.activitymanager.homeActivity.highlightTab(String.format(Locale.ENGLISH,"tab_%c%d", chat.contact.type, chat.contact.contactID), true, false);
					}

				});

				if (wasCached == false) {
					chat.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (app.activitymanager.homeActivity.isTabActive(String.format(Locale.ENGLISH,"tab_%c%d", chat.contact.type, chat.contact.contactID)) == false)
								app.activitymanager.homeActivity.addNotification(String.format(Locale.ENGLISH,"tab_%c%d", chat.contact.type, chat.contact.contactID), 1);
						}
					});
				}
				return true;
			}

			//======================================================================
			///////////////////// User Information Section  /////////////////////////
			//======================================================================
			else if (Code.matches("US|XS|ZS")) {
				char type = 'U';
				int contactID;
				try {
					contactID = Integer.parseInt(Target);
				} catch (NumberFormatException e) {
					type = Target.charAt(0);
					try {
						contactID = Integer.parseInt(Target.substring(1));
					} catch (NumberFormatException f) {
						return false;
					} //Unparseable target, doesn't make sense to continue
				}
				String[] items = Data.toString().split(String.valueOf('\u001f'));
				final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);

				if (chat != null) {
                    chat.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A single-field value is plain information text. Otherwise fields 3,
                            // 1 and 2 are passed in that order.
                            if (items.length == 1) chat.handlerInformation(items[0]);
                            else
                                chat.handlerInformation(items[3], items[1], items[2]);
                        }
                    });
				}
				return true;
			}

			//===================================================================
			///////////////////// notice Section  ///////////////////////////////
			//===================================================================
			else if (Code.matches("NP|NS|NI|ST")) {
				if (app.activitymanager.mainActivity == null)
					return false;

				//Convert event to a format that the mainscreen wants
				Contact c = new Contact();
				c.lastSeen = Timestamp.getTime();
				// The notice code is stored in contactStatus, so the main screen can tell notice
				// kinds apart.
				c.contactStatus = Code;
				c.statusMessage = (String) Data;

				if (Code.equals("ST")) {
					c.contactName = String.format(Locale.ENGLISH,"%s %s", app.getString(R.string.tip), Target);
				} else if (Code.equals("NP")) {
					//Support Center Response!
					int counter = Integer.parseInt(app.preferences.getString("supportResponses", "0"));
					app.preferenceSetString("supportResponses", String.valueOf(++counter));
					c.contactName = String.format((counter == 1 ? app.getString(R.string.support1) : app.getString(R.string.support2)), counter);
				} else if (Code.equals("NS")) {
					c.contactName = Target;
					//Encode the notice fields and the target in the message field of the Contact object
					String[] items = ((String) Data).split(String.valueOf('\u001f'));
					// The notice is padded to four separated fields with the target last. For
					// example, a two-field notice "a␟b" becomes "a␟b␟␟target". A notice with more
					// than three fields is dropped but still reported as handled.
					switch (items.length) {
						case 3:
							c.statusMessage = String.format(Locale.ENGLISH,"%s%c%s", Data, '\u001f', Target);
							break;
						case 2:
							c.statusMessage = String.format(Locale.ENGLISH,"%s%c%c%s", Data, '\u001f', '\u001f', Target);
							break;
						case 1:
							c.statusMessage = String.format(Locale.ENGLISH,"%s%c%c%c%s", Data, '\u001f', '\u001f', '\u001f', Target);
							break;
						default:
							return true; //Broken notice...
					}
				} else {
					c.contactName = String.format(Locale.ENGLISH,"%s %s", app.getString(R.string.notice), Target);
				}

				if (app.activitymanager.mainActivity != null)
					app.activitymanager.mainActivity.addNotification(c);
				if (app.activitymanager.homeActivity != null) {
					app.activitymanager.homeActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							app.activitymanager.homeActivity.highlightTab("tab_Home", false, false);
							if (app.activitymanager.homeActivity.isTabActive("tab_Home") == false)
								app.activitymanager.homeActivity.addNotification("tab_Home", 1);
						}
					});
				}
				return true;
			}
			//======================================================================
			/////////////////////// System Dialog Section  //////////////////////////
			//======================================================================
			else if (Code.matches("SD|SI")) {
				if (app.activitymanager.homeActivity != null) {
					app.activitymanager.homeActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							app.activitymanager.homeActivity.addSystemDialog(Code, Data.toString());
						}
					});
				} else
					return false;

				return true;
			}
			//======================================================================
			///////////////////// System Buttons (Messaging) Section  ///////////////
			//======================================================================
			else if (Code.equals("SB")) {
				char type = 'U';
				int contactID;
				try {
					contactID = Integer.parseInt(Target);
				} catch (NumberFormatException e) {
					type = Target.charAt(0);
					try {
						contactID = Integer.parseInt(Target.substring(1));
					} catch (NumberFormatException f) {
						return false;
					} //Unparseable target, doesn't make sense to continue
				}

				final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);
				if (chat != null) {
					final String[] items = Data.toString().split(String.valueOf('\u001f'));
					chat.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The button value is repacked as field 1, field 0, then the event
							// code.
							chat.handlerButton(String.format(Locale.ENGLISH,"%s%c%s%c%s", items[1], '\u001f', items[0], '\u001f', Code));
						}
					});
				}
				return true;
			}
			//======================================================================
			///////////////////// System Remove Message Section  ////////////////////
			//======================================================================
			else if (Code.equals("SR")) {
				char type = 'U';
				int contactID;
				try {
					contactID = Integer.parseInt(Target);
				} catch (NumberFormatException e) {
					type = Target.charAt(0);
					try {
						contactID = Integer.parseInt(Target.substring(1));
					} catch (NumberFormatException f) {
						return false;
					} //Unparseable target, doesn't make sense to continue
				}

				final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);
				if (chat != null) {
					chat.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chat.handlerRemoveMessage(Data.toString());
						}
					});
				}
				return true;
			}
			//======================================================================
			/////////////////////// InfoCard Cache Breaker Section  /////////////////
			//======================================================================
			else if (Code.equals("SC")) {
				if (app.cache != null)
					app.cache.clearCache(Target);
				return true;
			}
			//======================================================================
			/////////////////////////// Advertisement Section  ///////////////////////
			//======================================================================
			else if (Code.equals("AD") || Code.equals("AP")) {
				//Nothing to do here.
				return true;
			} else if (Code.equals("AI")) {
				// Only an advert screen in the foreground showing the same advert ID reloads its
				// image. Otherwise the event is simply accepted.
				if (app.activitymanager.currentActivity.getClass().equals(Advert.class)) {
					Advert ad = (Advert) app.activitymanager.currentActivity;
					if (ad != null && ad.getAdvertID().equals(Target)) {
						ad.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ad.reloadImage((String) Data);
							}
						});
					}
				}
				return true;
			} else if (Code.equals("AX")) {
				app.depleteAdvert(Target);
				return true;
			}

			//======================================================================
			/////////////////////////// Zone Section  ///////////////////////////////
			//======================================================================
			else if (Code.equals("ZI")) {
				try {
					// "ZI" adds to the running invite total. A value that does not parse leaves
					// the total unchanged, but the main screen is still told.
					app.iZoneInvites += Integer.parseInt((String) Data);
				} catch (NumberFormatException e) {
				}
				if (app != null && app.activitymanager != null && app.activitymanager.mainActivity != null)
					app.activitymanager.mainActivity.onZoneInvited(app.iZoneInvites);
				return true;
			}

			//======================================================================
			/////////////////////// User Presence Change Section  ///////////////////
			//======================================================================
			else if (Code.equals("CP")) {
				// Presence events reuse the summary path: "O" maps to 151 and any other value maps
				// to 150.
				ProcessSummary(((String) Data).equals("O") ? C.SUMMARYEVENT_PRESENCE_OFFLINE : C.SUMMARYEVENT_PRESENCE_ONLINE, Target);
				return true;
			}

			//======================================================================
			/////////////////////// Clear Chat Section  /////////////////////////////
			//======================================================================
			else if (Code.equals("ZX")) {
				char contactType = Target.charAt(0);
				int parsedID;
				try {
					parsedID = Integer.parseInt(Target.substring(1));
				} catch (NumberFormatException e) {
					return false;
				}

				final int contactID = parsedID;
				final ChatWindow chat = app.activitymanager.getChatWindow(contactID, contactType);

				if (chat == null)
					return false;
				chat.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						chat.menuClearChatWindow();
					}
				});

				return true;
			}

			//======================================================================
			/////////////////////// Clear Chat Section  /////////////////////////////
			//======================================================================
			else if (Code.equals("ZF")) {
				char contactType = Target.charAt(0);
				int parsedID;
				try {
					parsedID = Integer.parseInt(Target.substring(1));
				} catch (NumberFormatException e) {
					return false;
				}

				final int contactID = parsedID;
				final ChatWindow chat = app.activitymanager.getChatWindow(contactID, contactType);

				if (chat == null)
					return false;
				chat.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Like "ZX", but the chat is restarted after it is cleared.
						chat.menuClearChatWindow();
						chat.startChat();
					}
				});

				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

    @Override
    public void OnCommand(int CommandCode)
    {
    }

	@Override
	public void OnSummaryEvent(EventSummaryArgs args) {
		///Tokenize by the semicolon
		String[] ids = args.Values.toString().split(";");
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].length() > 0)
				ProcessSummary(args.SummaryType, ids[i]);
		}
	}


	/**
	 * Process the acknowledge summary
	 *
	 * @param SummaryType - The summary type code
	 * @param Value - A single target, optionally followed by '-' and a message ID
	 */
	public void ProcessSummary(int SummaryType, String Value) {
		char type = 'U';

		int index = Value.indexOf("-");
		// The target is the text before the first '-', or the whole value if there is none. For
		// example, "C42-1234" gives cID "C42".
		String cID = Value.substring(0, index > -1 ? Value.indexOf("-") : Value.length());
		int contactID;

		try {
			contactID = Integer.parseInt(cID);
		} catch (NumberFormatException e) {
			type = cID.charAt(0);
			try {
				contactID = Integer.parseInt(cID.substring(1));
			} catch (NumberFormatException f) {
				return;
			}
		}

		switch (SummaryType) {
			case C.SUMMARYEVENT_MESSAGE_READ_RCVD: //MarkRead
				// A read receipt needs a message ID after the '-'. An ID that is missing, does not
				// parse or is not positive is ignored.
				if (index > -1) {
					index++;
					long msgID = 0;
					try {
						msgID = Long.parseLong(Value.substring(index, Value.length()));
					} catch (NumberFormatException e) {
					}
					if (msgID > 0) {
						if (app != null && app.cache != null)
							app.cache.markMessageRead(contactID, type, msgID, true);
						if (app != null && app.activitymanager != null) {
							final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);
							if (chat != null)
								chat.setMessageRead(msgID);
						}
					}
				}
				break;
			
			case C.SUMMARYEVENT_PRESENCE_OFFLINE: //Presence change to "O"
			case C.SUMMARYEVENT_PRESENCE_ONLINE: //Presence change to "A"
				Contact contact = app.getContact(contactID, type);
				if (contact != null) {
					String oldStatus = contact.contactStatus, newStatus = SummaryType == C.SUMMARYEVENT_PRESENCE_OFFLINE ? "O" : "A";
					
					// Only a change to "A" (150) updates lastSeen. A change to "O" leaves it as it
					// was.
					if (SummaryType == C.SUMMARYEVENT_PRESENCE_ONLINE)
						contact.lastSeen = System.currentTimeMillis();
					contact.contactStatus = newStatus;
					
					// The previous status is read before the new one is set, so that both can be
					// passed on here.
					app.updateContactPresence(contact, oldStatus, newStatus);
					
					if (app.activitymanager.contactsActivity != null)
						app.activitymanager.contactsActivity.refreshList(true);
					if (app.activitymanager.mainActivity != null)
						app.activitymanager.mainActivity.refreshList();
					final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);
					if (chat != null && app.activitymanager.homeActivity != null) {
						app.activitymanager.homeActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								chat.updatePresence();
							}
						});
					}
				}
				break;
			
			case C.SUMMARYEVENT_TYPING: //Typing
				// Typing indicators are dropped while the app is locked or in the background. They
				// are not queued.
				if (!app.isBackground && !app.isLocked && app != null && app.activitymanager != null) {
					final ChatWindow chat = app.activitymanager.getChatWindow(contactID, type);
					if (chat != null)
						chat.notifyTyping();
				}
				break;
		}
	}


	/**
	 * Queues an incoming event for a ChatWindow.<br />
	 * Thread safe.
	 * @param args -
	 */
	private void queueEventForWindow(EventArgs args) {
		int contactID = 0;
		char contactType = 'U';
		try {
			contactID = Integer.parseInt(args.target);
		} catch (NumberFormatException e) {
			contactType = args.target.charAt(0);
			try {
				contactID = Integer.parseInt(args.target.substring(1));
			} catch (NumberFormatException f) {
				return; // Unparseable target, doesn't make sense to continue
			}
		}
		// The target is normalised so a bare ID and its prefixed form share one cache key, e.g.
		// "17" becomes "U17".
		String target = String.format(Locale.ENGLISH, "%c%d", contactType, contactID);

		// A queueEvent result above 0 counts as stored. Otherwise the event is acknowledged with
		// "51".
		boolean success = (app.cache.queueEvent(args.id, args.code, target, args.timestamp.getTime(), args.value.toString()) > 0);

		//Send out a summary response if appropriate ("51" if the event could not be queued)
		if (!args.id.equals("0") && !args.id.equals("P0"))
			_manager.NotifySummaryPending(success ? C.EVENT_DELIVERY_CONFIRMATION_SUCCESS : C.EVENT_DELIVERY_CONFIRMATION_FAILURE, args.id);

		//Add a notification bubble to the tab
		int counter = app.cache.getQueuedEventCount(target);
			//Just make sure that we aren't the visible tab already
		if (app.activitymanager != null && app.activitymanager.homeActivity != null)
			if (app.activitymanager.homeActivity.isTabActive(String.format(Locale.ENGLISH,"tab_%s", target)) == false)
				app.activitymanager.homeActivity.setNotification(String.format(Locale.ENGLISH,"tab_%s", target), counter);
	}
}
