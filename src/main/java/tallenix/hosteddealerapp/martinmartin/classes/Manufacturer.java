/*
 * A manufacturer name and how many matching listings carry it.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

/**
 * A manufacturer and its number of listings
 */
public class Manufacturer {
	public String ManufacturerName;
	public int Count;
}
