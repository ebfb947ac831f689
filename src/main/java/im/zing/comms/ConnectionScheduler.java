package im.zing.comms;

import im.zing.system.DateTime;
import im.zing.system.TimeSpan;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps repeating timer tasks keyed by id, and each firing is reported to one listener. All tasks
 * share a single Timer thread, so a slow listener delays every other task.
 */
public class ConnectionScheduler
{
	private Timer timer = new Timer();
	private HashMap<Integer, ThreadScheduledTask > tasks = new HashMap<Integer, ThreadScheduledTask>(5);

    /**
     * Schedule a task to run at an interval. If the same-id exists it will be replaced if the interval is different
     * @param id unique identifier of task
     * @param interval interval in seconds
     */
    public synchronized void Schedule(int id, int interval)
    {
        //check for existing task id
        ThreadScheduledTask task = null;
        // A task is replaced only when its interval changes. Calling again with the same interval
        // keeps the running task and its phase.
        if (tasks.containsKey(id))
        {
            task = tasks.get(id);
            //if interval changed, cancel and start new task
            if (interval != task.getInterval())
            {
                task.cancel();
                task = null;
                try {tasks.remove(id);}
                catch (NullPointerException ex){}
            }
        }
        //create new task
        if (task == null && interval > 0)
        {
            task = new ThreadScheduledTask(id, interval);
            tasks.put(id, task);
            // The interval is in seconds and Timer works in milliseconds. The first run comes one
            // full interval after scheduling, e.g. 30 gives a 30000 ms delay and a 30000 ms
            // period.
            timer.schedule(task, interval * 1000, interval * 1000);
        }
    }

    /**
     * Ensure task is not past deadline
     */
    public synchronized void EnsureSchedule(int id, int maxdelay)
    {
        // This fallback interval is used when no task with this id exists yet. Any failure in the
        // try block is swallowed, so nothing gets rescheduled.
        int Interval = 5;
        ThreadScheduledTask task = null;

        try
        {
            //verify the task is still running on time
            if (tasks.containsKey(id))
            {
                task = tasks.get(id);
                TimeSpan ts = DateTime.DateDiff(DateTime.Now(), task.getNextRun());
                // A task counts as late when the current time is more than maxdelay seconds past
                // its recorded next run. It is then recreated with its old interval.
                if (ts.totalSeconds() > maxdelay)
                {
                    Interval = task._interval;
                    task.cancel();
                    task = null;
                    tasks.remove(id);
                }
            }

            //create new task
            if (task == null)
            {
                task = new ThreadScheduledTask(id, Interval);
                tasks.put(id, task);
                // The first run of the new task waits maxdelay seconds rather than one interval.
                timer.schedule(task, maxdelay * 1000, Interval * 1000);
            }
        }
        catch (Exception ex) {}
    }

	public void SetListener(ConnectionSchedulerListener listener) {_listener = listener;}

	private ConnectionSchedulerListener _listener;
	public interface ConnectionSchedulerListener
	{
		public void OnScheduledTask(int taskID);
	}

	private class ThreadScheduledTask extends TimerTask
	{
		private int _id = 0;
		private int _interval = 0;
		private Date _nextrun = null;
		public ThreadScheduledTask(int id, int interval)
		{
			_id = id;
            _interval = interval;
            // The next run is estimated when the task is created. Treating the first argument to
            // Add as a field selector is not shown here.
            _nextrun = DateTime.Add(1, _interval, DateTime.Now());
		}
		public void run()
		{
			if (_listener != null)
            {
                try
                {
                    _listener.OnScheduledTask(_id);
                    // The next run is updated only after a listener call succeeds. A missing
                    // listener or a thrown exception leaves the old time, so EnsureSchedule will
                    // later see the task as late.
                    _nextrun = DateTime.Add(1, _interval + 1, DateTime.Now());
                }
                catch (Exception ex) {}
            }
		}
        public int getInterval() {return _interval;}
        public Date getNextRun() {return (_nextrun != null ? _nextrun : DateTime.Now());}
	}

	/**
	 * Stop is terminal. The timer and the map are nulled, so any later call to Schedule or
	 * EnsureSchedule fails.
	 */
	public void Stop()
	{
		timer.cancel();
		timer = null;
		for (Iterator<ThreadScheduledTask> itr = tasks.values().iterator(); itr.hasNext();)
		{
			itr.next().cancel();
		}
		tasks.clear();
		tasks = null;
	}
}
