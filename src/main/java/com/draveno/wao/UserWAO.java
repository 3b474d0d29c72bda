/*
 * Fetches user records from a remote JSON API and turns them into UserCTO objects: getUser asks
 * for one user and getPublicUserList for one page of public users. Each method builds a map of
 * query parameters from its arguments, leaving out unset ones, gets an authenticated HttpHelper
 * from the WebHttpSL locator, runs the request and parses the response text with org.json.
 * Failures are logged through DebugUtils and rethrown as WAOException. For an HTTP 400 the error
 * text is parsed into an ErrorTO so that the API's own error code and message reach the caller.
 */
package com.draveno.wao;

import com.draveno.cto.UserCTO;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.ErrorTO;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and constant fields, so calls share no state and need no setup or order.
 */
public class UserWAO  {
	/**
	 * Log tag passed to every DebugUtils.logError call in this class.
	 */
	private static final String TAG = "com.foobar.wao.UserWAO";
	
	private static final String API_REST_PUBLIC_USER_URL_JSON = "https://api.feedservice.example/v1/user/public_users.json";
	private static final String API_REST_USER_SHOW_USER_URL_JSON = "https://api.feedservice.example/v1/user/show.json";
	
	/**
	 * Returns null for a negative userId or an empty response body. A zero userId or an empty
	 * userName just leaves that parameter out, so the lookup can go by id, by name or by both.
	 */
	public static UserCTO getUser(int userId, String userName, byte userType) throws WAOException {
		HttpHelper httpHelper = null;
		UserCTO userCTO = null;
		
		if( userId < 0 ) {
			return userCTO;
		}
		
		
		HashMap<String, String> queryParamValueMap = new HashMap<String, String>();
		if( userId > 0 ) {
			queryParamValueMap.put("uid", String.valueOf(userId));
		}
		
		if( !StringUtils.isNullOrEmpty(userName) ) {
			queryParamValueMap.put("username", userName);
		}
		
		// byte is signed, so only values 1 to 127 are sent; WAOUtils.getUserType maps the byte to
		// the string sent as user_type.
		if( userType > 0 ) {
			String userTypeStr = WAOUtils.getUserType(userType);
			queryParamValueMap.put("user_type", userTypeStr);
		}

		try {
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			String responseStr = httpHelper.executeRequest(API_REST_USER_SHOW_USER_URL_JSON, (byte) 1, queryParamValueMap);
			
			if( !StringUtils.isNullOrEmpty(responseStr) ) {
				// A body that is not a JSON object makes this throw JSONException, which the
				// JSONException catch below handles.
				JSONObject jsonObj = new JSONObject(responseStr);
				userCTO = UserCTO.create(jsonObj);
			}
		} catch (ServiceLocatorException slException) {
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + slException.getMessage(),slException);
			throw new WAOException("Got an ServiceLocatorException:" + slException.getMessage(), slException);
		} catch (HttpHelper.HttpException e) {
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + e.getExceptionCode() + "   and " + e.getMessage(), e);
			// Code 4 is reported with a fixed network message instead of the helper's own text.
			if( 4 == e.getExceptionCode() ) {
				throw new WAOException(4, "Network Connection Problem", e);
			} else if( 400 == e.getExceptionCode() ) {
				ErrorTO errorTO = null;
				// This branch treats the exception message as the error body and tries to parse it
				// as a JSON object.
				String errorStr = e.getMessage();
				try {
					if( errorStr != null && errorStr.length() > 0 ) {
						JSONObject jsonObj = new JSONObject(errorStr);
						errorTO = ErrorTO.create(jsonObj);
					}
					
					// With an empty body or no ErrorTO, a WAOException with code 400 is thrown.
					if( errorTO != null ) {
						// A WAOException thrown inside this catch block goes straight to the
						// caller; the sibling catches below, including the one for Exception,
						// never see it.
						throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(), e);
					}
					throw new WAOException(400, "Got an HttpHelper.HttpException, with exception code: 400   and " + errorStr, e);
				} catch (JSONException jException) {
					DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
					// Error text that is not valid JSON ends up here and loses the 400: this
					// constructor leaves the exception code at its default of -1.
					throw new WAOException("parse Error from API Got an JSONException:" + jException.getMessage(), jException);
				} 
			} else {
				throw new WAOException(e.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + e.getExceptionCode() + "   and " + e.getMessage(), e);
			}
		} catch (JSONException e) {
			DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
			throw new WAOException("Got an JSONException:" + e.getMessage(), e);
		} catch (Exception e) {
			DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
			throw new WAOException("Got an Exception:" + e.getCause(), e);
		}
		
		return userCTO;
	}
	
	/**
	 * Returns null without calling the API for a page past the record cap or for an empty cursor
	 * range, and also for an empty body; a JSON array with no usable users gives an empty list
	 * instead.
	 */
	public static ArrayList<UserCTO> getPublicUserList(String languageCode, byte rankType, int currentPage, int pageSize, int beforeCursor, int afterCursor) throws WAOException {
		HttpHelper httpHelper = null;
		ArrayList<UserCTO> userCTOList = new ArrayList<UserCTO>();
		JSONArray responseArray = null;
		// Counts the records on earlier pages. With a pageSize of 20, page 11 gives 200 and still
		// fetches, while page 12 gives 220 and returns null below.
		int totalFetchedRec = ( currentPage -1 ) * pageSize;
		
//		more than 200 records already fetched: don't call the API
		if( totalFetchedRec > 200) {
			return null;
		}
		
//		a before cursor not past the after cursor selects nothing: don't call the API
		if( beforeCursor > 0 && beforeCursor <= afterCursor ) 
		{
			return null;
		}
		
		HashMap<String, String> queryParamValueMap = new HashMap<String, String>();
		// The sort parameter is sent only when the mapped string is non-empty.
		if( rankType > 0 ) {
			String rankTypeStr = WAOUtils.getRankType(rankType);
			if( !StringUtils.isNullOrEmpty(rankTypeStr) ) {
				queryParamValueMap.put("sort", rankTypeStr);
			}
		}
		
		if( !StringUtils.isNullOrEmpty(languageCode) ) {
			queryParamValueMap.put("language", languageCode);
		}
		if (currentPage > 0) {
			queryParamValueMap.put("page", String.valueOf( currentPage));
		}

		// count is capped at 20: a pageSize of 0, a negative one or 25 all send 20, while 15 sends
		// 15.
		if (pageSize > 0 && pageSize <= 20) {
			queryParamValueMap.put("count", String.valueOf( pageSize));
		} else {
			queryParamValueMap.put("count", String.valueOf( 20));
		}
		
		// A cursor of zero or below is treated as unset and left out.
		if( beforeCursor > 0 ) {
			queryParamValueMap.put("before_cursor", String.valueOf( beforeCursor));
		}
		
		if( afterCursor > 0 ) {
			queryParamValueMap.put("after_cursor", String.valueOf( afterCursor));
		}

		try {
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			String responseStr = httpHelper.executeRequest(API_REST_PUBLIC_USER_URL_JSON, 1, queryParamValueMap);
			
			if( !StringUtils.isNullOrEmpty(responseStr) ) {
				responseArray = new JSONArray(responseStr);
				
				for (int i = 0; i < responseArray.length(); i++) {
					// An array element that is not an object throws JSONException, which discards
					// the whole page.
					JSONObject jsonObj = responseArray.getJSONObject(i);
					UserCTO userCTO = UserCTO.create(jsonObj);
					// Entries for which UserCTO.create returns null are skipped, so the list can
					// be shorter than the array.
					if( userCTO != null ) {
						userCTOList.add(userCTO);
					}
				}
			} else {
				return null;
			}
		} catch (ServiceLocatorException slException) {
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + slException.getMessage(),slException);
			throw new WAOException("Got an ServiceLocatorException:" + slException.getMessage(), slException);
		} catch (HttpHelper.HttpException e) {
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + e.getExceptionCode() + "   and " + e.getMessage(), e);
			if( 4 == e.getExceptionCode() ) {
				throw new WAOException(4, "Network Connection Problem", e);
			} else if( 400 == e.getExceptionCode() ) {
				ErrorTO errorTO = null;
				String errorStr = e.getMessage();
				try {
					if( errorStr != null && errorStr.length() > 0 ) {
						JSONObject jsonObj = new JSONObject(errorStr);
						errorTO = ErrorTO.create(jsonObj);
					}
					// With an empty body or no ErrorTO, a WAOException with code 400 is thrown.
					if( errorTO != null ) {
						throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),e);
					}
					throw new WAOException(400, "Got an HttpHelper.HttpException, with exception code: 400   and " + errorStr, e);
				} catch (JSONException jException) {
					DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
					throw new WAOException("parse Error from API Got an JSONException:" + jException.getMessage(), jException);
				} 
			} else {
				// Any other HTTP code becomes the WAOException code, so callers can branch on
				// getExceptionCode.
				throw new WAOException(e.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + e.getExceptionCode() + "   and " + e.getMessage(), e);
			}
		} catch (JSONException e) {
			DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
			throw new WAOException("Got an JSONException:" + e.getMessage(), e);
		} catch (Exception e) {
			DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
			throw new WAOException("Got an Exception:" + e.getCause(), e);
		}
		
		return userCTOList;
	}
}
