/*
 * Redeems rewards from Settings while the server's reward balance changes between steps. The cases
 * are: no points, enough points, points spent between opening the catalog and redeeming, and a
 * withdrawn catalog. openRedeem waits until the Redeem screen shows the expected balance, so each
 * server change must come before it is called.
 */
package im.zing.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import im.zing.R;

import java.io.File;

import org.junit.Test;

/**
 * Rewards, from Settings: the catalog and the balance the operator gives, a reward redeemed, one
 * refused, and an empty store.
 */
public class RedeemTest extends SettingsJobTest {

	/** Opens Rewards from Settings, and its Airtime category. */
	private void openRedeem(int points) {
		tap("redeem");
		// Matching the formatted points line confirms that the screen shows the balance just set
		// on the server.
		assertTrue(device.waitFor(() -> device.top() instanceof Redeem && device.texts().contains(String.format(string(R.string.redeemUserPoints), points)), WAIT));
		// Airtime is opened only when it is listed. Once the rewards are withdrawn, it is absent.
		if (device.texts().contains("Airtime"))
			tapText("Airtime");
	}

	@Test
	public void redeemAReward() throws Exception {
		signIn("+27831000030", "Jo");
		openSettings();
		openRedeem(0);
		tapText("Airtime R10");
		assertEquals("no balance: only Cancel", string(R.string.dialogCancelButton), ((TextView) device.view(R.id.btnPositive)).getText().toString());
		assertFalse(shown(R.id.btnNegative));
		device.click(R.id.btnPositive); // Cancel
		device.back();
		assertTrue(device.waitFor(() -> device.top() instanceof Preferences, WAIT));

		server.setRewardBalance("+27831000030", 150);
		openRedeem(150);
		device.screenshot(new File("target/redeem.png"));
		tapText("Airtime R30");
		device.click(R.id.btnPositive); // Redeem
		// The 10 points left out of 150 mean the R30 reward cost 140.
		assertTrue(device.waitFor(() -> device.texts().contains("Airtime R30 is on its way. 10 points left."), WAIT));
		device.click(R.id.btnPositive); // OK
		assertTrue(device.waitFor(() -> device.top() instanceof Preferences, WAIT));

		server.setRewardBalance("+27831000030", 60);
		openRedeem(60);
		// The screen still shows 60 points, but the server now holds 20. The redeem is therefore
		// refused with the server's cost-and-balance message.
		server.setRewardBalance("+27831000030", 20); // spent elsewhere meanwhile
		tapText("Airtime R10");
		device.click(R.id.btnPositive); // Redeem
		assertTrue(device.waitFor(() -> device.texts().contains("There was a problem: Airtime R10 costs 50 points and you have 20"), WAIT));
		device.click(R.id.btnPositive); // OK
		device.back();
		assertTrue(device.waitFor(() -> device.top() instanceof Preferences, WAIT));

		server.withdrawRewards();
		openRedeem(20);
		assertTrue(device.texts().contains(string(R.string.redeemUserPointsMsgNoItems)));
	}
}
