/*
 * Holds one contact record plus an optional nested list of channel contacts searched by ID, and
 * two comparators that order contacts by status then name, or by name alone.
 */
package im.zing.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class Contact implements Serializable {

	private static final long serialVersionUID = -2288346019391537154L;
	
	public char type = 'U';
	public int contactID;
	public String contactName = null;
	public String chanName = null;
	public String contactStatus = null;
	public String contactNumber = null;
	public String contactIconGUID = null;
	public long lastSeen;
	public boolean internal = false;
	public String deviceID = null;
	public String deviceName = null;
	public String displayName = null;
	public String devicePicture = null;
	public String statusMessage = null;
	
	public ArrayList<Contact> contacts = null;
	public int chanContactID;
	
	/**
	 * Linear scan that returns the first nested contact with a matching contactID, or null when
	 * the list is null, empty or has no match.
	 */
	public Contact getChanContact(int digitalContactID) {
		if( contacts == null || contacts.size() == 0)
			return null;
		for( Contact chanContact: contacts) {
			if( chanContact.contactID == digitalContactID)
				return chanContact ;
		}
		return null;
	}
	
	public class ContactComparable implements Comparator<Contact>{
		/**
		 * Statuses equal ignoring case fall back to a case-insensitive name order; otherwise a
		 * case-sensitive status compare decides, and a null status or name throws.
		 */
		public int compare(Contact c1, Contact c2) {
			// by status first, then by name
			if( c1.contactStatus.compareToIgnoreCase(c2.contactStatus) == 0 )
				return c1.contactName.compareToIgnoreCase(c2.contactName);
			else
				return c1.contactStatus.compareTo(c2.contactStatus);
		}
    }
	
	public class ContactNameComparable implements Comparator<Contact>{
		public int compare(Contact c1, Contact c2) {
			return c1.contactName.compareToIgnoreCase(c2.contactName);
		}
    }	
	
}
