/*
 * Runs each JSONRequests call end to end against DealerService, started once on a free port. The
 * JVM-wide http proxy properties send every request to it, whatever host the address names. Tests
 * that need another server swap the proxy port and restore it in a finally block, so later tests
 * still reach DealerService. Each test registers users under its own names because accounts
 * persist for the whole class run and a taken name is refused.
 */
package tallenix.hosteddealerapp.martinmartin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.DealerService;
import tallenix.hosteddealerapp.martinmartin.classes.Category;
import tallenix.hosteddealerapp.martinmartin.classes.CategoryHelper;
import tallenix.hosteddealerapp.martinmartin.classes.DetailHelper;
import tallenix.hosteddealerapp.martinmartin.classes.Listing;
import tallenix.hosteddealerapp.martinmartin.classes.ListingsHelper;
import tallenix.hosteddealerapp.martinmartin.classes.Manufacturer;
import tallenix.hosteddealerapp.martinmartin.classes.Model;
import tallenix.hosteddealerapp.martinmartin.classes.UserHelper;

/**
 * Each job of JSONRequests against the dealer service's stand-in, reached through the JVM's proxy settings, then the error paths
 */
public class JSONRequestsTest {

	/**
	 * Shared by all tests; each proxy swap is restored to its port.
	 */
	private static HttpServer oService;
	/**
	 * JUnit 4 builds a new test instance per test method, so this client is fresh each time.
	 */
	private JSONRequests oRequests = new JSONRequests();

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the OS pick a free port. The data path is relative, so the tests must run
		// from the project root.
		oService = DealerService.start("stubs/dealer-data.json", 0);
		// Plain-HTTP proxy properties apply JVM-wide and are read per connection, so JSONRequests
		// reaches DealerService without changing its addresses, and later swaps take effect at
		// once.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(oService.getAddress().getPort()));
	}

	@AfterClass
	public static void stopService() {
		oService.stop(0);
	}

	@Test
	public void categoriesAreTheIndustrysTreeCutToTheDealerOrGroup() {
		CategoryHelper oAll = oRequests.getCategories("Construction");
		assertTrue(oAll.bSuccess);
		// names() puts each child list after its parent; this is the whole Construction tree.
		assertEquals("[Earthmoving [Excavators [Mini Excavators, Crawler Excavators], Wheel Loaders], Lifting [Cranes]]", names(oAll.lCategories));
		// Cut to D100, only categories holding one of its listings remain, together with their
		// ancestors.
		assertEquals("[Earthmoving [Excavators [Mini Excavators, Crawler Excavators]]]", names(oRequests.getDealerCategories("Construction", "D100", "").lCategories));
		assertEquals("[Tractors [Utility Tractors, Row Crop Tractors], Harvesting [Combines]]", names(oRequests.getDealerGroupCategories("Farm", "South Group").lCategories));
	}

	@Test
	public void manufacturersWithTheirCounts() {
		List<String> lDealer = new ArrayList<String>();
		// Counts come back in name order, because DealerService keys them in a TreeMap.
		for (Manufacturer oManufacturer : oRequests.getDealerManufacturers("Construction", "For Sale", "", "D100").lManufacturers)
			lDealer.add(oManufacturer.ManufacturerName + " " + oManufacturer.Count);
		assertEquals("[Caterpillar 1, Kubota 2]", lDealer.toString());
		List<String> lGroup = new ArrayList<String>();
		for (Manufacturer oManufacturer : oRequests.getDealerGroupManufacturers("Construction", "", "1", "North Group").lManufacturers)
			lGroup.add(oManufacturer.ManufacturerName + " " + oManufacturer.Count);
		assertEquals("[Caterpillar 3, Kubota 2]", lGroup.toString());
	}

	@Test
	public void modelsWithTheirCountsAndModelGroupsAsSeries() {
		List<String> lDealer = new ArrayList<String>();
		for (Model oModel : oRequests.getDealerModels("Construction", "For Sale", "", "Kubota", "D100").lModels)
			lDealer.add(oModel.ModelName + " " + oModel.IsModelGroup + " " + oModel.Count);
		// Series rows come first, because DealerService counts sModelGroup values before sModel
		// values, each group in name order.
		assertEquals("[KX Series true 2, KX040-4 false 1, KX057-5 false 1]", lDealer.toString());
		List<String> lGroup = new ArrayList<String>();
		for (Model oModel : oRequests.getDealerGroupModels("Construction", "", "", "Caterpillar", "North Group").lModels)
			lGroup.add(oModel.ModelName + " " + oModel.Count);
		assertEquals("[320 Series 2, 320E 1, 320F 1, 938M 1]", lGroup.toString());
	}

	@Test
	public void listingSearchFiltersAndPages() {
		// Two per page out of D100's three For Sale listings: rows 101 and 102, more records, and
		// (3 + 2 - 1) / 2 = 2 pages.
		ListingsHelper oPage1 = oRequests.getDealerListings("Construction", "", "", "", "For Sale", "0", "", "", "", "", "", "", "2", "1", "USD", "D100");
		assertTrue(oPage1.bSuccess);
		assertEquals("[101, 102]", ids(oPage1));
		assertTrue(oPage1.bMoreRecords);
		assertEquals(3, oPage1.nTotalListings);
		assertEquals(2, oPage1.nTotalPages);
		// Page 2 starts at index (2 - 1) * 2 = 2, which leaves only 103, and 2 * 2 < 3 is false,
		// so bMoreRecords is false.
		ListingsHelper oPage2 = oRequests.getDealerListings("Construction", "", "", "", "For Sale", "0", "", "", "", "", "", "", "2", "2", "USD", "D100");
		assertEquals("[103]", ids(oPage2));
		assertFalse(oPage2.bMoreRecords);

		ListingsHelper oGroup = oRequests.getDealerGroupListings("Construction", "Caterpillar", "", "", "", "0", "", "80000", "", "2017", "", "", "10", "1", "USD", "North Group");
		assertEquals("[103]", ids(oGroup));
		Listing oListing = oGroup.lListings.get(0);
		assertEquals(4, oListing.CategoryID);
		// The currency passed to the call is appended to the number.
		assertEquals("98000 USD", oListing.Price);
		// City, state and country come from the dealer's record, not from the listing's.
		assertEquals("Fargo ND USA", oListing.City + " " + oListing.State + " " + oListing.Country);
	}

	@Test
	public void featuredListings() {
		ListingsHelper oDealer = oRequests.getDealerFeaturedListings("Construction", "For Sale", "", "USD", "D100");
		assertEquals("[101]", ids(oDealer));
		assertEquals("For Sale", oDealer.lListings.get(0).EventType);
		assertEquals("[109, 111]", ids(oRequests.getDealerGroupFeaturedListings("Farm", "", "", "USD", "South Group")));
	}

	@Test
	public void listingDetailsWithPicturesContactAndInterest() {
		// A new user, so the listing starts out unwatched.
		UserHelper oUser = register("details");
		String sID = String.valueOf(oUser.oUser.nUserAuthID);
		DetailHelper oDetailHelper = oRequests.getListing("Construction", 101, "3", "USD", sID, oUser.oUser.sUserAuthIDHash, "640", "480");
		assertTrue(oDetailHelper.bSuccess);
		// DealerService sends one picture list for both fields, so the sizes match.
		assertEquals(2, oDetailHelper.oDetail.Pictures.size());
		assertEquals(2, oDetailHelper.oDetail.PicturesThumb.size());
		assertEquals("Hours 1250", oDetailHelper.oDetail.MoreDetails.get(0).DetailName + " " + oDetailHelper.oDetail.MoreDetails.get(0).DetailValue);
		assertEquals("Northside Equipment 58102 701-555-0100 sales@northside.example", oDetailHelper.oDetail.DealerName + " " + oDetailHelper.oDetail.Zip + " " + oDetailHelper.oDetail.Phone + " " + oDetailHelper.oDetail.Email);
		assertFalse(oDetailHelper.oDetail.bOfInterest);

		// Watching the listing makes bOfInterest true on the next fetch with the same credentials.
		oRequests.addToWatchList("Construction", 101, sID, oUser.oUser.sUserAuthIDHash);
		assertTrue(oRequests.getListing("Construction", 101, "3", "USD", sID, oUser.oUser.sUserAuthIDHash, "640", "480").oDetail.bOfInterest);

		// DealerService sends null pictures for 103, and the test requires an empty list rather
		// than null.
		DetailHelper oNoPictures = oRequests.getListing("Construction", 103, "4", "USD", "", "", "640", "480");
		assertTrue(oNoPictures.bSuccess);
		assertTrue(oNoPictures.oDetail.Pictures.isEmpty());
	}

	@Test
	public void register() throws Exception {
		UserHelper oUser = register("register");
		assertTrue(oUser.bSuccess);
		assertTrue(oUser.oUser.nUserAuthID > 0);
		assertFalse(oUser.oUser.sUserAuthIDHash.isEmpty());
		// The display name is first plus last name, and the helper passes the user name as the
		// last name.
		assertEquals("Ann register", oUser.oUser.sUserDisplayName);
		// A proxied request carries the absolute address, so the recorder sees the full address on
		// the service domain; its 404 means no user is registered.
		assertEquals("[http://www.hosteddealer.example/RegisterForSite]", addresses(() -> register("address")).toString());
	}

	@Test
	public void logIn() throws Exception {
		UserHelper oRegistered = register("login");
		// DealerService matches the user name case-insensitively and the password exactly.
		UserHelper oLoggedIn = oRequests.validateUser("login", "secret", "Construction");
		assertTrue(oLoggedIn.bSuccess);
		// Logging in returns the same id and hash as registration, so either result can authorize
		// later calls.
		assertEquals(oRegistered.oUser.nUserAuthID, oLoggedIn.oUser.nUserAuthID);
		assertEquals(oRegistered.oUser.sUserAuthIDHash, oLoggedIn.oUser.sUserAuthIDHash);
		assertEquals("[http://www.hosteddealer.example/ValidateUser]", addresses(() -> oRequests.validateUser("login", "secret", "Construction")).toString());
	}

	@Test
	public void watchListAddGetRemove() {
		UserHelper oUser = register("watch");
		String sID = String.valueOf(oUser.oUser.nUserAuthID);
		assertTrue(oRequests.addToWatchList("Construction", 101, sID, oUser.oUser.sUserAuthIDHash).bSuccess);
		assertTrue(oRequests.addToWatchList("Construction", 104, sID, oUser.oUser.sUserAuthIDHash).bSuccess);
		// One row per page: order follows DealerService's listing data, not the order added, and
		// the two watched listings make two pages.
		ListingsHelper oWatchList = oRequests.getWatchList("Construction", sID, oUser.oUser.sUserAuthIDHash, "1", "1", "USD");
		assertTrue(oWatchList.bSuccess);
		assertEquals("[101]", ids(oWatchList));
		assertEquals(2, oWatchList.nTotalPages);
		assertTrue(oWatchList.bMoreRecords);

		assertTrue(oRequests.removeFromWatchList("Construction", 101, sID, oUser.oUser.sUserAuthIDHash).bSuccess);
		assertEquals("[104]", ids(oRequests.getWatchList("Construction", sID, oUser.oUser.sUserAuthIDHash, "10", "1", "USD")));
	}

	@Test
	public void networkErrorWhenTheServiceCantBeReached() throws Exception {
		int nClosedPort;
		// A free port is bound and closed at once, so it is very likely refusing connections when
		// the request is made.
		try (ServerSocket oSocket = new ServerSocket(0)) {
			nClosedPort = oSocket.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(nClosedPort));
		try {
			// A connection failure comes back as a helper with a message, not as an exception.
			assertEquals("Network Error", oRequests.getCategories("Construction").sMessage);
			ListingsHelper oListings = oRequests.getDealerListings("Construction", "", "", "", "", "0", "", "", "", "", "", "", "10", "1", "USD", "D100");
			assertFalse(oListings.bSuccess);
			assertEquals("Network Error", oListings.sMessage);
			assertEquals("Retry", oListings.sButton);
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(oService.getAddress().getPort()));
		}
	}

	@Test
	public void answerThatIsNotTheServicesGivesTheCallsError() throws Exception {
		HttpServer oPlain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers every path with the bare, unencrypted text [], which is not a service answer.
		oPlain.createContext("/", oExchange -> {
			oExchange.sendResponseHeaders(200, 2);
			oExchange.getResponseBody().write("[]".getBytes());
			oExchange.close();
		});
		oPlain.start();
		System.setProperty("http.proxyPort", String.valueOf(oPlain.getAddress().getPort()));
		try {
			CategoryHelper oCategories = oRequests.getCategories("Construction");
			assertFalse(oCategories.bSuccess);
			// An answer that cannot be decrypted or read yields the call's own error message.
			assertEquals("Error building category list.", oCategories.sMessage);
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(oService.getAddress().getPort()));
			oPlain.stop(0);
		}

		// This runs after the proxy is restored; DealerService answers an empty array for the
		// unknown 999, which JSONRequests reports as a details error.
		DetailHelper oUnknown = oRequests.getListing("Construction", 999, "", "USD", "", "", "640", "480");
		assertFalse(oUnknown.bSuccess);
		assertEquals("Error building details.", oUnknown.sMessage);
	}

	@Test
	public void refusalsGiveTheServicesReason() {
		// When nothing matches, DealerService answers bSuccess false, and its message and an OK
		// button reach the helper.
		ListingsHelper oNoMatch = oRequests.getDealerListings("Construction", "Nobody", "", "", "", "0", "", "", "", "", "", "", "10", "1", "USD", "D100");
		assertFalse(oNoMatch.bSuccess);
		assertEquals("No listings match your search.", oNoMatch.sMessage);
		assertEquals("OK", oNoMatch.sButton);

		UserHelper oLogIn = oRequests.validateUser("nobody", "wrong", "Construction");
		assertFalse(oLogIn.bSuccess);
		assertEquals("Invalid user name or password.", oLogIn.sMessage);

		UserHelper oUser = register("refused");
		// The right id with a wrong hash fails DealerService's account check; no rows are sent, so
		// lListings stays null.
		ListingsHelper oWatchList = oRequests.getWatchList("Construction", String.valueOf(oUser.oUser.nUserAuthID), "wrong", "10", "1", "USD");
		assertFalse(oWatchList.bSuccess);
		assertEquals("Please log in again.", oWatchList.sMessage);
		assertNull(oWatchList.lListings);
	}

	/**
	 * Registers a user named sUserName, password "secret"
	 */
	private UserHelper register(String sUserName) {
		// The name and the password are each passed twice to pass DealerService's retype checks,
		// and the e-mail differs per name. A name already used in this run would be refused.
		return oRequests.RegisterForSite("Ann", sUserName, "", "", "Fargo", "USA", "ND", "58102", "", "", "", sUserName + "@mail.example",
				sUserName, sUserName, "secret", "secret", "Construction");
	}

	/**
	 * The addresses that oCalls asks for, recorded by a server that answers none of them
	 */
	private static List<String> addresses(Runnable oCalls) throws Exception {
		List<String> lAddresses = new ArrayList<String>();
		HttpServer oRecorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		oRecorder.createContext("/", oExchange -> {
			lAddresses.add(oExchange.getRequestURI().toString());
			// A 404 with no body (-1) makes each call fail quickly once it has been recorded.
			oExchange.sendResponseHeaders(404, -1);
			oExchange.close();
		});
		oRecorder.start();
		System.setProperty("http.proxyPort", String.valueOf(oRecorder.getAddress().getPort()));
		try {
			oCalls.run();
		} finally {
			// The port is restored even if the calls throw, so later tests still reach
			// DealerService.
			System.setProperty("http.proxyPort", String.valueOf(oService.getAddress().getPort()));
			oRecorder.stop(0);
		}
		return lAddresses;
	}

	/**
	 * The category names, each followed by its sub-categories
	 */
	private static String names(List<Category> lCategories) {
		// Recursive: a parent with children is followed by its bracketed child list, e.g.
		// "Excavators [Mini Excavators, Crawler Excavators]".
		List<String> lNames = new ArrayList<String>();
		for (Category oCategory : lCategories)
			lNames.add(oCategory.CategoryName + (oCategory.HasChildren ? " " + names(oCategory.SubCategories) : ""));
		return lNames.toString();
	}

	/**
	 * The listing ids of a page
	 */
	private static String ids(ListingsHelper oListingsHelper) {
		List<Integer> lIDs = new ArrayList<Integer>();
		for (Listing oListing : oListingsHelper.lListings)
			lIDs.add(oListing.ListingID);
		return lIDs.toString();
	}
}
