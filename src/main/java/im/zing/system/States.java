/*
 * Holds plain int codes, grouped under the comment above each set, for task kinds, polling, idle,
 * connection, device, persistence and network states. Values repeat across groups, for example
 * POLL_NORMAL and PERSISTANT_TRUE are both 10, so a code only has meaning inside its own group.
 */
package im.zing.system;

public class States {
	/* TASK */
	public static final int TASK_MAINTENANCE = 100;
	public static final int TASK_PROCESS = 101;
	public static final int TASK_POLL = 102;
	
	/* POLL */
	public static final int POLL_NORMAL = 10;
	public static final int POLL_QUICK = 5;
	public static final int POLL_BATTERY = 20;
	
	/* IDLE*/
	public static final int IDLE_ACTIVE = 40;
	public static final int IDLE_IDLE = 41;
	public static final int IDLE_SLEEP = 42;
	
	/* CONNECTION */
	public static final int CONNECTION_OFFLINE = 50;
	public static final int CONNECTION_ONLINE = 51;
	public static final int CONNECTION_BUSY = 52;
	public static final int CONNECTION_LASTCALL = 53;
	
	/* DEVICE */
	public static final int DEVICE_FOREGROUND = 30;
	public static final int DEVICE_BACKGROUND = 31;
	public static final int DEVICE_PAUSED = 32;
	
	/* PERSISTANT */
	public static final int PERSISTANT_TRUE = 10;
	public static final int PERSISTANT_FALSE = 11;
	public static final int PERSISTANT_UNKNOWN = 12;
	
	/* NETWORK */
	public static final int NETWORK_MOBILE = 0;
	public static final int NETWORK_WIFI = 1;
	/**
	 * NETWORK_OFFLINE is negative, apart from the 0 and 1 used for the two network types.
	 */
	public static final int NETWORK_OFFLINE = -1;
}
