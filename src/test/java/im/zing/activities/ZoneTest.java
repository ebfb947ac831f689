package im.zing.activities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import im.zing.R;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Zones against the stand-in, whose zone pages ViewWeb opens with the session's token: browsing
 * and joining zones, an invitation, a zone's details; chatting in a zone and leaving it.
 */
public class ZoneTest extends ChatJobTest {

	/** Home's option: browse the zones. */
	static final int BROWSE = 8;

	@Test
	public void browseAndJoinZonesOpenAnInviteAndSeeAZonesDetails() throws IOException {
		// Bob needs an account to be Jazz's first member.
		server.account(BOB, "Bob");
		server.zone("Jazz", "Jazz lovers", BOB);
		server.zone("Cricket", "Cricket talk");
		String soccer = server.zone("Soccer", "Soccer fans");
		signInWithContacts();
		sees(string(R.string.zones) + " (0)");
		option(BROWSE);
		String browse = page();
		assertTrue(browse, browse.contains("Jazz</a>: Jazz lovers, 1 members.") && browse.contains("Cricket</a>: Cricket talk, 0 members."));
		// Every follow uses the browse page read before any joining, so its Join links are still
		// there.
		assertTrue(follow(browse, "Jazz").contains("You joined Jazz"));
		assertTrue(follow(browse, "Cricket").contains("You joined Cricket"));
		// Joining a second time leaves the member count as it was and says so.
		assertTrue("joined once", follow(browse, "Jazz").contains("You are in Jazz already"));
		device.back();
		sees(string(R.string.zones) + " (2)");
		device.longPress(string(R.string.zones) + " (2)");
		device.choose(string(R.string.MENU_ZONE_BROWSE));
		// Jazz now counts Ann, and its row has no Join link.
		assertTrue(page().contains("Jazz</a>: Jazz lovers, 2 members. You are in it."));
		device.back();

		server.inviteToZone(ANN, soccer);
		device.tap(string(R.string.zones) + " (2)");
		// This is the row for one invitation; the second argument is left empty.
		String invite = String.format(string(R.string.zoneInvite), 1, "");
		sees(invite, "Jazz", "Cricket");
		device.tap(invite);
		assertTrue(follow(page(), "Soccer").contains("You joined Soccer"));
		device.back();
		sees(string(R.string.zones) + " (3)", "Soccer");

		device.longPress("Jazz");
		device.choose(string(R.string.ViewDetails));
		assertTrue(page().contains("Jazz</a>: Jazz lovers, 2 members. You are in it."));
	}

	/**
	 * @return The page that ViewWeb in front shows, as the stand-in serves it for the address it
	 *         opened with the session's token
	 */
	private String page() throws IOException {
		assertTrue(device.waitFor(() -> device.top() instanceof ViewWeb, WAIT));
		// Robolectric's WebView loads nothing, so the page is read straight from the address the
		// WebView was given.
		String url = shadowOf((WebView) device.view(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.contains("token=" + app().connection.Cache.Token));
		return new String(new URL(url).openStream().readAllBytes(), UTF_8);
	}

	/**
	 * Follows the zone's Join link on the page, as the user's tap on it would.
	 * @return The page it leads to
	 */
	private String follow(String page, String zone) throws IOException {
		// Matches the zone's name link, then a Join link before any other tag. A zone already
		// joined has no Join link and fails the assertion.
		Matcher join = Pattern.compile(">" + zone + "</a>[^<]*<a href=\"([^\"]+)\">Join").matcher(page);
		assertTrue(page, join.find());
		// The href is relative, so it is resolved against the address the WebView was given.
		URL base = new URL(shadowOf((WebView) device.view(R.id.webView)).getLastLoadedUrl());
		return new String(new URL(base, join.group(1)).openStream().readAllBytes(), UTF_8);
	}

	@Test
	public void chatInZonesAndLeaveThem() throws IOException {
		accounts();
		String jazz = server.zone("Jazz", "Jazz lovers", ANN, BOB), cricket = server.zone("Cricket", "Cricket talk", ANN, BOB);
		// Bob posts before Ann signs in, so Jazz shows with an unread count.
		server.post(BOB, jazz, "Anyone here?");
		signInWithContacts();
		device.tap(string(R.string.zones) + " (2)");
		sees("Jazz   ", "Cricket"); // an unread line: the name, then its count as a badge
		device.tap("Jazz   ");
		assertTrue(device.waitFor(() -> chat() != null && lines().contains("Anyone here?"), WAIT));
		send("Yes, me");
		assertTrue(device.waitFor(() -> server.lines(jazz).size() == 2, WAIT));
		server.post(BOB, jazz, "Great");
		assertTrue(device.waitFor(() -> lines().equals(List.of("Anyone here?", "Yes, me", "Great")), WAIT));
		assertEquals(List.of("Bob: Anyone here?", "Ann: Yes, me", "Bob: Great"), server.lines(jazz));

		device.tap("Home");
		sees("Jazz", "Cricket");
		device.tap("Cricket");
		assertTrue(device.waitFor(() -> chat() != null && chat().contact.contactName.equals("Cricket"), WAIT));
		send("Hello cricket");
		assertTrue(device.waitFor(() -> server.lines(cricket).equals(List.of("Ann: Hello cricket")), WAIT));
		// View details is offered on the chat's tab here.
		device.longPress(tab("Cricket"));
		device.choose(string(R.string.ViewDetails));
		assertTrue(page().contains("Cricket</a>: Cricket talk, 2 members. You are in it."));
		device.back();

		device.tap("Home");
		device.longPress("Jazz lovers"); // the row, below the tab of the same name
		// The first Remove is answered No, so nothing changes until the second one.
		device.choose(string(R.string.Remove));
		device.tap(string(R.string.dialogNoButton));
		device.longPress("Jazz lovers");
		device.choose(string(R.string.Remove));
		device.tap(string(R.string.dialogYesButton));
		sees(string(R.string.removeZoneSuccess));
		assertNull(tab("Jazz"));
		device.tap("Home");
		sees(string(R.string.zones) + " (1)");
		assertEquals(List.of("Bob"), server.members(jazz));

		// A closed zone leaves the list and the tabs, and the empty-zones text shows.
		server.closeZone(cricket);
		sees(string(R.string.zones) + " (0)", string(R.string.noZones));
		assertNull(tab("Cricket"));
		assertFalse(device.texts().contains("Cricket"));
		server.inviteToZone(ANN, jazz); // the first invitation while she has no zone
		sees(string(R.string.zones) + " (1)", String.format(string(R.string.zoneInvite), 1, ""));
	}
}
