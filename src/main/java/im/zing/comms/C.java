/*
 * Holds the shared constants of the comms package: service numbers, socket buffer sizes, a
 * timeout, two-digit string status codes, integer summary event types and nested classes of
 * per-service command numbers. ConnectionManager reads EVENT_DELIVERY_CONFIRMATION_FAILURE from
 * here when no event listener is set. Every member is a static final compile-time constant, so the
 * class holds no state and uses are inlined where they are compiled.
 */
package im.zing.comms;

/**
 * Global communication constants
 */
public final class C
{
    /**
     * Service numbers run from 1 to 6 without gaps, then jump to 10 for AdvancedService; 7 to 9
     * are not assigned here.
     */
    public static final int    SecurityService            = 1;

    public static final int    EventService               = 2;

    public static final int    MessageService             = 3;

    public static final int    AdvertService              = 4;

    public static final int    ProfileService             = 5;

    public static final int    StoreService               = 6;

    public static final int    AdvancedService            = 10;


    /**
     * Both buffers are 8 * 1024 = 8192, the same size for sending and receiving.
     */
    public static final int    SNDBUF_SIZE                = 8 * 1024;
    public static final int    RCVBUF_SIZE                = 8 * 1024;

    /**
     * A bare count of 30; this class gives it no unit.
     */
    public static final int    PROCESS_TIMEOUT            = 30;

    /**
     * Status codes are two-digit strings compared as text, so the leading zero matters: "00" and
     * "0" are different codes.
     */
    public static final String EVENT_KEYPRESS             = "60";
    public static final String CONNECTION_FAILURE         = "60";
    public static final String CONNECTION_TIMEOUT         = "61";

    /**
     * When no event listener is set, ConnectionManager.OnVerifierEvent passes the FAILURE code and
     * the event ID to the verifier instead of dispatching the event.
     */
    public static final String EVENT_DELIVERY_CONFIRMATION_SUCCESS = "50";
    public static final String EVENT_DELIVERY_CONFIRMATION_FAILURE = "51";

    /**
     * Tunnel codes are grouped by their first digit: "00" for disconnect and the 1x codes for
     * data, stream and HTTP disconnect errors.
     */
    public static final String TUNNEL_DISCONNECT          = "00";
    public static final String TUNNEL_DATA_PARSE_ERROR    = "10";
    public static final String TUNNEL_STREAM_ERROR        = "11";

    /**
     * Declared as a byte, unlike the int service numbers, so it can be stored in a byte without a
     * cast.
     */
    public static final byte   Framework                  = 2;
    
    /**
     * Continues the 1x tunnel codes after "10" and "11".
     */
    public static final String TUNNEL_HTTPDISCONNECT      = "12";


    /**
     * Uses the 2x range, which no tunnel, delivery or connection code in this class uses.
     */
    public static final String SUMMARY_UPLOAD_CACHE_PROFILE = "20";
    public static final String SUMMARY_UPLOAD_CACHE_ADVERT  = "21";

    /**
     * Summary event types are ints rather than strings; all five values are distinct, and the two
     * presence values are adjacent at 150 and 151.
     */
    public static final int    SUMMARYEVENT_MESSAGE_READ_SEND = 100;
    public static final int    SUMMARYEVENT_MESSAGE_READ_RCVD = 200;
    public static final int    SUMMARYEVENT_PRESENCE_ONLINE   = 150;
    public static final int    SUMMARYEVENT_PRESENCE_OFFLINE  = 151;
    public static final int    SUMMARYEVENT_TYPING            = 160;

    /**
     * An inner class may declare these static fields only because they are compile-time constants;
     * callers read them as C.Security.GetHistoryForUser and so on.
     */
    public final class Security
    {
        public static final int GetHistoryForUser       =  8;
        public static final int ProcessDialogResult     = 10;
        public static final int ProcessInputResult      = 11;
        public static final int ProcessButtonResult     = 12;
        public static final int PushNotificationID      = 13;
    }

    public final class Event
    {
        public static final int Poll                    = 1;
        public static final int PollService             = 2;
        public static final int PollSocket              = 3;
    }

    /**
     * Numbers 5, 7 and 8 are unused, and the values jump by tens into blocks for channels (20s),
     * zones (30) and sharing (40s).
     */
    public final class Message
    {
        public static final int SendMessage             =  1;
        public static final int ClearMessageHistory     =  2;
        public static final int SendGroupMessage        =  3;
        public static final int SendNudge               =  4;
        public static final int SendImage               =  6;
        public static final int SendLocation            =  9;
        public static final int StartChat               = 10;
        public static final int EndChat                 = 11;

        public static final int CreateChannel           = 20;
        public static final int InviteChannelRecipients = 21;
        public static final int LeaveChannel            = 22;

        public static final int LeaveZone               = 30;

        public static final int ShareBroadcast          = 40;
        public static final int ShareChannel            = 41;
    }

    public final class Advert
    {
        public static final int GetAdvertImage          =  1;
        public static final int GetPlaceholder          =  2;
        public static final int SendClick               =  3;
        public static final int SendImpression          =  4;
        public static final int GetUserRewardBuddies          =  5;
        public static final int GetUserRewardStatement          =  6;
    }

    /**
     * Values are distinct within this class; 6 and 26 to 28 are unassigned.
     */
    public final class Profile
    {
        public static final int RemoveContact           =  1;
        public static final int BlockContact            =  2;
        public static final int RemoveContactFromGroup  =  3;
        public static final int RemoveGroup             =  4;
        public static final int CreateDefaultGroups     =  5;
        public static final int AddContactsToGroup      =  7;
        public static final int ChangePIN               =  8;
        public static final int ContactSync             =  9;
        public static final int CreateGroup             = 10;
        public static final int GetRegions              = 11;
        public static final int GetSettings             = 12;
        public static final int GetTermsUser            = 13;
        public static final int GetUserBlockedContacts  = 14;
        public static final int GetUserProfileXtra      = 15;
        public static final int SaveChatHistory         = 16;
        public static final int SaveContactInfo         = 17;
        public static final int SaveInterests           = 18;
        public static final int SavePersonalInfo        = 19;
        public static final int SaveProfilePicture      = 20;
        public static final int SaveShowImages          = 21;
        public static final int SaveShowTips            = 22;
        public static final int SendHandsetLog          = 23;
        public static final int SendSupport             = 24;
        public static final int UnblockContacts         = 25;

        public static final int SetStatusMessage        = 30;
        public static final int SetNick                 = 31;

        public static final int UpdateGroupContacts     = 32;
        public static final int ClearProfilePicture     = 33;

        /**
         * Declared last but numbered 29, inside the gap between 25 and 30.
         */
        public static final int SupportHistory          = 29;
    }

    public final class Store
    {
        public static final int GetCatalog              = 1;
        public static final int PurchaseProduct         = 2;
    }

    /**
     * Command numbers repeat across classes: ContactSync is 9 in Profile but 8 here, and 1 is Poll
     * in Event but SendMessage in Message. A number therefore names a command only together with
     * its service.
     */
    public final class Advanced
    {
        public static final int Init                    = 3;
        public static final int RegisterNumber          = 4;
        public static final int RegisterPIN             = 5;
        public static final int GetRegisterCountries    = 6;
        public static final int GetImage                = 7;
        public static final int ContactSync             = 8;
        public static final int GetProfile              = 9;
        public static final int GetImageFull            = 10;
        public static final int ContactImport           = 11;

        /**
         * Declared last but holds the lowest value in this class; the order of declaration has no
         * effect on the values.
         */
        public static final int RegisterResendPIN       = 2;
    }
}
