/*
 * One name/value pair, such as name Hours with value 1250.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

/**
 * A named detail of a listing
 */
public class Details {
	public String DetailName;
	public String DetailValue;
}
