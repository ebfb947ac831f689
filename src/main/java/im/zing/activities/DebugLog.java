/*
 * Lists the cache's debug log in a list view built in code, one logrow per message, showing its
 * time, process and thread ids, class, method and text.
 */
package im.zing.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;
import im.zing.data.DebugLogMessage;

import java.util.ArrayList;

/**
 * Lists the debug log the cache keeps, oldest first.
 */
public class DebugLog extends cActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<DebugLogMessage> log = app.cache.getLog();
		ListView list = new ListView(this);
		// A null log from the cache becomes an empty list, so the adapter shows no rows instead of
		// failing.
		list.setAdapter(new ArrayAdapter<DebugLogMessage>(this, R.layout.logrow, log != null ? log : new ArrayList<DebugLogMessage>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused; otherwise logrow is inflated unattached, since the
				// list itself attaches what getView returns.
				View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.logrow, parent, false);
				// getTimeFromEpoch gets the timestamp divided by 1000 in integer arithmetic, so
				// 1500 becomes 1.
				DebugLogMessage m = getItem(position);
				((TextView) v.findViewById(R.id.lblTimestamp)).setText(app.getTimeFromEpoch(m.timestamp / 1000));
				((TextView) v.findViewById(R.id.lblPID)).setText(m.pid + "/" + m.tid);
				((TextView) v.findViewById(R.id.lblClass)).setText(m.className);
				((TextView) v.findViewById(R.id.lblMethod)).setText(m.method);
				((TextView) v.findViewById(R.id.lblMessage)).setText(m.message);
				return v;
			}
		});
		// The list is the whole content view; no layout file is involved.
		setContentView(list);
	}
}
