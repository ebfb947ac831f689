/*
 * Gives Home the base steps of the app's activities (attach on create, record the front activity
 * on resume) plus a queue of open tabs that tabExists searches by tag.
 */
package im.zing;

import android.app.TabActivity;
import android.os.Bundle;
import android.widget.TabHost;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Base of Home; see cActivity. tabList holds the open tabs in order. */
public class cTabActivity extends TabActivity {

	protected cApplication app;
	/**
	 * Iterating a concurrent queue never throws ConcurrentModificationException.
	 */
	protected ConcurrentLinkedQueue<TabHost.TabSpec> tabList = new ConcurrentLinkedQueue<TabHost.TabSpec>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ActivityManager.attach(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityManager.resumed(this);
	}

	/**
	 * Walks the queue in order, matching the tag exactly; an empty queue gives false.
	 */
	public boolean tabExists(String tag) {
		for (TabHost.TabSpec spec : tabList)
			if (spec.getTag().equals(tag))
				return true;
		return false;
	}
}
