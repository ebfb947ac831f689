/*
 * Describes a redeemable product with its credit cost and sorts products by name ignoring case.
 */
package im.zing.data;

import java.util.Comparator;

public class Reward {
	public int productID;
	public String product;
	public String description;
	public int credits;

	public Reward(int productID, String product, String description, int credits) {
		this.productID = productID;
		this.product = product;
		this.description = description;
		this.credits = credits;
	}
	
	public class RewardComparable implements Comparator<Reward> {
		/**
		 * Needs an enclosing Reward instance to construct, since the class is not static.
		 */
		public int compare(Reward c1, Reward c2) {
			return c1.product.compareToIgnoreCase(c2.product);
		}
    }
}
