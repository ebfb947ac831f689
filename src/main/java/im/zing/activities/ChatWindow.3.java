package im.zing.activities;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.cApplication;
import im.zing.comms.ProcessManager;
import im.zing.data.Contact;
import im.zing.data.HistoryMessage;
import im.zing.data.cCache;
import im.zing.utils.BitmapScaler;
import im.zing.utils.DataMap;
import im.zing.utils.Logger;
import im.zing.utils.Theme;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChatWindow extends cActivity {
    public Contact contact;

    private InputMethodManager imm;
    private boolean hasLoadedHistory;

    private LinearLayout body;
    private LinearLayout bodyBackground;
    public ImageView historyButton;
    private int historicIndex;
    private LocationManager locationManager;
    private LocationListener locationListenerGPS;
    private LocationListener locationListenerNETWORK;
    public String strAvatars;
    private long lLastTimeHistoric;
    private long lLastTime;
    private volatile int iLastMessageType;
    private boolean bChatStarted;
    private ConcurrentLinkedQueue<Long> clqReadMessages;
    public View viewAll;
    private View viewContactRow;
    private LinearLayout llExtras;
    protected volatile boolean hasFlung;
    private ScrollView layoutScrollZone;
    private View.OnTouchListener touchListener;

    private ArrayList<HistoryMessage> messageCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate, since it has to be set before any views
        // are created. The style name comes from the "theme" preference, defaulting to "zing".
        setTheme(getResources().getIdentifier(((cApplication) getApplicationContext()).preferences.getString("theme", "zing"), "style", getPackageName()));
        super.onCreate(savedInstanceState);

        try {
            // The window registers itself in the shared list of chat windows; onDestroy removes it
            // again.
            if (app.activitymanager.chatActivities == null) {
                app.activitymanager.chatActivities = new ArrayList<>();
            }
            app.activitymanager.chatActivities.add(this);
            // Without a Contact extra the activity finishes, but execution continues and contact
            // stays null, so the following calls throw into the outer catch.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("Contact")) {
                contact = (Contact)getIntent().getExtras().getSerializable("Contact");
            } else {
                finish();
            }

            strAvatars = app.preferences.getString("chatShowAvatars", "some");
            generateForm();
            // Type 'Z' conversations never load history.
            if (contact.type != 'Z') {
                hasLoadedHistory = app.cache.hasMessageHistory(contact.contactID, contact.type);
                if (hasLoadedHistory) {
                    // Cached history is loaded on a worker after a 500 ms pause, giving the layout
                    // built by generateForm time to attach first.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                Logger.log(this, "chat", 1, String.format("Interrupted Exception: %s", e.getMessage()));
                            }
                            populateHistoricMessages();
                        }
                    }).start();
                } else {
                    // Only 'U' contacts fetch history from the server; other types with no cache
                    // show nothing. A spinner on historyButton marks the pending fetch and is
                    // hidden when it completes.
                    if (contact.type == 'U') {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                historyButton.setVisibility(View.VISIBLE);
                                historyButton.setImageResource(R.drawable.spinner_black_20);
                                historyButton.startAnimation(AnimationUtils.loadAnimation(ChatWindow.this, R.anim.rotate_indefinitely));
                            }
                        });
                        // The container is created before the request is sent, so history handlers
                        // running on the worker thread have somewhere to put views until they are
                        // moved into body.
                        bodyBackground = new LinearLayout(this);
                        final HashMap<String, Object> args = new HashMap<>();
                        args.put("trgt", String.valueOf(contact.contactID));
                        app.process.AddProcess(1, 8, args, new ProcessManager.ProcessListener() {
                            public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                                if (args != null) {
                                    HashMap<String, Object> rtn = args.getArgs();
                                    if (rtn.containsKey("hst")) {
                                        final DataMap dmHistory = (DataMap)rtn.get("hst");
                                        new Thread(new Runnable() {
                                            public void run() {
                                                long msgID;
                                                long timeSent;
                                                // timeRead and msgType are declared outside the loop
                                                // and only overwritten when a matching field is
                                                // present, so a row lacking them inherits the
                                                // previous row's values.
                                                long timeRead = 0;
                                                int msgType = 0;
                                                // Rows are walked from last to first, so history
                                                // items are queued and rendered in the reverse of
                                                // the order the server returned them.
                                                for (int i = dmHistory.count() - 1; i >= 0; i--) {
                                                    try {
                                                        // A non-empty ParentMessageID takes precedence over
                                                        // UserMessageID as the message key, so all rows
                                                        // sharing a parent collapse onto one ID for the
                                                        // duplicate check.
                                                        if (dmHistory.item(i, "ParentMessageID").length() > 0) {
                                                            msgID = Long.parseLong(dmHistory.item(i, "ParentMessageID"));
                                                        } else {
                                                            msgID = Long.parseLong(dmHistory.item(i, "UserMessageID"));
                                                        }
                                                        // Rows whose ID is already in messageCache are
                                                        // skipped, so a message seen both live and in the
                                                        // fetched history is shown and cached only once.
                                                        if (messageCache != null) {
                                                            boolean bAdded = false;
                                                            for (HistoryMessage msg : messageCache) {
                                                                if (msg.msgID == msgID) {
                                                                    bAdded = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (bAdded) {
                                                                continue;
                                                            }
                                                        }
                                                        timeSent = Long.parseLong(dmHistory.item(i, "Created"));
                                                        // A row with no DeliveryTimestamp but Route "S" gets
                                                        // timeRead 1, a non-zero marker that keeps sent rows
                                                        // out of the unread path below.
                                                        if (dmHistory.item(i, "DeliveryTimestamp").length() > 0) {
                                                            timeRead = Long.parseLong(dmHistory.item(i, "DeliveryTimestamp"));
                                                        } else if (dmHistory.item(i, "Route").equals("S")) {
                                                            timeRead = 1;
                                                        }
                                                        // Only the last character of Code selects the type:
                                                        // M gives 0, P gives 1, L gives 2, U gives 3; any
                                                        // other suffix keeps the previous row's type.
                                                        if (dmHistory.item(i, "Code").endsWith("M")) {
                                                            msgType = 0;
                                                        } else if (dmHistory.item(i, "Code").endsWith("P")) {
                                                            msgType = 1;
                                                        } else if (dmHistory.item(i, "Code").endsWith("L")) {
                                                            msgType = 2;
                                                        } else if (dmHistory.item(i, "Code").endsWith("U")) {
                                                            msgType = 3;
                                                        }
                                                        HistoryMessage hm;
                                                        if (msgType == 1) {
                                                            // Type 1 messages are split on character 29 and
                                                            // rebuilt with character 31 between fields,
                                                            // reordered as field 0 upper-cased, then 2, 3, 1.
                                                            // For example "a<29>b<29>c<29>d" becomes
                                                            // "A<31>c<31>d<31>b". Fewer than four fields throws
                                                            // and the row is skipped by the outer catch.
                                                            String[] list = (dmHistory.item(i, "Message")).split(String.valueOf((char) 29));
                                                            hm = new HistoryMessage(
                                                                    dmHistory.item(i, "Route").equals("S"),
                                                                    timeSent,
                                                                    timeRead,
                                                                    String.format(
                                                                            "%s%c%s%c%s%c%s",
                                                                            list[0].toUpperCase(Locale.ENGLISH),
                                                                            (char) 31,
                                                                            list[2],
                                                                            (char) 31,
                                                                            list[3],
                                                                            (char) 31,
                                                                            list[1]
                                                                    ),
                                                                    msgID,
                                                                    msgType
                                                            );
                                                        } else {
                                                            // Other types keep their field order and only swap
                                                            // separator 29 for 31, matching the separator used
                                                            // by the type 1 branch.
                                                            hm = new HistoryMessage(
                                                                    dmHistory.item(i, "Route").equals("S"),
                                                                    timeSent,
                                                                    timeRead,
                                                                    (dmHistory.item(i, "Message")).replace((char)29, (char)31),
                                                                    msgID,
                                                                    msgType
                                                            );
                                                        }
                                                        // Each row has its own nested catches, so one
                                                        // malformed row is dropped without stopping the rest
                                                        // of the history from loading.
                                                        try {
                                                            app.cache.queueMessageHistory(String.format("%c%d", contact.type, contact.contactID), hm);
                                                            Contact c;
                                                            if (hm.bSent) {
                                                                handlerHistoricSent(hm.message, hm.timesent, hm.timeread, hm.msgID, hm.msgType, false);
                                                            } else {
                                                                // A received message carrying a channel name is
                                                                // shown under a temporary Contact built from the
                                                                // channel fields instead of this window's contact.
                                                                if (hm.chanName != null) {
                                                                    c = new Contact();
                                                                    c.chanName = hm.chanName;
                                                                    c.contactName = hm.chanContact;
                                                                    c.contactIconGUID = hm.chanContactGUID.toUpperCase(Locale.ENGLISH);
                                                                } else {
                                                                    c = contact;
                                                                }
                                                                try {
                                                                    handlerHistoricReceived(c, hm.message, hm.timesent, hm.msgID, hm.msgType);
                                                                    // Received messages with no read time and a positive
                                                                    // ID are queued for a read receipt, which
                                                                    // flushReadReceipts sends later.
                                                                    if (hm.timeread == 0 && hm.msgID > 0) {
                                                                        clqReadMessages.add(hm.msgID);
                                                                    }
                                                                } catch (Exception ex) {
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                        }
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                                // An empty history still queues one blank entry, so
                                                // the cache records that history was fetched and
                                                // hasMessageHistory can report it next time.
                                                if (dmHistory.count() == 0) {
                                                    app.cache.queueMessageHistory(String.format("%c%d", contact.type, contact.contactID), new HistoryMessage(false, 0, ""));
                                                }
                                                app.cache.flushMessageHistory(String.format("%c%d", contact.type, contact.contactID), true);
                                                // Views built into the off-screen bodyBackground
                                                // during loading are moved into body on the UI
                                                // thread. Each goes at the position given by
                                                // getHistoricIndex after resetHistoryIndex, so
                                                // history ends up above live messages.
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        View v;
                                                        resetHistoryIndex();
                                                        while (bodyBackground.getChildCount() > 0) {
                                                            v = bodyBackground.getChildAt(0);
                                                            bodyBackground.removeView(v);
                                                            body.addView(v, getHistoricIndex());
                                                        }
                                                        historyButton.setVisibility(View.GONE);
                                                        historyButton.setAnimation(null);
                                                        resetScrollPosition(50);
                                                        // Wakes any thread waiting on bodyBackground for the
                                                        // history views to be moved; notify must be called
                                                        // while holding that monitor.
                                                        synchronized(bodyBackground) {
                                                            bodyBackground.notify();
                                                        }
                                                    }
                                                });
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        historyButton.setAnimation(null);
                                                        historyButton.setVisibility(View.GONE);
                                                    }
                                                });
                                                // Live messages that arrived while history was
                                                // loading are appended to the cache after it, unless
                                                // one is already the last cached item.
                                                if (messageCache != null) {
                                                    for (HistoryMessage msg : messageCache) {
                                                        if (!app.cache.isLastMessageHistoryItem(contact.contactID, contact.type, msg)) {
                                                            app.cache.addMessageHistory(contact.contactID, contact.type, msg, false);
                                                        }
                                                    }
                                                }
                                                // Set only after the full fetch and merge, so other
                                                // code reading this flag sees history as loaded once
                                                // the views and cache are consistent.
                                                hasLoadedHistory = true;
                                            }
                                        }).start();
                                    }
                                }
                            }

                            public void OnError(ProcessManager.ProcessErrorArgs args) {
                            }
                        });
                    }
                }
            }

            // closeExtrasBar is posted from a daemon thread, so it runs on the UI thread after the
            // current onCreate message has finished and the content view exists.
            Thread t1 = new Thread(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            closeExtrasBar();
                        }
                    });
                }
            });
            t1.setDaemon(true);
            t1.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing bChatStarted makes onResume send the chat start request again.
     */
    public void startChat() {
        bChatStarted = false;
        onResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (imm == null) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Re-registers this window if it is no longer in the shared list, for example after the
        // list was recreated.
        ChatWindow chat = app.activitymanager.getChatWindow(contact.contactID, contact.type);
        if (chat == null) {
            if (app.activitymanager.chatActivities == null) {
                app.activitymanager.chatActivities = new ArrayList<>();
            }
            app.activitymanager.chatActivities.add(this);
        }
        // Avatars are re-laid out only when the chatShowAvatars preference differs from the value
        // this window last applied.
        if (!app.preferences.getString("chatShowAvatars", "some").equals(strAvatars)) {
            strAvatars = app.preferences.getString("chatShowAvatars", "some");
            int i;
            if (!strAvatars.equals("none")) {
                int max = body.getChildCount();
                // 1 = previous row was sent, 2 = previous row was received, 0 = none
                int iLastMessageType = 0;
                View v;
                for (i = 0; i < max; i++) {
                    v = body.getChildAt(i);
                    boolean bSent;
                    // Rows without a tag, or tagged with a Bundle, are not message rows; they
                    // reset grouping so the next message shows its avatar.
                    if (v.getTag() == null || v.getTag().getClass().equals(Bundle.class)) {
                        iLastMessageType = 0;
                    } else {
                        // Rows tagged as image, map, web view or update rows are skipped entirely
                        // and do not change iLastMessageType.
                        if (v.getTag(R.id.image) == null
                                && v.getTag(R.id.mapview) == null
                                && v.getTag(R.id.webView) == null
                                && v.getTag(R.string.updateURL) == null) {
                            bSent = !String.valueOf(v.getTag()).equals("RECEIVED");
                            // With "some", an avatar is shown only on the first of a run of
                            // consecutive messages in the same direction; "all" shows it on every
                            // message.
                            if (strAvatars.equals("all")
                                    || (iLastMessageType != 1 && bSent)
                                    || (iLastMessageType != 2 && !bSent)) {
                                final ImageView iv = (ImageView) v.findViewById(R.id.avatar);
                                app.cache.getImage("profileStore", iv.getTag(R.id.avatar).toString(), null, "profile_none", new cCache.CacheImageListener() {
                                    public void returnPlaceHolder(cCache.CacheImage args) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
                                                Matrix matrix = new Matrix();
                                                // Scales the bitmap so each side equals the
                                                // chatavatar dimension before cropping it to a
                                                // circle. For example, a 200 px image with a 40 px
                                                // dimension is scaled by 0.2.
                                                matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
                                                final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        iv.setImageBitmap(bmf);
                                                    }
                                                });
                                            }
                                        });
                                    }

                                    public void onSuccess(cCache.CacheImage args, String s, String refID) {
                                        Bitmap bm = ((BitmapDrawable) args.d).getBitmap();
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
                                        final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                iv.setImageBitmap(bmf);
                                            }
                                        });
                                    }

                                    public void onError(cCache.CacheImage args) {
                                        Bitmap bm = ((BitmapDrawable) Theme.getDrawableForTheme(app, "profile_none")).getBitmap();
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(Theme.getDimenForTheme(app, "chatavatar") / bm.getWidth(), Theme.getDimenForTheme(app, "chatavatar") / bm.getHeight());
                                        final Bitmap bmf = BitmapScaler.scaleCircle(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                iv.setImageBitmap(bmf);
                                            }
                                        });
                                    }
                                }, 10, 7);
                                iv.setVisibility(View.VISIBLE);
                            } else {
                                ((ImageView) v.findViewById(R.id.avatar)).setImageDrawable(null);
                                ((ImageView) v.findViewById(R.id.avatar)).setVisibility(View.INVISIBLE);
                            }

                            if (bSent) {
                                iLastMessageType = 1;
                            } else {
                                iLastMessageType = 2;
                            }
                        }
                    }
                }
            } else {
                // With "none", avatars on every message row are cleared and set to GONE, so they
                // take no space, whereas the "some" path uses INVISIBLE to keep alignment.
                int max = body.getChildCount();
                for (i = 0; i < max; i++) {
                    View v = body.getChildAt(i);
                    if (!(v.getTag() == null)) {
                        if (!v.getTag().getClass().equals(Bundle.class)) {
                            ((ImageView) v.findViewById(R.id.avatar)).setImageDrawable(null);
                            ((ImageView) v.findViewById(R.id.avatar)).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        // hasFlung is reset on every resume.
        hasFlung = false;
        // Brings this conversation's tab into view on the home screen and clears its notification
        // count.
        if (app.activitymanager.homeActivity != null) {
            app.activitymanager.homeActivity.scrollToTab(String.format("tab_%c%d", contact.type, contact.contactID));
            app.activitymanager.homeActivity.setNotification(String.format("tab_%c%d", contact.type, contact.contactID), 0);
        }
        flushReadReceipts();
        resetScrollPosition(0);
        // body can be null here if onCreate failed before generateForm, so views are looked up
        // again from the content view.
        if (body == null) {
            body = ((LinearLayout)findViewById(R.id.llBody));
            if (body != null) {
                body.setOnTouchListener(touchListener);
            }
            llExtras = ((LinearLayout)findViewById(R.id.chatExtras));
            viewContactRow = findViewById(R.id.contactRow);
        }
        // The start request is sent once per started session; an error clears the flag so the next
        // resume retries.
        if (!bChatStarted) {
            bChatStarted = true;
            HashMap<String, Object> args = new HashMap<>();
            // 'U' contacts are addressed by bare ID, other types by the type letter followed by
            // the ID, for example "G42".
            args.put("trgt", contact.type == 'U' ? String.valueOf(contact.contactID) : String.format("%c%d", contact.type, contact.contactID));
            app.process.AddProcess(3, 10, args, new ProcessManager.ProcessListener() {
                public void OnResponse(ProcessManager.ProcessResponseArgs args) {
                }

                public void OnError(ProcessManager.ProcessErrorArgs args) {
                    bChatStarted = false;
                }
            });
        }
        // Queued events for this contact are flushed after a 500 ms pause on a worker thread
        // rather than on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logger.log(this, "chat", 1, String.format("Interrupted Exception: %s", e.getMessage()));
                }
                if (app.event != null) {
                    app.event.flushQueueForContact(String.format("%c%d", contact.type, contact.contactID));
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        try {
            // If app is not yet set, the lookup throws a NullPointerException; app is then fetched
            // from the application context and removal is tried once more.
            if (app.activitymanager.chatActivities != null) app.activitymanager.chatActivities.remove(this);
        } catch (NullPointerException ex) {
            if (app == null) {
                app = (cApplication) getApplicationContext();
            }
            try {
                if (app.activitymanager.chatActivities != null) app.activitymanager.chatActivities.remove(this);
            } catch (NullPointerException e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Location updates are stopped first, so no listener keeps running after the chat is closed.
     */
    public void close(boolean force) {
        if (locationManager != null && locationListenerGPS != null) {
            locationManager.removeUpdates(locationListenerGPS);
        }
        if (locationManager != null && locationListenerNETWORK != null) {
            locationManager.removeUpdates(locationListenerNETWORK);
        }
        iLastMessageType = 0;
        lLastTimeHistoric = 0;
        lLastTime = 0;
        // Later historic rows are inserted at the current end of body.
        historicIndex = body.getChildCount();

        // 'Z' conversations drop all rows; others keep their messages and remove only advert and
        // "in this conversation" rows. Both run via body.post, so they run on the UI thread after
        // this method returns.
        if (contact.type == 'Z') {
            body.post(new Runnable() {
                public void run() {
                    body.removeAllViews();
                }
            });
        } else {
            body.post(new Runnable() {
                public void run() {
                    int i = body.getChildCount();
                    // Iterates from the end so removeViewAt does not shift indexes that are still
                    // to be visited.
                    while (i > 0) {
                        i--;
                        if (body.getChildAt(i).getTag(R.id.advertTitle) != null) {
                            body.removeViewAt(i);
                        } else if (body.getChildAt(i).getTag(R.string.inThisConversation) != null) {
                            body.removeViewAt(i);
                        }
                    }
                }
            });
        }
        bChatStarted = false;
        // A forced close skips the end-of-chat request, so only a normal close notifies the
        // server.
        if (!force) {
            HashMap<String, Object> args = new HashMap<>();
            args.put("trgt", contact.type == 'U' ? String.valueOf(contact.contactID) : String.format("%c%d", contact.type, contact.contactID));
            if (app != null) {
                if (app.process != null) {
                    app.process.AddProcess(3, 11, args);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetScrollPosition(0);
        // Clears the window background after a configuration change; the layout's own backgrounds
        // remain.
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Builds the full chat layout, inflated without a parent, and wires the same touch listener
     * onto the wrapper, scroll view and body so touches anywhere in the chat reach it.
     */
    private void generateForm() {
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewAll = li.inflate(R.layout.chatwindow, null);

        //Generate contact row.
        viewContactRow = viewAll.findViewById(R.id.contactRow);
        populateContactRow(viewContactRow);

        LinearLayout layoutWrapper = (LinearLayout)viewAll.findViewById(R.id.llChat);
        layoutWrapper.setOnTouchListener(touchListener);

        layoutScrollZone = (ScrollView)viewAll.findViewById(R.id.scrollBody);
        layoutScrollZone.setOnTouchListener(touchListener);

        body = (LinearLayout)viewAll.findViewById(R.id.llBody);
        body.setOnTouchListener(touchListener);

        //Generate input row.
        generateInputRow(viewAll.findViewById(R.id.chatInput));

        //Generate extra row.
        llExtras = (LinearLayout)viewAll.findViewById(R.id.chatExtras);
        generateExtraRow(llExtras);

        // The content view is set last, after every row is populated, so the screen is shown
        // complete.
        setContentView(viewAll);
    }
}
