/*
 * Fetches streams from a remote JSON API through an authenticated HTTP helper and turns the
 * responses into StreamCTO objects. Each method checks its arguments and builds a query map
 * holding only the values that are set. It then gets the helper named
 * "HttpHelper_Basic_Authenticated" from WebHttpSL and sends the request to one of four endpoint
 * constants. getStream parses a single JSON object, while the three timeline methods parse a JSON
 * array and keep each element that StreamCTO.create returns as non-null. Every failure is logged
 * under TAG and rethrown as a WAOException, and no state is shared between calls.
 */
package com.draveno.wao;

import com.draveno.cto.StreamCTO;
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

public class UserStreamWAO {
	
	/**
	 * Log tag passed to every DebugUtils.logError call in this class.
	 */
	private final static String TAG = "com.foobar.wao.UserStreamWAO";
	
	/**
	 * Each endpoint is used by exactly one method: show by getStream, and the three timeline
	 * endpoints by the home, self and public timeline methods.
	 */
	private static final String API_REST_STREAM_SHOW_STREAM_URL_JSON = "https://api.localstream.example/v1/stream/show.json";
	private static final String API_REST_STREAM_USER_HOME_STREAM_TIMELINE_URL_JSON = "https://api.localstream.example/v1/stream/follow_timeline.json";
	private static final String API_REST_STREAM_USER_SELF_STREAM_TIMELINE_URL_JSON = "https://api.localstream.example/v1/stream/user_timeline.json";
	private static final String API_REST_STREAM_USER_PUBLIC_STREAM_TIMELINE_URL_JSON = "https://api.localstream.example/v1/stream/public_timeline.json";
	
	
	/**
	 * Looks up one stream by id. It returns null when streamId is not positive or the response
	 * body is null or empty; otherwise it returns whatever StreamCTO.create builds from the
	 * response object. A streamTypeId of zero or less leaves out the type parameter.
	 */
	public static StreamCTO getStream(long streamId, byte streamTypeId) throws WAOException{
		
		StreamCTO streamCTO = null;
		String mResponseString = null;
		HttpHelper mHttpHelper = null;
		JSONObject mJSONObject  = null;
		
		// Rejecting non-positive ids here means every request that is sent carries the sid
		// parameter.
		if (streamId <= 0)
			return null;
		
		HashMap<String,String> mQueryParamValueMap = new HashMap<String,String>();
		
		if (streamId > 0) {
			mQueryParamValueMap.put("sid", String.valueOf(streamId));
		}
	    
		if (streamTypeId > 0) {
			// The mapped type name is stored as WAOUtils.getStreamType returns it, with no null or
			// empty check at this point.
			mQueryParamValueMap.put("type", WAOUtils.getStreamType(streamTypeId));
		}
	    
	    try {
	    	// The helper is fetched from the locator on every call; a failed lookup surfaces as
	    	// ServiceLocatorException and is wrapped below.
	    	mHttpHelper	= WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
	    	//execute request
	    	mResponseString = mHttpHelper.executeRequest(API_REST_STREAM_SHOW_STREAM_URL_JSON, (byte) 1, mQueryParamValueMap);
	    	
	    	// A null or empty body is returned as null rather than raised as an exception.
	    	if (!StringUtils.isNullOrEmpty(mResponseString)){
	    		// A body that is not a JSON object raises JSONException, which the outer
	    		// JSONException catch wraps.
	    		mJSONObject   = new org.json.JSONObject(mResponseString);
				
				streamCTO = StreamCTO.create(mJSONObject);

	    	}else {
	    		return null;
	    	}
	    	
	    } catch (ServiceLocatorException sle) {
    		
			DebugUtils.logError(TAG,"Got an ServiceLocatorException: " + sle.getMessage(),
					sle);
			// The original exception is kept as the cause, so callers only have to handle
			// WAOException.
			throw new WAOException("Got an ServiceLocatorException:" + sle.getMessage(),sle);
    		
    	} catch (HttpHelper.HttpException he) {
    		
    		DebugUtils.logError(TAG,"Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() 
    				+ "   and " + he.getMessage(), he);
    		ErrorTO etoObject = null;
    		// 4: networking failure, 400: bad request carrying a JSON error body
    		if (4 == he.getExceptionCode()) {
    			// Code 4 gets a fixed message, so the helper's own text appears only in the log
    			// and in the kept cause.
    			throw new WAOException(4, "Network Connection Problem", he);
    		} else if (400 == he.getExceptionCode()) {
    			try {
    			   // For a 400 the exception message is parsed as a JSON object and passed to
    			   // ErrorTO.create; a null or empty message skips parsing and falls through to
    			   // the generic 400 exception.
    			   String errorMsg = he.getMessage();
    			   
    			   if( errorMsg != null && errorMsg.length() > 0 ) {
    				   JSONObject mErrorJO = new JSONObject(errorMsg);
    				   etoObject   = ErrorTO.create(mErrorJO);
    			   }
    			   if (etoObject != null) {
    				   // This is thrown from inside the outer catch clause, so the later catch
    				   // clauses of the same try, including catch (Exception e), never see it.
    				   throw new WAOException(400, etoObject.getErrorCode(), etoObject.getErrorMessage(), he);
    			   }
    			   throw new WAOException(400, "Got an HttpHelper.HttpException, with exception code: 400   and " + he.getMessage(), he);
    				   
    			} catch (JSONException je) {
    				
    	    		// When the 400 body is not valid JSON, the log records the HttpException while
    	    		// the thrown WAOException wraps the JSONException, so the HTTP cause shows up
    	    		// only in the log.
    	    		DebugUtils.logError(TAG,"Got an JSONException: " + he.getMessage(),
    						he);
    	    		throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage(),je);
    			}
    			
    		} else {
    			
    			// Any other code is passed on as the WAOException code, with the helper's message
    			// appended.
    			throw new WAOException(he.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() 
        				+ "   and " + he.getMessage(), he);
    		}
    		
    	} catch ( JSONException je) {
    		
    		// Reached when the success body is malformed; JSON errors in the 400 error body are
    		// handled by the inner catch above.
    		DebugUtils.logError(TAG,"Got an JSONException: " + je.getMessage(),
					je);
    		throw new WAOException("Got an JSONException:" + je.getMessage(),je);
    		
    	} catch (Exception e) {
    		DebugUtils.logError(TAG,"Got an Exception: " + e.getMessage(),
					e);
			// Catches anything else raised in the try, runtime exceptions included. The message
			// embeds e.getCause(), which prints as null when there is no cause, while e itself is
			// kept as the cause.
			throw new WAOException("Got an Exception:" + e.getCause(),e);
    	}
		
		// Returned as StreamCTO.create produced it, without the null filtering that the timeline
		// methods apply.
		return streamCTO; 
	}
	
	
	/**
	 * Fetches a page of the followed-streams timeline. It returns null for out-of-range paging, an
	 * inconsistent time window or an empty body, and otherwise a list that may be empty, so
	 * callers must handle null and empty separately.
	 */
	public static ArrayList<StreamCTO> getUserHomeFollowStreamTimeList(int pageNo, int pageSize, long beforeTime, long afterTime, byte streamTypeId ) throws WAOException{
		
		// Created up front but returned only after a successful parse; the early returns give
		// null, not this empty list.
		ArrayList<StreamCTO> mStreamCTOList = new ArrayList<StreamCTO>();
		String mResponseString = null;
		HttpHelper mHttpHelper = null;
		JSONArray mJSONObject  = null;
		
		// The checks below run before any parameter is added. (pageNo - 1) * pageSize above 200
		// returns null: with pageSize 20, page 11 (offset 200) passes and page 12 (offset 220) is
		// refused. The raw pageSize is used, so pageSize 50 fails from page 6 even though count is
		// later clamped to 20. A beforeTime of 0 skips the window check; otherwise beforeTime must
		// exceed afterTime, so 100 and 100 return null.
		HashMap<String,String> mQueryParamValueMap = new HashMap<String,String>();
		
		//exceed the search range
		if ( (pageNo -1) * pageSize > 200 ) 
			return null;
		
		//Error on wrong parameters: the before time must be after the after time
		if ( beforeTime > 0 && (beforeTime <= afterTime ) )
			return null;
		
		
		// A pageNo of zero or less sends no page parameter.
		if (pageNo > 0) {
			mQueryParamValueMap.put("page", String.valueOf(pageNo));
		} 
		
	    // count is clamped, so any pageSize outside 1 to 20, such as 0 or 50, is sent as 20.
	    if (pageSize > 0 && pageSize <= 20 ) {
	    	mQueryParamValueMap.put("count", String.valueOf(pageSize));
	    } else {
	    	mQueryParamValueMap.put("count", String.valueOf(20));
	    }
	    
	    // Each time bound is sent only when positive, so 0 leaves that bound out of the request.
	    if (beforeTime > 0) {
	    	mQueryParamValueMap.put("before_time", String.valueOf(beforeTime));
	    }
	    
	    if (afterTime > 0) {
	    	mQueryParamValueMap.put("after_time", String.valueOf(afterTime));
	    }
	    
	    if (streamTypeId > 0 ) {
	    	String streamType = WAOUtils.getStreamType(streamTypeId);
	    	// Here an empty stream type name is also dropped; the public and self methods drop
	    	// only null.
	    	if (!StringUtils.isNullOrEmpty(streamType)) {
	    		mQueryParamValueMap.put("stream_type", streamType);
	    	}
	    }
	    
	    try {
	    	mHttpHelper	= WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
	    	
	    	//execute request
	    	mResponseString = mHttpHelper.executeRequest(API_REST_STREAM_USER_HOME_STREAM_TIMELINE_URL_JSON, (byte) 1, mQueryParamValueMap);
	    	if (!StringUtils.isNullOrEmpty(mResponseString)){
	    		// The body must be a JSON array. An object body, or an element that getJSONObject
	    		// cannot read as an object, raises JSONException.
	    		mJSONObject   = new org.json.JSONArray(mResponseString);
	    		
	    		for (int idx = 0; idx < mJSONObject.length(); idx ++) {
	    			JSONObject mStreamJO = mJSONObject.getJSONObject(idx);
					StreamCTO streamCTO = StreamCTO.create(mStreamJO);
					// Elements that StreamCTO.create turns into null are skipped, so the list can
					// be shorter than the array.
					if( streamCTO != null )
						mStreamCTOList.add(streamCTO);
	    		}
	    		
	    	}else {
	    		// An empty body yields null, unlike an empty array, which yields an empty list.
	    		return null;
	    	}
	    	
	    } catch (ServiceLocatorException sle) {
    		
			DebugUtils.logError(TAG,"Got an ServiceLocatorException: " + sle.getMessage(),
					sle);
			throw new WAOException("Got an ServiceLocatorException:" + sle.getMessage(),sle);
    		
    	} catch (HttpHelper.HttpException he) {
    		
    		// The error mapping matches getStream: code 4 is fixed, code 400 may carry a JSON
    		// error body, and every other code is passed through.
    		DebugUtils.logError(TAG,"Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() 
    				+ "   and " + he.getMessage(), he);
    		ErrorTO etoObject = null;
    		// 4: networking failure, 400: bad request carrying a JSON error body
    		if (4 == he.getExceptionCode()) {
    			throw new WAOException(4, "Network Connection Problem", he);
    		} else if (400 == he.getExceptionCode()) {
    			try {
    			   String errorMsg = he.getMessage();
    			   
    			   if( errorMsg != null && errorMsg.length() > 0 ) {
    				   JSONObject mErrorJO = new JSONObject(errorMsg);
    				   etoObject   = ErrorTO.create(mErrorJO);
    			   }
    			   if (etoObject != null) {
    				   throw new WAOException(400, etoObject.getErrorCode(), etoObject.getErrorMessage(), he);
    			   }
    			   throw new WAOException(400, "Got an HttpHelper.HttpException, with exception code: 400   and " + he.getMessage(), he);
    				   
    			} catch (JSONException je) {
    				
    	    		DebugUtils.logError(TAG,"Got an JSONException: " + he.getMessage(),
    						he);
    	    		throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage(),je);
    			}
    			
    		} else {
    			
    			throw new WAOException(he.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() 
        				+ "   and " + he.getMessage(), he);
    		}
    		
    	} catch ( JSONException je) {
    		
    		DebugUtils.logError(TAG,"Got an JSONException: " + je.getMessage(),
					je);
    		throw new WAOException("Got an JSONException:" + je.getMessage(),je);
    		
    	} catch (Exception e) {
    		DebugUtils.logError(TAG,"Got an Exception: " + e.getMessage(),
					e);
			throw new WAOException("Got an Exception:" + e.getCause(),e);
    	}
		
		// One element that cannot be read aborts the whole call with a WAOException instead of
		// returning a partial list.
		return mStreamCTOList; 
	}
	
	
	/**
	 * Fetches a page of the public timeline, optionally filtered by user type, stream type and
	 * language. Paging and time checks, count clamping and null returns work as in
	 * getUserHomeFollowStreamTimeList.
	 */
	public static ArrayList<StreamCTO> getUserPublicStreamTimeList(byte publicUserTypeId, byte streamTypeId, 
			String languageCode, int pageNo, int pageSize, long beforeTime, long afterTime ) throws WAOException{
		
		ArrayList<StreamCTO> mStreamCTOList = new ArrayList<StreamCTO>();
		String mResponseString = null;
		HttpHelper mHttpHelper = null;
		JSONArray mJSONObject  = null;
		
		HashMap<String,String> mQueryParamValueMap = new HashMap<String,String>();
		
		//exceed the search range
		if ( (pageNo -1) * pageSize > 200 ) 
			return null;
		
		//Error on wrong parameters: the before time must be after the after time
		if ( beforeTime > 0 && (beforeTime <= afterTime ) )
			return null;
		
		
		if ( publicUserTypeId > 0 ) {
			String userType = WAOUtils.getUserType(publicUserTypeId);
			// A user type id that WAOUtils maps to null is left out, so it sends the same
			// parameters as no filter.
			if (userType !=null ) {
				mQueryParamValueMap.put("user_type", userType);
			}
		}
		
		if(streamTypeId > 0) {
			String streamType = WAOUtils.getStreamType(streamTypeId);
			if (streamType != null) {
				mQueryParamValueMap.put("stream_type", streamType);
			}
		}
		
		// languageCode is sent as given, with no format check.
		if (!StringUtils.isNullOrEmpty(languageCode)) {
			mQueryParamValueMap.put("language", languageCode);
		}
		
		if (pageNo > 0) {
			mQueryParamValueMap.put("page", String.valueOf(pageNo));
		} 
		
	    if (pageSize > 0 && pageSize <= 20 ) {
	    	mQueryParamValueMap.put("count", String.valueOf(pageSize));
	    } else {
	    	mQueryParamValueMap.put("count", String.valueOf(20));
	    }
	    
	    if (beforeTime > 0) {
	    	mQueryParamValueMap.put("before_time", String.valueOf(beforeTime));
	    }
	    
	    if (afterTime > 0) {
	    	mQueryParamValueMap.put("after_time", String.valueOf(afterTime));
	    }
	    
	    try {
	    	mHttpHelper	= WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
	    	
	    	//execute request
	    	mResponseString = mHttpHelper.executeRequest(API_REST_STREAM_USER_PUBLIC_STREAM_TIMELINE_URL_JSON, (byte) 1, mQueryParamValueMap);
	    	if (!StringUtils.isNullOrEmpty(mResponseString)){
	    		// Parsing and null filtering match the home timeline, including the JSONException
	    		// on a non-array body.
	    		mJSONObject   = new org.json.JSONArray(mResponseString);
				
	    		for (int idx = 0; idx < mJSONObject.length(); idx ++) {
	    			JSONObject mStreamJO = mJSONObject.getJSONObject(idx);
					StreamCTO streamCTO = StreamCTO.create(mStreamJO);
					if( streamCTO != null )
						mStreamCTOList.add(streamCTO);
	    		}
	    		
	    	}else {
	    		return null;
	    	}
	    	
	    } catch (ServiceLocatorException sle) {
    		
			DebugUtils.logError(TAG,"Got an ServiceLocatorException: " + sle.getMessage(),
					sle);
			throw new WAOException("Got an ServiceLocatorException:" + sle.getMessage(),sle);
    		
    	} catch (HttpHelper.HttpException he) {
    		
    		DebugUtils.logError(TAG,"Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() 
    				+ "   and " + he.getMessage(), he);
    		ErrorTO etoObject = null;
    		// 4: networking failure, 400: bad request carrying a JSON error body
    		if (4 == he.getExceptionCode()) {
    			throw new WAOException(4, "Network Connection Problem", he);
    		} else if (400 == he.getExceptionCode()) {
    			try {
    			   String errorMsg = he.getMessage();
    			   
    			   if( errorMsg != null && errorMsg.length() > 0 ) {
    				   JSONObject mErrorJO = new JSONObject(errorMsg);
    				   etoObject   = ErrorTO.create(mErrorJO);
    			   }
    			   if (etoObject != null) {
    				   throw new WAOException(400, etoObject.getErrorCode(), etoObject.getErrorMessage(), he);
    			   }
    			   throw new WAOException(400, "Got an HttpHelper.HttpException, with exception code: 400   and " + he.getMessage(), he);
    				   
    			} catch (JSONException je) {
    				
    	    		DebugUtils.logError(TAG,"Got an JSONException: " + he.getMessage(),
    						he);
    	    		throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage(),je);
    			}
    			
    		} else {
    			
    			throw new WAOException(he.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() 
        				+ "   and " + he.getMessage(), he);
    		}
    		
    	} catch ( JSONException je) {
    		
    		DebugUtils.logError(TAG,"Got an JSONException: " + je.getMessage(),
					je);
    		throw new WAOException("Got an JSONException:" + je.getMessage(),je);
    		
    	} catch (Exception e) {
    		DebugUtils.logError(TAG,"Got an Exception: " + e.getMessage(),
					e);
			throw new WAOException("Got an Exception:" + e.getCause(),e);
    	}
		
		// Holds at most one StreamCTO per array element, in array order.
		return mStreamCTOList; 
	}
	
	
	/**
	 * Fetches a page of one user's own timeline. The user may be given by uid, by userName or
	 * both, and each is sent only when set (uid positive, name non-empty). With neither set, no
	 * user parameter is sent at all.
	 */
	public static ArrayList<StreamCTO> getUserSelfStreamTimeList(int uid, String userName, byte uidUserTypeId, 
			byte streamTypeId, int pageNo, int pageSize, long beforeTime, long afterTime ) throws WAOException{
		
		ArrayList<StreamCTO> mStreamCTOList = new ArrayList<StreamCTO>();
		String mResponseString = null;
		HttpHelper mHttpHelper = null;
		JSONArray mJSONObject  = null;
		
		HashMap<String,String> mQueryParamValueMap = new HashMap<String,String>();
		
		//exceed the search range
		if ( (pageNo -1) * pageSize > 200 ) 
			return null;
		
		//Error on wrong parameters: the before time must be after the after time
		if ( beforeTime > 0 && (beforeTime <= afterTime ) )
			return null;
		
		if ( uid > 0 ) {
			mQueryParamValueMap.put("uid", String.valueOf(uid));
		}
		
		if( !StringUtils.isNullOrEmpty(userName) ) {
			mQueryParamValueMap.put("username", userName);
		}
		
		// Same user-type mapping as the public timeline; a null mapping leaves user_type out.
		if (uidUserTypeId > 0) {
			String userType = WAOUtils.getUserType(uidUserTypeId);
			if (userType != null) {
				mQueryParamValueMap.put("user_type", userType);
			}
		}
		
		if(streamTypeId > 0) {
			String streamType = WAOUtils.getStreamType(streamTypeId);
			if (streamType != null) {
				mQueryParamValueMap.put("stream_type", streamType);
			}
		}
		
		if (pageNo > 0) {
			mQueryParamValueMap.put("page", String.valueOf(pageNo));
		} 
		
	    if (pageSize > 0 && pageSize <= 20 ) {
	    	mQueryParamValueMap.put("count", String.valueOf(pageSize));
	    } else {
	    	mQueryParamValueMap.put("count", String.valueOf(20));
	    }
	    
	    if (beforeTime > 0) {
	    	mQueryParamValueMap.put("before_time", String.valueOf(beforeTime));
	    }
	    
	    if (afterTime > 0) {
	    	mQueryParamValueMap.put("after_time", String.valueOf(afterTime));
	    }
	    
	    try {
	    	mHttpHelper	= WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
	    	
	    	//execute request
	    	mResponseString = mHttpHelper.executeRequest(API_REST_STREAM_USER_SELF_STREAM_TIMELINE_URL_JSON, (byte) 1, mQueryParamValueMap);
	    	if (!StringUtils.isNullOrEmpty(mResponseString)){
	    		// The success body must again be a JSON array; the filtering below is the same as
	    		// in the other timeline methods.
	    		mJSONObject   = new org.json.JSONArray(mResponseString);
				
	    		
	    		for (int idx = 0; idx < mJSONObject.length(); idx ++) {
	    			JSONObject mStreamJO = mJSONObject.getJSONObject(idx);
	    			StreamCTO streamCTO = StreamCTO.create(mStreamJO);
					if( streamCTO != null )
						mStreamCTOList.add(streamCTO);
	    		}
	    		
	    	}else {
	    		// Returns null here as well, so this method has the same three null cases as the
	    		// other timelines.
	    		return null;
	    	}
	    	
	    } catch (ServiceLocatorException sle) {
    		
			DebugUtils.logError(TAG,"Got an ServiceLocatorException: " + sle.getMessage(),
					sle);
			throw new WAOException("Got an ServiceLocatorException:" + sle.getMessage(),sle);
    		
    	} catch (HttpHelper.HttpException he) {
    		
    		DebugUtils.logError(TAG,"Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() 
    				+ "   and " + he.getMessage(), he);
    		ErrorTO etoObject = null;
    		// 4: networking failure, 400: bad request carrying a JSON error body
    		if (4 == he.getExceptionCode()) {
    			throw new WAOException(4, "Network Connection Problem", he);
    		} else if (400 == he.getExceptionCode()) {
    			try {
    			   String errorMsg = he.getMessage();
    			   
    			   if( errorMsg != null && errorMsg.length() > 0 ) {
    				   JSONObject mErrorJO = new JSONObject(errorMsg);
    				   etoObject   = ErrorTO.create(mErrorJO);
    			   }
    			   if (etoObject != null) {
    				   throw new WAOException(400, etoObject.getErrorCode(), etoObject.getErrorMessage(), he);
    			   }
    			   throw new WAOException(400, "Got an HttpHelper.HttpException, with exception code: 400   and " + he.getMessage(), he);
    				   
    			} catch (JSONException je) {
    				
    	    		DebugUtils.logError(TAG,"Got an JSONException: " + he.getMessage(),
    						he);
    	    		throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage(),je);
    			}
    			
    		} else {
    			
    			throw new WAOException(he.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() 
        				+ "   and " + he.getMessage(), he);
    		}
    		
    	} catch ( JSONException je) {
    		
    		DebugUtils.logError(TAG,"Got an JSONException: " + je.getMessage(),
					je);
    		throw new WAOException("Got an JSONException:" + je.getMessage(),je);
    		
    	} catch (Exception e) {
    		DebugUtils.logError(TAG,"Got an Exception: " + e.getMessage(),
					e);
			throw new WAOException("Got an Exception:" + e.getCause(),e);
    	}
		
		// Reached only after every array element was parsed; the list may be empty but is never
		// null at this point.
		return mStreamCTOList; 
	}
	
}
