/*
 * Sends a GET to the geocoding endpoint and turns the JSON reply into PlaceTO objects. Both public
 * methods only fill a parameter map. geoCoding adds language and sensor, sends the request through
 * the general-purpose HttpHelper, checks the status field and converts each entry of results.
 * Lower-level failures are logged and rewrapped as WAOException, HTTP failures keeping their code.
 * No state is kept between calls.
 */
package com.draveno.wao;

import com.draveno.R;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.PlaceTO;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forward and reverse geocoding through the Google Geocoding API v3 (JSON). Each result becomes a
 * PlaceTO, best match first. A status other than OK leaves as WAOException with code 400 and the
 * localized status message.
 */
public class GeoCodingWAO {

	private static final String TAG = "com.foobar.wao.GeoCodingWAO";

	/**
	 * Parameters travel in the query string of a GET request.
	 */
	private static final String GOOGLE_MAP_V3_GEOCODING_URL_JSON = "https://maps.googleapis.com/maps/api/geocode/json";

	/**
	 * @param queryAddress the address to look up
	 * @param language Google language code, not sent when empty
	 * @param countryCode region bias, not sent when empty
	 */
	public static ArrayList<PlaceTO> geoCodingAddress(String queryAddress, String language, String countryCode) throws WAOException {
		HashMap<String,String> paramsMap = new HashMap<String, String>();

		// A missing address is left for Google to answer with INVALID_REQUEST.
		if (queryAddress != null)
			paramsMap.put("address", queryAddress);

		// A null or empty country code sends no region parameter.
		if (!StringUtils.isNullOrEmpty(countryCode))
			paramsMap.put("region", countryCode);

		return geoCoding(paramsMap, language);
	}

	/**
	 * Longitude comes first, as in LocationSAO; Google gets "latitude,longitude".
	 */
	public static ArrayList<PlaceTO> reverseGeoCodingLongitude(double longitude, double latitude, String language) throws WAOException {
		HashMap<String,String> paramsMap = new HashMap<String, String>();

		// Plain decimals: String.valueOf would write small values such as 1.0E-4.
		paramsMap.put("latlng", BigDecimal.valueOf(latitude).toPlainString() + "," + BigDecimal.valueOf(longitude).toPlainString());

		// Latitude 31.2 and longitude 121.5 are sent as latlng "31.2,121.5".
		return geoCoding(paramsMap, language);
	}

	private static ArrayList<PlaceTO> geoCoding(HashMap<String,String> paramsMap, String language) throws WAOException {
		// Shared by both lookups, so language is handled the same way for forward and reverse
		// queries.
		if (!StringUtils.isNullOrEmpty(language))
			paramsMap.put("language", language);

		// Sent with every request, whatever the caller passes.
		paramsMap.put("sensor", "true");

		try {
			// Uses the general-purpose helper, not the authenticated one that UserFollowerWAO
			// uses.
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Genral_Purpose");

			String geoCodingJson = httpHelper.executeRequest(GOOGLE_MAP_V3_GEOCODING_URL_JSON, HttpHelper.METHOD_GET, paramsMap);

			// An empty body returns null rather than an empty list, so callers must handle both.
			if (StringUtils.isNullOrEmpty(geoCodingJson)) return null;

			JSONObject jsonObject = new JSONObject(geoCodingJson);

			String status = WAOUtils.getJSONString(jsonObject, "status");

			// Anything but exactly "OK" is an error, including a null status, which maps to the
			// Code_Not_Exist message.
			if (!"OK".equals(status)) {
				throw new WAOException(400, StringUtils.getLocalizedString(getStatusMessageId(status)), null);
			}

			// Only reached with status OK, so ZERO_RESULTS never produces an empty list; it
			// arrives as the exception above.
			ArrayList<PlaceTO> result = new ArrayList<PlaceTO>();

			JSONArray resultsJson = WAOUtils.getJSONArray(jsonObject, "results");

			if (resultsJson != null) {
				for (int i = 0; i < resultsJson.length(); i++) {
					// Entries that do not convert are dropped, so the list can be shorter than
					// results.
					PlaceTO placeTO = PlaceTO.createFromGoogleGeoCodingV3JSON(resultsJson.optJSONObject(i));
					if (placeTO != null) result.add(placeTO);
				}
			}

			return result;
		} catch (WAOException waoException) {
			// Without this rethrow, the status exception thrown in the try block would be caught
			// by the final catch (Exception) and rewrapped, losing its code 400 and localized
			// message.
			throw waoException;
		} catch (ServiceLocatorException serviceLocatorException) {
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(), serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		} catch (HttpHelper.HttpException httpException) {
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(), httpException);

			// Code 4 gets a fixed message; every other code is kept as it came, below.
			if (4 == httpException.getExceptionCode()) {
				throw new WAOException(4, "Network Connection Problem", httpException);
			}
			throw new WAOException(httpException.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(), httpException);
		} catch (JSONException jsonException) {
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(), jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(), jsonException);
		} catch (Exception exception) {
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(), exception);
			throw new WAOException("Got an Exception:" + exception.getCause(), exception);
		}
	}

	/**
	 * The string resource for a Google status other than OK.
	 */
	private static int getStatusMessageId(String status) {
		// INVALID_REQUEST maps to the Missing_Query message; any unrecognized status, including
		// null, maps to Code_Not_Exist.
		if ("ZERO_RESULTS".equals(status)) {
			return R.string.Google_Map_V3_GeoCoding_Status_ZERO_RESULTS;
		} else if ("OVER_QUERY_LIMIT".equals(status)) {
			return R.string.Google_Map_V3_GeoCoding_Status_Over_Query_Limit;
		} else if ("REQUEST_DENIED".equals(status)) {
			return R.string.Google_Map_V3_GeoCoding_Status_Request_Deny;
		} else if ("INVALID_REQUEST".equals(status)) {
			return R.string.Google_Map_V3_GeoCoding_Status_Missing_Query;
		}
		return R.string.Google_Map_V3_GeoCoding_Status_Code_Not_Exist;
	}
}
