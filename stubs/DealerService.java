/*
 * Stand-in for the dealer web service, which can't be had here: a small HTTP server on localhost that answers the
 * operations of JSONRequests from a data file (stubs/dealer-data.json), with users and watch lists kept in memory.
 * Its answers are encrypted with the cipher, key and IV of AESEncryption, as Base64 text, gzipped when asked.
 * The client reaches it through the JVM's proxy settings (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT):
 * it answers by the last segment of the request's path, whatever the host.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tallenix.hosteddealerapp.martinmartin.classes.User;
import tallenix.hosteddealerapp.martinmartin.security.AESEncryption;

public class DealerService {

	/**
	 * A registered user, with what only the service knows of it
	 */
	private static class Account extends User {
		String sUserName;
		String sPassword;
		Set<String> lWatchList = new LinkedHashSet<String>();
	}

	private JSONArray jsonCategories;
	private Map<String, String> lParents = new HashMap<String, String>();
	private Map<String, String> lIndustries = new HashMap<String, String>();
	private Map<String, JSONObject> lDealers = new HashMap<String, JSONObject>();
	private Map<String, JSONObject> lListings = new LinkedHashMap<String, JSONObject>();
	private Map<String, Account> lAccounts = new HashMap<String, Account>();

	/**
	 * Loads the data, indexing the categories, dealers and listings
	 * @param jsonData
	 * @throws JSONException
	 */
	private DealerService(JSONObject jsonData) throws JSONException {
		this.jsonCategories = jsonData.getJSONArray("categories");
		index(this.jsonCategories, null, null);
		JSONArray jsonDealers = jsonData.getJSONArray("dealers");
		for (int i = 0; i < jsonDealers.length(); i++)
			this.lDealers.put(jsonDealers.getJSONObject(i).getString("sCRMID"), jsonDealers.getJSONObject(i));
		JSONArray jsonListings = jsonData.getJSONArray("listings");
		for (int i = 0; i < jsonListings.length(); i++)
			this.lListings.put(jsonListings.getJSONObject(i).getString("nListingID"), jsonListings.getJSONObject(i));
	}

	/**
	 * Starts the stand-in on localhost
	 * @param sDataFile
	 * @param nPort 0 for a free port
	 * @return the running server
	 * @throws IOException
	 * @throws JSONException
	 */
	public static HttpServer start(String sDataFile, int nPort) throws IOException, JSONException {
		DealerService oService = new DealerService(new JSONObject(Files.readString(Path.of(sDataFile))));
		HttpServer oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		oServer.createContext("/", oService::handle);
		oServer.start();
		return oServer;
	}

	/**
	 * Runs the stand-in: [data file] [port]
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		HttpServer oServer = start(args.length > 0 ? args[0] : "stubs/dealer-data.json", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Dealer service stand-in on localhost:" + oServer.getAddress().getPort());
	}

	/**
	 * Answers a request, with the parameters of its query and its body: the operation's JSON, encrypted, gzipped when asked
	 * @param oExchange
	 * @throws IOException
	 */
	private void handle(HttpExchange oExchange) throws IOException {
		String sPath = oExchange.getRequestURI().getPath();
		int nStatus = 200;
		byte[] arBody;
		try {
			Map<String, String> lParams = parse(oExchange.getRequestURI().getRawQuery());
			lParams.putAll(parse(new String(oExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			Object oAnswer = answer(sPath.substring(sPath.lastIndexOf('/') + 1), lParams);
			if (oAnswer == null) {
				nStatus = 404;
				arBody = ("Unknown operation: " + sPath).getBytes(StandardCharsets.UTF_8);
			} else {
				arBody = encrypt(oAnswer.toString());
			}
		} catch (Exception e) {
			nStatus = 500;
			arBody = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		String sAcceptEncoding = oExchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (sAcceptEncoding != null && sAcceptEncoding.contains("gzip")) {
			ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
			try (GZIPOutputStream oGzip = new GZIPOutputStream(oBytes)) {
				oGzip.write(arBody);
			}
			arBody = oBytes.toByteArray();
			oExchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		oExchange.sendResponseHeaders(nStatus, arBody.length);
		try (OutputStream os = oExchange.getResponseBody()) {
			os.write(arBody);
		}
	}

	/**
	 * Computes the answer of an operation from the data and the request
	 * @param sOperation
	 * @param lParams the request's parameters
	 * @return a JSONArray or a JSONObject, null for an unknown operation
	 * @throws JSONException
	 */
	private Object answer(String sOperation, Map<String, String> lParams) throws JSONException {
		return switch (sOperation) {
			case "LoadCategories" -> tree(this.jsonCategories, lParams.get("sIndustry"), null);
			case "LoadDealerCategories", "LoadDealerGroupCategories" -> {
				Set<String> lHeld = new HashSet<String>();
				for (JSONObject oListing : listings(lParams))
					lHeld.add(oListing.getString("nCategoryID"));
				yield tree(this.jsonCategories, lParams.get("sIndustry"), lHeld);
			}
			case "LoadDealerManufacturers", "LoadDealerGroupManufacturers" -> {
				JSONArray jsonManufacturers = new JSONArray();
				for (Map.Entry<String, Integer> oCount : count(listings(lParams), "sManufacturer").entrySet())
					jsonManufacturers.put(new JSONObject().put("sManufacturerName", oCount.getKey()).put("nCount", oCount.getValue()));
				yield jsonManufacturers;
			}
			case "LoadDealerModels", "LoadDealerGroupModels" -> {
				JSONArray jsonModels = new JSONArray();
				for (String sField : new String[] { "sModelGroup", "sModel" })
					for (Map.Entry<String, Integer> oCount : count(listings(lParams), sField).entrySet())
						jsonModels.put(new JSONObject().put("sModel", oCount.getKey()).put("bIsModelGroup", sField.equals("sModelGroup")).put("nCount", oCount.getValue()));
				yield jsonModels;
			}
			case "GetDealerListings", "GetDealerGroupListings" -> page(listings(lParams), lParams.get("sPageCount"), lParams.get("sPageNumber"), lParams.get("sCurrencyType"), "No listings match your search.");
			case "GetDealerFeaturedListings", "GetDealerGroupFeaturedListings" -> {
				List<JSONObject> lFeatured = listings(lParams);
				lFeatured.removeIf(oListing -> !oListing.optBoolean("bFeatured"));
				yield page(lFeatured, null, null, lParams.get("sCurrencyType"), "There are no featured listings.");
			}
			case "RegisterForSite" -> register(lParams);
			case "ValidateUser" -> {
				for (Account oAccount : this.lAccounts.values())
					if (oAccount.sUserName.equalsIgnoreCase(lParams.get("sUserName")) && oAccount.sPassword.equals(lParams.get("sPassword")))
						yield user(oAccount, "Welcome back, " + oAccount.sUserDisplayName + ".");
				yield user(null, "Invalid user name or password.");
			}
			case "AddToWatchList", "RemoveFromWatchList" -> {
				Account oAccount = account(lParams);
				if (oAccount == null)
					yield user(null, "Please log in again.");
				if (!this.lListings.containsKey(lParams.get("nListingID")))
					yield user(null, "That listing is no longer available.");
				if (sOperation.equals("AddToWatchList")) {
					oAccount.lWatchList.add(lParams.get("nListingID"));
					yield user(oAccount, "Added to your watch list.");
				}
				oAccount.lWatchList.remove(lParams.get("nListingID"));
				yield user(oAccount, "Removed from your watch list.");
			}
			case "GetWatchList" -> {
				Account oAccount = account(lParams);
				if (oAccount == null)
					yield new JSONObject().put("bSuccess", false).put("sMessage", "Please log in again.");
				List<JSONObject> lWatched = listings(lParams);
				lWatched.removeIf(oListing -> !oAccount.lWatchList.contains(oListing.optString("nListingID")));
				yield page(lWatched, lParams.get("nNumPerPage"), lParams.get("nPageNumber"), lParams.get("sCurrencyType"), "Your watch list is empty.");
			}
			case "GetListing" -> listing(lParams);
			default -> null;
		};
	}

	/**
	 * Keeps each category's parent and industry, sub-categories taking their parent's
	 * @param jsonFrom
	 * @param sParentID
	 * @param sIndustry
	 * @throws JSONException
	 */
	private void index(JSONArray jsonFrom, String sParentID, String sIndustry) throws JSONException {
		for (int i = 0; jsonFrom != null && i < jsonFrom.length(); i++) {
			JSONObject oCategory = jsonFrom.getJSONObject(i);
			String sID = oCategory.getString("nCategoryID");
			this.lParents.put(sID, sParentID);
			this.lIndustries.put(sID, oCategory.optString("sIndustryName", sIndustry));
			index(oCategory.optJSONArray("SubCategories"), sID, this.lIndustries.get(sID));
		}
	}

	/**
	 * The category tree of the industry, cut to the held categories and their parents when lHeld is given
	 * @param jsonFrom
	 * @param sIndustry
	 * @param lHeld
	 * @return
	 * @throws JSONException
	 */
	private JSONArray tree(JSONArray jsonFrom, String sIndustry, Set<String> lHeld) throws JSONException {
		JSONArray jsonTree = new JSONArray();
		for (int i = 0; jsonFrom != null && i < jsonFrom.length(); i++) {
			JSONObject oCategory = jsonFrom.getJSONObject(i);
			String sID = oCategory.getString("nCategoryID");
			JSONArray jsonSubCategories = tree(oCategory.optJSONArray("SubCategories"), sIndustry, lHeld);
			if (is(sIndustry, this.lIndustries.get(sID)) && (lHeld == null || lHeld.contains(sID) || jsonSubCategories.length() > 0))
				jsonTree.put(new JSONObject().put("nCategoryID", oCategory.getInt("nCategoryID"))
						.put("sCategoryName", oCategory.getString("sCategoryName"))
						.put("bHasChildren", jsonSubCategories.length() > 0)
						.put("sIndustryName", this.lIndustries.get(sID))
						.put("SubCategories", jsonSubCategories));
		}
		return jsonTree;
	}

	/**
	 * The listings that match every filter of the request; an empty filter means any
	 * @param lParams
	 * @return
	 * @throws JSONException
	 */
	private List<JSONObject> listings(Map<String, String> lParams) throws JSONException {
		List<JSONObject> lFound = new ArrayList<JSONObject>();
		for (JSONObject oListing : this.lListings.values()) {
			JSONObject oDealer = this.lDealers.get(oListing.getString("sCRMID"));
			List<String> lCategoryPath = new ArrayList<String>();
			for (String sID = oListing.getString("nCategoryID"); sID != null; sID = this.lParents.get(sID))
				lCategoryPath.add(sID);
			if (is(lParams.get("sIndustry"), this.lIndustries.get(oListing.getString("nCategoryID")))
					&& is(lParams.get("sCRMID"), oDealer.getString("sCRMID"))
					&& is(lParams.get("sGroupName"), oDealer.getString("sGroupName"))
					&& is(lParams.get("sEventType"), oListing.getString("sEventType"))
					&& is(lParams.get("sManufacturer"), oListing.getString("sManufacturer"))
					&& is(lParams.get("sModel"), oListing.getString("sModel"))
					&& is(lParams.get("sModelGroup"), oListing.getString("sModelGroup"))
					&& in(lParams.get("sCategoryID"), lCategoryPath)
					&& in(lParams.get("sParentCategoryID"), lCategoryPath)
					&& in(lParams.get("sCategoryIDList"), lCategoryPath)
					&& number(lParams.get("sPriceFrom"), 0) <= oListing.getInt("nPrice")
					&& oListing.getInt("nPrice") <= number(lParams.get("sPriceTo"), Integer.MAX_VALUE)
					&& number(lParams.get("sYearFrom"), 0) <= oListing.getInt("nYear")
					&& oListing.getInt("nYear") <= number(lParams.get("sYearTo"), Integer.MAX_VALUE))
				lFound.add(oListing);
		}
		return lFound;
	}

	/**
	 * A page of listing rows with the counts
	 * @param lFound
	 * @param sPerPage empty for all on one page
	 * @param sPageNumber from 1
	 * @param sCurrencyType
	 * @param sNoneMessage the refusal when nothing is found
	 * @return
	 * @throws JSONException
	 */
	private JSONObject page(List<JSONObject> lFound, String sPerPage, String sPageNumber, String sCurrencyType, String sNoneMessage) throws JSONException {
		int nPerPage = number(sPerPage, Math.max(lFound.size(), 1));
		int nPageNumber = number(sPageNumber, 1);
		JSONArray jsonRows = new JSONArray();
		for (int i = (nPageNumber - 1) * nPerPage; i < Math.min(nPageNumber * nPerPage, lFound.size()); i++) {
			JSONObject oListing = lFound.get(i);
			JSONObject oDealer = this.lDealers.get(oListing.getString("sCRMID"));
			JSONArray jsonPictures = oListing.getJSONArray("pictures");
			jsonRows.put(copy(copy(new JSONObject(), oListing, "nListingID", "nYear", "sManufacturer", "sModel", "sModelGroup"),
					oDealer, "sCity", "sCountry", "sLongitude", "sLatitude")
					.put("sCategoryID", oListing.getString("nCategoryID"))
					.put("sMainPhotoURL", jsonPictures.length() > 0 ? jsonPictures.getString(0) : "")
					.put("sPrice", price(oListing, sCurrencyType))
					.put("sState", oDealer.getString("sStateProvince")));
		}
		return new JSONObject().put("bSuccess", !lFound.isEmpty())
				.put("sMessage", lFound.isEmpty() ? sNoneMessage : "")
				.put("lstResult", jsonRows)
				.put("bMoreRecords", nPageNumber * nPerPage < lFound.size())
				.put("nTotalListings", lFound.size())
				.put("nTotalPages", (lFound.size() + nPerPage - 1) / nPerPage);
	}

	/**
	 * The details of one listing and its dealer, in an array; empty for an unknown listing
	 * @param lParams
	 * @return
	 * @throws JSONException
	 */
	private JSONArray listing(Map<String, String> lParams) throws JSONException {
		JSONArray jsonDetails = new JSONArray();
		JSONObject oListing = this.lListings.get(lParams.get("nListingID"));
		if (oListing == null)
			return jsonDetails;
		JSONArray jsonPictures = new JSONArray();
		for (int i = 0; i < oListing.getJSONArray("pictures").length(); i++)
			jsonPictures.put(new JSONObject().put("sPicture", oListing.getJSONArray("pictures").getString(i)));
		Object oPictures = jsonPictures.length() > 0 ? jsonPictures : JSONObject.NULL;
		Account oAccount = account(lParams);
		return jsonDetails.put(copy(copy(new JSONObject(), oListing, "nListingID", "nYear", "sManufacturer", "sModel", "sPriceType", "arMoreDetails",
				"sEventBeginDate", "sEventEndDate", "bAuctionTime", "bBidCaller"),
				this.lDealers.get(oListing.getString("sCRMID")), "sDealerName", "sCity", "sStateProvince", "nZip", "sCountry", "sLongitude", "sLatitude",
				"sPhone", "sEmail", "sWebsite")
				.put("sPrice", price(oListing, lParams.get("sCurrencyType")))
				.put("bOfInterest", oAccount != null && oAccount.lWatchList.contains(lParams.get("nListingID")))
				.put("arPictures", oPictures)
				.put("arPicturesThumb", oPictures));
	}

	/**
	 * Checks the requirements of a registration, then keeps the user
	 * @param lParams
	 * @return
	 * @throws JSONException
	 */
	private JSONObject register(Map<String, String> lParams) throws JSONException {
		for (String sName : new String[] { "sFirstName", "sLastName", "sEmail", "sUserName", "sPassword" })
			if (lParams.getOrDefault(sName, "").isEmpty())
				return user(null, "First name, last name, email, user name and password are required.");
		if (!lParams.get("sUserName").equals(lParams.get("sRetypeUserName")))
			return user(null, "The user names do not match.");
		if (!lParams.get("sPassword").equals(lParams.get("sRetypePassword")))
			return user(null, "The passwords do not match.");
		for (Account oAccount : this.lAccounts.values())
			if (oAccount.sUserName.equalsIgnoreCase(lParams.get("sUserName")))
				return user(null, "That user name is taken.");
		Account oAccount = new Account();
		oAccount.nUserAuthID = this.lAccounts.size() + 1;
		oAccount.sUserAuthIDHash = UUID.randomUUID().toString();
		oAccount.sUserDisplayName = lParams.get("sFirstName") + " " + lParams.get("sLastName");
		oAccount.sUserName = lParams.get("sUserName");
		oAccount.sPassword = lParams.get("sPassword");
		this.lAccounts.put(String.valueOf(oAccount.nUserAuthID), oAccount);
		return user(oAccount, "Thank you for registering.");
	}

	/**
	 * The user of the request, when its id and hash match
	 * @param lParams
	 * @return null otherwise
	 */
	private Account account(Map<String, String> lParams) {
		Account oAccount = this.lAccounts.get(lParams.get("sUserAuthID"));
		return oAccount != null && oAccount.sUserAuthIDHash.equals(lParams.get("sUserAuthIDHash")) ? oAccount : null;
	}

	/**
	 * The answer about a user; a refusal when there is none
	 * @param oUser
	 * @param sMessage
	 * @return
	 * @throws JSONException
	 */
	private static JSONObject user(User oUser, String sMessage) throws JSONException {
		return new JSONObject().put("bSuccess", oUser != null)
				.put("sMessage", sMessage)
				.put("nUserAuthID", oUser == null ? 0 : oUser.nUserAuthID)
				.put("sUserAuthIDHash", oUser == null ? "" : oUser.sUserAuthIDHash)
				.put("sUserDisplayName", oUser == null ? "" : oUser.sUserDisplayName);
	}

	/**
	 * Counts the listings by a field's value, empty values left out
	 * @param lFound
	 * @param sField
	 * @return
	 */
	private static Map<String, Integer> count(List<JSONObject> lFound, String sField) {
		Map<String, Integer> lCounts = new TreeMap<String, Integer>();
		for (JSONObject oListing : lFound)
			if (!oListing.optString(sField).isEmpty())
				lCounts.merge(oListing.optString(sField), 1, Integer::sum);
		return lCounts;
	}

	/**
	 * Copies the named fields
	 */
	private static JSONObject copy(JSONObject oTo, JSONObject oFrom, String... lNames) throws JSONException {
		for (String sName : lNames)
			oTo.put(sName, oFrom.get(sName));
		return oTo;
	}

	/**
	 * The listing's price with the currency type
	 */
	private static String price(JSONObject oListing, String sCurrencyType) throws JSONException {
		return oListing.getString("nPrice") + (is(sCurrencyType, "") ? "" : " " + sCurrencyType);
	}

	/**
	 * Whether the value is the wanted one, any value when none is wanted
	 */
	private static boolean is(String sWanted, String sValue) {
		return sWanted == null || sWanted.isEmpty() || sWanted.equalsIgnoreCase(sValue);
	}

	/**
	 * Whether the category path holds one of the wanted ids (comma separated), any path when none is wanted
	 */
	private static boolean in(String sWantedList, List<String> lCategoryPath) {
		return is(sWantedList, null) || !Collections.disjoint(Arrays.asList(sWantedList.split(",")), lCategoryPath);
	}

	/**
	 * The number, or the default when it is empty
	 */
	private static int number(String s, int nDefault) {
		return is(s, null) ? nDefault : Integer.parseInt(s);
	}

	/**
	 * The parameters of a query or a form body, decoded
	 */
	private static Map<String, String> parse(String sQuery) {
		Map<String, String> lParams = new HashMap<String, String>();
		for (String sPair : sQuery == null ? new String[0] : sQuery.split("&"))
			if (sPair.indexOf('=') > 0)
				lParams.put(sPair.substring(0, sPair.indexOf('=')), URLDecoder.decode(sPair.substring(sPair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return lParams;
	}

	/**
	 * Encrypts like the service: AESEncryption's cipher, key and IV, as Base64 text
	 * @param sText
	 * @return
	 * @throws Exception
	 */
	private static byte[] encrypt(String sText) throws Exception {
		Cipher oCipher = Cipher.getInstance(AESEncryption.TRANSFORMATION);
		oCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AESEncryption.KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(AESEncryption.IV.getBytes(StandardCharsets.UTF_8)));
		return Base64.getEncoder().encode(oCipher.doFinal(sText.getBytes(StandardCharsets.UTF_8)));
	}
}
