/*
 * Tracks outbound process commands and summary updates between a ConnectionCache and a
 * ConnectionTranslator, and turns translator callbacks into command results and listener events.
 * NotifyProcess moves new commands from the cache into _ProcessPending, assigning ids as needed,
 * then builds the cache's PendingSummary from _SummaryPending and asks the translator to send.
 * Replies arriving through OnTranslatorProcessCompleted or OnTranslatorError remove entries by id,
 * and NotifyProcessCompleteCheck signals the listener once no command awaits a reply. OnClosed
 * resends pending commands up to two times before failing them, and NotifyTimeoutCheck drops
 * expired commands.
 */
package im.zing.comms;

import android.content.res.Resources;

import im.zing.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class ConnectionVerifier implements ConnectionTranslator.ConnectionTranslatorListener
{	
	
	/**
	 * Read only by NotifyTimeoutCheck for the timeout message; until setResources is called the
	 * getString call throws inside that method's catch, so the error callback is skipped.
	 */
	private Resources res = null;
	
	/**
	 * Commands queued or sent and awaiting a reply, keyed by their string id; translator replies
	 * carry an int id, so lookups go through String.valueOf(ID).
	 */
	private HashMap<String, ProcessManager.ProcessCommand> _ProcessPending;
	/**
	 * Per summary type, the ids not yet sent, joined as "id;" entries by NotifySummaryUpdate;
	 * every access is made while synchronized on this.
	 */
	private HashMap<String, String> _SummaryPending;
	ConnectionCache _Cache;
	ConnectionTranslator _Translator;
	ConnectionVerifierListener _Listener;
	
	public void SetListener(ConnectionVerifierListener Listener)
	{ this._Listener = Listener; }
	
	
	/**
	 * Next outbound id; GetNextProcessID hands it out and wraps from 255 back to 1.
	 */
	private int _OutboundProcessID = 1;
	
	public ConnectionVerifier(ConnectionTranslator Translator, ConnectionCache Cache)
	{
		this._Translator = Translator;
		this._Cache = Cache;
		_ProcessPending = new HashMap<String, ProcessManager.ProcessCommand>();
		_SummaryPending = new HashMap<String,String>();
	}
	public void setResources(Resources newRes) {
		res = newRes;
	}
	
	/**
	 * Initiates processing of current process command queues
	 */
	public void NotifyProcess()
	{ NotifyProcess(false); }

	/**
	 * INTERNAL NOTIFICATION
	 */
	public void NotifyProcess(boolean requiresProcessing)
	{
		//processing send state
		_Cache.ConnectionState = 52;

		// requiresProcessing doubles as the send flag: OnClosed passes true to requeue pending
		// commands, and it is also set when any new command or summary is queued; if it stays
		// false the pass only resets the connection state through finishedProcessing.
		try
		{
			//requeue pending commands ahead of new ones when a resend is requested
			if(requiresProcessing)
			{
				// Pending commands go first, in HashMap iteration order, followed by the cache's
				// new ones; e.g. 2 pending and 3 new give a combined array of 5.
				int retryCount = (_ProcessPending != null) ? _ProcessPending.size() : 0;
				if(retryCount > 0)
				{
					int newCount = (_Cache.ProcessCommands != null) ? _Cache.ProcessCommands.length : 0;
					ProcessManager.ProcessCommand[] arrCommands = new ProcessManager.ProcessCommand[newCount + retryCount];
					//queue retries
					int i = 0;
					for (String key : _ProcessPending.keySet())
					  arrCommands[i++] = _ProcessPending.get(key);

					//queue new commands
					if(newCount > 0)
					{
						for(int j = 0; j < _Cache.ProcessCommands.length; j++)
							arrCommands[i++] = _Cache.ProcessCommands[j];
					}

					//load combined commands
					_Cache.ProcessCommands = arrCommands;
				}
			}

			//queue new commands
			if(_Cache.ProcessCommands != null)
			{
				// Each queued command, requeued ones included, is put in _ProcessPending under its
				// id before sending so a reply can be matched; a command that already has an id
				// keeps it.
				for(int j = 0; j < _Cache.ProcessCommands.length; j++)
				{
					requiresProcessing = true;
					ProcessManager.ProcessCommand cmd = _Cache.ProcessCommands[j];
					//assign an id if not already
					if(cmd.getID().length() == 0)
						cmd.setID(GetNextProcessID());
					//pend the command
					_ProcessPending.put(cmd.getID(), cmd);
				}
				//queue commands to be processed
				if(requiresProcessing)
				{
					// The batch is handed to PendingCommands for the translator, and
					// ProcessCommands is cleared so the next pass does not send it again.
					_Cache.PendingCommands = _Cache.ProcessCommands;
					_Cache.ProcessCommands = null;
				}
			}

			//check if summary updates need sent
			synchronized(this)
			{
				ArrayList<String> alKeysToRemove;
				if(_SummaryPending.size() > 0)
				{
					// Without a token only the summary of type "20" goes out, alone in a
					// one-element array; every other type stays queued until a token is present.
					if(_Cache.Token == null)
					{
						if(_SummaryPending.containsKey("20"))
						{
							_Cache.PendingSummary = new ProcessSummary[1];
							_Cache.PendingSummary[0] = new ProcessSummary("20", _SummaryPending.get("20"));
							_SummaryPending.remove("20");
							requiresProcessing = true;
						}
					}
					else
					{
						int i = 0;
						_Cache.PendingSummary = new ProcessSummary[_SummaryPending.size()];
						alKeysToRemove = new ArrayList<String>();
						for (String key : _SummaryPending.keySet())
						{
							requiresProcessing = true;
							String IDs = _SummaryPending.get(key);
							if(IDs != null)
							{
								_Cache.PendingSummary[i] = new ProcessSummary(key, IDs);
								alKeysToRemove.add(key);
								i++;
							}
						}
						// Keys are removed after the loop rather than inside it, since removing
						// during a keySet iteration throws ConcurrentModificationException.
						for(String k : alKeysToRemove)
							_SummaryPending.remove(k);
						alKeysToRemove.clear();
					}
				}
			}

			//send the commands
			if(requiresProcessing)
			{
				// On success the pending fields are cleared and completion is checked; on failure
				// every pending command gets an error callback and is dropped, while sent
				// summaries are requeued ahead of newer ids.
				if(this._Translator.SendCommands())
				{
					_Cache.PendingCommands = null;
					_Cache.PendingSummary = null;
					NotifyProcessCompleteCheck();
				}
				else
				{
					//a problem occurred, so fail pending commands and requeue summaries
					NotifyProcessCommandFailure();
					NotifyProcessSummaryFailure();
					_Cache.PendingCommands = null;
					_Cache.PendingSummary = null;
					finishedProcessing();
				}
			}
			else
				finishedProcessing();
		}
		catch(Exception e)
		{
			// Any exception ends the pass with the state reset, leaving commands in
			// _ProcessPending for a later timeout or close.
			e.printStackTrace();
			finishedProcessing();
		}
	}

	/**
	 * Moves ConnectionState from 52 to 51 or from 53 to 50; any other value is left as is, so a
	 * second call changes nothing.
	 */
	public void finishedProcessing() {
		if(_Cache.ConnectionState == 52)
			_Cache.ConnectionState = 51;
		else if(_Cache.ConnectionState == 53)
			_Cache.ConnectionState = 50;
	}

	/**
	 * INTERNAL NOTIFICATION - Verifier reports an error to all pending commands and drops them
	 */
	public void NotifyProcessCommandFailure()
	{
		ArrayList<String> alKeysToRemove = new ArrayList<String>();
		for (String key : _ProcessPending.keySet())
		{
			ProcessManager.ProcessCommand cmd = _ProcessPending.get(key);
			if(cmd != null && cmd.hasCallback())
				cmd.OnError(C.CONNECTION_FAILURE, "Unable to connect to server.");
			alKeysToRemove.add(key);
		}
		
		for(String key : alKeysToRemove)
			_ProcessPending.remove(key);
		alKeysToRemove.clear();
		
		// With the map emptied, this reports to the listener and resets resendCounter.
		NotifyProcessCompleteCheck();
	}

	/**
	 * INTERNAL NOTIFICATION - Verifier will add pending summaries back into the queue
	 */
	public synchronized void NotifyProcessSummaryFailure()
	{
		// Sent ids are put in front of ids queued since; e.g. sent "1;2;" with "3;" queued
		// meanwhile gives "1;2;3;". Clearing PendingSummary at the end keeps a second call from
		// requeuing the same ids.
		if(_Cache.PendingSummary != null)
		{
			for(int i = 0; i < _Cache.PendingSummary.length; i++)
			{
				String commit = "";
				if(_SummaryPending.containsKey(_Cache.PendingSummary[i].getType()))
				{
					commit = _SummaryPending.get(_Cache.PendingSummary[i].getType());
					_SummaryPending.remove(_Cache.PendingSummary[i].getType());
				}
				commit = _Cache.PendingSummary[i].getIDs() + commit;
				_SummaryPending.put(_Cache.PendingSummary[i].getType(), commit);
			}
			_Cache.PendingSummary = null;
		}
	}
	public void NotifyProcessCompleteCheck()
	{
		// Acts only when no command awaits a reply: a timeout code left by NotifyTimeoutCheck and
		// not cleared by a later argument or completion reply yields OnVerifierError, otherwise
		// OnVerifierEmpty.
		if(_ProcessPending.isEmpty())
		{
			finishedProcessing();
			//if nothing left to process, notify empty event
			if(_InboundErrorCode.equals(C.CONNECTION_TIMEOUT))
			{
				if (_Listener != null) { _Listener.OnVerifierError(); }
			}
			else
			{
				if (_Listener != null) { _Listener.OnVerifierEmpty(); }
			}
			_Cache.resendCounter = 0;
		}
	}
	public void NotifyProcessSummarySuccess()
	{
		//verify successful process summary call
		_Cache.PendingSummary = null;
	}
	public void NotifyTimeoutCheck()
	{
		boolean timeout = false;
		ArrayList<String> alKeysToRemove = new ArrayList<String>();
		for (String key : this._ProcessPending.keySet())
		{
			ProcessManager.ProcessCommand cmd = _ProcessPending.get(key);
			// CheckTimeout decides expiry per command; the catch keeps a throwing callback or
			// unset resources from stopping the scan, and the expired command is dropped either
			// way.
			if(cmd != null && cmd.CheckTimeout())
			{
				timeout = true;
				_InboundErrorCode = C.CONNECTION_TIMEOUT;
				try
				{
					if(cmd.hasCallback())
						cmd.OnError(C.CONNECTION_TIMEOUT, res.getString(R.string.connTimeout));
				}
				catch (Exception e)
				{}
				alKeysToRemove.add(key);
			}
		}
		
		for(String key : alKeysToRemove)
			_ProcessPending.remove(key);
		alKeysToRemove.clear();
		
		// Completion is checked only when something expired, so a check with no expiry fires no
		// listener event.
		if(timeout)
		{
			NotifyProcessCompleteCheck();
		}
	}
	
	/**
	 * Appends an id to the pending summary update of the given type
	 * @param type
	 * @param id
	 */
	public synchronized void NotifySummaryUpdate(String type, String id)
	{
		// Appends with a trailing ";", e.g. ids "7" then "9" for one type give "7;9;"; repeated
		// ids are kept.
		String commit = "";
		if(_SummaryPending.containsKey(type))
			commit = _SummaryPending.get(type);
		commit += id + ";";
		_SummaryPending.put(type, commit);
	}

	@Override
	public void OnTranslatorAuthenticate(String Token)
	{ if (_Listener != null) { _Listener.OnVerifierAuthenticated(Token); } }

	@Override
	public void OnTranslatorProcessArgument(int ID, String Name, Object Argument)
	{
		// Arguments for an unknown id are dropped; a known id clears any recorded timeout code.
		if(_ProcessPending.containsKey(String.valueOf(ID)))
		{
			this._InboundErrorCode = "";
			ProcessManager.ProcessCommand cmd = _ProcessPending.get(String.valueOf(ID));
			cmd.addArgument(Name, Argument);
		}
	}

	@Override
	public void OnTranslatorProcessCompleted(int ID, int ResultCode)
	{
		// NotifyProcessCompleteCheck runs even for an unknown id, so a late reply can still report
		// an empty queue.
		if(_ProcessPending.containsKey(String.valueOf(ID)))
		{
			this._InboundErrorCode = "";
			ProcessManager.ProcessCommand cmd = _ProcessPending.get(String.valueOf(ID));
			if(cmd.hasCallback())
				cmd.OnSuccess(ResultCode);
			_ProcessPending.remove(String.valueOf(ID));
		}
		NotifyProcessCompleteCheck();
	}

	@Override
	public void OnTranslatorEvent(String ID, String Code, String Target, Date Timestamp, Object Data)
	{
		// Without a listener the event id is queued as a summary under
		// C.EVENT_DELIVERY_CONFIRMATION_FAILURE, to go out with the next NotifyProcess.
		if(_Listener != null)
			_Listener.OnVerifierEvent(ID, Code, Target, Timestamp, Data);
		else
			this.NotifySummaryUpdate(C.EVENT_DELIVERY_CONFIRMATION_FAILURE, ID);
	}

	@Override
	public void OnTranslatorStore(int Store, String Key, Object Data)
	{ if (_Listener != null) { _Listener.OnVerifierStore(Store, Key, Data); } }

	@Override
	public void OnTranslatorSummary(int SummaryType, int ValueCount, String Values)
	{ if (_Listener != null) { _Listener.OnVerifierSummary(SummaryType, ValueCount, Values); } }

	@Override
	public void OnTranslatorCommand(int Command)
	{ if (_Listener != null) { _Listener.OnVerifierCommand(Command); } }

	/**
	 * Set to the timeout code by NotifyTimeoutCheck and cleared by argument or completion replies;
	 * NotifyProcessCompleteCheck reads it to choose between the error and empty events.
	 */
	private String _InboundErrorCode = "";

	@Override
	public void OnTranslatorError(int CommandID, int Code, String Message)
	{
		// The numeric code reaches the callback as a string; unlike completion replies, this
		// leaves _InboundErrorCode unchanged.
		if(_ProcessPending.containsKey(String.valueOf(CommandID)))
		{
			ProcessManager.ProcessCommand cmd = _ProcessPending.get(String.valueOf(CommandID));
			if(cmd.hasCallback())
				cmd.OnError(String.valueOf(Code), Message);
			_ProcessPending.remove(String.valueOf(CommandID));
		}
		NotifyProcessCompleteCheck();
	}

	@Override
	public void OnClosed()
	{
		// Summaries in flight are requeued first so the resend pass rebuilds them.
		if(_Cache.PendingSummary != null)
		{
			//a problem occurred, so requeue pending summaries
			NotifyProcessSummaryFailure();
		}
		if(!_ProcessPending.isEmpty())
		{
			// Counter values 0 and 1 allow a resend, and only the first resend extends each
			// command's timeout; at 2 the counter resets and every pending command fails.
			if(_Cache.resendCounter < 2)
			{
				_Cache.resendCounter++;
				for (String key : this._ProcessPending.keySet())
				{
					ProcessManager.ProcessCommand cmd = _ProcessPending.get(key);
					if(_Cache.resendCounter == 1)
						cmd.increaseTimeout(15);
				}
				NotifyProcess(true);
			}
			else
			{
				_Cache.resendCounter = 0;
				NotifyProcessCommandFailure();
			}
		}
	}

	public synchronized String GetNextProcessID()
	{
		String id = String.valueOf(_OutboundProcessID);
		_OutboundProcessID++;
		if (_OutboundProcessID > 255)
			_OutboundProcessID = 1;
		return id;
	}
	public synchronized boolean HasActiveProcessCheck()
	{
		return (_ProcessPending.size() > 0);
	}
	public synchronized boolean HasPendingSummaryCheck()
	{
		return (_SummaryPending.size() > 0);
	}
	
	/**
	 * Pairs a summary type with its joined id string, held in the cache's PendingSummary for the
	 * translator to send.
	 */
	public class ProcessSummary
	{
		private String _type;
		private String _ids;

		public ProcessSummary(String type, String IDs)
		{
			this._type = type;
			this._ids = IDs;
		}

		public String getType()
		{
			return _type;
		}

		public String getIDs()
		{
			return _ids;
		}
	}
	
	/**
	 * Every call site checks for a null listener, so events are dropped when none is set, except
	 * translator events, which are queued as a summary instead.
	 */
	public interface ConnectionVerifierListener
	{
		void OnVerifierAuthenticated(String Token);
		void OnVerifierError();
		void OnVerifierEmpty();
		void OnVerifierCommand(int Command);
		void OnVerifierStore(int Store, String Key, Object Data);
		void OnVerifierEvent(String ID, String Code, String Target, Date Timestamp, Object Data);
		void OnVerifierSummary(int SummaryType, int ValueCount, String Values);
	}

}
