/*
 * One summary row of a search page. Price is text carrying the currency, such as "98000 USD" in
 * the tests.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

/**
 * A row of a listing search
 */
public class Listing {
	public int CategoryID;
	public int ListingID;
	public int Year;
	public String Manufacturer;
	public String Model;
	public String ModelGroup;
	public String MainPhotoURL;
	public String Price;
	public String City;
	public String State;
	public String Country;
	public String Longitude;
	public String Latitude;
	public String EventType;
}
