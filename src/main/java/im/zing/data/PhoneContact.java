/*
 * Holds a phone book entry, gives each new instance a sequence number from a shared static
 * counter, and renders number and name as one separator-joined string.
 */
package im.zing.data;

import java.util.Comparator;

public class PhoneContact {
	static int lastID = 0;
	public String contactID;
	public int uniqueID;
	public String contactName;
	public String contactNumber;
	
	public PhoneContact() {
		this( null, null );
	}
	
	public PhoneContact( String contactName, String contactNumber ) {
		this( null, contactName, contactNumber );
	}
	
	public PhoneContact( String contactID, String contactName, String contactNumber ) {
		this.contactID = contactID;
		// Pre-increment means the first instance gets 1 and the second 2, whichever constructor is
		// used, since all delegate here.
		this.uniqueID = ++ PhoneContact.lastID;
		this.contactName = contactName;
		this.contactNumber = contactNumber;
	}
	
	public class PhoneContactNameComparable implements Comparator<PhoneContact>{
		public int compare(PhoneContact c1, PhoneContact c2) {
			return c1.contactName.compareToIgnoreCase(c2.contactName);
		}
    }	
	
	// utils
	public String getContactDataMap() {
		// Number, then the separator, then the name; a null field prints as the text null.
		return contactNumber + "\u001f" + contactName;
	}
}
