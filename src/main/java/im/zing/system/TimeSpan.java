/*
 * Wraps a millisecond duration; the seconds and minutes getters truncate by integer division, so
 * 119999 ms gives 1 minute.
 */
package im.zing.system;

public class TimeSpan {
	private long span;
	
	public TimeSpan(long milli) {
		this.span = milli;
	}
	
	public long totalMilliseconds() {
		return span;
	}
	
	public long totalSeconds() {
		return span / 1000;
	}
	
	public long totalMinutes() {
		return span / 60000;
	}
}
