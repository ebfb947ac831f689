/*
 * Sends whatever the shared ConnectionCache holds through either a socket tunnel or an HTTP
 * tunnel, and passes tunnel callbacks on to two listeners. Send tries the socket first and falls
 * back to HTTP over up to three rounds. NotifyScheduledCheck is the periodic path: it moves the
 * cache's ConnectionState between numeric values while it retries the socket, then uses HTTP once
 * a token exists. The _isConnected flag, set by the tunnel callbacks, decides whether Send makes
 * its direct socket attempt. Send and NotifyScheduledCheck recreate a tunnel that has been nulled
 * before they use it.
 */
package im.zing.comms;

public class ConnectionSwitcher implements TunnelListener
{
	private TunnelHttp _TunnelHttp;
	private TunnelSocket _TunnelSocket;
	private ConnectionCache _Cache;

	private ConnectionSwitcherListener _Listener;
	public void SetListener(ConnectionSwitcherListener listener) {_Listener = listener;}

	private ConnectionStateListener _ConnectionListener;
	public void SetConnectionListener(ConnectionStateListener listener) {_ConnectionListener = listener;}

    private int connectionAttempts = 0;
	private boolean _isConnected = false;

	/**
	 * Switches between Socket and HTTP connections based on connection state.
	 */
	public ConnectionSwitcher(ConnectionCache Cache)
	{
        _Cache = Cache;
        _TunnelHttp = new TunnelHttp(Cache, System.getProperty("zing.server.http", "http://w.chatservice.example/mw/do"));
        _TunnelHttp.SetTunnelListener(this);
        _TunnelSocket = new TunnelSocket(Cache, System.getProperty("zing.server.socket", "s.chatservice.example:42000"));
        _TunnelSocket.SetTunnelListener(this);
    }

	/**
	 * Attempts to send using sockets. Switches to HTTP if sockets fail.
	 */
	public synchronized boolean Send()
	{
        //try to reconnect sockets
        connectionAttempts = 0;
        if (_isConnected && _TunnelSocket.Send()) {return true;}
		else if (_TunnelSocket == null)
		{
            _TunnelSocket = new TunnelSocket(_Cache, System.getProperty("zing.server.socket", "s.chatservice.example:42000"));
            _TunnelSocket.SetTunnelListener(this);
		}

		// The pre-increment gives rounds 1, 2 and 3, each trying the socket and then HTTP. Sleeps
		// of 1 s and 2 s follow the first two rounds, so a full failure costs six sends and 3 s,
		// all while holding this object's monitor.
		while (++connectionAttempts < 4)
		{
			if (_TunnelSocket.Send())
			{
                connectionAttempts = 0;
				return true;
			}

			//try to reconnect http
			if (_TunnelHttp == null)
			{
				_TunnelHttp = new TunnelHttp(_Cache, System.getProperty("zing.server.http", "http://w.chatservice.example/mw/do"));
				_TunnelHttp.SetTunnelListener(this);
			}

			if (_TunnelHttp.Send())
			{
                connectionAttempts = 0;
                return true;
			}

            //back off between attempts, except after the last one
            if (connectionAttempts < 3)
            {
                try {Thread.sleep(connectionAttempts * 1000);}
                catch (InterruptedException e) {}
            }
		}
        return false;
	}

    /**
     * Both setters need the tunnel to exist; after Dispose or ForceDisconnectAll the field stays
     * null until Send or a scheduled check creates it again.
     */
    public void setHttpConnectionString(String Server) {_TunnelHttp.SetServer(Server);}
    public void setSocketConnectionString(String Server) {_TunnelSocket.SetServer(Server);}

	/**
	 * Periodic connection check
	 */
	public void NotifyScheduledCheck(int idleState)
	{
        connectionAttempts = 0;
        try
        {
            // The state is moved from 51 to 52 only here. The loop allows one socket attempt:
            // attempt 1 fails, sleeps 1 s, then the count of 2 ends the loop. It also ends early
            // if something else moves the state off 52.
            if (_Cache.ConnectionState == 51 && !_isConnected)
            {
                _Cache.ConnectionState = 52;
                if (_TunnelSocket == null)
                {
                    _TunnelSocket = new TunnelSocket(_Cache, System.getProperty("zing.server.socket", "s.chatservice.example:42000"));
                    _TunnelSocket.SetTunnelListener(this);
                }

                while (_Cache.ConnectionState == 52 && ++connectionAttempts < 2)
                {
                    if (_TunnelSocket.Send())
                    {
                        finishedProcessing();
                        return;
                    }
                    if (connectionAttempts < 2)
                    {
                        try {Thread.sleep(connectionAttempts * 1000);}
                        catch (InterruptedException e) {}
                    }
                }
            }
        }
        catch (Exception e) {}

        // The HTTP fallback runs only once the cache holds a token, which
        // ReceiveAuthenticationDatagram sets; its result is not used.
        if (!_isConnected && _Cache.Token != null)
        {
            if (_TunnelHttp == null)
            {
                _TunnelHttp = new TunnelHttp(_Cache, System.getProperty("zing.server.http", "http://w.chatservice.example/mw/do"));
                _TunnelHttp.SetTunnelListener(this);
            }
            if (_TunnelHttp.Send())
            {
            }
        }
        finishedProcessing();
	}

    public void finishedProcessing()
    {
        // Maps 52 back to 51 and 53 to 50 and leaves any other value as it is, so both exits of
        // NotifyScheduledCheck undo the 52 set above.
        if (_Cache.ConnectionState == 52) {_Cache.ConnectionState = 51;}
        else if (_Cache.ConnectionState == 53) {_Cache.ConnectionState = 50;}
    }

    /**
     * Verifies connection active
     */
    public void NotifyMaintenance()
    {
        // 131000 ms is 131 s. A connected socket whose last receipt is older than that is
        // disconnected; for example, a receipt 132 s ago triggers it.
        if (_isConnected && _TunnelSocket.lastReceived < System.currentTimeMillis() - 131000)
        {
            _TunnelSocket.Disconnect();
        }
    }

    public void NotifyDisconnect() {if (_TunnelSocket != null) {_TunnelSocket.Disconnect();}}

	public void Dispose()
	{
        try {_TunnelHttp.Dispose();}
        catch (Exception ex){}
        try
        {
            _TunnelSocket = null;
            _TunnelHttp = null;
            _isConnected = false;
        }
		catch (Exception ex){}
	}

    /**
     * Disposes all tunnels and reports the disconnect
     */
    public void ForceDisconnectAll()
    {
        if (_TunnelHttp != null)
        {try {_TunnelHttp.Dispose(); _TunnelHttp = null;} catch (Exception ex){}}

        if (_TunnelSocket != null)
        {try {_TunnelSocket.Dispose(); _TunnelSocket = null;} catch (Exception ex){}}
        _isConnected = false;

        if (_Listener != null)
        {
            _Listener.OnClosed();
        }
        if (_ConnectionListener != null)
        {
            _ConnectionListener.OnConnectionStateChanged(12);
        }
    }

    /**
     * Called for a clean exit
     */
	public void DisconnectAll()
	{
		try{_TunnelHttp.Disconnect();} catch (Exception ex) {}
		try{_TunnelSocket.Disconnect();} catch (Exception ex) {}
	}

    @Override
	public void OnTunnelDisconnected(String Code)
	{
        // State 12 is reported once the cache's resend counter exceeds 2, and when the connected socket drops.
        if (_Cache.resendCounter > 2 || _isConnected)
        {
            _ConnectionListener.OnConnectionStateChanged(12);
        }
        // The state is reported before the flag is cleared, so a drop of the connected socket
        // always reports 12. Both listeners must already be set, because these callbacks do not
        // check for null.
        if (_isConnected) {_TunnelSocket.Disconnect(); _isConnected = false;}
        _Listener.OnClosed();
	}

    @Override
	public void OnTunnelConnected()
	{
		// The flag makes the next Send try the socket directly before entering the retry loop.
		_isConnected = true;
		_ConnectionListener.OnConnectionStateChanged(10);
	}

    @Override
	public void OnTunnelDataReceived(byte[] datagram)
	{
		_Listener.OnDatagramReceived(datagram);
	}

	/**
	 * Receives notification of the closing, or connecting of a connection
	 */
	public interface ConnectionSwitcherListener
	{
		public void OnClosed();
		public void OnDatagramReceived(byte[] datagram);
	}
	public interface ConnectionStateListener {public void OnConnectionStateChanged(int connectionState);}
}
