/*
 * One page of results. The counts describe the whole search, and sButton names the action offered
 * with sMessage, such as Retry or OK.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

import java.util.List;

/**
 * A page of listings returned by the service
 */
public class ListingsHelper {
	public boolean bSuccess = true;
	public String sMessage;
	public String sButton;
	public List<Listing> lListings;
	public boolean bMoreRecords;
	public int nTotalListings;
	public int nTotalPages;
}
