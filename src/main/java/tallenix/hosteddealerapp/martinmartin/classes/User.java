/*
 * The id and hash that the details and watch-list calls take together.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

/**
 * The logged in user
 */
public class User {
	public int nUserAuthID;
	public String sUserAuthIDHash;
	public String sUserDisplayName;
}
