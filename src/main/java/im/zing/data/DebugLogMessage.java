/*
 * Carries one debug log entry, orders entries by timestamp and flattens an entry into one
 * separator-delimited string.
 */
package im.zing.data;

import java.util.Comparator;
import java.util.Locale;

public class DebugLogMessage {
	public long timestamp = 0;
	public int level = 0;
	public int pid = 0;
	public int tid = 0;
	public String className = "";
	public String method = "";
	public String message = "";
	
	public DebugLogMessage(long timestamp, int level, int pid, int tid, String className, String method, String message)
	{
		this.timestamp = timestamp;
		this.level = level;
		this.pid = pid;
		this.tid = tid;
		this.className = className;
		this.method = method;
		this.message = message;
	}	
	public DebugLogMessage(int level, int pid, int tid, String className, String method, String message)
	{
		// Stamps the entry with the current wall-clock time in milliseconds.
		this(System.currentTimeMillis(), level, pid, tid, className, method, message);
	}
	public DebugLogMessage()
	{
		this( 0, 0, 0, "", "", "");
	}
	
	public static class DebugLogMessageComparable implements Comparator<DebugLogMessage>{
		@Override
		public int compare(DebugLogMessage m1, DebugLogMessage m2) {
			return Long.compare(m1.timestamp, m2.timestamp);
		}    	
    }	
    
    // utils
	public String getDataMap() {
		return String.format(Locale.ENGLISH, "%s%c%s%c%d%c%s%c%d%c%d", className, '\u001f', method, '\u001f'
				, timestamp, '\u001f', message.replace('\u001f', '|'), '\u001f', pid, '\u001f', tid);
	}

}
