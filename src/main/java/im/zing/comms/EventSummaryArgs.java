/*
 * Holds one received summary: its type code, a value count and the values string, defaulting to
 * zero counts and null values.
 */
package im.zing.comms;

public class EventSummaryArgs
{
	/**
	 * The Summary Type code that was received
	 */
	public int SummaryType;
	
	public int ValueCount;
	
	public String Values;
	
	public EventSummaryArgs()
	{
		this(0, 0, null);
	}
	
	public EventSummaryArgs(int SummaryType, int ValueCount, String Values)
	{
		this.SummaryType = SummaryType;
		this.ValueCount = ValueCount;
		this.Values = Values;
	}
}
