/*
 * Groups rewards under a name, starts collapsed with an empty list, and sorts categories by name
 * ignoring case.
 */
package im.zing.data;

import java.util.ArrayList;
import java.util.Comparator;

public class RewardCategory {
	public ArrayList<Reward> rewards = null;
	public String name = "";
	public boolean collapsed = true;

	public RewardCategory(String name) {
		this.name = name;
		// Created here so callers can add rewards without a null check.
		this.rewards = new ArrayList<Reward>();
	}
	
	public class RewardCategoryComparable implements Comparator<RewardCategory> {
		@Override
		public int compare(RewardCategory c1, RewardCategory c2) {
			return c1.name.compareToIgnoreCase(c2.name);
		}
		
    }	
}
