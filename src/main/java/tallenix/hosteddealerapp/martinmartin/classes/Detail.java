/*
 * The full record of one listing joined with its dealer's name, contact and location. Pictures and
 * PicturesThumb are string lists, MoreDetails holds name/value pairs, and Price is text. The test
 * shows bOfInterest turning true once the listing is on the requesting user's watch list.
 */
package tallenix.hosteddealerapp.martinmartin.classes;

import java.util.List;

/**
 * The details of a listing and its dealer
 */
public class Detail {
	public int ListingID;
	public int Year;
	public String Manufacturer;
	public String Model;
	public String DealerName;
	public String City;
	public String StateProvince;
	public String Zip;
	public String Country;
	public String Longitude;
	public String Latitude;
	public String Price;
	public String PriceType;
	public boolean bOfInterest;
	public List<String> Pictures;
	public List<String> PicturesThumb;
	public String Phone;
	public String Email;
	public String Website;
	public List<Details> MoreDetails;
	public String BeginDate;
	public String EndDate;
	public boolean bAuctionTime;
	public boolean bBidCaller;
}
