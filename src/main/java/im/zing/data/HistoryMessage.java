/*
 * Records one chat message with send and read times, optional channel details, and a comparator
 * that orders messages by send time.
 */
package im.zing.data;

import java.util.Comparator;

public class HistoryMessage {
	public boolean bSent = false;
	public long timesent = 0;
	public long timeread = 0;
	public String message = "";
	public long msgID = 0;
	public int msgType = 0;
	public String chanName = null;
	public String chanContact = null;
	public String chanContactGUID = null;
	
	/**
	 * Every shorter constructor delegates here, leaving the channel fields null.
	 */
	public HistoryMessage(boolean bSent, long timesent, long timeread, String message, long msgID, int msgType, 
			String chanName, String chanContact, String chanContactGUID)
	{
		this.bSent = bSent;
		this.timesent = timesent;
		this.timeread = timeread;
		this.message = message;
		this.msgID = msgID;
		this.msgType = msgType;
		this.chanName = chanName;
		this.chanContact = chanContact;
		this.chanContactGUID = chanContactGUID;
	}
	
	public HistoryMessage(boolean bSent, long timesent, long timeread, String message, long msgID, int msgType) {
		this( bSent, timesent, timeread, message, msgID, msgType, null, null, null);
	}	
		
	/**
	 * Sets read time, message ID and type to zero.
	 */
	public HistoryMessage(boolean bSent, long timesent, String message) {
		this( bSent, timesent, 0, message, 0, 0 );
	}	
		
	public HistoryMessage(boolean bSent, long timesent, String message, int msgType) {
		this( bSent, timesent, 0, message, 0, msgType );
	}	
		
	/**
	 * Yields bSent false, an empty message, zero for each number and null channel fields.
	 */
	public HistoryMessage()
	{
		this(false, 0, 0, "", 0, 0);
	}	
	
	public static class HistoryMessageComparable implements Comparator<HistoryMessage>{
		
		@Override
		public int compare(HistoryMessage hm1, HistoryMessage hm2) {
			// Ascending by timesent; equal times compare equal, so a stable sort keeps their input
			// order.
			return Long.compare(hm1.timesent, hm2.timesent);
		}    	
    }
}
