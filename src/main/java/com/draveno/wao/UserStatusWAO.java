/*
 * Wraps four status endpoints of a remote JSON API: two post a new status (plain text, or with a
 * photo file), and two page through timelines of responses to a status and of a user's favorites.
 * Each method checks its arguments, copies the fields that are set into a string map of posted or
 * query parameters, gets an authenticated HttpHelper from the WebHttpSL locator, sends the request
 * and parses the JSON reply into CTO objects. The posting methods return a map holding the parsed
 * status plus any reward entries, and the timeline methods return a list. All four turn locator,
 * HTTP and JSON failures into WAOException the same way, and return null instead of throwing for
 * rejected input or an empty reply.
 */
package com.draveno.wao;

import com.draveno.cto.FavoriteStatusCTO;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.ErrorTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.RewardTO;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and constants, so calls share no instance state; each call fetches its
 * own HttpHelper from the locator.
 */
public class UserStatusWAO {

	/**
	 * Log tag passed to every DebugUtils.logError call in this class.
	 */
	private static final String TAG = "com.foobar.wao.UserStatusWAO";
	
	/**
	 * response stream timeline
	 */
	private static final String API_REST_STATUS_RESPONSE_STREAM_URL_JSON = "http://api.sample-host.example/v1/status/response.json";
	/**
	 * Read with a query map by getUserFavoriteStatusTimeList.
	 */
	private static final String API_REST_STATUS_USER_FAVORITE_STATUS_URL_JSON = "http://api.sample-host.example/v1/status/favorite_timeline.json";
	/**
	 * Receives a file plus posted fields from createPhotoStatus through postFile.
	 */
	private static final String API_REST_STATUS_USER_PHOTO_STATUS_UPDATE_URL_JSON = "http://api.sample-host.example/v1/status/photoupdate.json";
	/**
	 * Receives the posted field map from createUserStatus through executeRequest.
	 */
	private static final String API_REST_STATUS_USER_STATUS_UPDATE_URL_JSON = "http://api.sample-host.example/v1/status/update.json";
	

	/**
	 * Create a new user status
	 * 
	 * @param userStatusTO
	 * @throws WAOException
	 */
	public static HashMap<String, Object> createUserStatus(UserStatusCTO userStatusTO) throws WAOException {
		 // Stays null until a non-empty reply is parsed, so every early return before that point
		 // hands null to the caller.
		 HashMap<String, Object> resultHashMap = null;
		if (userStatusTO == null) {
			return resultHashMap;
		}
		HashMap<String, String> postNameValueMap = new HashMap<String, String>();

		/* Not optional Fields */
		/* client  */
		postNameValueMap.put("source", "android");
		/* text */
		String statusText = userStatusTO.getText();

		// The status text is the only required field here: null or empty text ends the call with
		// null before any network request is made.
		if (!StringUtils.isNullOrEmpty(statusText)) {
			postNameValueMap.put("status", statusText);
		} else{
			return resultHashMap;//status is required
		}
		
		/** Optional Fields **/
		/* to_status_id */
		long toStatusId = userStatusTO.getToStatusId();
		// Optional numeric fields treat zero or a negative value as not set and leave the key out
		// of the map entirely, so the server never sees a 0 for them.
		if (toStatusId > 0) {
			postNameValueMap.put("to_sid", String.valueOf(toStatusId));
		}
		/* to_root_status_id */
		long toRootStatusId = userStatusTO.getToRootSid();
		if (toRootStatusId > 0) {
			postNameValueMap.put("to_root_sid", String.valueOf(toRootStatusId));
		}
		/* status_type */
		byte streamTypeId = userStatusTO.getStreamTypeId();
		if (streamTypeId > 0) {
			// The byte id is sent as the string name that WAOUtils.getStreamType returns for it,
			// not as a number.
			postNameValueMap.put("status_type", WAOUtils.getStreamType(streamTypeId));
		}
		/* action */
		short intentMask = userStatusTO.getIntentTypeId();
		// The intent mask is likewise converted by WAOUtils.getIntentType and posted under the key
		// action.
		if (intentMask > 0) {
			String intentTypeString = WAOUtils.getIntentType(intentMask);
			postNameValueMap.put("action", intentTypeString);
		}
		/* to_uid */
		int relateUid = userStatusTO.getToUid();
		if (relateUid > 0) {
			postNameValueMap.put("to_uid", String.valueOf(relateUid));
		}
		/* to_user_name */
		String toUserName = userStatusTO.getToUserName();
		if (!StringUtils.isNullOrEmpty(toUserName)) {
			postNameValueMap.put("to_user_name", toUserName);
		}
		/* Place */
		PlaceTO placeTO = userStatusTO.getPlaceTO();
		// A place contributes up to three keys: pid when its puid is non-empty, and long and lat
		// as a pair.
		if (placeTO != null) {
			String pid = placeTO.getPuid();
			if (!StringUtils.isNullOrEmpty(pid)) {// optional
				postNameValueMap.put("pid", pid);
			}
			double longitude = placeTO.getLongitude();
			double latitude = placeTO.getLatitude();
			// Coordinates are sent together whenever either one is nonzero: (0.0, 0.0) counts as
			// no location and is omitted, while longitude 0.0 with latitude 12.5 sends long=0.0
			// and lat=12.5.
			if(longitude != 0.0 || latitude != 0.0){
				postNameValueMap.put("long", String.valueOf(longitude));
				postNameValueMap.put("lat", String.valueOf(latitude));				
			}
		}

		JSONObject jsonObject = null;
		HttpHelper httpHelper = null;
		try {
			// Looked up by name on every call; a lookup failure surfaces as
			// ServiceLocatorException and is wrapped in the first catch below.
			httpHelper = WebHttpSL.getInstance().getHttpHelper(
					"HttpHelper_Basic_Authenticated");

			// Sends the parameter map to the update URL with the numeric argument 2, whereas the
			// two timeline reads pass 1 with their query maps.
			String resultString = httpHelper.executeRequest(API_REST_STATUS_USER_STATUS_UPDATE_URL_JSON,
                                2, postNameValueMap);
			if (StringUtils.isNullOrEmpty(resultString)) {// empty response
				return resultHashMap;
			}

			// A reply that is not a JSON object throws JSONException, which the later catch turns
			// into a WAOException.
			jsonObject = new JSONObject(resultString);

			// Created only after the reply parses; besides the status entry,
			// RewardTO.getRewardHashMapFromJson adds reward entries from the same JSON into this
			// map.
			resultHashMap = new HashMap<String, Object>();
			/* parse json result and add to TO */
			UserStatusCTO userStatusTO2 = UserStatusCTO.createUserStatus(jsonObject);
			if(userStatusTO2 != null){
				// The status is stored under this key only when UserStatusCTO.createUserStatus
				// returns non-null, so callers must check for the key rather than assume it.
				resultHashMap.put("InfoDic_Key_WAO_USER_STATUS_CTO", userStatusTO2);	
			}
			/* For Reward */
			RewardTO.getRewardHashMapFromJson(jsonObject, resultHashMap);
		} catch (ServiceLocatorException e) {
			DebugUtils.logError(TAG,
					"Got an ServiceLocatorException: " + e.getMessage(), e);
			// Locator failures become WAOException with the original exception kept as cause.
			throw new WAOException("Got an ServiceLocatorException:"
					+ e.getMessage(), e);
		} catch (HttpHelper.HttpException e) {
			DebugUtils.logError(TAG,
					"Got an HttpHelper.HttpException, with exception code: "
							+ e.getExceptionCode() + "   and " + e.getMessage(), e);
			// Exception code 4 is rethrown with the same code and a fixed network-connection
			// message in place of the helper's own text.
			if(4 == e.getExceptionCode())
			{
				throw new WAOException(4, "Network Connection Problem", e);
			}
			// For code 400 the exception message is expected to carry the server's JSON error
			// body, which ErrorTO.create turns into the error code and message passed to
			// WAOException.
			if(400 == e.getExceptionCode()){
			//400, exception with error message				
				ErrorTO errorTO = null;
				try {
					String exceptionMessage = e.getMessage();
					// An empty message skips parsing, so errorTO stays null.
					if(exceptionMessage != null && exceptionMessage.length() > 0){
						jsonObject = new JSONObject(exceptionMessage);
						errorTO = ErrorTO.create(jsonObject);
					}
				} catch (JSONException e2) {
					DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
					// An error body that is not valid JSON is reported as its own WAOException
					// with the JSONException as cause.
					throw new WAOException("parse Error from API Got an JSONException:" + e2.getMessage(), e2);
				}
				if(errorTO != null){
					throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(), e);
				}
			} else{
				// Any other code keeps that code in the WAOException along with the helper's
				// message.
				throw new WAOException(e.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: "
						+ e.getExceptionCode() + "   and " + e.getMessage(), e);
			}
		} catch (JSONException e) {
			// Reached when the successful reply cannot be parsed as the expected JSON.
			DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
			throw new WAOException("Got an JSONException:"
					+ e.getMessage(), e);
		} catch (Exception e) {
			// Catch-all for anything else, including runtime failures from the CTO and reward
			// factories; it must stay after the narrower catches, since Java rejects a catch for a
			// subclass placed after its superclass.
			DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
			throw new WAOException("Got an Exception:"
					+ e.getCause(), e);
		}

		return resultHashMap;
	}

	/**
	 * call to "status/photoupdate.json"
	 * 
	 * add a new photo status
	 * 
	 * @param photoStatusTO
	 * @param photoFile
	 * @throws WAOException
	 */
	public static HashMap<String, Object> createPhotoStatus(PhotoStatusCTO photoStatusTO,
			File photoFile) throws WAOException {
		// Both the metadata and the file are required here, but the status text is not.
		if (photoStatusTO == null || photoFile == null) {
			return null;
		}
		HashMap<String, Object> resultHashMap = null;
		HashMap<String, String> postNameValueMap = new HashMap<String, String>();

		/* Not optional Fields */
		/* client  */
		postNameValueMap.put("source", "android");
		/* text */
		String photoText = photoStatusTO.getText();

		// Text is optional for photo posts and is sent only when non-empty.
		if (photoText != null && photoText.length() > 0) {
			postNameValueMap.put("status", photoText);
		}
		
		/** Optional Fields **/
		/* to_status_id */
		long toStatusId = photoStatusTO.getToStatusId();
		if (toStatusId > 0) {
			postNameValueMap.put("to_sid", String.valueOf(toStatusId));
		}
		/* to_root_status_id */
		long toRootStatusId = photoStatusTO.getToRootSid();
		if (toRootStatusId > 0) {
			postNameValueMap.put("to_root_sid", String.valueOf(toRootStatusId));
		}
		/* status_type */
		byte streamTypeId = photoStatusTO.getStreamTypeId();
		if (streamTypeId > 0) {
			postNameValueMap.put("status_type", WAOUtils.getStreamType(streamTypeId));
		}
		/* action */
		short intentMask = photoStatusTO.getIntentTypeId();
		if (intentMask > 0) {
			String intentTypeString = WAOUtils.getIntentType(intentMask);
			postNameValueMap.put("action", intentTypeString);
		}
		/* to_uid */
		int relateUid = photoStatusTO.getToUid();
		if (relateUid > 0) {
			postNameValueMap.put("to_uid", String.valueOf(relateUid));
		}
		/* to_user_name */
		String relateUserName = photoStatusTO.getToUserName();
		if (relateUserName != null && relateUserName.length() > 0) {
			postNameValueMap.put("to_user_name", relateUserName);
		}
		/* Place */
		PlaceTO placeTO = photoStatusTO.getPlaceTO();
		if (placeTO != null) {
			String pid = placeTO.getPuid();
			if (!StringUtils.isNullOrEmpty(pid)) {// optional
				postNameValueMap.put("pid", pid);
			}
			double longitude = placeTO.getLongitude();
			double latitude = placeTO.getLatitude();
			if(longitude != 0.0 || latitude != 0.0){
				postNameValueMap.put("long", String.valueOf(longitude));
				postNameValueMap.put("lat", String.valueOf(latitude));				
			}
		}
		/* album_id */
		if(photoStatusTO.getAlbumId() > 0){
			// Album id is the one field specific to photo posts; it is sent only when positive.
			postNameValueMap.put("album_id", String.valueOf(photoStatusTO.getAlbumId()));
		}
		
		JSONObject jsonObject = null;
		HttpHelper httpHelper = null;
		try {
			httpHelper = WebHttpSL.getInstance().getHttpHelper(
					"HttpHelper_Basic_Authenticated");

			// Sends the file under the name photo together with the field map through postFile
			// instead of executeRequest.
			String resultString = httpHelper.postFile(API_REST_STATUS_USER_PHOTO_STATUS_UPDATE_URL_JSON,
					photoFile, "photo", postNameValueMap);
			if (StringUtils.isNullOrEmpty(resultString)) {// empty response
				return resultHashMap;
			}

			jsonObject = new JSONObject(resultString);

			resultHashMap = new HashMap<String, Object>();
			/* parse json result and add to TO */
			PhotoStatusCTO photoStatusTO2 = PhotoStatusCTO.createPhotoStatus(jsonObject);
			if(photoStatusTO2 != null){
				resultHashMap.put("InfoDic_Key_WAO_PHOTO_STATUS_CTO", photoStatusTO2);
			}
			/* For Reward */
			RewardTO.getRewardHashMapFromJson(jsonObject, resultHashMap);
		} catch (ServiceLocatorException e) {
			DebugUtils.logError(TAG,
					"Got an ServiceLocatorException: " + e.getMessage(), e);
			throw new WAOException("Got an ServiceLocatorException:"
					+ e.getMessage(), e);
		} catch (HttpHelper.HttpException e) {
			DebugUtils.logError(TAG,
					"Got an HttpHelper.HttpException, with exception code: "
							+ e.getExceptionCode() + "   and " + e.getMessage(), e);
			// Error translation from here on matches createUserStatus code for code.
			if(4 == e.getExceptionCode())
			{
				throw new WAOException(4, "Network Connection Problem", e);
			}
			if(400 == e.getExceptionCode()){
			//400, exception with error message				
				ErrorTO errorTO = null;
				try {
					String exceptionMessage = e.getMessage();
					if(exceptionMessage != null && exceptionMessage.length() > 0){
						jsonObject = new JSONObject(exceptionMessage);
						errorTO = ErrorTO.create(jsonObject);
					}
				} catch (JSONException e2) {
					DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
					throw new WAOException("parse Error from API Got an JSONException:" + e2.getMessage(), e2);
				}
				if(errorTO != null){
					throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(), e);
				}
			} else{
				throw new WAOException(e.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: "
						+ e.getExceptionCode() + "   and " + e.getMessage(), e);
			}
		} catch (JSONException e) {
			DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
			throw new WAOException("Got an JSONException:"
					+ e.getMessage(), e);
		} catch (Exception e) {
			DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
			throw new WAOException("Got an Exception:"
					+ e.getCause(), e);
		}
		return resultHashMap;
	}

	/**
	 * Get reponse status timeline by sid
	 * 
	 * @param sid
	 * @param pageNo
	 * @param perPageSize
	 * @param beforeTime
	 * @param afterTime
	 * @throws WAOException
	 */
	public static ArrayList<StreamCTO> getStatusResponseStreamTimeList(long sid,
			int pageNo, int perPageSize, long beforeTime, long afterTime) throws WAOException {
		// A positive sid is required; zero or negative returns null with no request.
		if (sid <= 0) {
			return null;
		}
		// Limits paging depth: the offset (pageNo - 1) * perPageSize must not exceed 200, so
		// pageNo 11 at 20 per page (offset 200) passes while pageNo 12 (offset 220) returns null.
		// The raw perPageSize is used before the clamp below, so pageNo 5 at 50 per page passes
		// and is then sent with count 20.
		if((pageNo -1) * perPageSize > 200){
			return null;
		}
		// A time window with both ends set must be non-empty: beforeTime 100 with afterTime 100
		// returns null, while beforeTime 0 skips this check.
		if(beforeTime > 0 && beforeTime <= afterTime){
			return null;
		}
		ArrayList<StreamCTO> resultList = null;
		JSONArray jsonArray = null;
		HttpHelper httpHelper = null;
		resultList = new ArrayList<StreamCTO>();
		HashMap<String, String> queryParamValueMap = new HashMap<String, String>();
		if (sid > 0) {
			queryParamValueMap.put("sid", String.valueOf(sid));
		} else {
			return null;
		}
		// Page is omitted when not positive, leaving the server to choose.
		if (pageNo > 0) {
			queryParamValueMap.put("page", String.valueOf(pageNo));
		}
		// Page size is kept within 1 to 20: 0, negatives and 25 all send count=20, while 15 sends
		// 15.
		if (perPageSize > 0 && perPageSize <= 20) {
			queryParamValueMap.put("count", String.valueOf(perPageSize));
		} else {
			queryParamValueMap.put("count", String.valueOf(20));
		}
		if (beforeTime > 0) {
			queryParamValueMap.put("before_time", String.valueOf(beforeTime));
		}
		if (afterTime > 0) {
			queryParamValueMap.put("after_time", String.valueOf(afterTime));
		}
		
		try {
			httpHelper = WebHttpSL.getInstance().getHttpHelper(
					"HttpHelper_Basic_Authenticated");

			// Reads the timeline with the query map and the numeric argument 1.
			String resultString = httpHelper.executeRequest(API_REST_STATUS_RESPONSE_STREAM_URL_JSON,
					1, queryParamValueMap);
			// An empty reply returns null, whereas a reply that is an empty JSON array returns an
			// empty list.
			if (StringUtils.isNullOrEmpty(resultString)) {// empty response
				return null;
			}

			// The reply must be a top-level JSON array; an object here throws JSONException.
			jsonArray = new JSONArray(resultString);

			StreamCTO streamS = null;
			JSONObject jsonObject = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				streamS = StreamCTO.create(jsonObject);
				// Entries that StreamCTO.create rejects are skipped, so the list can be shorter
				// than the array.
				if(streamS != null){
					resultList.add(streamS);
				}
			}
		} catch (ServiceLocatorException e) {
			DebugUtils.logError(TAG,
					"Got an ServiceLocatorException: " + e.getMessage(), e);
			throw new WAOException("Got an ServiceLocatorException:"
					+ e.getMessage(), e);
		} catch (HttpHelper.HttpException e) {
			DebugUtils.logError(TAG,
					"Got an HttpHelper.HttpException, with exception code: "
							+ e.getExceptionCode() + "   and " + e.getMessage(), e);
			if(4 == e.getExceptionCode())
			{
				throw new WAOException(4, "Network Connection Problem", e);
			}
			if(400 == e.getExceptionCode()){
			//400, exception with error message				
				ErrorTO errorTO = null;
				JSONObject jsonObject = null;
				try {
					String exceptionMessage = e.getMessage();
					if(exceptionMessage != null && exceptionMessage.length() > 0){
						jsonObject = new JSONObject(exceptionMessage);
						errorTO = ErrorTO.create(jsonObject);
					}
				} catch (JSONException e2) {
					DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
					throw new WAOException("parse Error from API Got an JSONException:" + e2.getMessage(), e2);
				}
				if(errorTO != null){
					throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(), e);
				}
				// A 400 whose message is empty still throws, carrying code 400 and the raw
				// message.
				throw new WAOException(400, "Got an HttpHelper.HttpException, with exception code: 400   and " + e.getMessage(), e);
			} else{
				throw new WAOException(e.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: "
						+ e.getExceptionCode() + "   and " + e.getMessage(), e);
			}
		} catch (JSONException e) {
			DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
			throw new WAOException("Got an JSONException:"
					+ e.getMessage(), e);
		} catch (Exception e) {
			DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
			throw new WAOException("Got an Exception:"
					+ e.getCause(), e);
		}
		return resultList;
	}

	//favorite_timeline.json
	public static ArrayList<FavoriteStatusCTO> getUserFavoriteStatusTimeList(int targetUid,
			byte streamTypeId, byte sortType, int pageNo, int perPageSize,
			long beforeTime, long afterTime) throws WAOException {
		// Same paging-depth and time-window checks as the response timeline, with the same
		// examples.
		if((pageNo -1) * perPageSize > 200){
			return null;
		}
		if(beforeTime > 0 && beforeTime <= afterTime){
			return null;
		}
		// Created before the request, so an array with no accepted entries yields an empty list
		// rather than null.
		ArrayList<FavoriteStatusCTO> resultList =  new ArrayList<FavoriteStatusCTO>();
		JSONArray jsonArray = null;
		HttpHelper httpHelper = null;
		HashMap<String, String> queryParamValueMap = new HashMap<String, String>();
		// The uid is optional; zero or negative sends no uid key.
		if (targetUid > 0) {
			queryParamValueMap.put("uid", String.valueOf(targetUid));
		}
		// Stream type and sort are sent only when the id is positive and WAOUtils maps it to a
		// non-empty name, so an id with no name is left out instead of sent empty.
		if (streamTypeId > 0) {
			String streamType = WAOUtils.getStreamType(streamTypeId);
			if (!StringUtils.isNullOrEmpty(streamType)) {
				queryParamValueMap.put("stream_type", streamType);
			}
		}
		if (sortType > 0) {
			String rankType = WAOUtils.getRankType(sortType);
			if (!StringUtils.isNullOrEmpty(rankType)) {
				queryParamValueMap.put("sort", rankType);
			}
		}
		if (pageNo > 0) {
			queryParamValueMap.put("page", String.valueOf(pageNo));
		}
		// Clamped to 1 to 20 as in the response timeline.
		if (perPageSize > 0 && perPageSize <= 20) {
			queryParamValueMap.put("count", String.valueOf(perPageSize));
		} else {
			queryParamValueMap.put("count", String.valueOf(20));
		}
		if (beforeTime > 0) {
			queryParamValueMap.put("before_time", String.valueOf(beforeTime));
		}
		if (afterTime > 0) {
			queryParamValueMap.put("after_time", String.valueOf(afterTime));
		}

		try {
			httpHelper = WebHttpSL.getInstance().getHttpHelper(
					"HttpHelper_Basic_Authenticated");

			// Reads the favorite timeline with the query map and the numeric argument 1.
			String resultString = httpHelper.executeRequest(API_REST_STATUS_USER_FAVORITE_STATUS_URL_JSON,
					1, queryParamValueMap);
			if (StringUtils.isNullOrEmpty(resultString)) {// empty response
				return null;
			}

			jsonArray = new JSONArray(resultString);

			for (int i = 0; i < jsonArray.length(); i++) {
				// Each array element must be a JSON object; getJSONObject throws JSONException
				// otherwise, failing the whole call.
				FavoriteStatusCTO favoriteStatusCTO = FavoriteStatusCTO.create(jsonArray.getJSONObject(i));
				if(favoriteStatusCTO != null){
					resultList.add(favoriteStatusCTO);
				}
			}
		} catch (ServiceLocatorException e) {
			DebugUtils.logError(TAG,
					"Got an ServiceLocatorException: " + e.getMessage(), e);
			throw new WAOException("Got an ServiceLocatorException:"
					+ e.getMessage(), e);
		} catch (HttpHelper.HttpException e) {
			DebugUtils.logError(TAG,
					"Got an HttpHelper.HttpException, with exception code: "
							+ e.getExceptionCode() + "   and " + e.getMessage(), e);
			if(4 == e.getExceptionCode())
			{
				throw new WAOException(4, "Network Connection Problem", e);
			}
			if(400 == e.getExceptionCode()){
			//400, exception with error message
				ErrorTO errorTO = null;
				JSONObject jsonObject = null;
				try {
					String exceptionMessage = e.getMessage();
					if(exceptionMessage != null && exceptionMessage.length() > 0){
						jsonObject = new JSONObject(exceptionMessage);
						errorTO = ErrorTO.create(jsonObject);
					}
				} catch (JSONException e2) {
					DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
					throw new WAOException("parse Error from API Got an JSONException:" + e2.getMessage(), e2);
				}
				if(errorTO != null){
					throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(), e);
				}
				// As in the response timeline, a 400 without a parsable error body still throws
				// with code 400.
				throw new WAOException(400, "Got an HttpHelper.HttpException, with exception code: 400   and " + e.getMessage(), e);
			} else{
				throw new WAOException(e.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: "
						+ e.getExceptionCode() + "   and " + e.getMessage(), e);
			}
		} catch (JSONException e) {
			DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
			throw new WAOException("Got an JSONException:"
					+ e.getMessage(), e);
		} catch (Exception e) {
			DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
			throw new WAOException("Got an Exception:"
					+ e.getCause(), e);
		}
		return resultList;
	}
}
