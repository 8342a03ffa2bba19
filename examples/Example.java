/*
 * A short example: an industry's categories and a dealer's first page of listings, asked through JSONRequests.
 * Run it against the dealer service's stand-in with the JVM's proxy settings, as the README says.
 */
import java.util.List;

import tallenix.hosteddealerapp.martinmartin.classes.Category;
import tallenix.hosteddealerapp.martinmartin.classes.CategoryHelper;
import tallenix.hosteddealerapp.martinmartin.classes.Listing;
import tallenix.hosteddealerapp.martinmartin.classes.ListingsHelper;
import tallenix.hosteddealerapp.martinmartin.network.JSONRequests;

/**
 * Each call returns a helper whose bSuccess starts true; on failure only sMessage is meaningful,
 * so success is checked before the list is read.
 */
public class Example {

	public static void main(String[] args) {
		JSONRequests oRequests = new JSONRequests();

		CategoryHelper oCategoryHelper = oRequests.getCategories("Construction");
		System.out.println(oCategoryHelper.bSuccess ? "Construction categories:" : oCategoryHelper.sMessage);
		if (oCategoryHelper.bSuccess)
			print(oCategoryHelper.lCategories, "  ");

		// Sixteen positional strings. JSONRequestsTest makes the same call with "2" and "1" where
		// "10" and "1" stand here and gets two-row pages, so this asks for page 1 of up to ten
		// rows.
		ListingsHelper oListingsHelper = oRequests.getDealerListings("Construction", "", "", "", "For Sale", "0", "", "", "", "", "", "", "10", "1", "USD", "D100");
		// nTotalPages counts pages of the requested size across the whole search, not just this
		// page.
		System.out.println(oListingsHelper.bSuccess ? "Dealer D100, listings for sale, page 1 of " + oListingsHelper.nTotalPages + ":" : oListingsHelper.sMessage);
		if (oListingsHelper.bSuccess)
			for (Listing oListing : oListingsHelper.lListings)
				System.out.println("  " + oListing.ListingID + ": " + oListing.Year + " " + oListing.Manufacturer + " " + oListing.Model + ", " + oListing.Price + ", " + oListing.City + " " + oListing.State);
	}

	/**
	 * Prints the categories and their sub-categories, indented
	 * @param lCategories
	 * @param sIndent
	 */
	private static void print(List<Category> lCategories, String sIndent) {
		// Each level adds two spaces: called with two, a sub-sub-category prints after six.
		for (Category oCategory : lCategories) {
			System.out.println(sIndent + oCategory.CategoryName + " (" + oCategory.CategoryID + ")");
			if (oCategory.HasChildren)
				print(oCategory.SubCategories, sIndent + "  ");
		}
	}
}
