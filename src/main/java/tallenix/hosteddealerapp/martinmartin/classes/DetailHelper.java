/*
 * Wraps one Detail; an unknown listing gives bSuccess false and a message.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

/**
 * The listing details returned by the service
 */
public class DetailHelper {
	public boolean bSuccess = true;
	public String sMessage;
	public Detail oDetail;
}
