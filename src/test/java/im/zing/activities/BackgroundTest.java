package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import im.zing.R;
import im.zing.comms.IdleStateManager;
import im.zing.host.Device;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The background jobs with Ann, Bob and Cy: the service's poll and notification, push
 * registration and messages, the screen, idle and network changes, and the operator's live
 * updates.
 */
public class BackgroundTest extends ChatJobTest {

	@Before
	public void trustThePushHost() throws Exception {
		// Each test's server gets a new certificate, so the device must trust it before push
		// connects.
		Device.trust(server.certificate());
	}

	/**
	 * Ann leaves the app with Back: it ends when the app has closed its connection, and a second
	 * later, as the service counts in whole seconds from the app's last word to it.
	 */
	private void away() {
		device.back();
		assertTrue(device.waitFor(() -> server.socket(ANN) == null, WAIT));
		// The whole second lets the service count a full second since the app's last word.
		device.run(1000);
	}

	@Test
	public void aMessageWhileAwayIsPolledNotifiedAndOpensItsChat() throws Exception {
		signInWithContacts();
		away();
		server.send(BOB, ANN, "Are you there?");
		// Two minutes pass on the device, time for the service to poll.
		device.later(120_000);
		assertTrue(device.waitFor(() -> device.notifications().contains(string(R.string.serviceNotification) + "\nBob: Are you there?"), WAIT));
		device.tapNotification("Bob: Are you there?");
		assertTrue(device.waitFor(() -> chat() != null && chat().contact.contactName.equals("Bob") && lines().contains("Are you there?"), WAIT));
		// Opening the chat from the notification also removes it.
		assertTrue("the notification is gone", device.notifications().isEmpty());
		device.screenshot(new File("target/notification-chat.png"));
	}

	@Test
	public void pushRegistrationRetriesAndPushMessages() throws Exception {
		launch();
		// Push registration is down for one attempt, so signing in must retry to get a push id.
		device.c2dmDown(1);
		signInWithContacts();
		assertTrue(device.waitFor(() -> server.pushId(ANN) != null, WAIT));
		assertEquals(device.registrations.get("c2dm-sender@sender.example"), server.pushId(ANN));
		PackageInfo another = new PackageInfo();
		another.packageName = "com.example.other";
		shadowOf(app().getPackageManager()).installPackage(another);
		Context other = app().createPackageContext("com.example.other", 0); // another app, without the app's permission
		// Without the app's permission this broadcast must not reach the app: the registration id
		// stays the server's.
		other.sendBroadcast(new Intent("im.zing.C2DM.RECEIVE").putExtra("registration_id", "another app's"));
		device.run(1000);
		assertEquals(device.registrations.get("c2dm-sender@sender.example"), server.pushId(ANN));
		away();
		server.send(BOB, ANN, "Pushed to you");
		device.push(server.pushPayload(ANN));
		assertTrue(device.waitFor(() -> device.notifications().contains(string(R.string.serviceNotification) + "\nBob: Pushed to you"), WAIT));
		// A payload that expires a minute from now, so only the missing permission can keep it
		// from showing.
		other.sendBroadcast(new Intent("im.zing.bgNotification").putExtra("payload", "C9\u001F" + (System.currentTimeMillis() / 1000 + 60) + "\u001FAnother app's"));
		device.run(1000);
		// The list still holds only Bob's notification.
		assertEquals(List.of(string(R.string.serviceNotification) + "\nBob: Pushed to you"), device.notifications());
	}

	@Test
	public void eventsWaitWhileTheScreenIsLocked() {
		signInWithContacts();
		openChat("Bob");
		device.screen(false);
		assertTrue("the connection closes", device.waitFor(() -> server.socket(ANN) == null, WAIT));
		server.send(BOB, ANN, "Still up?");
		// Screen on but locked: events still wait until unlock.
		device.screen(true); // the keyguard is still there
		device.run(2000);
		assertFalse(lines().contains("Still up?"));
		device.unlock();
		assertTrue(device.waitFor(() -> lines().contains("Still up?"), WAIT));
	}

	@Test
	public void idleAfterFiveMinutesWithoutUse() throws Exception {
		signInWithContacts();
		Field lastActivity = IdleStateManager.class.getDeclaredField("_lastActivity");
		lastActivity.setAccessible(true);
		lastActivity.set(app().idle, new Date(System.currentTimeMillis() - 360_000)); // six minutes pass: more than five whole minutes
		// 41 is the state after five idle minutes; opening a chat returns it to 40.
		assertTrue(device.waitFor(() -> app().connection.IdleState == 41, WAIT));
		openChat("Bob");
		assertEquals(40, app().connection.IdleState);
	}

	@Test
	public void aNewNetworkConnectsAgain() {
		signInWithContacts();
		openChat("Bob");
		Socket first = server.socket(ANN);
		device.network(-1); // lost: the app drops its connection at once
		server.send(BOB, ANN, "Lost you");
		assertTrue(device.waitFor(() -> server.socket(ANN) != null && server.socket(ANN) != first && lines().contains("Lost you"), WAIT));
		// No new connection is asserted after this call.
		device.network(ConnectivityManager.TYPE_WIFI); // the first network after a loss is noted
		Socket second = server.socket(ANN);
		device.network(ConnectivityManager.TYPE_MOBILE); // another network: a new connection
		assertTrue(device.waitFor(() -> server.socket(ANN) != null && server.socket(ANN) != second, WAIT));
		Socket mobile = server.socket(ANN);
		device.network(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE); // wifi comes while mobile stays up: wifi's connection
		assertTrue(device.waitFor(() -> server.socket(ANN) != null && server.socket(ANN) != mobile, WAIT));
		Socket handover = server.socket(ANN);
		// The same networks again must keep the connection.
		device.network(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE); // both still up: the same connection
		device.run(2000);
		assertTrue(server.socket(ANN) == handover);
	}

	@Test
	public void aDroppedSocketConnectsAgain() throws Exception {
		signInWithContacts();
		openChat("Bob");
		// Waits until every event is acknowledged, so the restart tests only the new message.
		assertTrue("every event acknowledged", device.waitFor(() -> server.inbox(ANN).isEmpty(), WAIT));
		server.stop(); // the stand-in drops the socket
		server.start();
		server.send(BOB, ANN, "Back again");
		assertTrue(device.waitFor(() -> lines().contains("Back again"), WAIT));
	}

	@Test
	public void theOperatorBreaksACacheAndDepletesAnAdvert() {
		signInWithContacts();
		// One item, so a count of 0 afterwards shows the operator's update emptied the store.
		app().cache.addItem("profileStore", "A1", new byte[100]);
		server.operator(ANN, "SC", "profileStore");
		server.operator(ANN, "AX", "77");
		// Both operator updates must take effect: the store is empty and advert 77 is listed as
		// depleted.
		assertTrue(device.waitFor(() -> app().cache.getCacheCount("profileStore") == 0 && app().alDepletedAdverts != null && app().alDepletedAdverts.contains("77"), WAIT));
	}
}
