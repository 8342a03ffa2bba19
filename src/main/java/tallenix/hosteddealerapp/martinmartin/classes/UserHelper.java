/*
 * oUser is created up front, so a fresh helper already holds a User with id zero.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

/**
 * The answer of the service to a log in, a registration or a watch list change
 */
public class UserHelper {
	public boolean bSuccess = true;
	public String sMessage;
	public User oUser = new User();
}
