/*
 * Wraps status creation and status list calls to UserStatusWAO in static methods that return the
 * WAO's result or convert its WAOException into a TOAException after logging. Some methods return
 * null before any WAO call: createPhotoStatus on null input, and each older-list method on a
 * non-positive beforeTime. Latest/older pairs share one WAO method and differ only in which time
 * bound is non-zero. As in the other assemblers, code 4 is rethrown without an API error code,
 * other non-negative codes keep it, and negative codes end in a null return.
 */
package com.draveno.toa;

import com.draveno.cto.FavoriteStatusCTO;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.util.DebugUtils;
import com.draveno.wao.UserStatusWAO;
import com.draveno.wao.WAOException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * User status transaction object assembler class.
 */
public class UserStatusTOA {
	/**
	 * Logging tag used by every catch block in this class.
	 */
	private static final String TAG = "com.foobar.toa.UserStatusTOA";

	/**
	 * No null check on userStatusTO, unlike createPhotoStatus, so a null reaches the WAO.
	 */
	public static HashMap<String, Object> createUserStatus(UserStatusCTO userStatusTO) throws TOAException {
		HashMap<String, Object>  resultValueMap = null;
		
		try {
			resultValueMap = UserStatusWAO.createUserStatus(userStatusTO);
		} catch (WAOException wex) {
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
	
	public static HashMap<String, Object> createPhotoStatus(PhotoStatusCTO photoStatusCTO, File file) throws TOAException {
		HashMap<String, Object>  resultValueMap = null;
		
		// Either argument being null ends the call with null before the WAO runs. Callers see the
		// same null as for a swallowed negative-code failure and cannot tell the two apart.
		if (photoStatusCTO == null || file == null) {
			return null;
		}
		
		try {
			resultValueMap = UserStatusWAO.createPhotoStatus(photoStatusCTO, file);
		} catch (WAOException wex) {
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
	
	/**
	 * Fixes before-time at 0 and forwards afterTime, so only the newer bound is set. afterTime is
	 * not checked.
	 */
	public static ArrayList<StreamCTO> getLatestStatusResponseStreamTimeList(long sid,
			int pageNo, int count, long afterTime) throws TOAException {
		ArrayList<StreamCTO> resultArrayList = null;
		try
		{
			resultArrayList = UserStatusWAO.getStatusResponseStreamTimeList(sid,
					pageNo, count, 0, afterTime);
		}
		catch(WAOException wex){
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " +
					" " + wex.getMessage(), wex);
			
			// Cannot carry out any action;
			
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		return resultArrayList;
	}

	public static ArrayList<StreamCTO> getOlderStatusResponseStreamTimeList(long sid,
			int pageNo, int count, long beforeTime) throws TOAException {
		ArrayList<StreamCTO> resultArrayList = null;
		
		// A beforeTime of 0 or less returns null without a WAO call. 0 is what the latest variant
		// sends as its unused before-time, so this guard keeps the call from going out with both
		// bounds at 0.
		if(beforeTime <= 0)
		{
			return resultArrayList;
		}
		
		try
		{
			resultArrayList = UserStatusWAO.getStatusResponseStreamTimeList(sid,
					pageNo, count, beforeTime, 0);
		}
		catch(WAOException wex){
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " +
					" " + wex.getMessage(), wex);
			
			// Cannot carry out any action;
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		return resultArrayList;
	}


	/**
	 * streamTypeId and rankTypeId go to the WAO unchecked. Before-time is 0 and afterTime is
	 * forwarded, the same as the other latest variants.
	 */
	public static ArrayList<FavoriteStatusCTO> getLatestUserFavoriteStatusTimeList(int uid, byte streamTypeId, byte rankTypeId, int pageNo, int count, long afterTime) throws TOAException {
		ArrayList<FavoriteStatusCTO> resultArrayList = null;

		try
		{
			resultArrayList = UserStatusWAO.getUserFavoriteStatusTimeList(uid, streamTypeId, rankTypeId, 
					pageNo, count, 0, afterTime);
		}
		catch(WAOException wex){
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " +
					" " + wex.getMessage(), wex);
			
			// Cannot carry out any action;
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		return resultArrayList;
	}
	
	

	/**
	 * The page size argument here is named pageSize but fills the same slot as count in the latest
	 * variant.
	 */
	public static ArrayList<FavoriteStatusCTO> getOlderUserFavoriteStatusTimeList(int uid,
			byte streamTypeId, byte rankTypeId, int pageNo, int pageSize, long beforeTime) throws TOAException {
		ArrayList<FavoriteStatusCTO> resultArrayList = null;
		
		// Same guard as the older response-stream method: with beforeTime of, for example, 0 or
		// -5, null comes back and the WAO is not called.
		if(beforeTime <= 0)
		{
			return resultArrayList;
		}
		
		try
		{
			resultArrayList = UserStatusWAO.getUserFavoriteStatusTimeList(uid, streamTypeId, rankTypeId, 
					pageNo, pageSize, beforeTime, 0);
		}
		catch(WAOException wex){
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " +
					" " + wex.getMessage(), wex);
			
			// Cannot carry out any action;
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		// Null for three cases: the guard above, a WAO null, or a negative-code failure.
		return resultArrayList;
	}
}
