/*
 * Gets the current java.util.Date, shifts a date by a whole number of milliseconds, seconds,
 * minutes, hours or days, and measures the gap between two dates as a TimeSpan of milliseconds.
 */
package im.zing.system;

import java.util.Calendar;
import java.util.Date;

public class DateTime {
	public static final int DATEPART_MILLI = 0;
	public static final int DATEPART_SECOND = 1;
	public static final int DATEPART_MINUTE = 2;
	public static final int DATEPART_HOUR = 3;
	public static final int DATEPART_DAY = 4;
	
	public static Date Now() {
		return Calendar.getInstance().getTime();
	}
	
	public static Date Add(int DatePart, int Value, Date Date1) {
		// An unmatched DatePart leaves part at 0, so a new Date for the same instant comes back.
		long part = 0;
		if (DatePart == DATEPART_MILLI) {
			part = Value;
		} else if (DatePart == DATEPART_SECOND) {
			// Casting to long before multiplying keeps large values from overflowing int;
			// Add(DATEPART_HOUR, 2, d) adds 7,200,000 ms.
			part = (long) Value * 1000;
		} else if (DatePart == DATEPART_MINUTE) {
			part = (long) Value * 1000 * 60;
		}  else if (DatePart == DATEPART_HOUR) {
			part = (long) Value * 1000 * 60 * 60;
		} else if (DatePart == DATEPART_DAY) {
			part = (long) Value * 1000 * 60 * 60 * 24;
		}
		
		return new Date(Date1.getTime() + part);
	}
	
	public static TimeSpan DateDiff(Date DateStart, Date DateEnd) {
		// The span is negative when DateEnd is earlier than DateStart.
		return new TimeSpan(DateEnd.getTime() - DateStart.getTime());
	}
}
