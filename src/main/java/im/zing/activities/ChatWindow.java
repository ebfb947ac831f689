package im.zing.activities;

import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import im.zing.cActivity;
import im.zing.data.Contact;
import im.zing.data.HistoryMessage;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChatWindow extends cActivity {

    public static final int ADVERT_VIEWED = 4;
    
    /**
     * These final ints have no initializer, so every constructor must assign each of them exactly
     * once or the class will not compile. Their values must also stay distinct from one another
     * wherever they are compared against the same id.
     */
    private final int CONTEXTMENU_COPY;
    private final int CONTEXTMENU_SEND;
    private final int CONTEXTMENU_RESEND;
    private final int CONTEXTMENU_REMOVE;
    private final int CONTEXTMENU_GALLERY;
    private final int CONTEXTMENU_CAMERA;
    private final int CONTEXTMENU_SHARE_GROUP;
    private final int CONTEXTMENU_SHARE_BROADCAST;
    private final int ADVERT;
    
    private final int SELECT_IMAGE;

    private final int OUT_OF_MEMORY;
    private final int IMAGE_ERROR;

    private final int INVITE_CONTACT;
    private final int PROGRESS_DIALOG_DOWNLOADING;
    private final int LOC_GPS_DISABLED;
    private final int LOC_GPS_ENABLED;
    private final int LOC_GPS_LOCKED;
    private final int LOC_GPS_LOCKING;
    private final int LOC_GPS_FAILED;
    private final int LOC_NETWORK_LOCKED;
    private final int LOC_NETWORK_LOCKING;

    
    public Contact contact;
    public ImageView historyButton;
    public View viewAll;
    public String strAvatars;
    private ImageView extrasButton;
    private View vClickedAd;
    private View viewContactRow;

    private EditText textEdit;
    private LinearLayout body;
    private LinearLayout llExtras;
    private LinearLayout bodyBackground;
    private TextView sendButton;
    private ScrollView layoutScrollZone;
    private LocationListener locationListenerGPS;
    private LocationListener locationListenerNETWORK;
    private LocationManager locationManager;
    private Timer typingTimer;
    private Timer locationTimer;
    /**
     * This is volatile so a write on one thread, such as a timer thread, is seen by reads on other
     * threads. It does not make read-modify-write updates like ++ atomic.
     */
    private volatile int typingCounter;
    private long lLastTime;
    private final int SENDING;
    private final int SENT;
    private final int RCVD;
    private final int ERRR;
    private final int HIDE;

    /**
     * This is volatile for the same cross-thread visibility. Compound updates still need their own
     * ordering.
     */
    private volatile int iLastMessageType;
    protected volatile boolean hasFlung;
    protected volatile boolean isScrolling;
    /**
     * A concurrent queue lets one thread add ids while another drains them without extra locking.
     * It never accepts null elements.
     */
    private ConcurrentLinkedQueue<Long> clqReadMessages;
    private Object lockReceipts;
    private Thread threadReceipts;
    private GestureDetector gestureDetector;
    private View.OnTouchListener touchListener;
    private int iExtrasHeight;
    private InputMethodManager imm;
    private int historicIndex;
    private boolean hasLoadedHistory;
    private ArrayList<HistoryMessage> messageCache;
    private boolean bChatStarted;
    private long lLastTimeHistoric;
    private String lastSpoke;
    private View.OnFocusChangeListener hideKeyboard;
    /**
     * This is final, so it must be assigned in every constructor and cannot be replaced
     * afterwards.
     */
    final Handler handler;
    private ImageView btnSendLocation;

}
