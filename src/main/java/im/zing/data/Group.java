/*
 * Models a list section that owns a lazily created contact list and a collapsed flag, with a
 * comparator that sorts groups alphabetically or, when an ID is negative, by ID.
 */
package im.zing.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class Group implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static final int RECENT = 2;
	public static final int GROUP = 3;
	public static final int ZONE = 4;
	public static final int NOTIFICATION = 1;

	public int type;
	public int groupID;
	public String groupName;
	public String groupIconGUID;
	public boolean collapsed;
	public ArrayList<Contact> contacts = null;
	
	public Group() {
		this(null);
	}

	public Group(String grName) {
		// A group made without an ID gets -1, which sends it down the ID-ordered branch of the
		// comparator.
		this(grName, -1);
	}
	
	public Group(String grName, int grID) {
		groupID = grID; 
		groupName = grName;
		groupIconGUID = null;
		collapsed = false;
	}
	public int getContactsCount() {
		return (contacts != null? contacts.size(): 0);
	}
	
	public void addContact(Contact contact) {
		addContact(-1, contact);
	}
	
	/**
	 * Creates the list on first add; a negative location appends, otherwise the contact is
	 * inserted at that index, which must lie within 0..size or ArrayList throws.
	 */
	public void addContact(int location, Contact contact) {
		if( contacts == null )
			contacts = new ArrayList<Contact>();
		if( location >= 0)
			contacts.add(location, contact);
		else
			contacts.add(contact);
	}
	
	/**
	 * Matches by contactID rather than by object, so a different Contact with the same ID counts
	 * as present.
	 */
	public boolean isContact(Contact contact) {
		boolean status = false;
		if( contacts != null)
			for( Contact thisContact: contacts) 
				if( thisContact.contactID == contact.contactID) {
					status = true;
					break;
				}
		return status;
	}
	
	public void removeContact(Contact contact)
	{
		// ArrayList.remove matches by equals, which Contact does not override, so only that same
		// object is removed, unlike isContact's ID match.
		if( contacts != null)
			contacts.remove(contact);
	}
	
	public void toggleCollapsed() {
		collapsed = !collapsed;
	}
	
	public class GroupComparable implements Comparator<Object> {
		public int compare(Object g1, Object g2) {
			// Name order only when both IDs are non-negative; otherwise the lower ID sorts first
			// and equal IDs are equal.
			return ((((Group)g1).groupID >= 0 && ((Group)g2).groupID >= 0)? 
					((Group)g1).groupName.compareToIgnoreCase(((Group)g2).groupName): 
					Integer.compare(((Group)g1).groupID, ((Group)g2).groupID));
		}
    }	
	
}
