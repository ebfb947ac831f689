package im.zing.comms;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventArgs
{
	/**
	 * The unique identifier of the event/notification
	 */
	public String id;

	/**
	 * The notification code for this event
	 */
	public String code;

	/**
	 * The notification target for this event
	 */
	public String target;

	/**
	 * The timestamp of this event
	 */
	public Date timestamp;

	/**
	 * The data bound to this event
	 */
	public Object value;

	public boolean cached;


	public EventArgs()
	{
		this(null, null, null, null, null);
	}

	public EventArgs(String id, String code, String target, Date timestamp, Object value)
	{
		this(id, code, target, timestamp, value, false);
	}

	public EventArgs(String id, String code, String target, Date timestamp, Object value, boolean cached)
	{
		this.id = id;
		this.code = code;
		this.target = target;
		this.timestamp = timestamp;
		this.value = value;
		this.cached = cached;
	}


	@Override public String toString()
	{
		// A null timestamp or value reads "null", as it is after the no-argument constructor.
		return String.format("%s (id %s)[%d] for %s at %s : %s", code, id, cached ? 1 : 0, target, timestamp == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp), value);
	}
}
