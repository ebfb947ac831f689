package im.zing.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives C2DM's broadcasts: a registration result goes on to Home as im.zing.C2DM.RECEIVE, a
 * push message's payload to the service as im.zing.bgNotification.
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean registration = "com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction());
		// Sent with the app's permission, so only receivers holding it get the registration id or
		// the payload.
		context.sendBroadcast(new Intent(registration ? "im.zing.C2DM.RECEIVE" : "im.zing.bgNotification").putExtras(intent), "im.zing.permission.C2D_MESSAGE");
	}
}
