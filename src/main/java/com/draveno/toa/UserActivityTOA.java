/*
 * Wraps each user activity call to UserActivityWAO in a static method that returns the WAO's
 * result map as it is and turns its WAOException into a TOAException. The methods share only the
 * TAG constant and need no order of calls. Each catch block branches on the exception code. Code 4
 * is rethrown without an API error code. Any other code of zero or more is rethrown with the API
 * error code. A negative code is dropped, so the method returns null.
 */
package com.draveno.toa;

import com.draveno.to.PlaceTO;
import com.draveno.util.DebugUtils;
import com.draveno.wao.UserActivityWAO;
import com.draveno.wao.WAOException;

import java.util.HashMap;

/**
 * User activity transaction object assembler class.
 */
public class UserActivityTOA {
	/**
	 * Logging tag that the catch blocks pass to DebugUtils.logError.
	 */
	private static final String TAG = "com.foobar.toa.UserActivityTOA";
	
	/**
	 * Unlike the other three methods, this catch block does not log before rethrowing. For
	 * example, code 4 becomes TOAException(4, message, wex), and code 7 becomes TOAException(7,
	 * apiErrorCode, message, wex).
	 */
	public static HashMap<String, Object> checkinActivity(PlaceTO placeTO) throws TOAException {
		HashMap<String, Object>  resultValueMap = null;
		try
		{
			resultValueMap = UserActivityWAO.checkinActivity(placeTO);
		}
		catch(WAOException wex){
			// Cannot carry out any action;
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		// Null here means either that the WAO returned null or that it threw with a negative code
		// such as -1, which the catch block lets pass without a throw.
		return resultValueMap;
	}
	

	/**
	 * All six arguments go to the WAO unchanged and in the same order; nothing is checked here, so
	 * range checks on the ids, if any, happen in the WAO.
	 */
	public static HashMap<String, Object> createOpinionActivity(short opinionIntentTypeId, long toTargetId, byte toTargetTypeId,
			int toObjectId, byte toObjectTypeId, String toPuid) throws TOAException {
		HashMap<String, Object>  resultValueMap = null;
		try	{
			resultValueMap = UserActivityWAO.createOpinionActivity(opinionIntentTypeId, toTargetId, toTargetTypeId,
					toObjectId, toObjectTypeId, toPuid);
		} catch(WAOException wex){
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " + " " + wex.getMessage(), wex);
			
			// Cannot carry out any action;
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		return resultValueMap;
	}
	
	public static HashMap<String, Object> createFavoriteStatusActivity(long statusId, 
			String favoriteName, int listId, String tags) throws TOAException {
		HashMap<String, Object>  resultValueMap = null;
		try	{
			// Arguments go through untouched, so a null favoriteName or tags reaches the WAO as
			// null.
			resultValueMap = UserActivityWAO.createFavoriteStatusActivity(statusId, favoriteName, listId, tags);
		} catch(WAOException wex){
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " + " " + wex.getMessage(), wex);
			
			// Cannot carry out any action;
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		return resultValueMap;
	}
	
	public static HashMap<String, Object> deleteFavoriteStatusActivity(long statusId, 
			int listId) throws TOAException {
		HashMap<String, Object>  resultValueMap = null;
		try	{
			resultValueMap = UserActivityWAO.deleteFavoriteStatusActivity(statusId, listId);
		} catch(WAOException wex){
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " + " " + wex.getMessage(), wex);
			
			// Cannot carry out any action;
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		// Holds the WAO's map, or null after a negative-code failure; callers need a null check
		// before reading it.
		return resultValueMap;
	}
}
