package im.zing.comms;

import im.zing.cApplication;

import java.util.Date;

/**
 * Owns the chain Switcher to Translator to Verifier and runs two scheduled tasks: 100 for
 * maintenance and 101 for processing.
 */
public class ConnectionManager
    implements
        ConnectionScheduler.ConnectionSchedulerListener,
        ConnectionSwitcher.ConnectionStateListener,
        ConnectionVerifier.ConnectionVerifierListener
{
    private cApplication                      app                = null;

    /**
     * Starts at 12; later set from OnConnectionStateChanged, where 10 is handled separately from
     * every other value.
     */
    public  int                               ConnectionState    = 12;
    /**
     * 40 and 41 are the only idle states that UpdateSchedules acts on.
     */
    public  int                               IdleState          = 40;
    public  int                               PollMode           = 10;

    public  ConnectionCache                   Cache;
    private ConnectionManagerListener         _Listener;
    private ConnectionManagerProcessListener  _ProcessListener;
    private ConnectionManagerEventListener    _EventListener;
    private ConnectionManagerStoreListener    _StoreListener;
    private ConnectionManagerIdleStateListener _IdleStateListener;

    private ConnectionScheduler               Scheduler;
    private ConnectionSwitcher                Switcher;
    private ConnectionTranslator              Translator;
    private ConnectionVerifier                Verifier;
    /**
     * Counter bumped by Start(int) only; the epoch parameters are accepted but not otherwise used.
     */
    private int                               epoch              = 0;

    /**
     * @param application Application context
     */
    public ConnectionManager(cApplication application)
    {
        app = application;

        Cache = new ConnectionCache();
        Cache.app = app;

        // Wiring order matters: Switcher feeds Translator, Translator feeds Verifier, and Verifier
        // calls back into this class.
        Scheduler = new ConnectionScheduler();
        Scheduler.SetListener(this);

        Switcher = new ConnectionSwitcher(Cache);
        Switcher.SetConnectionListener(this);

        Translator = new ConnectionTranslator(Switcher, Cache);
        Switcher.SetListener(Translator);

        Verifier = new ConnectionVerifier(Translator, Cache);
        Verifier.setResources(app.getResources());

        Translator.SetListener(Verifier);
        Verifier.SetListener(this);
    }

    /**
     * Start this connection manager for application state
     * 
     * @param ApplicationState
     * @param epoch
     */
    public void Start(int ApplicationState,
        int epoch)
    {
        // Cache.SyncConnection serialises every change to Cache.ConnectionState made by Start and
        // Stop.
        synchronized (Cache.SyncConnection)
        {
            logApplicationState(ApplicationState);
            logConnectionState();

            // 50 means closed. Starting moves to 51 and arms maintenance right away, then both
            // tasks every 20.
            if (Cache.ConnectionState == 50)
            {
                Cache.ConnectionState = 51;

                Scheduler.Schedule(100, 20);
                Scheduler.EnsureSchedule(100, 0);

                Scheduler.Schedule(101, 20);
            }
            else if (Cache.ConnectionState == 53)
            {
                Cache.ConnectionState = 51;
            }
        }
    }

    /**
     * Start this connection manager for application state
     * 
     * @param ApplicationState
     */
    public void Start(int ApplicationState)
    {
        epoch++;
        Start(ApplicationState, epoch);
    }

    /**
     * Stop this connection manager for application state with session epoch
     * number
     * 
     * @param ApplicationState
     * @param epoch Session epoch number
     */
    public void Stop(int ApplicationState,
                     int epoch)
    {
        synchronized (Cache.SyncConnection)
        {
            logApplicationState(ApplicationState);
            logConnectionState();

            // 20005 closes right away unless the connection is already closed.
            if (ApplicationState == 20005)
            {
                // Close connection resources immediately
                if (Cache.ConnectionState != 50)
                {

                    ForcefulClose();
                }
            }
            else if (ApplicationState == 20003)
            {
                EnsuredClose();
            }
            else if (ApplicationState == 20001)
            {
                EnsuredClose();
            }
        }
    }

    /**
     * Stop this connection manager for application state
     * 
     * @param ApplicationState
     */
    public void Stop(int ApplicationState)
    {
        Stop(ApplicationState, epoch);
    }

    /**
     * Forcefully close this connection manager, releasing all resources
     */
    private void ForcefulClose()
    {
        Cache.ConnectionState = 50;

        Scheduler.Schedule(100,
                           0);

        Scheduler.Schedule(101,
                           0);

        Switcher.ForceDisconnectAll();

        Cache.ConnectionState = 50;
    }

    /**
     * Ensure the connection manager maintenance task closes the connection
     */
    private void EnsuredClose()
    {
        if (Cache.ConnectionState == 52)
        {
            Cache.ConnectionState = 53;
        }
        else if (Cache.ConnectionState == 51)
        {
            ForcefulClose();
        }
        else if (Cache.ConnectionState == 50)
        {
            if (ConnectionState == 10)
            {
                ForcefulClose();
            }
        }
    }

    /**
     * Hook for logging the application state; currently does nothing
     * 
     * @param ApplicationState
     */
    public void logApplicationState(int ApplicationState)
    {
        switch (ApplicationState)
        {
            default: break;
        }
    }

    /**
     * Hook for logging the connection state; currently does nothing
     */
    public void logConnectionState()
    {
        switch (Cache.ConnectionState)
        {
            default: break;
        }
    }

    /**
     * Close this connection manager and reopen it
     */
    public void Reconnect()
    {
        if (Cache.ConnectionState == 51)
        {
            Switcher.ForceDisconnectAll();
        }
    }

    /**
     * Schedule the maintenance task immediately
     */
    public void Rush()
    {
        if (Cache.ConnectionState == 51)
        {
            Scheduler.EnsureSchedule(100, 0);
        }
    }

    /**
     * @return Whether this connection manager is currently authenticated
     */
    public boolean isAuthenticated()
    {
        // Authentication is judged only by a token being present.
        return Cache.Token != null;
    }

    /**
     * Update the connection manager scheduled task
     */
    public void UpdateSchedules()
    {
        try
        {
            // The 10 and non-10 branches give the same timeouts: 20 and 20 when state is 40, 60
            // and 30 when state is 41. Other idle states leave the schedules untouched.
            if (Cache.ConnectionState != 50)
            {
                int timeout_maintenance = 0;
                int timeout_process = 0;

                if (ConnectionState == 10)
                {
                    switch (IdleState)
                    {
                        case 40:
                            timeout_maintenance = 20;
                            timeout_process = 20;
                            Scheduler.Schedule(100, timeout_maintenance);
                            Scheduler.Schedule(101, timeout_process);
                            break;
                        case 41:
                            timeout_maintenance = 60;
                            timeout_process = 30;
                            Scheduler.Schedule(100, timeout_maintenance);
                            Scheduler.Schedule(101, timeout_process);
                            break;
                    }
                }
                else
                {
                    switch (IdleState)
                    {
                        case 40:
                            timeout_maintenance = 20;
                            timeout_process = 20;
                            Scheduler.Schedule(100, timeout_maintenance);
                            Scheduler.Schedule(101, timeout_process);
                            break;
                        case 41:
                            timeout_maintenance = 60;
                            timeout_process = 30;
                            Scheduler.Schedule(100, timeout_maintenance);
                            Scheduler.Schedule(101, timeout_process);
                            break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Perform the connection manager scheduled maintenance task
     */
    public void WorkMaintenance()
    {
        // Notify application maintenance task
        try
        {
            _IdleStateListener.OnScheduledCheck();
        }
        catch (Exception ex)
        {

        }

        // Notify verifier maintenance task
        try
        {
            Verifier.NotifyTimeoutCheck();
        }
        catch (Exception ex)
        {

        }

        // Notify transport maintenance task
        try
        {
            _ProcessListener.OnTimeoutCheck();
        }
        catch (Exception ex)
        {

        }

        try
        {
            if (ConnectionState != 10)
            {
                if (Cache.ConnectionState == 51)
                {
                    Switcher.NotifyScheduledCheck(IdleState);

                    // The state is checked again under the lock because NotifyScheduledCheck may
                    // have closed the connection.
                    synchronized (Cache.SyncConnection)
                    {
                        if (Cache.ConnectionState == 50)
                        {
                            EnsuredClose();
                        }
                    }

                    if (Cache.ConnectionState != 50)
                    {
                        if (_ProcessListener.HasPendingCommands())
                        {
                            // Pending commands bring the process task forward to 1 instead of
                            // waiting for its normal timeout.
                            Scheduler.EnsureSchedule(101, 1);
                        }
                    }
                }
            }
            else if (ConnectionState == 10)
            {
                if (Cache.ConnectionState == 50)
                {
                    EnsuredClose();
                }
            }
        }
        catch (Exception ex)
        {

        }

        try
        {
            _EventListener.OnScheduledCheck();
        }
        catch (OutOfMemoryError ex)
        {

        }
        catch (Exception ex)
        {

        }


        if (app != null)
        {
            // Runs on every maintenance pass, whatever happened in the blocks above.
            app.handlerService(20006);
        }
    }

    /**
     * Perform the connection manager scheduled process task
     */
    public void WorkProcess()
    {
        try
        {
            if (Cache.ConnectionState == 51)
            {
                _ProcessListener.OnRequestCommand();

                Verifier.NotifyProcess();
            }
        }
        catch (OutOfMemoryError ex)
        {

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void OnScheduledTask(int Task)
    {
        switch (Task)
        {
            case 100:
                {
                    WorkMaintenance();
                } break;
            case 101:
                {
                    WorkProcess();
                } break;
        }
    }

    @Override
    public void OnConnectionStateChanged(int ConnectionState)
    {
        // Schedules are recomputed only on an actual change, but the task nudges below run on
        // every call.
        if (this.ConnectionState != ConnectionState)
        {
            this.ConnectionState = ConnectionState;

            UpdateSchedules();
        }
        // Both tasks are nudged only while the connection is neither closed (50) nor closing (53).
        if (Cache.ConnectionState == 50
            || Cache.ConnectionState == 53)
        {

        }
        else
        {
            if (ConnectionState != 10)
            {
                Scheduler.EnsureSchedule(100, 1);
            }
            else if (ConnectionState == 10)
            {
                Scheduler.EnsureSchedule(100, 1);
                Scheduler.EnsureSchedule(101, 1);
            }
        }
    }

    @Override
    public void OnVerifierAuthenticated(String Token)
    {
        try
        {
            if (_Listener != null)
            {
                _Listener.OnAuthenticated(Token);
            }
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void OnVerifierEvent(String ID,
                                String Code,
                                String Target,
                                Date Timestamp,
                                Object Data)
    {
        if (_EventListener != null)
        {
            try
            {
                EventArgs e = new EventArgs(ID, Code, Target, Timestamp, Data);
                _EventListener.OnEvent(e);
            }
            catch (OutOfMemoryError e)
            {

            }
            catch (Exception e)
            {

            }
        }
        else
        {
            // With no event listener the event cannot be delivered, so a delivery failure is
            // reported for its ID.
            Verifier.NotifySummaryUpdate(C.EVENT_DELIVERY_CONFIRMATION_FAILURE, ID);
        }

    }

    @Override
    public void OnVerifierSummary(int SummaryType,
                                  int ValueCount,
                                  String Values)
    {
        if (_EventListener != null)
        {
            final EventSummaryArgs args = new EventSummaryArgs(SummaryType, ValueCount, Values);
            // Summary events go to the listener on a new thread so the verifier callback is not
            // held up.
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        _EventListener.OnSummaryEvent(args);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }).start();
        }
    }

    @Override
    public void OnVerifierCommand(int Command)
    {
        try
        {
            if (_EventListener != null)
            {
                _EventListener.OnCommand(Command);
            }
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void OnVerifierStore(int Store,
                                String Key,
                                Object Data)
    {
        try
        {
            if (_StoreListener != null)
            {
                _StoreListener.OnCacheItemReceived(Store, Key, Data);
            }
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void OnVerifierEmpty()
    {
        try
        {
            if (Cache.ConnectionState == 51)
            {
                if (_ProcessListener.HasPendingCommands())
                {
                    Scheduler.EnsureSchedule(101, 0);
                }
            }
            else if (Cache.ConnectionState == 50)
            {
                EnsuredClose();
            }
            else if (Cache.ConnectionState == 53)
            {

            }
        }
        catch (NullPointerException ex)
        {
            if (Switcher == null && Translator == null && Verifier == null)
            {
                // Application is closing
            }
        }
    }

    @Override
    public void OnVerifierError()
    {
        try
        {
            Scheduler.EnsureSchedule(100, 1);
        }
        catch (NullPointerException ex)
        {
            
        }
    }

    /**
     * Notify the connection manager of a pending command available to process
     */
    public void NotifyProcessCommandPending()
    {

        if (_IdleStateListener != null)
        {
            _IdleStateListener.OnProcess();
        }

        if (Scheduler == null)
        {

        }

        // The process task is woken only while open (51); otherwise the command waits.
        if (Cache.ConnectionState == 51)
        {
            Scheduler.EnsureSchedule(101, 0);
        }
    }

    /**
     * Notify the connection manager of pending summary notification
     * 
     * @param type Summary notification type
     * @param id Summary notification identifier
     */
    public void NotifySummaryPending(String type, String id)
    {
        try
        {
            Verifier.NotifySummaryUpdate(type, id);
        }
        catch (NullPointerException ex)
        {

            // While the verifier cannot be reached, summaries are added to the offline cache. The
            // record separator (1E) divides entries and the unit separator (1F) divides a type
            // from its id.
            if (Cache != null)
            {
                synchronized (Cache.SyncSummary)
                {
                    Cache.SummaryCacheWhileOffline = String.format("%s%c%s%c%s",
                            Cache.SummaryCacheWhileOffline,
                            '\u001e',
                            type,
                            '\u001f',
                            id);
                }
            }
            else
            {
                WorkMaintenance();
            }
        }

        // Connection states 12 and 10 wake task 101 after 2; any other state uses task 102 after
        // 4, which OnScheduledTask does not handle.
        if (ConnectionState == 12
            || ConnectionState == 10)
        {
            try
            {
                Scheduler.EnsureSchedule(101, 2);
            }
            catch (NullPointerException ex)
            {

            }
        }
        else
        {
            try
            {
                Scheduler.EnsureSchedule(102, 4);
            }
            catch (NullPointerException ex)
            {

            }
        }
    }

    /**
     * Notify the connection manager of a pending idle state change
     * 
     * @param IdleState
     */
    public void NotifyIdleStateChanged(int IdleState)
    {
        // On a real idle state change, schedules are reset and maintenance is run soon after.
        if (this.IdleState != IdleState)
        {
            this.IdleState = IdleState;
            try
            {
                UpdateSchedules();
                Scheduler.EnsureSchedule(100, 1);
            }
            catch (NullPointerException ex)
            {

            }
        }
    }

    /**
     * Set the connection manager listener for callbacks
     * 
     * @param listener Callback listener
     */
    public void SetListener(ConnectionManagerListener listener)
    {
        this._Listener = listener;
    }

    /**
     * Set the connection manager process listener for callbacks
     * 
     * @param listener Callback listener
     */
    public void SetProcessListener(ConnectionManagerProcessListener listener)
    {
        this._ProcessListener = listener;
    }

    /**
     * Set the connection manager event listener for callbacks
     * 
     * @param listener Callback listener
     */
    public void SetEventListener(ConnectionManagerEventListener listener)
    {
        this._EventListener = listener;
    }

    /**
     * Set the connection manager store listener for callbacks
     * 
     * @param listener Callback listener
     */
    public void SetStoreListener(ConnectionManagerStoreListener listener)
    {
        this._StoreListener = listener;
    }

    /**
     * Set the connection manager idle state listener for callbacks
     * 
     * @param listener Callback listener
     */
    public void SetIdleStateListener(ConnectionManagerIdleStateListener listener)
    {
        this._IdleStateListener = listener;
    }

    /**
     * Transport notification callback for the connection manager
     */
    public interface ConnectionManagerProcessListener
    {
        /**
         * Perform the connection manager maintenance task
         */
        void OnTimeoutCheck();

        /**
         * Perform the connection manager process poll task
         */
        void OnPoll();

        /**
         * Callback for a service command is being requested
         */
        boolean OnRequestCommand();

        /**
         * Check if there are pending commands to process
         * 
         * @return Whether there are pending commands to process
         */
        boolean HasPendingCommands();
    }

    /**
     * Transport notification callback for the connection manager
     */
    public interface ConnectionManagerListener
    {
        /**
         * Notify the connection manager listener of authentication
         * 
         * @param Token Connection token identifier
         */
        void OnAuthenticated(String Token);
    }

    /**
     * Transport notification callback for the connection manager
     */
    public interface ConnectionManagerEventListener
    {
        /**
         * Notify the connection manager listener of a single event
         * 
         * @param e Event arguments to be processed
         */
        void OnEvent(EventArgs e);

        /**
         * Notify the connection manager listener of meta-events
         * 
         * @param event_summaryArgs
         */
        void OnSummaryEvent(EventSummaryArgs event_summaryArgs);

        /**
         * Notify the connection manager listener of command being received
         * 
         * @param Command Service command to process
         */
        void OnCommand(int Command);

        /**
         * Notify the connection manager listener of maintenance
         */
        void OnScheduledCheck();
    }

    /**
     * Cache notification callback for the connection manager
     */
    public interface ConnectionManagerStoreListener
    {
        /**
         * Notify the cache manager listener that a cache has been received
         * 
         * @param Store
         * @param Key
         * @param Data
         */
        void OnCacheItemReceived(int Store, String Key, Object Data);
    }

    public interface ConnectionManagerIdleStateListener
    {
        /**
         * Callback for the scheduled maintenance check
         */
        void OnScheduledCheck();

        /**
         * Callback for a pending command being processed
         */
        void OnProcess();
    }

    public interface ConnectionManagerDeviceListener
    {
        /**
         * Callback for a scheduled device check
         */
        void OnScheduledCheck();
    }

}
