/*
 * Holds one support request with its subject, query text, reply and the times of the query and
 * reply; it has no behaviour beyond the constructor.
 */
package im.zing.data;

public class SupportItem {
	public String ID = ""; 
	public String subject = "";
	public String query = "";
	public String response = "";
	public long dateQuery = 0;
	public long dateResponse = 0;
	
	public SupportItem(String ID, String subject, String query, String response, long dateQuery, long dateResponse) {
		this.ID = ID;
		this.subject = subject;
		this.query = query;
		this.response = response;
		this.dateQuery = dateQuery;
		this.dateResponse = dateResponse;
	}
	
}
