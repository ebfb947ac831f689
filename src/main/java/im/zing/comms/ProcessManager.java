/*
 * Holds outgoing service commands until the ConnectionManager collects them, and reports timeouts
 * back to the caller. AddProcess wraps a call in a ProcessCommand, queues it and tells the manager
 * work is pending. OnRequestCommand then moves the whole queue into the cache, and results later
 * reach the caller through the command's OnSuccess or OnError. OnTimeoutCheck drops commands past
 * their limit. Every queue change runs under the cache's SyncProcess lock, so adds, drains and
 * sweeps never interleave.
 */
package im.zing.comms;

import android.content.res.Resources;

import im.zing.R;
import im.zing.system.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ProcessManager implements ConnectionManager.ConnectionManagerProcessListener {
	/**
	 * Gives the timeout message text; set it with setResources before OnTimeoutCheck expires a
	 * command that has a listener.
	 */
	private Resources res = null;
	private ConnectionManager _ConnectionManager;
	/**
	 * OnTimeoutCheck replaces this queue, so always reach it through the field, never through a
	 * saved reference.
	 */
	private ConcurrentLinkedQueue<ProcessCommand> _ProcessQueue;

	public ProcessManager(ConnectionManager manager) {
		_ConnectionManager = manager;
		_ProcessQueue = new ConcurrentLinkedQueue<ProcessCommand>();
	}
	
	public void setResources(Resources newRes) {
		res = newRes;
	}
	
	/**
	 * With no listener, neither the result nor a timeout is reported.
	 */
	public void AddProcess(int service, int command, HashMap<String, Object> args) {
		AddProcess(service, command, args, null);
	}

	public void AddProcess(int service, int command, HashMap<String, Object> args, ProcessListener delegate) {
		AddProcess(service, command, args, C.PROCESS_TIMEOUT, delegate);
	}

	public void AddProcess(int service, int command, HashMap<String, Object> args, long timeout, ProcessListener delegate) {
		synchronized(_ConnectionManager.Cache.SyncProcess) {
			ProcessCommand cmd = new ProcessCommand(service, command, args, timeout, delegate);
			// Queueing and the notice share one lock, so a drain cannot run between them and miss
			// the new command.
			_ProcessQueue.add(cmd);
			_ConnectionManager.NotifyProcessCommandPending();
		}
	}

	public void AddNotification(int type, String ids) {
		synchronized(_ConnectionManager.Cache.SyncSummary) {
			// Does not touch the command queue: the type goes on as a decimal string, under the
			// separate SyncSummary lock.
			_ConnectionManager.NotifySummaryPending(String.valueOf(type),ids);
		}
	}

	@Override
	public void OnPoll() {
		synchronized(_ConnectionManager.Cache.SyncProcess) {
			if (_ConnectionManager.Cache.Token != null) {
				// system service (2), pulse method (3)
				ProcessCommand cmd = new ProcessCommand(2, 3, new HashMap<String, Object>());
				// No pending notice is sent, so the pulse waits for the next drain.
				_ProcessQueue.add(cmd);
			}
		}
	}

	@Override
	public boolean HasPendingCommands() {
		// Runs without the lock, so the answer can change as soon as it returns.
		return !_ProcessQueue.isEmpty();
	}

	@Override
	public boolean OnRequestCommand() {
		boolean rtn = false;

		synchronized(_ConnectionManager.Cache.SyncProcess) {
            // Every add takes this same lock, so exactly size polls empty the queue: three queued
            // commands give a three-slot array and an empty queue.
            int size = _ProcessQueue.size();

            // When the queue is empty the array is set to null, so the last drain's commands are
            // not taken as new.
            if (size > 0) {
            	rtn = true;

				_ConnectionManager.Cache.ProcessCommands = new ProcessCommand[size];

				for(int i = 0; i < size ; i++)
					_ConnectionManager.Cache.ProcessCommands[i] = _ProcessQueue.poll();
            } else _ConnectionManager.Cache.ProcessCommands = null;
		}

		return rtn;
	}

	@Override
	public void OnTimeoutCheck() {
		synchronized(_ConnectionManager.Cache.SyncProcess) {
			// Live commands keep their order in the new queue, and expired ones with no listener
			// are dropped without a report.
			ConcurrentLinkedQueue<ProcessCommand> revisedQueue = new ConcurrentLinkedQueue<ProcessCommand>();

			while(!_ProcessQueue.isEmpty()) {
				ProcessCommand cmd = _ProcessQueue.poll();

				if (cmd.CheckTimeout()) {
					if (cmd.hasCallback()) cmd.OnError(C.CONNECTION_TIMEOUT, res.getString(R.string.connTimeout));
				} else
					revisedQueue.add(cmd);
			}

			_ProcessQueue = revisedQueue;
		}
	}
	
	public interface ProcessListener {
		void OnResponse(ProcessResponseArgs info);
		void OnError(ProcessErrorArgs info);
	}

	public class ProcessErrorArgs {
		private String _msg;
		private String _code;

		protected ProcessErrorArgs(String code, String msg) {
			_msg = msg;
			_code = code;
		}

		public String getErrorMessage() { return _msg; }
		public String getErrorCode() { return _code; }
	}
	
	public class ProcessResponseArgs {
		private int _Code;
		private int _Service;
		private int _Command;
		private HashMap<String, Object> _Arguments;
		
		/**
		 * Built by OnSuccess around the command's own argument map, not a copy.
		 */
		protected ProcessResponseArgs(int Service, int Command, int ResultCode, HashMap<String, Object> Args) {
			_Code = ResultCode;
			_Service = Service;
			_Command = Command;
			_Arguments = Args;
		}
		
		public HashMap<String, Object> getArgs() { return _Arguments; }
		public int getService() { return _Service; }
		public int getCommand() { return _Command; }
		public int getResultCode() { return _Code; }
	}

	protected class ProcessCommand {
		private long _Timeout = C.PROCESS_TIMEOUT;
		private int _Service;
		private int _Method;
		private String _ID = "";
		private Date _Created = DateTime.Now();
		private HashMap<String,Object> _Arguments;
		private ProcessListener _Listener;
		
		protected ProcessCommand(int service, int method, HashMap<String, Object> arguments) {
			this(service, method, arguments, null);
		}

		protected ProcessCommand(int service, int method, HashMap<String, Object> arguments, ProcessListener listener) {
			this(service, method, arguments, C.PROCESS_TIMEOUT, listener);
		}
		
		protected ProcessCommand(int service, int method, HashMap<String, Object> arguments, long timeout, ProcessListener listener) {
			_Service = service;
			_Method = method;
			_Arguments = arguments;
			_Timeout = timeout;
			_Listener = listener;
		}
		
		public boolean hasCallback() {
			return (_Listener != null);
		}
		
		public int getService() { return _Service; }
		public int getMethod() { return _Method; }
		public String getID() { return _ID; }
		public int getArgumentCount() { return _Arguments.size(); }
		public HashMap<String, Object> getArguments() { return _Arguments; }
		public void setID(String ID) { _ID = ID; }
		
		/**
		 * A map handed out earlier by getArguments is emptied, then a new empty map takes its
		 * place.
		 */
		public void clearArgument() { 
			_Arguments.clear();
			_Arguments = new HashMap<String, Object>(); 
		}
		
		public void addArgument(String Key, Object Value) { 
			// Each added argument restarts the clock, so the timeout counts from the last argument
			// added.
			_Created = DateTime.Now();
			_Arguments.put(Key, Value); 
		}
		
		public ProcessListener getListener() { return _Listener; }

		public boolean CheckTimeout() {
			// The test is strictly greater: with a 30-second limit, a command exactly 30 seconds
			// old is still live.
			return (DateTime.DateDiff(_Created, DateTime.Now()).totalSeconds() > _Timeout);
		}

		public void increaseTimeout(int extra) { _Timeout += extra; }
		
		public void OnSuccess(int ResultCode) {
			// Any exception while notifying, including one from the listener, is printed and
			// swallowed, so the caller's loop goes on.
			try {
				_Listener.OnResponse(new ProcessResponseArgs(_Service, _Method, ResultCode, _Arguments));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		public void OnError(String Code, String Message) {
			try {
				_Listener.OnError(new ProcessErrorArgs(Code, Message));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
