/*
 * Turns the cache's pending summaries and commands into byte datagrams for the ConnectionSwitcher,
 * and turns received datagrams into listener callbacks. On the way out, SendCommands builds each
 * datagram in DatagramStream, commitDatagram moves it into the cache's sendBuffer as its own
 * entry, and the switcher then sends. On the way in, OnDatagramReceived queues raw bytes and wakes
 * a single background thread. That thread decrypts each datagram with the cache's AES key and IV
 * into the shared InputStream field, and ReceiveDatagram routes it on its first byte. Each reader
 * checks the bytes available before parsing and hands the decoded values to the
 * ConnectionTranslatorListener.
 */
package im.zing.comms;

import im.zing.system.Bitshift;
import im.zing.utils.CipherUtil;
import im.zing.utils.DataMap;
import im.zing.utils.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionTranslator implements ConnectionSwitcher.ConnectionSwitcherListener
{
	private ConnectionCache _Cache;
	private ConnectionSwitcher _Switcher;
	/**
	 * Filled by callers of OnDatagramReceived and drained only by the processor thread; the
	 * concurrent queue lets add and poll run without a lock.
	 */
	private ConcurrentLinkedQueue<byte[]> datagrams;

	//datagram type identifiers
	private final int DATAGRAM_PROCESS = 1;
	/**
	 * Each type is one byte on the wire. In the code shown, 1 and 2 are only written and 100 to
	 * 112 are only read.
	 */
	private final int DATAGRAM_SUMMARY = 2;
	private final int DATAGRAM_AUTHENTICATION = 100;
	private final int DATAGRAM_RESULT = 101;
	private final int DATAGRAM_EVENT = 102;
	private final int DATAGRAM_STORE = 103;
	private final int DATAGRAM_SUMMARYEVENT = 104;
	private final int DATAGRAM_COMMAND = 105;
	private final int DATAGRAM_ERROR = 112;
	
	//argument type identifiers
	private final int ARGUMENT_STRING = 1;
	private final int ARGUMENT_OBJECTSET = 2;
	private final int ARGUMENT_BYTES = 3;
	private final int ARGUMENT_STRING_GZIP = 11;
	private final int ARGUMENT_OBJECTSET_GZIP = 12;

	private ConnectionTranslatorListener _Listener;
	public interface ConnectionTranslatorListener
	{
		public void OnClosed();
		public void OnTranslatorAuthenticate(String token);
		public void OnTranslatorProcessCompleted(int ProcessID, int ResultCode);
		public void OnTranslatorProcessArgument(int ProcessID, String Name, Object Argument);
		public void OnTranslatorEvent(String ID, String Code, String Target, Date TimeStamp, Object Argument);
        public void OnTranslatorStore(int CacheID, String Name, Object Content);
        public void OnTranslatorSummary(int Type, int IDCount, String ID);
        public void OnTranslatorCommand(int CommandID);
		public void OnTranslatorError(int CommandID, int ErrorCode, String ErrorMessage);
	}
	public void SetListener(ConnectionTranslatorListener Listener) {_Listener = Listener;}
	
	/**
	 * Translates data bytes to objects for ConnectionTranslatorListeners
	 */
	public ConnectionTranslator(ConnectionSwitcher Switcher, ConnectionCache Cache)
	{
        _Cache = Cache;
        _Switcher = Switcher;
        datagrams = new ConcurrentLinkedQueue<byte[]>();
        DatagramStream = new ByteArrayOutputStream(256);
    }

	/**
	 * Summaries are appended before commands, each as its own sendBuffer entry. Success clears
	 * PendingCommands but not PendingSummary. Failure keeps the commands pending and empties
	 * sendBuffer, so the next call rebuilds every datagram rather than adding duplicates.
	 */
	public synchronized boolean SendCommands()
	{
		boolean success = false;

		//append summary datagrams if pending
		if (_Cache.PendingSummary != null)
		{
			for (int i = 0; i < _Cache.PendingSummary.length; i++)
			{
				AppendSummaryDatagram(i);
			}
		}
		
		//append command datagrams if commands pending
		if (_Cache.PendingCommands != null)
		{
			for (int i = 0; i < _Cache.PendingCommands.length; i++)
			{
				AppendCommandDatagram(i);
			}
		}
		
		//finalize and send
		commitOutboundStream();
		success = _Switcher.Send();
		if (success) {_Cache.PendingCommands = null;}
		else {_Cache.sendBuffer.clear();} // the verifier fails the commands and queues the summaries again
		return success;
	}

    public void NotifyConnectAttempt()
    {
    }

	/**
	 * Layout: type 2, summary type, a flag byte, a length with width 2, then the ID bytes.
	 * write(int) keeps only the low 8 bits, so a parsed summary type must lie in 0 to 255.
	 */
	private boolean AppendSummaryDatagram(int i)
	{
		boolean rtn = false;
		try
		{
			//datagram type
			DatagramStream.write(DATAGRAM_SUMMARY);
			
			//summary type
			DatagramStream.write(Integer.parseInt(_Cache.PendingSummary[i].getType()));
			
			//ids, compressed when smaller
			byte[] bValue = _Cache.PendingSummary[i].getIDs().getBytes("UTF-8");
			byte[] bZipped = ZipUtil.CompressArray(bValue);

            // The compressed form is used only when it is non-empty and strictly shorter; for
            // example, 40 bytes that compress to 52 go out uncompressed with flag 0.
            if (bZipped.length < bValue.length && bZipped.length > 0)
            {
                //compressed flag
                DatagramStream.write(1);
                DatagramStream.write(Bitshift.GetByteLength(2, bZipped.length));
                DatagramStream.write(bZipped);
            }
            else
            {
                //uncompressed flag
                DatagramStream.write(0);
                DatagramStream.write(Bitshift.GetByteLength(2, bValue.length));
                DatagramStream.write(bValue);
            }
			
			commitDatagram();
			rtn = true;
		} catch (IOException e) {}
		return rtn;
	}
	/**
	 * Layout: type 1, service, method, command ID, argument count, then the arguments in HashMap
	 * iteration order. The count comes from getArgumentCount rather than from the map.
	 * AppendCommandArgument writes nothing for an unsupported value type, so that count and the
	 * written entries must agree. A null value is sent as an empty string.
	 */
	private boolean AppendCommandDatagram(int i)
	{
		boolean rtn = false;
		try
		{
			//DATAGRAM_PROCESS
			DatagramStream.write(DATAGRAM_PROCESS);
			
			//service
			DatagramStream.write(_Cache.PendingCommands[i].getService());
			
			//method
			DatagramStream.write(_Cache.PendingCommands[i].getMethod());
			
			//Encode commandID
			DatagramStream.write(Integer.parseInt(_Cache.PendingCommands[i].getID()));
			
			//argument count
			DatagramStream.write(_Cache.PendingCommands[i].getArgumentCount());
			
			//ArgumentData
	        HashMap<String, Object> args = _Cache.PendingCommands[i].getArguments();
	        if (args != null)
	        {
		        for (String key : args.keySet())
		        {
		        	Object argument = args.get(key);
		        	if (argument == null) {argument = "";}
		        	AppendCommandArgument(key, argument);
		        }
	        }
	        
	        commitDatagram();
	        rtn = true;
		} catch (IOException | ClassNotFoundException e) {}
        return rtn;
	}
	/**
	 * Each argument is written as a type byte, a one-byte name length, the name, a value length
	 * with width 3, then the value. The class checks are exact matches, so subclasses of DataMap
	 * fall through to writing nothing.
	 */
	private void AppendCommandArgument(String Name, Object Argument) throws ClassNotFoundException, IOException
	{
		//byte array for optimized name and value writes
		byte[] bName = Name.getBytes("UTF-8");;
		if (Argument.getClass().equals(String.class)) 
		{
			//string argument
			DatagramStream.write(ARGUMENT_STRING);
			DatagramStream.write(bName.length);
			DatagramStream.write(bName);
			byte[] bValue = ((String)Argument).getBytes("UTF-8");
			DatagramStream.write(Bitshift.GetByteLength(3, bValue.length));
			DatagramStream.write(bValue);
		}
		else if (Argument.getClass().equals(DataMap.class))
		{
			//datamap argument
			byte[] bValue = Argument.toString().getBytes("UTF-8");

            // A DataMap text of 301 bytes or more is compressed and marked 12; a text of 300 bytes
            // or fewer goes out plain as type 2.
            if (bValue.length > 300)
            {
                DatagramStream.write(ARGUMENT_OBJECTSET_GZIP);
                DatagramStream.write(bName.length);
                DatagramStream.write(bName);

                byte[] bZipped = ZipUtil.CompressArray(bValue);
                DatagramStream.write(Bitshift.GetByteLength(3, bZipped.length));
                DatagramStream.write(bZipped);
            }
            else
            {
                DatagramStream.write(ARGUMENT_OBJECTSET);
                DatagramStream.write(bName.length);
                DatagramStream.write(bName);

                DatagramStream.write(Bitshift.GetByteLength(3, bValue.length));
                DatagramStream.write(bValue);
            }
		}
		else if (Argument.getClass() == Class.forName("[B"))
		{
			//binary argument
			DatagramStream.write(ARGUMENT_BYTES);
			DatagramStream.write(bName.length);
			DatagramStream.write(bName);
			byte[] bValue = (byte[]) Argument;
			DatagramStream.write(Bitshift.GetByteLength(3, bValue.length));
			DatagramStream.write(bValue);
		}
        else if (Argument.getClass().equals(Integer.class))
        {
            // An Integer is sent as its decimal text under the string type; for example, 42 is
            // written as the two bytes of "42".
            DatagramStream.write(ARGUMENT_STRING);
            DatagramStream.write(bName.length);
            DatagramStream.write(bName);
            byte[] bValue = String.valueOf(Argument).getBytes("UTF-8");
            DatagramStream.write(Bitshift.GetByteLength(3, bValue.length));
            DatagramStream.write(bValue);
        }
	}
	
	//deserialization stream objects
	private ByteArrayInputStream InputStream;
	/**
	 * The processor thread replaces InputStream with each decrypted datagram, and every Receive
	 * method reads from it in turn. DatagramStream holds one outbound datagram at a time.
	 */
	private ByteArrayOutputStream DatagramStream;
	
	/**
	 * Processes incoming byte datagrams
	 */
    private Object lock = new Object();
	/**
	 * Being synchronized ensures that only one processor thread is created, on the first datagram.
	 * Every call then notifies the lock so that a waiting processor wakes up.
	 */
	public synchronized void OnDatagramReceived(byte[] datagram)
	{
		datagrams.add(datagram);   //add to queue

		//setup and start processing thread
		if (processor == null)
		{
			processor = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						while (true)
						{
							if (datagrams.isEmpty())
							{
                                synchronized(lock)
                                {
                                    // Checked again under the lock, so a notify sent after the
                                    // isEmpty check above is not lost.
                                    try {if (datagrams.isEmpty()) lock.wait();}
                                    catch (Exception ex){}
                                }

							}

				            // Each datagram is decrypted on its own; one that fails to decrypt is
				            // skipped, and an empty result is not parsed.
				            while (!datagrams.isEmpty())
				            {
                                try
                                {
                                    //decrypt data
                                    InputStream = new ByteArrayInputStream(CipherUtil.decryptAES(
                                            datagrams.poll(), _Cache.AES_KEY, _Cache.AES_IV));
                                }
                                catch (Exception ex) {continue;}

                                // A datagram that fails to parse is dropped; the thread goes on with the next.
                                if (InputStream.available() > 0) {try {ReceiveDatagram();} catch (RuntimeException ex) {}}
				            }
						}
					} catch (Exception ex) {}
				}
			});
			processor.start();
		}

        //check if processing thread is running, then notify
        if (!processor.isAlive()) {try{processor.start();} catch (IllegalThreadStateException e) {}}
        try
        {
            // notify must be called while holding the monitor of lock, the same monitor the
            // processor waits on.
            synchronized(lock) {lock.notify();}
        }
        catch (IllegalMonitorStateException ex) {}
	}
	private Thread processor = null;
	
	/**
	 * Inspects data byte(s) and routes the data to reverse translation functions. 
	 */
	private void ReceiveDatagram()
	{
		//inspect the datagram type
		int DatagramType = InputStream.read();
		
		//route the datagram based on type
		switch (DatagramType)
		{
			// The type byte has already been consumed at this point. Types not listed here,
			// including the outbound 1 and 2, are ignored, and the stream is closed in every case.
			case DATAGRAM_AUTHENTICATION:
				ReceiveAuthenticationDatagram();
				break;
			case DATAGRAM_RESULT:
				ReceiveResultDatagram();
				break;
			case DATAGRAM_EVENT:
				ReceiveEventDatagram();
				break;
            case DATAGRAM_STORE:
                ReceiveStoreDatagram();
                break;
			case DATAGRAM_SUMMARYEVENT:
				ReceiveSummaryDatagram();
				break;
            case DATAGRAM_COMMAND:
                ReceiveCommandDatagram();
                break;
            case DATAGRAM_ERROR:
                ReceiveErrorDatagram();
                break;
		}
		try {InputStream.close();} catch (IOException e) {}
	}

    /**
     * Authentication datagrams contain the 36-byte session token
     */
	private void ReceiveAuthenticationDatagram()
	{
        // The payload left after the type byte must be exactly 36 bytes, or the datagram is
        // ignored. The token is stored in the cache before the listener hears of it, which is what
        // enables the HTTP fallback in ConnectionSwitcher.
        if (InputStream.available() == 36)
        {
            try
            {
                byte[] bToken = new byte[36];
                InputStream.read(bToken);
                _Cache.Token = new String(bToken, "UTF-8");
                if (_Listener != null) {_Listener.OnTranslatorAuthenticate(_Cache.Token);}
            }
            catch (IOException ex) {}
        }
	}


	/**
	 * Result datagrams contain the results of previously passed process commands.
	 */
	private void ReceiveResultDatagram()
	{
		// ProcessID, ResultCode and the argument count are one byte each. Arguments are parsed
		// only if at least 7 bytes per argument remain, so 2 arguments need 14. Completion is
		// reported either way, and after any arguments.
		if (InputStream.available() >= 3)
		{
			int ProcessID = InputStream.read();
			int ResultCode = InputStream.read(); 

			//arguments
			int Arguments = InputStream.read();
			if (InputStream.available() >= Arguments * 7)
			{
				for (int i = 0; i < Arguments; i++) {ReceiveResultArgument(ProcessID);}
			}
			if (_Listener != null) {_Listener.OnTranslatorProcessCompleted(ProcessID, ResultCode);}
		}
	}
	
	/**
	 * Reverse-translates a raw byte argument value into one of the target data types
	 */
	private Object ReceiveArgument()
	{
		// The layout is a type byte, a 3-byte length and the value. An unknown type consumes the
		// value and returns null.
		Object rtn = null;
		try
		{
			//Let's read the ArgumentType and the Length...
			int ArgumentType = InputStream.read();
			byte bArgumentLength[] = new byte[3];
			InputStream.read(bArgumentLength);
			int ArgumentLength = Bitshift.GetByteValue(bArgumentLength);
			// A length larger than what remains returns null before any value is read; for
			// example, a length of 10 with 6 bytes left.
			if (ArgumentLength < 0 || ArgumentLength > InputStream.available()) {return null;}
			
			//Bytes the Value...
			byte[] bValue = new byte[ArgumentLength];
			InputStream.read(bValue);
			
			switch (ArgumentType)
			{
				case ARGUMENT_STRING:
					//Decode as UTF-8 string
					rtn = new String(bValue, "UTF-8");
					break;
				case ARGUMENT_OBJECTSET:
					rtn = ReceiveObjectSet(new String(bValue, "UTF-8"));
					break;
                case ARGUMENT_STRING_GZIP:
                    rtn = ZipUtil.UncompressArrayString(bValue);
                    break;
                case ARGUMENT_OBJECTSET_GZIP:
                    rtn = ReceiveObjectSet(ZipUtil.UncompressArrayString(bValue));
                    break;
				case ARGUMENT_BYTES:
					rtn = bValue;
					break;
			}
		}
		catch (IOException e)
		{
		}
		return rtn;
	}

    public DataMap ReceiveObjectSet(String data) {return new DataMap(data);}
	
	/**
	 * Reads a named result argument and passes it to the listener
	 * @param ProcessID the internal process identifier
	 */
	private void ReceiveResultArgument(int ProcessID)
	{
		// At the end of the stream read returns -1, so the array size is negative. The runtime
		// exception this raises drops the whole datagram in the processor loop.
		try
		{
			//Name Length
			int NameLength = InputStream.read();
			byte[] bName = new byte[NameLength];
			InputStream.read(bName);
			String Name = new String(bName, "UTF-8");
			
			//Argument
			Object Argument = ReceiveArgument();
			if (_Listener != null) {_Listener.OnTranslatorProcessArgument(ProcessID, Name, Argument);}
		}
		catch (IOException e) {}
	}
	
	/**
	 * Reads an event datagram and passes it to the listener
	 */
	private void ReceiveEventDatagram()
	{
		// The layout is an ID with a one-byte length, a 2-byte code, a target with a one-byte
		// length, an 8-byte timestamp and an argument. The listener must be set, since it is
		// called without a null check.
		if (InputStream.available() > 14) //14: min datagram leng = 14
		{
			try
			{
				//datagram values
				String ID;
				String Code;
				String Target;
				Date TimeStamp;
				
				//ID
				int IdentifierLength = InputStream.read();
				byte[] bID = new byte[IdentifierLength];
				InputStream.read(bID);
				ID = new String(bID, "UTF-8");
				
				//Event Code
				byte[] bCode = new byte[2];
				InputStream.read(bCode);
				Code = new String(bCode, "UTF-8");
				
				//Target
				int TargetLength = InputStream.read();
				byte[] bTarget = new byte[TargetLength];
				InputStream.read(bTarget);
				Target = new String(bTarget, "UTF-8");
				
				//TimeStamp
				byte[] bTimeStamp = new byte[8];
				InputStream.read(bTimeStamp);
				// The timestamp is in seconds and is converted to milliseconds; a value of 1000
				// gives Date(1000000).
				TimeStamp = new Date(Bitshift.GetByteLongValue(bTimeStamp) * 1000);
				
				//Data
				Object Argument = ReceiveArgument();
				_Listener.OnTranslatorEvent(ID, Code, Target, TimeStamp, Argument);
			} catch (IOException e) {}
		}
	}

    /**
     * The layout is a cache byte, a name with a one-byte length and an argument.
     */
    public void ReceiveStoreDatagram()
    {
        if (InputStream.available() > 9)
        {
            try
            {
                int Cache = InputStream.read();
                int NameLength = InputStream.read();
                byte[] bName = new byte[NameLength];
                InputStream.read(bName);
                String Name = new String(bName, "UTF-8");

                //data
                Object Content = ReceiveArgument();
                _Listener.OnTranslatorStore(Cache, Name, Content);
            } catch (IOException e) {}
        }
    }

	/**
	 * The layout is a type byte, a count byte, a 2-byte length and UTF-8 values. A length of 20
	 * with only 15 bytes left returns without a callback.
	 */
	public void ReceiveSummaryDatagram()
	{
		if (InputStream.available() > 4)
		{
			try
			{
				int SummaryType = InputStream.read();
				int ValueCount = InputStream.read();
				byte[] bValueLength = new byte[2];
				InputStream.read(bValueLength);
				int ValueLength = Bitshift.GetByteValue(bValueLength);
				if (ValueLength < 0 || ValueLength > InputStream.available()) {return;}
				byte[] bValues = new byte[ValueLength];
				InputStream.read(bValues);
				String Values = new String(bValues, "UTF-8");
				_Listener.OnTranslatorSummary(SummaryType, ValueCount, Values);
			} catch (IOException e) {}
		}
	}
	
	/**
	 * The payload must be exactly two equal bytes: 7,7 calls OnTranslatorCommand(7), while 7,8 is
	 * dropped.
	 */
	public void ReceiveCommandDatagram()
	{
		if (InputStream.available() == 2)
		{
			int Command = InputStream.read();
			int CommandVerify = InputStream.read();
			if (Command == CommandVerify) {_Listener.OnTranslatorCommand(Command);}
		}
	}

    /**
     * The layout is the command ID, the error code, a 2-byte message length and a UTF-8 message;
     * the length is checked against the bytes remaining.
     */
    public void ReceiveErrorDatagram()
    {
        if (InputStream.available() > 4)
        {
            try
            {
                int CommandID = InputStream.read();
                int ErrorCode = InputStream.read();
                byte[] bErrorMessageLength = new byte[2];
                InputStream.read(bErrorMessageLength);
                int ErrorMessageLength = Bitshift.GetByteValue(bErrorMessageLength);
                if (ErrorMessageLength < 0 || ErrorMessageLength > InputStream.available()) {return;}
                byte[] bMessage = new byte[ErrorMessageLength];
                InputStream.read(bMessage);
                String ErrorMessage = new String(bMessage, "UTF-8");
                if (_Listener != null) {_Listener.OnTranslatorError(CommandID, ErrorCode, ErrorMessage);}
            } catch (IOException e) {}
        }
    }

    /*Stream Management*/
	private void commitDatagram() throws IOException
	{
		// Copies the finished datagram out as one sendBuffer entry, then resets the stream so the
		// next datagram starts empty.
		_Cache.sendBuffer.add(DatagramStream.toByteArray());
		DatagramStream.reset();
	}
	/**
	 * Each commit resets the stream, so bytes remain here only from a datagram that was never
	 * committed. Above 512 such bytes, the buffer is swapped for a new one with capacity 256 and
	 * those bytes are discarded.
	 */
	private void commitOutboundStream() {if (DatagramStream.size() > 512) {DatagramStream = new ByteArrayOutputStream(256);}}

    public void OnClosed() {_Listener.OnClosed();}
}
