/*
 * Tracks user activity and reports to the ConnectionManager when the idle state flips between 40,
 * for activity within IDLE_TIMEOUT minutes, and 41 for longer. Activity, key presses and process
 * notifications refresh the last-activity time and recheck the state. Key presses are rate limited
 * per source and, for a non-empty source, also queue a keypress summary.
 */
package im.zing.comms;

import im.zing.system.DateTime;
import im.zing.system.TimeSpan;

import java.util.Date;
import java.util.HashMap;

public class IdleStateManager
	implements ConnectionManager.ConnectionManagerIdleStateListener
{

	private final int IDLE_TIMEOUT = 5;
	private final int KEYPRESS_RATE = 5;
	
	private int _idleState;
	private Date _lastActivity;
	private ConnectionManager _manager;
	private HashMap<String, Date> _lastType;
	
	public IdleStateManager(ConnectionManager manager)
	{
		_manager = manager;
		_idleState = 40;
		_lastActivity = DateTime.Now();
		_lastType = new HashMap<String, Date>();
	}
	
	public void NotifyActivity()
	{
		this._lastActivity = DateTime.Now();
		OnScheduledCheck();
	}
	public void NotifyPause()
	{
		OnScheduledCheck();
	}
	public void NotifyKeyPress(String source)
	{
		if(_lastType.containsKey(source))
		{
			// A press within KEYPRESS_RATE seconds of the last accepted one from that source is
			// ignored and refreshes nothing; e.g. presses at 0, 3 and 6 s accept 0 and 6.
			TimeSpan ts = DateTime.DateDiff(_lastType.get(source), DateTime.Now());
			if(ts.totalSeconds() > KEYPRESS_RATE)
			{
				_lastType.put(source, DateTime.Now());
				NotifyKeyAction(source);
			}
		}
		else
		{
			_lastType.put(source, DateTime.Now());
			NotifyKeyAction(source);
		}
	}
	private void NotifyKeyAction(String source)
	{
		NotifyActivity();
		if(source.length() > 0)
			_manager.NotifySummaryPending(C.EVENT_KEYPRESS, source);
	}
	
	@Override
	public void OnScheduledCheck()
	{
		int newIdleState;
		TimeSpan ts = DateTime.DateDiff(this._lastActivity, DateTime.Now());
		// At exactly 5 minutes the state is still 40; only a change is reported, and _idleState is
		// updated after the manager is told.
		if(ts.totalMinutes() <= IDLE_TIMEOUT)
			newIdleState = 40;
		else
			newIdleState = 41;
		
		if(_idleState != newIdleState)
		{
			_manager.NotifyIdleStateChanged(newIdleState);
			_idleState = newIdleState;
		}
	}
	@Override
	public void OnProcess()
	{
		NotifyActivity();
	}

}
