package im.zing.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.data.HistoryMessage;
import im.zing.system.Bitshift;
import im.zing.utils.Handset;
import im.zing.utils.Logger;
import im.zing.utils.Theme;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChatWindow extends cActivity
{
    private int historicIndex;

    private LinearLayout body;
    private LinearLayout bodyBackground;

    public Contact contact;

    private boolean hasLoadedHistory;

    private ArrayList<HistoryMessage> messageCache;

    private ConcurrentLinkedQueue<Long> clqReadMessages;

    private InputMethodManager imm;

    private EditText textEdit;

    private View.OnTouchListener touchListener;
    
    /**
     * Shows an incoming line and hands storage, read tracking and display checks to background
     * threads. It is synchronized so concurrent deliveries append lines one at a time.
     */
    public synchronized void handlerMessageReceived(final Contact c, final String message, final long date, final long msgID, final int msgType)
    {
        stopTypingNotification();

        checkHeader(c.contactName, date);

        // For any chat that is not one-to-one, each message also carries the channel name and the
        // sender's current name and icon, so the local copies are refreshed here.
        if (contact.type != 'U')
        {
            contact.chanName = c.chanName;

            Contact cTmp = contact.getChanContact(c.chanContactID);
            if (cTmp != null)
            {
                cTmp.contactName = c.contactName;
                cTmp.contactIconGUID = c.contactIconGUID;
            }

            updateChannelHeading(c.chanName, null);
        }

        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final View v = generateChatLine(c, message, msgType, false);

        v.setTag(R.string.datetimeformat, Long.valueOf(date));
        v.setTag("RECEIVED");
        v.setTag(R.id.message, String.valueOf(msgID));

        // The message counts as read when this chat is the visible activity
        boolean bRead = false;
        // A message counts as read when this window is the current activity, or when the home
        // activity is current and has this chat as its visible tab.
        if (app.activitymanager.currentActivity.equals(this) || (app.activitymanager.currentActivity.equals(app.activitymanager.homeActivity) && app.activitymanager.homeActivity.getCurrentActivity().equals(this)))
            bRead = true;

        // Type 4 lines are neither written to history nor queued for read receipts.
        if (msgType != 4)
        {
            final boolean fRead = bRead;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (contact.type)
                    {
                        case 'C':
                            app.cache.addMessageHistory(contact.contactID, contact.type, new HistoryMessage(false, date, 0, message, msgID, msgType, c.chanName, c.contactName, c.contactIconGUID), false);
                            break;
                        case 'U':
                            HistoryMessage hm = new HistoryMessage(false, date, 0, message, msgID, msgType);
                            // Until history has loaded, new messages are held in messageCache
                            // instead of the cache, so they don't land ahead of older history.
                            // Read ones are stamped with the current time.
                            if (hasLoadedHistory)
                            {
                                // The same message can arrive again, so it is only stored when it
                                // is not already the last history item.
                                if (!app.cache.isLastMessageHistoryItem(contact.contactID, contact.type, hm))
                                    app.cache.addMessageHistory(contact.contactID, contact.type, hm, false);
                                if (fRead)
                                    app.cache.markMessageRead(contact.contactID, contact.type, msgID, false);
                            }
                            else
                            {
                                if (messageCache == null)
                                    messageCache = new ArrayList<HistoryMessage>();
                                if (fRead)
                                    hm.timeread = System.currentTimeMillis();
                                messageCache.add(hm);
                            }
                            break;
                    }

                    // For text messages the displayed text is compared by length with the received
                    // text and with the cached copy. On a mismatch the text is set again on the UI
                    // thread and the event is logged.
                    if (msgType == 0)
                    {
                        final TextView viewLineItem = (TextView)v.findViewById(R.id.text);
                        byte[] arr = viewLineItem.getText().toString().getBytes();
                        Logger.log(this, "chat", 1, String.format("(%d) %s", msgID, Bitshift.bytesToHex(arr)));
                        HistoryMessage msg = app.cache.getMessageHistory(contact.contactID, contact.type, date);
                        if (viewLineItem.getText().toString().length() != message.length() || (msg != null && viewLineItem.getText().toString().length() != msg.message.length()))
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    viewLineItem.setText(message);
                                }
                            });
                            Logger.log(this, "chat", 1, String.format("Blank message displayed: (%d) %s", msgID, message));
                        }
                    }
                    // Read ids are queued and sent at once. Unread ids are queued further below
                    // without a flush.
                    if (fRead)
                    {
                        clqReadMessages.add(msgID);
                        flushReadReceipts();
                    }
                }
            }).start();
        }
        body.addView(v, styleLineItem);
        body.setOnTouchListener(touchListener);
        // Only positive ids can be acknowledged, and type 4 lines never are.
        if (!bRead)
        {
            if (msgID > 0 && msgType != 4)
                clqReadMessages.add(msgID);
        }
        resetScrollPosition(0);

        if ((contact.type == 'U') && (app.activitymanager.mainActivity != null))
            app.activitymanager.mainActivity.onRecentAdded(contact);

        // After 500 ms the display check is repeated against the laid-out line, found by its msgID
        // tag.
        if (msgType == 0)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try { Thread.sleep(500); } catch (InterruptedException e) { Logger.log(this, "chat", 1, String.format("Interrupted Exception: %s", e.getMessage())); }
                    int p = body.getChildCount();
                    int q = 0;
                    // Only the last ten children are searched. With 25 children, indices 24 down
                    // to 15 are checked.
                    if (p > 9)
                        q = p - 10;
                    for (int i = p; i > q; i--)
                    {
                        if (body.getChildAt(i - 1).getTag(R.id.message) == null)
                            continue;
                        if (!body.getChildAt(i - 1).getTag(R.id.message).toString().equals(String.valueOf(msgID)))
                            continue;

                        final TextView viewLineItem = (TextView)body.getChildAt(i - 1).findViewById(R.id.text);
                        byte[] arr = viewLineItem.getText().toString().getBytes();
                        Logger.log(this, "chat", 1, String.format("(%d) %s", msgID, Bitshift.bytesToHex(arr)));
                        if (viewLineItem.getText().toString().length() != message.length())
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    viewLineItem.setText(message);
                                }
                            });
                            Logger.log(this, "chat", 1, String.format("Blank message displayed: (%d) %s", msgID, message));
                        }
                        break;
                    }
                }
            }).start();
        }
    }

    /**
     * Posts the sent line on the UI thread. A faked send then goes straight to notification state
     * 4, since no server reply will follow.
     */
    public void handlerMessageSent(final String message, final int msgType, final long ts, final boolean faked)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                handlerMessageSent(message, msgType, ts);
                if (faked)
                    updateNotification(null, ts, 4);
            }
        });
    }

    public void handlerMessageSent(String message, int msgType, long ts)
    {
        checkHeader(getString(R.string.you), ts);

        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        View v = generateChatLine(new Contact(), message, msgType, true);

        // The untyped ts tag is what the send response uses, via findViewWithTag, to attach the
        // server id.
        v.setTag(ts);
        v.setTag(R.string.datetimeformat, Long.valueOf(ts));

        body.addView(v, styleLineItem);
        body.setOnTouchListener(touchListener);
        updateNotification(v, ts, 0);
        resetScrollPosition(50);

        if ((contact.type == 'U') && (app.activitymanager.mainActivity != null))
            app.activitymanager.mainActivity.onRecentAdded(contact);
    }

    /**
     * A message already among the last ten lines is ignored, so replayed history does not
     * duplicate it.
     */
    public void handlerHistoricReceived(Contact c, String message, long date, long msgID, int msgType)
    {
        int p = body.getChildCount();
        int q = 0;
        if (p > 9)
            q = p - 10;
        for (int i = p; i > q; i--)
        {
            if (body.getChildAt(i - 1).getTag(R.id.message) == null)
                continue;
            if (body.getChildAt(i - 1).getTag(R.id.message).toString().equals(String.valueOf(msgID)))
                return;
        }

        // Weight 1 applies only to received historic lines.
        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        checkHistoricHeader(c.contactName, date, false);

        View v = generateChatLine(c, message, msgType, false);

        v.setTag(R.string.datetimeformat, Long.valueOf(date));
        v.setTag("RECEIVED");
        v.setTag(R.id.message, String.valueOf(msgID));

        // Historic lines are inserted at the running historic index. If that index is out of
        // range, the line is dropped and the index is stepped back so later inserts can fit.
        int index = getHistoricIndex();
        try
        {
            bodyBackground.addView(v, index, styleLineItem);
        }
        catch (IndexOutOfBoundsException e)
        {
            historicIndex -= 1;
        }
    }

    public void handlerHistoricSent(String message, long date, long read, long msgID, int msgType, boolean bAddToLocalCache)
    {
        final LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        checkHistoricHeader(getString(R.string.you), date, bAddToLocalCache);

        final View v = generateChatLine(new Contact(), message, msgType, true);

        v.setTag(Long.valueOf(date));
        v.setTag(R.string.datetimeformat, Long.valueOf(date));
        v.setTag(R.id.message, String.valueOf(msgID));

        // The icon shows read, sent, or error; a non-positive msgID means the server never
        // assigned an id. The tag records the same state as 2, 1 or 3.
        ImageView imgNotif = (ImageView)v.findViewById(R.id.notification);
        if (imgNotif != null)
        {
            if (contact.type == 'U')
                imgNotif.setImageResource((read > 0 ? R.drawable.msg_read : (msgID > 0 ? R.drawable.msg_sent : R.drawable.msg_error)));
            else
                imgNotif.setVisibility(View.GONE);
            imgNotif.setTag(Integer.valueOf(read > 0 ? 2 : (msgID > 0 ? 1 : 3)));
        }

        // With bAddToLocalCache the line goes into body on the UI thread. Otherwise it goes into
        // bodyBackground on the calling thread.
        if (bAddToLocalCache)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    body.addView(v, getHistoricIndex(), styleLineItem);
                }
            });
        }
        else
        {
            int index = getHistoricIndex();
            try
            {
                bodyBackground.addView(v, index, styleLineItem);
            }
            catch (IndexOutOfBoundsException e)
            {
                historicIndex -= 1;
            }
        }
    }

    public void handlerNudge()
    {
        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        styleLineItem.gravity = Gravity.CENTER;
        styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), 0, (int)getResources().getDimension(R.dimen.chat_paddingright), (int)getResources().getDimension(R.dimen.chat_paddingbottom));

        TextView viewNudgeItem = new TextView(this, null, R.attr.chatLineNudge);
        viewNudgeItem.setText(String.format(getString(R.string.nudgeReceived), (contact.displayName == null ? contact.contactName : contact.displayName)));
        viewNudgeItem.setOnTouchListener(touchListener);

        body.addView(viewNudgeItem, styleLineItem);

        // run() is called directly, so the three 300 ms buzzes and their gaps block the caller for
        // about 900 ms, and the scroll only happens afterwards.
        new Runnable()
        {
            @Override
            public void run()
            {
                Handset.vibrateIgnoreLast(app, 300);
                try { Thread.sleep(300); } catch (InterruptedException e) {}
                Handset.vibrateIgnoreLast(app, 300);
                try { Thread.sleep(300); } catch (InterruptedException e) {}
                Handset.vibrateIgnoreLast(app, 300);
            }
        }.run();
        resetScrollPosition(0);
    }

    public void handlerInformation(String message)
    {
        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the first child gets a top margin. Later lines sit flush with the one above.
        styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), ((this.body.getChildCount() > 0) ? 0 : (int)getResources().getDimension(R.dimen.chat_paddingbottom)), (int)getResources().getDimension(R.dimen.chat_paddingright), (int)getResources().getDimension(R.dimen.chat_paddingbottom));

        TextView viewInfoItem = new TextView(this, null, R.attr.chatLineInfo);
        viewInfoItem.setText(message);
        viewInfoItem.setOnTouchListener(touchListener);

        body.addView(viewInfoItem, styleLineItem);

        Handset.vibrate(app, 300);
        resetScrollPosition(0);
    }

    public void handlerInformation(String message, String IDs, String tabName)
    {
        LinearLayout.LayoutParams styleLineItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        styleLineItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), ((this.body.getChildCount() > 0) ? 0 : (int)getResources().getDimension(R.dimen.chat_paddingbottom)), (int)getResources().getDimension(R.dimen.chat_paddingright), (int)getResources().getDimension(R.dimen.chat_paddingbottom));

        // The tab key combines the chat type and id, so type 'C' with id 42 gives "tab_C42".
        if (tabName != null && tabName.length() > 0)
            app.activitymanager.homeActivity.updateTabName(String.format("tab_%c%d", contact.type, contact.contactID), tabName);

        TextView viewInfoItem = new TextView(this, null, R.attr.chatLineInfo);
        viewInfoItem.setText(message);
        viewInfoItem.setOnTouchListener(touchListener);
        viewInfoItem.setTag(R.string.inThisConversation, "");

        body.addView(viewInfoItem, styleLineItem);

        // For 'C' chats, IDs is a semicolon-separated list of user ids that replaces the member
        // list. A non-numeric entry throws NumberFormatException, and an unknown id gets a
        // placeholder Contact holding only that id.
        switch ((int)contact.type)
        {
            case 'C':
                TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
                splitter.setString(IDs);
                if (contact.contacts != null)
                    contact.contacts.clear();
                else
                    contact.contacts = new ArrayList<Contact>();

                // The splitter is its own iterator, so repeated iterator() calls walk one
                // sequence.
                while (splitter.iterator().hasNext())
                {
                    int i = Integer.parseInt(splitter.iterator().next());
                    Contact c = app.getContact(i, 'U');
                    if (c == null)
                    {
                        c = new Contact();
                        c.contactID = i;
                    }
                    contact.contacts.add(c);
                }
                updateChannelHeading(null, String.format(getString(R.string.inThisConversation), contact.contacts.size()));
                break;
        }
        resetScrollPosition(0);
    }

    public void handlerButton(String message)
    {
        // Fields are split on char 31 and items[1] holds the id. If it doesn't parse, one leading
        // character is dropped, so "C123" gives 123. If there is no second field,
        // ArrayIndexOutOfBoundsException is thrown. Unparseable ids drop the button.
        String[] items = message.split(String.valueOf((char)31));

        long pID;
        try
        {
            pID = Long.parseLong(items[1]);
        }
        catch (NumberFormatException e)
        {
            try
            {
                pID = Long.parseLong(items[1].substring(1));
            }
            catch (NumberFormatException f)
            {
                return;
            }
        }
        handlerMessageReceived(contact, message, System.currentTimeMillis(), pID, 4);
    }

    /**
     * Accepts a plain numeric id or one with a single leading character. The whole body is
     * searched from newest to oldest, and only the first match is removed.
     */
    public void handlerRemoveMessage(String mID)
    {
        try
        {
            Long.parseLong(mID);
        }
        catch (NumberFormatException e)
        {
            try
            {
                Long.parseLong(mID.substring(1));
                mID = mID.substring(1);
            }
            catch (NumberFormatException f)
            {
                return;
            }
        }

        View v = null;
        int p = this.body.getChildCount();
        for (int i = p; i > 0; i--)
        {
            if (body.getChildAt(i - 1).getTag(R.id.message) != null && body.getChildAt(i - 1).getTag(R.id.message).toString().equals(mID))
            {
                v = body.getChildAt(i - 1);
                break;
            }
        }
        if (v != null)
            this.body.removeView(v);
    }

    /**
     * An advert whose id is already among the last ten lines is skipped. An empty reward counts as
     * 0 and marks the advert as viewed, and a positive reward selects the advertLine style.
     */
    public void handlerAdvert(String id, String message, final String advertid, String reward, final String textbody, String imageid, String url, String clickreq, String buttontext, String type, String ts, boolean bInsertAtTop)
    {
        int p = body.getChildCount();
        int q = 0;
        if (p > 9)
            q = p - 10;
        for (int i = p; i > q; i--)
        {
            if (body.getChildAt(i - 1).getTag(R.id.advertTitle) != null && body.getChildAt(i - 1).getTag(R.id.advertTitle).toString().equals(advertid))
                return;
        }

        LinearLayout.LayoutParams styleAdvertItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        styleAdvertItem.setMargins((int)getResources().getDimension(R.dimen.chat_paddingleft), ((this.body.getChildCount() > 0) ? 0 : (int)getResources().getDimension(R.dimen.chat_paddingbottom)), (int)getResources().getDimension(R.dimen.chat_paddingright), (int)getResources().getDimension(R.dimen.chat_paddingbottom));

        Bundle b = new Bundle();
        b.putString("advertid", advertid);
        b.putString("message", message);
        b.putString("imageid", imageid);
        b.putString("url", url);
        b.putString("ts", ts);
        b.putInt("reward", (reward.length() > 0 ? Integer.parseInt(reward) : 0));
        b.putBoolean("isViewed", (reward.length() > 0 ? Integer.parseInt(reward) <= 0 : true));
        b.putString("textbody", textbody);
        b.putString("type", type);
        b.putString("buttontext", buttontext);
        b.putBoolean("clickrequired", clickreq.equals("t") ? true : false);

        TextView tv = new TextView(this, null, ((reward.length() > 0 && Integer.parseInt(reward) > 0) ? R.attr.advertLine : R.attr.infoLine));
        tv.setText(message);
        tv.setTag(b);
        tv.setTag(R.id.advertTitle, advertid);

        tv.setCompoundDrawablesWithIntrinsicBounds(Theme.getDrawableForTheme(app, type.toLowerCase(Locale.ENGLISH)), null, Theme.getDrawableForTheme(app, "arrow_right"), null);

        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setOnTouchListener(touchListener);

        // While bodyBackground has children, the caller waits on it until notified or until 2 s
        // pass. This delays adding the advert.
        if (bodyBackground != null && bodyBackground.getChildCount() > 0)
        {
            try
            {
                synchronized (bodyBackground)
                {
                    bodyBackground.wait(2000);
                }
            }
            catch (InterruptedException e)
            {
            }
            catch (IllegalMonitorStateException e)
            {
            }
        }

        if (bInsertAtTop)
        {
            // A top insert uses the historic index only while that index is inside body. Otherwise
            // the advert is appended.
            if (body.getChildCount() > historicIndex)
                body.addView(tv, getHistoricIndex(), styleAdvertItem);
            else
                body.addView(tv, styleAdvertItem);
        }
        else
            body.addView(tv, styleAdvertItem);
        commandAdvertImpression(advertid);
        resetScrollPosition(0);
    }

    public void sendMessage()
    {
        String message = textEdit.getText().toString();

        // Empty input sends nothing and leaves the keyboard open.
        if (!message.equals(""))
        {
            long ts = System.currentTimeMillis();
            handlerMessageSent(message, 0, ts);
            sendMessage(message, ts);
            textEdit.setText("");

            if (app.preferences.getBoolean("autoCloseKeyboard", true))
                imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
        }
    }

    public void sendMessage(final String message, final long ts)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // 'Z' chats are never written to local history.
                if (contact.type != 'Z')
                    app.cache.addMessageHistory(contact.contactID, contact.type, new HistoryMessage(true, ts, message), true);
                sendMessage(message, 0, ts);
            }
        }).start();
    }

    private void sendMessage(final String message, final long msgID, final long ts)
    {
        HashMap<String, Object> args = new HashMap<String, Object>();
        // User chats send the bare id. Other chats prefix the type, so 'C' with id 42 becomes
        // "C42". The client timestamp goes as cmid and later maps the reply back to the line.
        args.put("id", (contact.type == 'U' ? String.valueOf(contact.contactID) : String.format("%c%d", contact.type, contact.contactID)));
        args.put("msg", message);
        args.put("cmid", String.valueOf(ts));
        app.process.AddProcess(3, 1, args, new ProcessManager.ProcessListener()
        {
            @Override
            public void OnResponse(ProcessManager.ProcessResponseArgs args)
            {
                if (args != null)
                {
                    HashMap<String, Object> rtn = args.getArgs();
                    if (rtn.containsKey("id"))
                    {
                        final String sID = rtn.get("id").toString();
                        long lID = 0;
                        try
                        {
                            lID = Long.parseLong(sID);
                        }
                        catch (NumberFormatException e)
                        {
                            try
                            {
                                lID = Long.parseLong(sID.substring(1));
                            }
                            catch (NumberFormatException f)
                            {
                                // No new ID returned
                            }
                        }
                        // An id of 0 means none came back. Otherwise the cached message and the
                        // on-screen line, both found by ts, get the server id.
                        if (lID > 0)
                        {
                            app.cache.setMessageServerID(ts, lID);
                            View v = body.findViewWithTag(Long.valueOf(ts));
                            if (v != null)
                                v.setTag(R.id.message, String.valueOf(lID));
                        }
                    }
                }

                // On success, one-to-one chats show state 1 and other chats state 4. Errors show
                // state 3.
                if (contact.type != 'U')
                    updateNotification(null, ts, 4);
                else
                    updateNotification(null, ts, 1);
            }

            @Override
            public void OnError(ProcessManager.ProcessErrorArgs args)
            {
                updateNotification(null, ts, 3);
            }
        });
    }

    public void sendImage(final byte[] image, final String file, final int rotation)
    {
        long ts = System.currentTimeMillis();
        // Image messages are type 1, and their body is the file name and rotation joined by char
        // 31.
        handlerMessageSent(String.format("%s%c%d", file, (char)31, rotation), 1, ts);
        sendImage(image, file, rotation, ts);
        textEdit.setText("");
    }

    private void sendImage(final byte[] image, final String file, final int rotation, final long ts)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (contact.type != 'Z')
                    app.cache.addMessageHistory(contact.contactID, contact.type, new HistoryMessage(true, ts, String.format("%s%c%d", file, (char)31, rotation), 1), true);
                // The image bytes are stored under the timestamp, the same key the message uses.
                app.cache.addItem("blobs", String.valueOf(ts), image, ts);

                sendImage(image, ts);
            }
        }).start();
    }
}
