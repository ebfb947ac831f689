/*
 * Watches network connectivity and phone state for the application and asks its connection to
 * reconnect when the active network changes or is lost. A broadcast receiver registered in the
 * constructor handles connectivity changes: loss resets network_state to -1 and reconnects at
 * once, while regained connectivity runs checkConnectivityState, which compares the connected
 * network type with the recorded one. The PhoneStateListener overrides only record
 * data-connection, service and signal values in static fields and log changes through Logger; they
 * never touch the connection. All state is static, so it is shared by every instance.
 */
package im.zing.comms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import im.zing.cApplication;
import im.zing.utils.Logger;

public class DeviceManager
	extends PhoneStateListener
	implements ConnectionManager.ConnectionManagerDeviceListener
{
	/**
	 * -1 when no network is recorded, else ConnectivityManager.TYPE_WIFI or TYPE_MOBILE.
	 */
	private static int network_state = -1;
	/**
	 * Last GSM signal value; onSignalStrengthsChanged compares it in bands of 8.
	 */
	private static int sigStrength = 0;
	private static int netState = 0;
	private static int netType = 0;
	private static int dataState = 0;
	private static String operator = "unknown";
	
	private cApplication _App;
	/**
	 * Only CONNECTIVITY_ACTION broadcasts with extras are handled; EXTRA_NO_CONNECTIVITY defaults
	 * to false, so a broadcast lacking it counts as regained connectivity.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				if(intent.getExtras() != null)
				{
					boolean noConnectivity = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					if(noConnectivity)
					{
						//lost connectivity
						network_state = -1;
						// Reconnect is skipped while the application has no connection object.
						if(_App.connection != null)
							_App.connection.Reconnect();
					}
					else
					{
						//regained connectivity
						checkConnectivityState();
					}
				}
			}
		}
	};
	
	public DeviceManager(cApplication app)
	{
		_App = app;
		app.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public void OnScheduledCheck()
	{
	}

	/**
	 * Finds a connected Wi-Fi or mobile network and reconnects only when its type differs from the
	 * recorded one; the first connection after -1 is recorded without a reconnect. E.g. recorded
	 * TYPE_WIFI with only mobile connected: reconnect, then record TYPE_MOBILE. With nothing
	 * connected it reconnects and resets to -1.
	 */
	private void checkConnectivityState()
	{
		ConnectivityManager connMgr = (ConnectivityManager)_App.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
		boolean connected = false;
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		for (NetworkInfo ni : netInfo)
		{
		    switch(ni.getType())
		    {
		    	case ConnectivityManager.TYPE_WIFI:
		    		if(ni.isConnected())
		    		{
		    			connected = true;
		    			if(network_state == -1) { network_state = ConnectivityManager.TYPE_WIFI; }
		    			if(network_state != ConnectivityManager.TYPE_WIFI)
		    			{
		    				if(_App.connection != null)
		    					_App.connection.Reconnect();
		    				network_state = ConnectivityManager.TYPE_WIFI;
		    			}
		    		}
		    		break;
		    	case ConnectivityManager.TYPE_MOBILE:
		    		// While wifi is connected as well, as during a handover, wifi's type is kept.
		    		if(ni.isConnected() && (wifi == null || !wifi.isConnected())) {
		    			connected = true;
		    			if(network_state == -1) { network_state = ConnectivityManager.TYPE_MOBILE; }
		    			if(network_state != ConnectivityManager.TYPE_MOBILE)
		    			{
		    				if(_App.connection != null)
		    					_App.connection.Reconnect();
		    				network_state = ConnectivityManager.TYPE_MOBILE;
		    			}
		    		}
		    		break;
		    }
		}
		if(!connected) {
			if(_App.connection != null)
				_App.connection.Reconnect();
			network_state = -1;
		}
	}

	@Override
	public void onDataConnectionStateChanged(int state, int networktype)
	{
		super.onDataConnectionStateChanged(state, networktype);

		// Only a change in state or type is recorded; both fields start at 0.
		if (state != netState || networktype != netType)
		{
	        String networkTypeName = "unknown";
	        switch (networktype)
	        {
	        	case TelephonyManager.NETWORK_TYPE_UNKNOWN: break;
	        	case TelephonyManager.NETWORK_TYPE_1xRTT: networkTypeName = "1xrtt"; break;    
	    		case TelephonyManager.NETWORK_TYPE_CDMA: networkTypeName = "cdma"; break;
	    		case TelephonyManager.NETWORK_TYPE_EDGE: networkTypeName = "edge"; break;
	    		case TelephonyManager.NETWORK_TYPE_EVDO_0: networkTypeName = "evdo-0"; break;
	    		case TelephonyManager.NETWORK_TYPE_EVDO_A: networkTypeName = "evdo-A"; break;
	    		case TelephonyManager.NETWORK_TYPE_GPRS: networkTypeName = "gprs"; break;
	    		case TelephonyManager.NETWORK_TYPE_HSDPA: networkTypeName = "hsdpa"; break;
	    		case TelephonyManager.NETWORK_TYPE_HSPA: networkTypeName = "hspa"; break;
	    		case TelephonyManager.NETWORK_TYPE_HSUPA: networkTypeName = "hsupa"; break;
	    		case TelephonyManager.NETWORK_TYPE_UMTS: networkTypeName = "umts"; break;
	            // networkTypeName is computed but never used; only the state and type are recorded.
	            default: networkTypeName = String.format("type %d", networktype); break;
	        }

			netState = state;
			netType = networktype;
		}
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState)
	{
		super.onServiceStateChanged(serviceState);
		int newState = serviceState.getState();
		String newOperator = serviceState.getOperatorAlphaLong();
		if (newOperator == null) newOperator = "unknown";

		// Logs only when the operator name or service state differs from the last recorded pair; a
		// null operator compares as "unknown", the initial value.
		if (operator.compareTo(newOperator) != 0 || DeviceManager.dataState != newState)
		{
			switch (newState)
			{
				case ServiceState.STATE_EMERGENCY_ONLY:
					Logger.log(this, "device", Log.DEBUG, String.format("onServiceStateChanged() GSM emergency calls only on %s", newOperator));
					break;

				case ServiceState.STATE_IN_SERVICE:
					Logger.log(this, "device", Log.DEBUG, String.format("onServiceStateChanged() GSM in service on %s, roaming %b", newOperator, serviceState.getRoaming()));
					break;

				case ServiceState.STATE_OUT_OF_SERVICE:
					Logger.log(this, "device", Log.DEBUG, String.format("onServiceStateChanged() GSM out of service on %s", newOperator));
					break;

				case ServiceState.STATE_POWER_OFF:
					Logger.log(this, "device", Log.DEBUG, "onServiceStateChanged() radio disabled");
					break;

				default:
					Logger.log(this, "device", Log.DEBUG, String.format("onServiceStateChanged() unknown state %d, operator %s, roaming %b", newState, newOperator, serviceState.getRoaming()));
					break;
			}

			DeviceManager.dataState = newState;
			DeviceManager.operator = newOperator;
		}
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
		super.onSignalStrengthsChanged(signalStrength);
		int newSignal = signalStrength.getGsmSignalStrength();

		// Bands by integer division: 0-7 poor, 8-15 low, 16-23 medium, 24-31 high, and any other
		// band falls to "poor". A log happens only on a band change, e.g. 7 to 8, not 8 to 15.
		if (newSignal/8 != DeviceManager.sigStrength/8)
		{
			String level = "poor";

			switch (newSignal/8)
			{
				case 1:		level = "low"; break;
				case 2: 	level = "medium"; break;
				case 3: 	level = "high"; break;
			}

			if (signalStrength.isGsm())
			{
				Logger.log(this, "device", Log.DEBUG, String.format("onSignalStrengthsChanged() %s, strength %d, bit error rate %d", level, newSignal, signalStrength.getGsmBitErrorRate()));
			}
			else
				Logger.log(this, "device", Log.DEBUG, "onSignalStrengthsChanged() not GSM");
		}

		// Stored even without a band change, so the next comparison uses the latest value.
		DeviceManager.sigStrength = newSignal;
	}
}
