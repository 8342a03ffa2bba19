/*
 * Client for a remote listings service. Each public method builds a URL from the subdomain chosen
 * by getSubDomain and the host taken from Main.SERVICE_URL, sends it through one of three private
 * transport methods, and maps the JSON reply onto a helper object carrying bSuccess, sMessage and
 * the parsed data. Every transport method asks for gzip, unwraps it when the server reports it,
 * reads the body as text and passes it through AESEncryption before any JSON parsing. Checked
 * exceptions never escape: an IOException becomes a network-error message and a JSONException
 * becomes a parse-error message on the returned helper, while a null argument surfaces as an
 * unchecked exception. Every call blocks on the network with a 5 second connect timeout and a 15
 * second read timeout, and the only shared state is the two fields fixed at construction, which
 * select the host.
 */
package tallenix.hosteddealerapp.martinmartin.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tallenix.hosteddealerapp.martinmartin.Main;
import tallenix.hosteddealerapp.martinmartin.classes.Category;
import tallenix.hosteddealerapp.martinmartin.classes.CategoryHelper;
import tallenix.hosteddealerapp.martinmartin.classes.Detail;
import tallenix.hosteddealerapp.martinmartin.classes.DetailHelper;
import tallenix.hosteddealerapp.martinmartin.classes.Details;
import tallenix.hosteddealerapp.martinmartin.classes.Listing;
import tallenix.hosteddealerapp.martinmartin.classes.ListingsHelper;
import tallenix.hosteddealerapp.martinmartin.classes.Manufacturer;
import tallenix.hosteddealerapp.martinmartin.classes.ManufacturerHelper;
import tallenix.hosteddealerapp.martinmartin.classes.Model;
import tallenix.hosteddealerapp.martinmartin.classes.ModelHelper;
import tallenix.hosteddealerapp.martinmartin.classes.UserHelper;
import tallenix.hosteddealerapp.martinmartin.security.AESEncryption;

/**
 * Holds no per-call state, because every method opens and closes its own connection. One instance
 * can therefore serve repeated calls, and the host for all of them comes from the two fields
 * below.
 */
public class JSONRequests {
	
	private int nEnvironment = 2; // This is 0 for dev, 1 for staging, and 2 for production
	private String sServiceURL = Main.SERVICE_URL;

	/**
	 * Gets a list of categories available for the dealer
	 * @param sIndustry
	 * @param sCRMID
	 * @param sCategoryIDList
	 * @return
	 */
	public CategoryHelper getDealerCategories(String sIndustry, String sCRMID, String sCategoryIDList) {

		// The helper is created first so that every path, including both catch blocks, returns the
		// same object. lCategories is set only after the whole tree is built, so a parse failure
		// partway through never exposes a partial list.
		CategoryHelper oCategoryHelper = new CategoryHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/LoadDealerCategories";
		// Each caller value is URL-encoded, so a CRM ID or a category list containing spaces or
		// commas cannot split the query. nLanguageID is always 2. encode throws
		// NullPointerException on a null argument, and nothing below catches that, so all three
		// strings must be non-null.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) + "&sCRMID=" + encode(sCRMID) + "&sCategoryIDList=" + encode(sCategoryIDList) + "&nLanguageID=" + 2;

		try {
			// Returns the decrypted body. If decryption fails it returns the text Error, which the
			// JSONArray constructor below rejects, so that case lands in the JSONException branch
			// rather than the network one.
			String sReturn = makeGetRequest(sQuery);

			// The reply must be a top-level JSON array of category rows. An empty array yields an
			// empty list and no error.
			JSONArray jsonReturn = new JSONArray(sReturn);
			List<Category> lCategories = new ArrayList<Category>();
			for (int i = 0; i < jsonReturn.length(); i++) {
                JSONObject row = jsonReturn.getJSONObject(i);
				Category oCategory = new Category();
				// Each getter throws JSONException when its key is absent or cannot be coerced to
				// the requested type. That aborts the whole list, not just this row.
				oCategory.CategoryID = row.getInt("nCategoryID");
				oCategory.CategoryName = row.getString("sCategoryName");
				oCategory.HasChildren = row.getBoolean("bHasChildren");
				oCategory.IndustryName = row.getString("sIndustryName");
				
				// SubCategories is read only when bHasChildren is true, so a row flagged true must
				// carry that array or the entire call fails. A row flagged false gets no
				// SubCategories assignment from this method.
				if (oCategory.HasChildren) {
				
					List<Category> lSubCategories = new ArrayList<Category>();
					JSONArray jsonSubCats = row.getJSONArray("SubCategories");
					for (int j = 0; j < jsonSubCats.length(); j++) {
						JSONObject subRow = jsonSubCats.getJSONObject(j);
						Category oSubCategory = new Category();
						oSubCategory.CategoryID = subRow.getInt("nCategoryID");
						oSubCategory.CategoryName = subRow.getString("sCategoryName");
						oSubCategory.HasChildren = subRow.getBoolean("bHasChildren");
						oSubCategory.IndustryName = subRow.getString("sIndustryName");

						// Nesting is read to exactly three levels. A third-level row stores its
						// bHasChildren flag, but its own SubCategories are never parsed.
						if (oSubCategory.HasChildren) {

							List<Category> lSubSubCategories = new ArrayList<Category>();
							JSONArray jsonSubSubCats = subRow.getJSONArray("SubCategories");
							for (int k = 0; k < jsonSubSubCats.length(); k++) {
							JSONObject subsubRow = jsonSubSubCats.getJSONObject(k);
								Category oSubSubCategory = new Category();
								oSubSubCategory.CategoryID = subsubRow.getInt("nCategoryID");
								oSubSubCategory.CategoryName = subsubRow.getString("sCategoryName");
								oSubSubCategory.HasChildren = subsubRow.getBoolean("bHasChildren");
								oSubSubCategory.IndustryName = subsubRow.getString("sIndustryName");
								
								lSubSubCategories.add(oSubSubCategory);
							}
							oSubCategory.SubCategories = lSubSubCategories;
						}

						// A child is added only after its own children are attached, so every
						// level keeps the order of the reply.
						lSubCategories.add(oSubCategory);
					}
					oCategory.SubCategories = lSubCategories;
				}

				lCategories.add(oCategory);
			}
			oCategoryHelper.lCategories = lCategories;
		} catch (IOException e) {
			// Network Error covers connection failures, timeouts, malformed URLs and HTTP error
			// statuses, because HttpURLConnection reports all of these as IOException.
			oCategoryHelper.bSuccess = false;
			oCategoryHelper.sMessage = "Network Error";
		} catch (JSONException e) {
			// This branch is also reached when decryption failed and the text Error was handed to
			// the parser.
			oCategoryHelper.bSuccess = false;
			oCategoryHelper.sMessage = "Error building category list.";
		}
		// On success bSuccess is left as CategoryHelper initialises it. Only the failure paths set
		// it here.
		return oCategoryHelper;
	}

	/**
	 * Gets the list of dealer group categories
	 * @param sIndustry
	 * @param sGroupName
	 * @return
	 */
	public CategoryHelper getDealerGroupCategories(String sIndustry, String sGroupName) {

		// Uses the same three-level parse as getDealerCategories, but the request names a dealer
		// group instead of a CRM ID and category list.
		CategoryHelper oCategoryHelper = new CategoryHelper();
		// Differs from the dealer call only in the endpoint name. Host selection is the same
		// getSubDomain lookup.
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/LoadDealerGroupCategories";
		// sGroupName is encoded, so a name such as A & B is sent as A+%26+B and stays a single
		// parameter instead of splitting at the ampersand.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) + "&sGroupName=" + encode(sGroupName) + "&nLanguageID=" + 2;

		try {
			String sReturn = makeGetRequest(sQuery);

			// As in the dealer version, the reply must be a bare array and an empty one gives an
			// empty list.
			JSONArray jsonReturn = new JSONArray(sReturn);
			List<Category> lCategories = new ArrayList<Category>();
			for (int i = 0; i < jsonReturn.length(); i++) {
				JSONObject row = jsonReturn.getJSONObject(i);
				Category oCategory = new Category();
				oCategory.CategoryID = row.getInt("nCategoryID");
				oCategory.CategoryName = row.getString("sCategoryName");
				oCategory.HasChildren = row.getBoolean("bHasChildren");
				oCategory.IndustryName = row.getString("sIndustryName");

				// A row whose bHasChildren is true but which lacks SubCategories makes the whole
				// call fail with the category-list message.
				if (oCategory.HasChildren) {
					
					List<Category> lSubCategories = new ArrayList<Category>();
					JSONArray jsonSubCats = row.getJSONArray("SubCategories");
					for (int j = 0; j < jsonSubCats.length(); j++) {
						JSONObject subRow = jsonSubCats.getJSONObject(j);
						Category oSubCategory = new Category();
						oSubCategory.CategoryID = subRow.getInt("nCategoryID");
						oSubCategory.CategoryName = subRow.getString("sCategoryName");
						oSubCategory.HasChildren = subRow.getBoolean("bHasChildren");
						oSubCategory.IndustryName = subRow.getString("sIndustryName");
						
						// As in the dealer version, only two levels below the top are parsed.
						if (oSubCategory.HasChildren) {

							List<Category> lSubSubCategories = new ArrayList<Category>();
							JSONArray jsonSubSubCats = subRow.getJSONArray("SubCategories");
							for (int k = 0; k < jsonSubSubCats.length(); k++) {
							JSONObject subsubRow = jsonSubSubCats.getJSONObject(k);
								Category oSubSubCategory = new Category();
								oSubSubCategory.CategoryID = subsubRow.getInt("nCategoryID");
								oSubSubCategory.CategoryName = subsubRow.getString("sCategoryName");
								oSubSubCategory.HasChildren = subsubRow.getBoolean("bHasChildren");
								oSubSubCategory.IndustryName = subsubRow.getString("sIndustryName");
								
								lSubSubCategories.add(oSubSubCategory);
							}
							oSubCategory.SubCategories = lSubSubCategories;
						}
						lSubCategories.add(oSubCategory);
					}
					oCategory.SubCategories = lSubCategories;
				}
				lCategories.add(oCategory);
			}
			// Assigned only after the loop completes, so callers see either the full tree or no
			// list from this call.
			oCategoryHelper.lCategories = lCategories;
		} catch (IOException e) {
			// Any IOException from URL building, connecting or reading ends here.
			oCategoryHelper.bSuccess = false;
			oCategoryHelper.sMessage = "Network Error";
		} catch (JSONException e) {
			// Covers malformed replies, absent keys, and the Error text returned when decryption
			// fails.
			oCategoryHelper.bSuccess = false;
			oCategoryHelper.sMessage = "Error building category list.";
		}
		return oCategoryHelper;
	}

	/**
	 * Gets the manufacturers for the Dealer
	 * @param sIndustry
	 * @param sEventType
	 * @param sCategoryID
	 * @param sCRMID
	 * @return
	 */
	public ManufacturerHelper getDealerManufacturers(String sIndustry, String sEventType, String sCategoryID, String sCRMID) {

		// Builds a flat list in which each row becomes one Manufacturer holding a name and a
		// count. The reply has no nesting and no success flag.
		ManufacturerHelper oManufacturerHelper = new ManufacturerHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/LoadDealerManufacturers";
		// sCategoryID is encoded exactly as given. Unlike the listing searches, a value of 0 is
		// not turned into an empty parameter here.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) + "&sEventType=" + encode(sEventType) + "&sCategoryID=" + encode(sCategoryID) + "&sCRMID=" + encode(sCRMID);

		try {
			String sReturn = makeGetRequest(sQuery);
			// The reply must be a bare JSON array. A JSON object, such as a wrapper with bSuccess,
			// fails here and is reported as a manufacturer-list error.
			JSONArray jsonReturn = new JSONArray(sReturn);

			ArrayList<Manufacturer> lManufacturers = new ArrayList<Manufacturer>();
			for (int i = 0; i < jsonReturn.length(); i++){
				Manufacturer oManufacturer = new Manufacturer();
				JSONObject row = jsonReturn.getJSONObject(i);
				oManufacturer.ManufacturerName = row.getString("sManufacturerName");
				// getInt accepts a number or numeric text. Anything else throws, and all rows
				// built so far are dropped because the list is assigned only after the loop.
				oManufacturer.Count = row.getInt("nCount");
				
				lManufacturers.add(oManufacturer);
			}
			// Callers see either every manufacturer in the reply or no list from this call.
			oManufacturerHelper.lManufacturers = lManufacturers;
		} catch (IOException e) {
			// An HTTP error status also ends here, because getInputStream throws for it.
			oManufacturerHelper.bSuccess = false;
			oManufacturerHelper.sMessage = "Network Error";
		} catch (JSONException e) {
			// Also reached when decryption failed, because the Error text is not a JSON array.
			oManufacturerHelper.bSuccess = false;
			oManufacturerHelper.sMessage = "Error building manufacturer list.";
		}
		return oManufacturerHelper;
	}

	/**
	 * Gets the Manufacturers for the dealer group
	 * @param sIndustry
	 * @param sEventType
	 * @param sCategoryID
	 * @param sGroupName
	 * @return
	 */
	public ManufacturerHelper getDealerGroupManufacturers(String sIndustry, String sEventType, String sCategoryID, String sGroupName) {

		// Uses the same parse as getDealerManufacturers. Only the endpoint and the group-name
		// parameter differ.
		ManufacturerHelper oManufacturerHelper = new ManufacturerHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/LoadDealerGroupManufacturers";
		// Parameters follow the dealer call's order, with sGroupName in place of sCRMID.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) + "&sEventType=" + encode(sEventType) + "&sCategoryID=" + encode(sCategoryID) + "&sGroupName=" + encode(sGroupName);

		try {
			String sReturn = makeGetRequest(sQuery);
			// Must be a top-level array of rows, each with sManufacturerName and nCount.
			JSONArray jsonReturn = new JSONArray(sReturn);

			ArrayList<Manufacturer> lManufacturers = new ArrayList<Manufacturer>();
			for (int i = 0; i < jsonReturn.length(); i++){
				Manufacturer oManufacturer = new Manufacturer();
				JSONObject row = jsonReturn.getJSONObject(i);
				oManufacturer.ManufacturerName = row.getString("sManufacturerName");
				oManufacturer.Count = row.getInt("nCount");
				
				lManufacturers.add(oManufacturer);
			}
			// Set only once every row has parsed.
			oManufacturerHelper.lManufacturers = lManufacturers;
		} catch (IOException e) {
			// An HTTP error status also ends here.
			oManufacturerHelper.bSuccess = false;
			oManufacturerHelper.sMessage = "Network Error";
		} catch (JSONException e) {
			// Also reached when decryption failed, because the Error text is not a JSON array.
			oManufacturerHelper.bSuccess = false;
			oManufacturerHelper.sMessage = "Error building manufacturer list.";
		}
		return oManufacturerHelper;
	}

	/**
	 * Gets the models for the dealer
	 * @param sIndustry
	 * @param sEventType
	 * @param sCategoryID
	 * @param sManufacturer
	 * @param sCRMID
	 * @return
	 */
	public ModelHelper getDealerModels(String sIndustry, String sEventType, String sCategoryID, String sManufacturer, String sCRMID) {

		// Builds a flat Model list. Rows flagged as model groups get a display suffix, so they can
		// be told apart from single models in the same list.
		ModelHelper oModelHelper = new ModelHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/LoadDealerModels";
		// Five encoded filters narrow the models to one manufacturer within a category and event
		// type for this dealer.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) + "&sEventType=" + encode(sEventType) + "&sCategoryID=" + encode(sCategoryID) + "&sManufacturer=" + encode(sManufacturer) + "&sCRMID=" + encode(sCRMID);

		try {
			String sReturn = makeGetRequest(sQuery);
			JSONArray jsonReturn = new JSONArray(sReturn);

			List<Model> lModels = new ArrayList<Model>();
			for (int i = 0; i < jsonReturn.length(); i++){
				Model oModel = new Model();
				JSONObject row = jsonReturn.getJSONObject(i);
				oModel.ModelName = row.getString("sModel");
				oModel.IsModelGroup = row.getBoolean("bIsModelGroup");
				// For example, a row with sModel Alpha and bIsModelGroup true becomes Alpha
				// Series, and with false it stays Alpha. The suffix is written into ModelName
				// itself, so any later use of ModelName gets the suffixed text.
				if (oModel.IsModelGroup)
					oModel.ModelName += " Series";
				// nCount is read after the suffix is applied. A failure here still discards every
				// row, because lModels is assigned only after the loop.
				oModel.Count = row.getInt("nCount");
				lModels.add(oModel);
			}
			oModelHelper.lModels = lModels;
		} catch (JSONException e) {
			oModelHelper.bSuccess = false;
			oModelHelper.sMessage = "Error building model list.";
		} catch (IOException e) {
			// An HTTP error status also ends here.
			oModelHelper.bSuccess = false;
			oModelHelper.sMessage = "Network Error";
		}
		return oModelHelper;
	}

	/**
	 * Gets the models for the dealer group
	 * @param sIndustry
	 * @param sEventType
	 * @param sCategoryID
	 * @param sManufacturer
	 * @param sGroupName
	 * @return
	 */
	public ModelHelper getDealerGroupModels(String sIndustry, String sEventType, String sCategoryID, String sManufacturer, String sGroupName) {

		// Dealer-group counterpart of getDealerModels. Model groups get the same Series suffix.
		ModelHelper oModelHelper = new ModelHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/LoadDealerGroupModels";
		// sGroupName takes the place of sCRMID, and every value is encoded.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) + "&sEventType=" + encode(sEventType) + "&sCategoryID=" + encode(sCategoryID) + "&sManufacturer=" + encode(sManufacturer) + "&sGroupName=" + encode(sGroupName);

		try {
			String sReturn = makeGetRequest(sQuery);
			JSONArray jsonReturn = new JSONArray(sReturn);

			List<Model> lModels = new ArrayList<Model>();
			for (int i = 0; i < jsonReturn.length(); i++){
				Model oModel = new Model();
				JSONObject row = jsonReturn.getJSONObject(i);
				oModel.ModelName = row.getString("sModel");
				oModel.IsModelGroup = row.getBoolean("bIsModelGroup");
				// For example, bIsModelGroup true turns Alpha into Alpha Series, exactly as in the
				// dealer call.
				if (oModel.IsModelGroup)
					oModel.ModelName += " Series";
				oModel.Count = row.getInt("nCount");
				lModels.add(oModel);
			}
			// Assigned only after the loop completes, so no partial list is exposed.
			oModelHelper.lModels = lModels;
		} catch (JSONException e) {
			// Also reached when decryption failed, because the Error text is not a JSON array.
			oModelHelper.bSuccess = false;
			oModelHelper.sMessage = "Error building model list.";
		} catch (IOException e) {
			oModelHelper.bSuccess = false;
			// An HTTP error status also ends here.
			oModelHelper.sMessage = "Network Error";
		}
		return oModelHelper;
	}

	/**
	 * Searches for Dealer Listings
	 * @param sIndustry
	 * @param sManufacturer
	 * @param sModel
	 * @param sModelGroup
	 * @param sEventType
	 * @param sParentCategoryID
	 * @param sPriceTo
	 * @param sPriceFrom
	 * @param sYearFrom
	 * @param sYearTo
	 * @param sLatitude
	 * @param sLongitude
	 * @param sPageCount
	 * @param sPageNumber
	 * @param sCurrencyCode
	 * @param sCRMID
	 * @return
	 */
	public ListingsHelper getDealerListings(String sIndustry,
											String sManufacturer,
											String sModel,
											String sModelGroup,
											String sEventType,
											String sParentCategoryID,
											String sPriceTo,
											String sPriceFrom,
											String sYearFrom,
											String sYearTo,
											String sLatitude,
											String sLongitude,
											String sPageCount,
											String sPageNumber,
											String sCurrencyCode,
											String sCRMID) {

		// Unlike the list endpoints above, this reply is a JSON object with its own bSuccess. The
		// method therefore has three failure kinds, each setting sButton: a server refusal and a
		// parse error offer OK, and a network error offers Retry.
		ListingsHelper oListingsHelper = new ListingsHelper();
		// The same host rule applies, with the GetDealerListings endpoint.
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/GetDealerListings";
		// Callers must pass sPriceTo before sPriceFrom to match the signature, even though the
		// query lists sPriceFrom first. A sParentCategoryID of 0 goes out as sParentCategoryID=
		// with an empty value, and a null one throws NullPointerException from equals before any
		// request. sCurrencyCode is sent under the name sCurrencyType. The fixed block sends empty
		// company, date, keyword and sort values and caps pictures at 120 by 200.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) +
				"&sManufacturer=" + encode(sManufacturer) +
				"&sModel=" + encode(sModel) +
				"&sModelGroup=" + encode(sModelGroup) +
				"&sEventType=" + encode(sEventType) +
				"&sParentCategoryID=" + encode(sParentCategoryID.equals("0") ? "" : sParentCategoryID) +
				"&sPriceFrom=" + encode(sPriceFrom) +
				"&sPriceTo=" + encode(sPriceTo) +
				"&sYearFrom=" + encode(sYearFrom) +
				"&sYearTo=" + encode(sYearTo) +
				"&sLatitude=" + encode(sLatitude) +
				"&sLongitude=" + encode(sLongitude) +
				"&sPageCount=" + encode(sPageCount) +
				"&sPageNumber=" + encode(sPageNumber) +
				"&sCurrencyType=" + encode(sCurrencyCode) +
				"&sCompanyName=&sEventStartDate=&sEventEndDate=&sKeyWordText=&sBeginDate=&sSortOrder=&sMaxPictureW=120&sMaxPictureH=200" +
				"&sCRMID=" + encode(sCRMID) ;
		try {
			String sReturn = makeGetRequest(sQuery);
			// Parsed as an object, not an array. The rows sit under lstResult.
			JSONObject jsonReturn = new JSONObject(sReturn);

			// getBoolean throws if bSuccess is absent, which sends the reply to the parse-error
			// branch.
			boolean bSuccess = jsonReturn.getBoolean("bSuccess");
			if (!bSuccess) {
				// The server's own message is passed through unchanged.
				oListingsHelper.sMessage = jsonReturn.getString("sMessage");
				oListingsHelper.bSuccess = false;
				oListingsHelper.sButton = "OK";
			}
			else
			{
				ArrayList<Listing> lListings = new ArrayList<Listing>();
				JSONArray jsonArListings = jsonReturn.getJSONArray("lstResult");
				for (int i = 0; i < jsonArListings.length(); i++){
					JSONObject row = jsonArListings.getJSONObject(i);
					Listing oListing = new Listing();
					// The category ID is read from the key sCategoryID with getInt, so it must be
					// a number or numeric text. Price, Latitude and Longitude stay as the strings
					// sent.
					oListing.CategoryID = row.getInt("sCategoryID");
					oListing.ListingID = row.getInt("nListingID");
					oListing.Year = row.getInt("nYear");
					oListing.Manufacturer = row.getString("sManufacturer");
					oListing.Model = row.getString("sModel");
					oListing.ModelGroup = row.getString("sModelGroup");
					oListing.MainPhotoURL = row.getString("sMainPhotoURL");
					oListing.Price = row.getString("sPrice");
					oListing.City = row.getString("sCity");
					oListing.State = row.getString("sState");
					oListing.Country = row.getString("sCountry");
					oListing.Longitude = row.getString("sLongitude");
					oListing.Latitude = row.getString("sLatitude");
					// EventType does not come from the row. It is copied from the request
					// argument, so each Listing records the event type it was searched under.
					oListing.EventType = sEventType;
					lListings.add(oListing);
				}

				oListingsHelper.lListings = lListings;
				// lListings is already assigned at this point. If a paging key is absent, the list
				// stays in place while bSuccess becomes false, so callers must check bSuccess
				// before using lListings.
				oListingsHelper.bMoreRecords = jsonReturn.getBoolean("bMoreRecords");
				oListingsHelper.nTotalListings = jsonReturn.getInt("nTotalListings");
				oListingsHelper.nTotalPages = jsonReturn.getInt("nTotalPages");
			}

		} catch (JSONException e) {
			// A malformed reply offers OK. Only the IOException branch below offers Retry.
			oListingsHelper.bSuccess = false;
			oListingsHelper.sMessage = "Error building listings.";
			oListingsHelper.sButton = "OK";
		} catch (IOException e) {
			oListingsHelper.bSuccess = false;
			oListingsHelper.sMessage = "Network Error";
			// Retry is offered only for network failures, including timeouts and HTTP error
			// statuses.
			oListingsHelper.sButton = "Retry";
		}
		return oListingsHelper;
	}

	/**
	 * Gets all current dealer group listings by page
	 * @param sIndustry
	 * @param sManufacturer
	 * @param sModel
	 * @param sModelGroup
	 * @param sEventType
	 * @param sParentCategoryID
	 * @param sPriceTo
	 * @param sPriceFrom
	 * @param sYearFrom
	 * @param sYearTo
	 * @param sLatitude
	 * @param sLongitude
	 * @param sPageCount
	 * @param sPageNumber
	 * @param sCurrencyCode
	 * @param sGroupName
	 * @return
	 */
	public ListingsHelper getDealerGroupListings(String sIndustry,
												 String sManufacturer,
												 String sModel,
												 String sModelGroup,
												 String sEventType,
												 String sParentCategoryID,
												 String sPriceTo,
												 String sPriceFrom,
												 String sYearFrom,
												 String sYearTo,
												 String sLatitude,
												 String sLongitude,
												 String sPageCount,
												 String sPageNumber,
												 String sCurrencyCode,
												 String sGroupName) {

		// Uses the same request shape and parse as getDealerListings, scoped by sGroupName instead
		// of sCRMID. The price arguments again come To before From.
		ListingsHelper oListingsHelper = new ListingsHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/GetDealerGroupListings";
		// As in the dealer call, a parent category of 0 is sent empty, and a null parent category
		// throws before any request. Pictures are capped at 120 by 200.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) +
				"&sManufacturer=" + encode(sManufacturer) +
				"&sModel=" + encode(sModel) +
				"&sModelGroup=" + encode(sModelGroup) +
				"&sEventType=" + encode(sEventType) +
				"&sParentCategoryID=" + encode(sParentCategoryID.equals("0") ? "" : sParentCategoryID) +
				"&sPriceFrom=" + encode(sPriceFrom) +
				"&sPriceTo=" + encode(sPriceTo) +
				"&sYearFrom=" + encode(sYearFrom) +
				"&sYearTo=" + encode(sYearTo) +
				"&sLatitude=" + encode(sLatitude) +
				"&sLongitude=" + encode(sLongitude) +
				"&sPageCount=" + encode(sPageCount) +
				"&sPageNumber=" + encode(sPageNumber) +
				"&sCurrencyType=" + encode(sCurrencyCode) +
				"&sCompanyName=&sEventStartDate=&sEventEndDate=&sKeyWordText=&sBeginDate=&sSortOrder=&sMaxPictureW=120&sMaxPictureH=200" +
				"&sGroupName=" + encode(sGroupName) ;
		try {
			String sReturn = makeGetRequest(sQuery);
			JSONObject jsonReturn = new JSONObject(sReturn);

			// An absent bSuccess key throws and is reported as a listings parse error.
			boolean bSuccess = jsonReturn.getBoolean("bSuccess");
			if (!bSuccess) {
				oListingsHelper.sMessage = jsonReturn.getString("sMessage");
				oListingsHelper.bSuccess = false;
				oListingsHelper.sButton = "OK";
			} else {
				ArrayList<Listing> lListings = new ArrayList<Listing>();
				JSONArray jsonArListings = jsonReturn.getJSONArray("lstResult");
				for (int i = 0; i < jsonArListings.length(); i++) {
					JSONObject row = jsonArListings.getJSONObject(i);
					Listing oListing = new Listing();
					// sCategoryID must be a number or numeric text for getInt.
					oListing.CategoryID = row.getInt("sCategoryID");
					oListing.ListingID = row.getInt("nListingID");
					oListing.Year = row.getInt("nYear");
					oListing.Manufacturer = row.getString("sManufacturer");
					oListing.Model = row.getString("sModel");
					oListing.ModelGroup = row.getString("sModelGroup");
					oListing.MainPhotoURL = row.getString("sMainPhotoURL");
					oListing.Price = row.getString("sPrice");
					oListing.City = row.getString("sCity");
					oListing.State = row.getString("sState");
					oListing.Country = row.getString("sCountry");
					oListing.Longitude = row.getString("sLongitude");
					oListing.Latitude = row.getString("sLatitude");
					// Copied from the argument, because the row carries no event type.
					oListing.EventType = sEventType;
					lListings.add(oListing);
				}

				oListingsHelper.lListings = lListings;
				// The list is already set here, so a failed paging read leaves it in place
				// alongside bSuccess false.
				oListingsHelper.bMoreRecords = jsonReturn.getBoolean("bMoreRecords");
				oListingsHelper.nTotalListings = jsonReturn.getInt("nTotalListings");
				oListingsHelper.nTotalPages = jsonReturn.getInt("nTotalPages");
			}

		} catch (JSONException e) {
			// OK is offered because resending a malformed reply is not handled as a retry case.
			oListingsHelper.bSuccess = false;
			oListingsHelper.sMessage = "Error building listings.";
			oListingsHelper.sButton = "OK";
		} catch (IOException e) {
			// Retry is offered for network failures.
			oListingsHelper.bSuccess = false;
			oListingsHelper.sMessage = "Network Error";
			oListingsHelper.sButton = "Retry";
		}
		return oListingsHelper;
	}

	/**
	 * Gets featured Dealer Listings
	 * @param sIndustry
	 * @param sEventType
	 * @param sParentCategoryID
	 * @param sCurrencyType
	 * @param sCRMID
	 * @return
	 */
	public ListingsHelper getDealerFeaturedListings(String sIndustry,
													String sEventType,
													String sParentCategoryID,
													String sCurrencyType,
													String sCRMID) {

		// Shares the listings reply format and the three-way sButton handling with
		// getDealerListings. It sends no paging, price, year or location filters.
		ListingsHelper oListingsHelper = new ListingsHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/GetDealerFeaturedListings";
		// sParentCategoryID is sent as given here, so 0 goes out as 0 rather than as an empty
		// value. Pictures are requested at up to 200 by 200.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) +
				"&sEventType=" + encode(sEventType) +
				"&sParentCategoryID=" + encode(sParentCategoryID) +
				"&sCurrencyType=" + encode(sCurrencyType) +
				"&sCRMID=" + encode(sCRMID) +
				"&sMaxPictureW=200&sMaxPictureH=200" ;

		try {
			String sReturn = makeGetRequest(sQuery);
			JSONObject jsonReturn = new JSONObject(sReturn);

			// The server's refusal message is shown with an OK button, as in the search calls.
			boolean bSuccess = jsonReturn.getBoolean("bSuccess");
			if (!bSuccess) {
				oListingsHelper.sMessage = jsonReturn.getString("sMessage");
				oListingsHelper.bSuccess = false;
				oListingsHelper.sButton = "OK";
			} else {
				ArrayList<Listing> lListings = new ArrayList<Listing>();
				JSONArray jsonArListings = jsonReturn.getJSONArray("lstResult");
				for (int i = 0; i < jsonArListings.length(); i++) {
					JSONObject row = jsonArListings.getJSONObject(i);
					Listing oListing = new Listing();
					// Each row has the same keys and types as in the search replies.
					oListing.CategoryID = row.getInt("sCategoryID");
					oListing.ListingID = row.getInt("nListingID");
					oListing.Year = row.getInt("nYear");
					oListing.Manufacturer = row.getString("sManufacturer");
					oListing.Model = row.getString("sModel");
					oListing.ModelGroup = row.getString("sModelGroup");
					oListing.MainPhotoURL = row.getString("sMainPhotoURL");
					oListing.Price = row.getString("sPrice");
					oListing.City = row.getString("sCity");
					oListing.State = row.getString("sState");
					oListing.Country = row.getString("sCountry");
					oListing.Longitude = row.getString("sLongitude");
					oListing.Latitude = row.getString("sLatitude");
					// Taken from the argument, as in the search calls.
					oListing.EventType = sEventType;
					lListings.add(oListing);
				}

				oListingsHelper.lListings = lListings;
				// The reply is expected to carry the same paging keys as a search, even for
				// featured rows.
				oListingsHelper.bMoreRecords = jsonReturn.getBoolean("bMoreRecords");
				oListingsHelper.nTotalListings = jsonReturn.getInt("nTotalListings");
				oListingsHelper.nTotalPages = jsonReturn.getInt("nTotalPages");
			}

		} catch (JSONException e) {
			oListingsHelper.bSuccess = false;
			// Uses its own parse-error text, which names featured listings.
			oListingsHelper.sMessage = "Error getting dealer featured listings.";
			oListingsHelper.sButton = "OK";
		} catch (IOException e) {
			oListingsHelper.bSuccess = false;
			// Retry is offered for network failures.
			oListingsHelper.sMessage = "Network Error";
			oListingsHelper.sButton = "Retry";
		}
		return oListingsHelper;
	}

	/**
	 * Gets featured Dealer Group Listings
	 * @param sIndustry
	 * @param sEventType
	 * @param sParentCategoryID
	 * @param sCurrencyType
	 * @param sGroupName
	 * @return
	 */
	public ListingsHelper getDealerGroupFeaturedListings(String sIndustry,
														 String sEventType,
														 String sParentCategoryID,
														 String sCurrencyType,
														 String sGroupName) {

		// Group counterpart of getDealerFeaturedListings, with the same parse and the same error
		// texts.
		ListingsHelper oListingsHelper = new ListingsHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/GetDealerGroupFeaturedListings";
		// sGroupName replaces sCRMID. A parent category of 0 is sent unchanged, and pictures are
		// requested at up to 200 by 200.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) +
				"&sEventType=" + encode(sEventType) +
				"&sParentCategoryID=" + encode(sParentCategoryID) +
				"&sCurrencyType=" + encode(sCurrencyType) +
				"&sGroupName=" + encode(sGroupName) +
				"&sMaxPictureW=200&sMaxPictureH=200" ;

		try {
			String sReturn = makeGetRequest(sQuery);
			JSONObject jsonReturn = new JSONObject(sReturn);

			// The server's refusal keeps its own message and an OK button.
			boolean bSuccess = jsonReturn.getBoolean("bSuccess");
			if (!bSuccess) {
				oListingsHelper.sMessage = jsonReturn.getString("sMessage");
				oListingsHelper.bSuccess = false;
				oListingsHelper.sButton = "OK";
			} else {
				ArrayList<Listing> lListings = new ArrayList<Listing>();
				JSONArray jsonArListings = jsonReturn.getJSONArray("lstResult");
				for (int i = 0; i < jsonArListings.length(); i++) {
					JSONObject row = jsonArListings.getJSONObject(i);
					Listing oListing = new Listing();
					// sCategoryID must be a number or numeric text for getInt.
					oListing.CategoryID = row.getInt("sCategoryID");
					oListing.ListingID = row.getInt("nListingID");
					oListing.Year = row.getInt("nYear");
					oListing.Manufacturer = row.getString("sManufacturer");
					oListing.Model = row.getString("sModel");
					oListing.ModelGroup = row.getString("sModelGroup");
					oListing.MainPhotoURL = row.getString("sMainPhotoURL");
					oListing.Price = row.getString("sPrice");
					oListing.City = row.getString("sCity");
					oListing.State = row.getString("sState");
					oListing.Country = row.getString("sCountry");
					oListing.Longitude = row.getString("sLongitude");
					oListing.Latitude = row.getString("sLatitude");
					// Copied from the argument, because the row carries no event type.
					oListing.EventType = sEventType;
					lListings.add(oListing);
				}

				oListingsHelper.lListings = lListings;
				oListingsHelper.bMoreRecords = jsonReturn.getBoolean("bMoreRecords");
				oListingsHelper.nTotalListings = jsonReturn.getInt("nTotalListings");
				// Read after the list is assigned, so an absent key leaves the list set while
				// bSuccess is false.
				oListingsHelper.nTotalPages = jsonReturn.getInt("nTotalPages");
			}

		} catch (JSONException e) {
			oListingsHelper.bSuccess = false;
			// Shares its parse-error text with the dealer featured call.
			oListingsHelper.sMessage = "Error getting dealer featured listings.";
			oListingsHelper.sButton = "OK";
		} catch (IOException e) {
			oListingsHelper.bSuccess = false;
			// Retry is offered for network failures.
			oListingsHelper.sMessage = "Network Error";
			oListingsHelper.sButton = "Retry";
		}
		return oListingsHelper;
	}

	/**
	 * Logs in the User
	 * @param sUserName
	 * @param sPassword
	 * @param sIndustry
	 * @return
	 */
	public UserHelper validateUser(String sUserName, String sPassword, String sIndustry) {
		// Sends the credentials in a POST body, so the user name and password are not part of the
		// URL.
		UserHelper oUserHelper = new UserHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/ValidateUser";
		// Only the form body is built here, with no leading question mark; the URL goes separately
		// to makePostRequest. For example, user name a b and password x&y become
		// sUserName=a+b&sPassword=x%26y.
		String sQuery = "sUserName=" + encode(sUserName) + "&sPassword=" + encode(sPassword) + "&sIndustry=" + encode(sIndustry);

		try {
			// Returns the decrypted reply, or Error when decryption fails, which then fails the
			// JSON parse.
			String sResult = makePostRequest(sDataURL, sQuery);
			JSONObject jsonReturn = new JSONObject(sResult);

			// Unlike the listing calls, bSuccess and sMessage come straight from the reply, so a
			// refused login arrives as bSuccess false with the server's message.
			oUserHelper.bSuccess = jsonReturn.getBoolean("bSuccess");
			oUserHelper.sMessage = jsonReturn.getString("sMessage");
			// These user fields are read even when bSuccess is false. If the reply omits any of
			// them, the JSONException branch replaces the server's message with Error logging in.
			// The writes go into oUser, which must already exist on a new UserHelper.
			oUserHelper.oUser.nUserAuthID = jsonReturn.getInt("nUserAuthID");
			oUserHelper.oUser.sUserAuthIDHash = jsonReturn.getString("sUserAuthIDHash");
			oUserHelper.oUser.sUserDisplayName = jsonReturn.getString("sUserDisplayName");

		} catch (JSONException e) {
			// Also reached when decryption failed.
			oUserHelper.bSuccess = false;
			oUserHelper.sMessage = "Error logging in.";
		} catch (IOException e) {
			// Timeouts and HTTP error statuses also end here.
			oUserHelper.bSuccess = false;
			oUserHelper.sMessage = "Network Error.";
		}
		return oUserHelper;
	}

	/**
	 * Registers the user
	 * @param sFirstName
	 * @param sLastName
	 * @param sCompanyName
	 * @param sPhysicalAddress
	 * @param sCity
	 * @param sCountry
	 * @param sStateOrProvince
	 * @param sBusinessPostalCode
	 * @param sListedPhoneNumber
	 * @param sAlternatePhone
	 * @param sFax
	 * @param sEmail
	 * @param sUserName
	 * @param sRetypeUserName
	 * @param sPassword
	 * @param sRetypePassword
	 * @param sIndustry
	 * @return
	 */
	public UserHelper RegisterForSite(String sFirstName,
									  String sLastName,
									  String sCompanyName,
									  String sPhysicalAddress,
									  String sCity,
									  String sCountry,
									  String sStateOrProvince,
									  String sBusinessPostalCode,
									  String sListedPhoneNumber,
									  String sAlternatePhone,
									  String sFax,
									  String sEmail,
									  String sUserName,
									  String sRetypeUserName,
									  String sPassword,
									  String sRetypePassword,
									  String sIndustry) {
		// Posts the full registration form. No field is checked here, and both typed copies of the
		// user name and password are sent as given.
		UserHelper oRegistrationHelper = new UserHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/RegisterForSite";
		// Seventeen encoded fields are joined with ampersands. A null in any of them throws
		// NullPointerException from encode before the request is sent.
		String sQuery = "sFirstName=" + encode(sFirstName) +
				"&sLastName=" + encode(sLastName) +
			 	"&sCompanyName=" + encode(sCompanyName) +
			 	"&sPhysicalAddress=" + encode(sPhysicalAddress) +
			 	"&sCity=" + encode(sCity) +
			 	"&sCountry=" + encode(sCountry) +
			 	"&sStateOrProvince=" + encode(sStateOrProvince) +
			 	"&sBusinessPostalCode=" + encode(sBusinessPostalCode) +
			 	"&sListedPhoneNumber=" + encode(sListedPhoneNumber) +
			 	"&sAlternatePhone=" + encode(sAlternatePhone) +
			 	"&sFax=" + encode(sFax) +
			 	"&sEmail=" + encode(sEmail) +
			 	"&sUserName=" + encode(sUserName) +
			 	"&sRetypeUserName=" + encode(sRetypeUserName) +
			 	"&sPassword=" + encode(sPassword) +
			 	"&sRetypePassword=" + encode(sRetypePassword) +
			 	"&sIndustry=" + encode(sIndustry) ;

		try {
			// Uses the same POST path and UTF-8 body encoding as validateUser.
			String sReturn = makePostRequest(sDataURL, sQuery);
			JSONObject jsonReturn = new JSONObject(sReturn);
			
			oRegistrationHelper.bSuccess = jsonReturn.getBoolean("bSuccess");
			oRegistrationHelper.sMessage = jsonReturn.getString("sMessage");		
			// A successful registration returns the same user fields that validateUser reads. If
			// any of them is absent, the outcome becomes Error Registering, whatever the server
			// reported.
			oRegistrationHelper.oUser.nUserAuthID = jsonReturn.getInt("nUserAuthID");
			oRegistrationHelper.oUser.sUserAuthIDHash = jsonReturn.getString("sUserAuthIDHash");
			oRegistrationHelper.oUser.sUserDisplayName = jsonReturn.getString("sUserDisplayName");

		} catch (JSONException e) {
			// Also reached when decryption failed.
			oRegistrationHelper.bSuccess = false;
			oRegistrationHelper.sMessage = "Error Registering.";
		} catch (IOException e) {
			// Timeouts and HTTP error statuses also end here.
			oRegistrationHelper.bSuccess = false;
			oRegistrationHelper.sMessage = "Network Error.";
		}
		return oRegistrationHelper;
	}

	/**
	 * Adds an item to the users watchlist
	 * @param sIndustry
	 * @param nListingID
	 * @param sUserAuthID
	 * @param sUserAuthIDHash
	 * @return
	 */
	public UserHelper addToWatchList(String sIndustry, int nListingID, String sUserAuthID, String sUserAuthIDHash) {
		
		// A GET that changes server state. The listing ID and the auth pair travel in the query
		// string.
		UserHelper oReturnMessage = new UserHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/AddToWatchList";
		// nListingID is appended as a plain int without encode, because decimal digits and a minus
		// sign need no escaping.
		String sQuery = sDataURL + "?nListingID=" + nListingID + "&sUserAuthID=" + encode(sUserAuthID) + "&sUserAuthIDHash=" + encode(sUserAuthIDHash) + "&sIndustry=" + encode(sIndustry);

		try {
			// Uses makeGetRequest, the variant without the no-cache header.
			String sReturn = makeGetRequest(sQuery);
			
			JSONObject jsonReturn = new JSONObject(sReturn);
			oReturnMessage.bSuccess = jsonReturn.getBoolean("bSuccess");
			oReturnMessage.sMessage = jsonReturn.getString("sMessage");
			// The reply must also carry the user fields. Without them the call is reported as
			// Error Adding, even if the server's bSuccess was true.
			oReturnMessage.oUser.nUserAuthID = jsonReturn.getInt("nUserAuthID");
			oReturnMessage.oUser.sUserAuthIDHash = jsonReturn.getString("sUserAuthIDHash");
			oReturnMessage.oUser.sUserDisplayName = jsonReturn.getString("sUserDisplayName");

		} catch (JSONException e) {
			// Also reached when decryption failed.
			oReturnMessage.bSuccess = false;
			oReturnMessage.sMessage = "Error Adding.";
		} catch (IOException e) {
			// Timeouts and HTTP error statuses also end here.
			oReturnMessage.bSuccess = false;
			oReturnMessage.sMessage = "Network Error";
		}
		return oReturnMessage;
	}

	/**
	 * Removes an item from the users Watchlist
	 * @param sIndustry
	 * @param nListingID
	 * @param sUserAuthID
	 * @param sUserAuthIDHash
	 * @return
	 */
	public UserHelper removeFromWatchList(String sIndustry, int nListingID, String sUserAuthID, String sUserAuthIDHash) {
					
		// Mirror of addToWatchList against RemoveFromWatchList, with the same query shape and
		// reply fields.
		UserHelper oReturnMessage = new UserHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/RemoveFromWatchList";
		// The listing ID is sent raw, and the auth values and industry are encoded.
		String sQuery = sDataURL + "?nListingID=" + nListingID + "&sUserAuthID=" + encode(sUserAuthID) + "&sUserAuthIDHash=" + encode(sUserAuthIDHash) + "&sIndustry=" + encode(sIndustry);
		
		try {
			// Uses the cache-allowing GET path, like addToWatchList.
			String sReturn = makeGetRequest(sQuery);
			
			JSONObject jsonReturn = new JSONObject(sReturn);
			oReturnMessage.bSuccess = jsonReturn.getBoolean("bSuccess");
			oReturnMessage.sMessage = jsonReturn.getString("sMessage");
			// If any of these user fields is absent, the result becomes Error Removing and the
			// server's message is replaced.
			oReturnMessage.oUser.nUserAuthID = jsonReturn.getInt("nUserAuthID");
			oReturnMessage.oUser.sUserAuthIDHash = jsonReturn.getString("sUserAuthIDHash");
			oReturnMessage.oUser.sUserDisplayName = jsonReturn.getString("sUserDisplayName");

		} catch (JSONException e) {
			// Also reached when decryption failed.
			oReturnMessage.bSuccess = false;
			oReturnMessage.sMessage = "Error Removing.";
		} catch (IOException e) {
			oReturnMessage.bSuccess = false;
			// Timeouts and HTTP error statuses also end here.
			oReturnMessage.sMessage = "Network Error.";
		}
		return oReturnMessage;
	}

	/**
	 * Gets the users watchlist
	 * @param sIndustry
	 * @param sUserAuthID
	 * @param sUserAuthIDHash
	 * @param sNumPerPage
	 * @param sPageNumber
	 * @param sCurrencyType
	 * @return
	 */
	public ListingsHelper getWatchList(String sIndustry, String sUserAuthID, String sUserAuthIDHash, String sNumPerPage, String sPageNumber, String sCurrencyType) {
		
		// Fetches one page of the user's watch list through the no-cache path, so a page read
		// right after an add or a remove asks for a fresh reply.
		ListingsHelper oListingsHelper = new ListingsHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/GetWatchList";
		// Paging is sent as nNumPerPage and nPageNumber, unlike the sPageCount and sPageNumber
		// names used by the search calls. The values are still strings and are encoded.
		String sQuery = sDataURL + "?sUserAuthID=" + encode(sUserAuthID) + "&sUserAuthIDHash=" + encode(sUserAuthIDHash) + "&sIndustry=" + encode(sIndustry) + "&nNumPerPage=" + encode(sNumPerPage) + "&nPageNumber=" + encode(sPageNumber) + "&sCurrencyType=" + encode(sCurrencyType);

		try {
			// The Cache-Control no-cache header is added by this transport method.
			String sReturn = makeGetRequestSkipCache(sQuery);

			JSONObject jsonReturn = new JSONObject(sReturn);
			// bSuccess and sMessage are taken from the reply on every path. The paging fields and
			// rows are read only when bSuccess is true.
			oListingsHelper.bSuccess = jsonReturn.getBoolean("bSuccess");
			oListingsHelper.sMessage = jsonReturn.getString("sMessage");
			
			if (oListingsHelper.bSuccess) {
				// Paging is read before the rows here, the reverse of the search calls, so an
				// absent paging key leaves lListings unassigned.
				oListingsHelper.nTotalListings = jsonReturn.getInt("nTotalListings");
				oListingsHelper.nTotalPages = jsonReturn.getInt("nTotalPages");
				oListingsHelper.bMoreRecords = jsonReturn.getBoolean("bMoreRecords");
				ArrayList<Listing> lListings = new ArrayList<Listing>();
				JSONArray jsonArListings = jsonReturn.getJSONArray("lstResult");
				for (int i = 0; i < jsonArListings.length(); i++){
					JSONObject row = jsonArListings.getJSONObject(i);
					Listing oListing = new Listing();
					// Same row keys and types as the search replies.
					oListing.CategoryID = row.getInt("sCategoryID");
					oListing.ListingID = row.getInt("nListingID");
					oListing.Year = row.getInt("nYear");
					oListing.Manufacturer = row.getString("sManufacturer");
					oListing.Model = row.getString("sModel");
					oListing.ModelGroup = row.getString("sModelGroup");
					oListing.MainPhotoURL = row.getString("sMainPhotoURL");
					oListing.Price = row.getString("sPrice");
					oListing.City = row.getString("sCity");
					oListing.State = row.getString("sState");
					oListing.Country = row.getString("sCountry");
					oListing.Longitude = row.getString("sLongitude");
					oListing.Latitude = row.getString("sLatitude");
					// EventType is not set for watch-list rows, unlike search results.
					lListings.add(oListing);
				}			
				
				oListingsHelper.lListings = lListings;
			}

		} catch (JSONException e) {			
			// Overwrites whatever bSuccess and sMessage were already read from the reply.
			oListingsHelper.bSuccess = false;
			oListingsHelper.sMessage = "Error retrieving watch list.";
		} catch (IOException e) {			
			// Timeouts and HTTP error statuses also end here.
			oListingsHelper.bSuccess = false;
			oListingsHelper.sMessage = "Network Error.";
		}
		return oListingsHelper;
	}

	/**
	 * Gets the list of Categories
	 * @param sIndustry
	 * @return
	 */
	public CategoryHelper getCategories(String sIndustry) {
				 
		// Builds the industry-wide category tree with no dealer or group filter, parsed to the
		// same three levels as getDealerCategories.
		CategoryHelper oCategoryHelper = new CategoryHelper();
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/LoadCategories";
		// Only the industry and the fixed nLanguageID=2 are sent.
		String sQuery = sDataURL + "?sIndustry=" + encode(sIndustry) + "&nLanguageID=" + 2;

		try {
			String sReturn = makeGetRequest(sQuery);

			// The reply must be a top-level array. An empty array gives an empty list.
			JSONArray jsonReturn = new JSONArray(sReturn);
			List<Category> lCategories = new ArrayList<Category>();
			for (int i = 0; i < jsonReturn.length(); i++){
                JSONObject row = jsonReturn.getJSONObject(i);  
                Category oCategory = new Category();
                oCategory.CategoryID = row.getInt("nCategoryID");
                oCategory.CategoryName = row.getString("sCategoryName");
                oCategory.HasChildren = row.getBoolean("bHasChildren");
                oCategory.IndustryName = row.getString("sIndustryName"); 

				// SubCategories must be present whenever bHasChildren is true, or the whole call
				// fails.
				if (oCategory.HasChildren) {
				
					List<Category> lSubCategories = new ArrayList<Category>();
					JSONArray jsonSubCats = row.getJSONArray("SubCategories");
					for (int j = 0; j < jsonSubCats.length(); j++) {
						JSONObject subRow = jsonSubCats.getJSONObject(j);
						Category oSubCategory = new Category();
						oSubCategory.CategoryID = subRow.getInt("nCategoryID");
						oSubCategory.CategoryName = subRow.getString("sCategoryName");
						oSubCategory.HasChildren = subRow.getBoolean("bHasChildren");
						oSubCategory.IndustryName = subRow.getString("sIndustryName");

						// The third level is the deepest one parsed. Its own children are not
						// read.
						if (oSubCategory.HasChildren) {

							List<Category> lSubSubCategories = new ArrayList<Category>();
							JSONArray jsonSubSubCats = subRow.getJSONArray("SubCategories");
							for (int k = 0; k < jsonSubSubCats.length(); k++) {
							JSONObject subsubRow = jsonSubSubCats.getJSONObject(k);
								Category oSubSubCategory = new Category();
								oSubSubCategory.CategoryID = subsubRow.getInt("nCategoryID");
								oSubSubCategory.CategoryName = subsubRow.getString("sCategoryName");
								oSubSubCategory.HasChildren = subsubRow.getBoolean("bHasChildren");
								oSubSubCategory.IndustryName = subsubRow.getString("sIndustryName");
								
								lSubSubCategories.add(oSubSubCategory);
							}
							oSubCategory.SubCategories = lSubSubCategories;
						}

						lSubCategories.add(oSubCategory);
					}
					oCategory.SubCategories = lSubCategories;
				}

				lCategories.add(oCategory);
			}
			// Set only after the full tree is built.
			oCategoryHelper.lCategories = lCategories;
		} catch (IOException e) {
			// Timeouts and HTTP error statuses also end here.
			oCategoryHelper.bSuccess = false;
			oCategoryHelper.sMessage = "Network Error";
		} catch (JSONException e) {
			// Also reached when decryption failed.
			oCategoryHelper.bSuccess = false;
			oCategoryHelper.sMessage = "Error building category list.";
		}
		return oCategoryHelper;
	}

    /**
     * Gets the listing details, requested with a no-cache header
     * @param sIndustry
     * @param nListingID
     * @param sObjectCategoryID
     * @param sCurrencyType
     * @param sUserAuthID
     * @param sUserAuthIDHash
     * @param sPhotoWidth
     * @param sPhotoHeight
     * @return
     */
    public DetailHelper getListing(String sIndustry,
            int nListingID,
            String sObjectCategoryID ,
            String sCurrencyType,
            String sUserAuthID,
            String sUserAuthIDHash,
            String sPhotoWidth,
            String sPhotoHeight
    ) {
		// Reads one listing's full detail. Any required key that is absent fails the whole call
		// with a single message.
		DetailHelper oDetailHelper = new DetailHelper();
		// Same host rule, with the GetListing endpoint.
		String sDataURL = "http://" + getSubDomain(this.nEnvironment) + "." + this.sServiceURL + "/GetListing";
		// Filled field by field inside the try and attached to the helper only at the end, so on
		// any failure this method does not assign oDetailHelper.oDetail.
		Detail oDetail = new Detail();
	    // The query is built without the base URL and joined to it at the request. nListingID is
	    // converted to text and encoded, unlike the watch-list calls that append it raw; for an
	    // int the result is the same.
	    String sQuery =
                "?sIndustry=" + encode(sIndustry) +
                "&nListingID=" + encode(String.valueOf(nListingID)) +
                "&sObjectCategoryID=" + encode(sObjectCategoryID) +
                "&sCurrencyType=" + encode(sCurrencyType) +
                "&sUserAuthID=" + encode(sUserAuthID) +
                "&sUserAuthIDHash=" + encode(sUserAuthIDHash) +
                "&sPhotoWidth=" + encode(sPhotoWidth) +
                "&sPhotoHeight=" + encode(sPhotoHeight) ;

		try {
			// Uses the no-cache path, so price, bOfInterest and the dates are requested fresh on
			// each view.
			String sReturn = makeGetRequestSkipCache(sDataURL + sQuery);

			// The reply is an array, and only its first element is used. An empty array throws
			// JSONException and reports Error building details.
			JSONArray jsonArray = new JSONArray(sReturn);
	    	JSONObject jsonReturn = jsonArray.getJSONObject(0);

			oDetail.ListingID = jsonReturn.getInt("nListingID");
	    	oDetail.Year = jsonReturn.getInt("nYear");
			oDetail.Manufacturer = jsonReturn.getString("sManufacturer");
			oDetail.Model = jsonReturn.getString("sModel");
			oDetail.DealerName = jsonReturn.getString("sDealerName");
			oDetail.City = jsonReturn.getString("sCity");
			oDetail.StateProvince = jsonReturn.getString("sStateProvince");
			// Read from the key nZip but kept as a String.
			oDetail.Zip = jsonReturn.getString("nZip");
			oDetail.Country = jsonReturn.getString("sCountry");
			oDetail.Longitude = jsonReturn.getString("sLongitude");
			oDetail.Latitude = jsonReturn.getString("sLatitude");
			oDetail.Price = jsonReturn.getString("sPrice");
			oDetail.PriceType = jsonReturn.getString("sPriceType");
			oDetail.bOfInterest = jsonReturn.getBoolean("bOfInterest");

	        // Starts empty, so Pictures is never null after a successful parse, even when the
	        // reply has no pictures.
	        ArrayList<String> lPictures = new ArrayList<String>();
            // The array is parsed only when the field's text form is not null, so a JSON null in
            // arPictures gives an empty list instead of failing getJSONArray. Each element must be
            // an object with an sPicture string.
            if (jsonReturn.getString("arPictures") != null && !jsonReturn.getString("arPictures").equalsIgnoreCase("null")) {
                JSONArray jsonArPictures = jsonReturn.getJSONArray("arPictures");
                for (int i = 0; i < jsonArPictures.length(); i++) {
                    JSONObject row = jsonArPictures.getJSONObject(i);
                    lPictures.add(row.getString("sPicture"));
                }
            }
	        oDetail.Pictures = lPictures;

	        // Thumbnails are handled the same way but kept in a separate list. Nothing here ties
	        // their count or order to Pictures.
	        ArrayList<String> lPicturesThumb = new ArrayList<String>();
            if (jsonReturn.getString("arPicturesThumb") != null && !jsonReturn.getString("arPicturesThumb").equalsIgnoreCase("null")) {
                JSONArray jsonArPictures = jsonReturn.getJSONArray("arPicturesThumb");
                for (int i = 0; i < jsonArPictures.length(); i++) {
                    JSONObject row = jsonArPictures.getJSONObject(i);
                    lPicturesThumb.add(row.getString("sPicture"));
                }
            }
	        oDetail.PicturesThumb = lPicturesThumb;


	        oDetail.Phone = jsonReturn.getString("sPhone");
			oDetail.Email = jsonReturn.getString("sEmail");        
	        oDetail.Website = jsonReturn.getString("sWebsite");
	        ArrayList<Details> lDetails = new ArrayList<Details>();
	        // arMoreDetails has no null guard like the picture arrays. It must be an array,
	        // possibly empty, or the whole detail fails.
	        JSONArray jsonArDetails = jsonReturn.getJSONArray("arMoreDetails");
	        for (int i = 0; i < jsonArDetails.length(); i++) {
	        	JSONObject row = jsonArDetails.getJSONObject(i);
	        	Details oDetails = new Details();
	        	// Each extra detail is a name and value pair kept as text, in reply order.
	        	oDetails.DetailName = row.getString("sDetailName");
	        	oDetails.DetailValue = row.getString("sDetailValue");
	        	lDetails.add(oDetails);
	        }
	        oDetail.MoreDetails = lDetails;
	        // Event dates are stored as the strings sent, without any date parsing.
	        oDetail.BeginDate = jsonReturn.getString("sEventBeginDate");
	        oDetail.EndDate = jsonReturn.getString("sEventEndDate");
	        oDetail.bAuctionTime = jsonReturn.getBoolean("bAuctionTime");
	        oDetail.bBidCaller = jsonReturn.getBoolean("bBidCaller");
			// Assigned last, after every required key has been read.
			oDetailHelper.oDetail = oDetail;
		} catch (JSONException e) {
			// Also reached when decryption failed or the reply array was empty.
			oDetailHelper.bSuccess = false;
			oDetailHelper.sMessage = "Error building details.";
		} catch (IOException e) {
			// Timeouts and HTTP error statuses also end here.
			oDetailHelper.bSuccess = false;
			oDetailHelper.sMessage = "Network Error";
		}
		return oDetailHelper;		
	}

    /**
     * Does the network call, allowing cached responses
     * @param sDataURL
     * @return
     * @throws IOException
     * @throws JSONException
     */
    private String makeGetRequest(String sDataURL)
            throws IOException, JSONException {

        // new URL throws MalformedURLException for a bad address. That is an IOException, so
        // callers report it as a network error.
        URL url = new URL(sDataURL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Because Accept-Encoding is set here by hand, decompression is left to this method, and
        // the gzip check below performs it.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("User-Agent", "dalvik");
        // Lets an installed response cache store replies for this request and serve them again.
        connection.setUseCaches(true);
        // Both timeouts are in milliseconds: 5 seconds to connect and 15 seconds for each read.
        // Either one raises SocketTimeoutException, an IOException that callers report as a
        // network error.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);

        // Declared outside the try so that the finally block can close whichever stream was
        // opened, including the gzip wrapper.
        InputStream is = null;

        // getInputStream sends the request. It throws IOException for connection failures and for
        // HTTP error statuses of 400 and up, so no body is parsed in those cases.
        try {
            is = connection.getInputStream();

            // Only an exact gzip Content-Encoding is unwrapped. Any other value, or none, is read
            // as plain text.
            if ("gzip".equals(connection.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }

            // The text is decrypted before it is returned, so callers always receive either the
            // decrypted form or the text Error.
            return decrypt(convertStreamToString(is));

        } finally {
            // Runs on success and on failure. Closing the gzip wrapper also closes the stream
            // beneath it.
            if (is != null) {
                is.close();
            }

            // Called on every path, after the stream has been closed.
            connection.disconnect();
        }
    }



    /**
     * Does the network call with a no-cache request header, used for the watch list and the listing details
     * @param sDataURL
     * @return
     * @throws IOException
     * @throws JSONException
     */
    private String makeGetRequestSkipCache(String sDataURL)
            throws IOException, JSONException {

        // Identical to makeGetRequest except for the Cache-Control header below.
        URL url = new URL(sDataURL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("User-Agent", "dalvik");
        // no-cache asks any cache on the path to check with the server before reusing a stored
        // reply. setUseCaches(true) below still lets the fresh reply be stored.
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setUseCaches(true);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);

        InputStream is = null;

        // An HTTP error status or a connection failure throws here, before any body is read.
        try {
            is = connection.getInputStream();

            if ("gzip".equals(connection.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }

            // Returns the decrypted text, or Error when decryption throws.
            return decrypt(convertStreamToString(is));

        } finally {
            if (is != null) {
                is.close();
            }

            // Called on every path, after the stream has been closed.
            connection.disconnect();
        }
    }

    /**
     * Does the network call with the parameters in a POST body, used for the log in and the registration
     * @param sDataURL
     * @param sBody the form-encoded parameters
     * @return
     * @throws IOException
     * @throws JSONException
     */
    private String makePostRequest(String sDataURL, String sBody)
            throws IOException, JSONException {

        // A malformed address throws MalformedURLException, which callers treat as a network
        // error.
        URL url = new URL(sDataURL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("User-Agent", "dalvik");
        // Matches the body built by validateUser and RegisterForSite: key=value pairs joined by
        // ampersands, with URL-encoded values.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Must be set before getOutputStream is called, because getOutputStream throws when output
        // is not enabled.
        connection.setDoOutput(true);
        // Same limits as the GET paths: 5 seconds to connect and 15 seconds per read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);

        InputStream is = null;

        try {
            // The body is written and its stream closed before getInputStream, which is the call
            // that completes the request and waits for the reply.
            OutputStream os = connection.getOutputStream();
            // Uses the same UTF-8 CHARSET that encode applied to the values.
            os.write(sBody.getBytes(CHARSET));
            os.close();
            is = connection.getInputStream();

            // Only an exact gzip Content-Encoding is unwrapped.
            if ("gzip".equals(connection.getContentEncoding())) {
                is = new GZIPInputStream(is);
            }

            // The reply goes through the same read-and-decrypt step as the GET paths.
            return decrypt(convertStreamToString(is));

        } finally {
            // Closes the reply stream on every path, including after a failed write.
            if (is != null) {
                is.close();
            }

            // Called on every path, after the reply stream has been closed.
            connection.disconnect();
        }
    }

    /**
     * For parsing the returned data
     * @param is
     * @return
     */
    private static String convertStreamToString(InputStream is) throws IOException {
            // InputStreamReader without a charset decodes with the platform default, not with
            // CHARSET.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            // readLine drops each line ending and the loop puts back a single newline. CRLF
            // replies therefore come back with LF, and non-empty text always ends with a newline;
            // for example, the bytes a, CR LF, b give a LF b LF.
            String line = null;
            try {
                    while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                    }
            } finally {
                    // Closes the stream even when reading throws. A failure to close is only
                    // printed, so the caller sees the read result or the read exception.
                    try {
                            is.close();
                    } catch (IOException e) {
                            e.printStackTrace();
                    }
            }
            // An empty body gives an empty string.
            return sb.toString();
    }

    /**
     * Decrypts the returned data
     * @param s
     * @return
     */
    private String decrypt(String s) {
		// A new AESEncryption is created for every reply.
		AESEncryption oAesEncryption = new AESEncryption();
		// Returned when decryption throws. Every exception is swallowed, so the caller receives
		// Error and its JSON parse then fails.
		String decrypt = "Error";
		try {
			decrypt = oAesEncryption.decrypt(s);
		} catch (Exception e) {	}
		// The caller cannot tell a decryption failure from a reply whose decrypted text is Error.
		return decrypt;
	}

    /**
     * UTF-8 data encoding
     */
    public static final String CHARSET = "UTF-8";

    /**
     * UTF 8 data encoding
     * @param s
     * @return
     */
    private String encode(String s) {
		// URLEncoder turns a space into + and escapes every character except letters, digits and .
		// - * _.
		String sEncoded;
		try {
			// A null s is not caught here. URLEncoder throws NullPointerException, which passes up
			// through the public methods.
			sEncoded = URLEncoder.encode(s, CHARSET);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run; if it
			// did, the parameter would be sent with an empty value.
			e.printStackTrace();
			sEncoded = "";
		}
		return sEncoded;
    }

    /**
     * Gets the subdomain based on the passed in environment
     * @param nEnv
     * @return
     */
    private String getSubDomain(int nEnv) {
        return nEnv == 0 ? "dev1" : nEnv == 1 ? "stg1" : nEnv == 2 ? "www" : "www";
    }
}
