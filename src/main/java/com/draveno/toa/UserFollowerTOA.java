/*
 * Wraps follow, follower-list and block calls to UserFollowerWAO in static methods. Each method
 * returns the WAO's result as it is and maps a WAOException to a TOAException after logging it.
 * The list methods come in latest/older pairs over one WAO call each. They differ only in which
 * time bound they pass, and the other bound is sent as 0. The exception mapping is the same in
 * every method: code 4 loses its API error code, codes of zero or more keep it, and negative codes
 * are swallowed so the method returns null.
 */
package com.draveno.toa;

import com.draveno.cto.UserCTO;
import com.draveno.cto.UserFollowUserNotificationMethodCTO;
import com.draveno.util.DebugUtils;
import com.draveno.wao.UserFollowerWAO;
import com.draveno.wao.WAOException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * User follower transaction object assembler class.
 */
public class UserFollowerTOA {
	/**
	 * Logging tag for DebugUtils.logError in every catch block of this class.
	 */
	private static final String TAG = "com.foobar.toa.UserFollowerTOA";
	
	/**
	 * The notification-method object and the followed user's name are handed on unchecked; a null
	 * CTO reaches the WAO as null.
	 */
	public static HashMap<String, Object> createUserFollowship(UserFollowUserNotificationMethodCTO userFollowUserNotificationMethodCTO,
			String followedUserName) throws TOAException {
		HashMap<String, Object>  resultHashMap = null;
		try	{
			resultHashMap = UserFollowerWAO.createUserFollowship(userFollowUserNotificationMethodCTO, followedUserName);
		} catch(WAOException wex){
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " + " " + wex.getMessage(), wex);
			
			// Cannot carry out any action;
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		return resultHashMap;
	}


	/**
	 * Takes both the numeric uid and the user name and forwards both unchanged; this layer does
	 * not check that they agree.
	 */
	public static HashMap<String, Object> destroyUserFollowship(int followedUid, String followedUserName) throws TOAException {
		HashMap<String, Object>  resultHashMap = null;
		try	{
			resultHashMap = UserFollowerWAO.destroyUserFollowship(followedUid, followedUserName);
		} catch(WAOException wex){
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " + " " + wex.getMessage(), wex);
			
			// Cannot carry out any action;
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		return resultHashMap;
	}


	/**
	 * The WAO takes a before-time and an after-time. This method fixes before-time at 0 and
	 * forwards afterTime. No check is made on afterTime, so afterTime 0 sends both bounds as 0.
	 */
	public static ArrayList<UserCTO> getLatestFollowingUserList(int uid, String userName,
			byte uidUserTypeId, byte friendshipTypeId, int pageNo, int count, long afterTime) throws TOAException {
		ArrayList<UserCTO> resultArrayList = null;
		try {
			resultArrayList = UserFollowerWAO.getFollowingUserList(uid, userName, 
					uidUserTypeId, friendshipTypeId, pageNo, count, 0, afterTime);
		} catch (WAOException wex) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " + " " + wex.getMessage(), wex);
			
			// Cannot carry out any action;
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}

		// Null if the WAO returned null or failed with a negative code; an empty list is whatever
		// the WAO returned.
		return resultArrayList;
	}


	/**
	 * Mirror of getLatestFollowingUserList: beforeTime goes in the before slot and after-time is
	 * fixed at 0. Unlike the older-list methods in UserStatusTOA, there is no guard on beforeTime
	 * <= 0 here.
	 */
	public static ArrayList<UserCTO> getOlderFollowingUserList(int uid, String userName,
			byte uidUserTypeId, byte friendshipTypeId, int pageNo, int count,
			long beforeTime) throws TOAException {
		ArrayList<UserCTO> resultArrayList = null;
		try
		{
			resultArrayList = UserFollowerWAO.getFollowingUserList(uid, userName, 
					uidUserTypeId, friendshipTypeId, pageNo, count, beforeTime, 0);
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
	 * Same pattern as the following list, with an extra followerTypeId that sits between
	 * uidUserTypeId and friendshipTypeId in the WAO call. Before-time is sent as 0 and afterTime
	 * is forwarded.
	 */
	public static ArrayList<UserCTO> getLatestUserFollowerList(int uid, String userName,
			byte uidUserTypeId, byte followerTypeId,  byte friendshipTypeId, int pageNo, int count,
			long afterTime) throws TOAException {
		ArrayList<UserCTO> resultArrayList = null;
		try
		{
			resultArrayList = UserFollowerWAO.getUserFollowerList(uid, userName, 
					uidUserTypeId, followerTypeId, friendshipTypeId, pageNo, count, 0, afterTime);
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
	 * Older counterpart of getLatestUserFollowerList: beforeTime is forwarded, after-time is 0,
	 * and beforeTime is not checked.
	 */
	public static ArrayList<UserCTO> getOlderUserFollowerList(int uid, String userName,
			byte uidUserTypeId, byte followerTypeId,  byte friendshipTypeId, int pageNo, int count,
			long beforeTime) throws TOAException {
		ArrayList<UserCTO> resultArrayList = null;
		try
		{
			resultArrayList = UserFollowerWAO.getUserFollowerList(uid, userName, 
					uidUserTypeId, followerTypeId, friendshipTypeId, pageNo, count, beforeTime, 0);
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
	 * Returns a UserCTO rather than a map. Per the local name it stands for the blocked user as
	 * the WAO reports it, and it is null after a negative-code failure.
	 */
	public static UserCTO createUserBlockship(int blockedUid,
			int groupId, byte blockedTypeId, String reason) throws TOAException {
		UserCTO userTO = null;
		try
		{
			// blockedTypeId and reason are passed as given; a null reason is not replaced here.
			userTO = UserFollowerWAO.createUserBlockship(blockedUid, groupId, blockedTypeId, reason);
		}
		catch(WAOException wex){
			// Cannot carry out any action;
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " +
					" " + wex.getMessage(), wex);
			
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		return userTO;
	}
	
	/**
	 * Undoes a block for the given uid and group. The same code mapping applies, and null comes
	 * back on a negative-code failure.
	 */
	public static UserCTO destroyUserBlockship(int blockedUid, int groupId) throws TOAException {
		UserCTO userTO = null;
		try
		{
			userTO = UserFollowerWAO.destroyUserBlockship(blockedUid, groupId);
		}
		catch(WAOException wex){
			// Cannot carry out any action;
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException: " +
					" " + wex.getMessage(), wex);
			
			if (4 == wex.getExceptionCode()) {
				throw new TOAException(4, wex.getMessage(), wex);
			} else if (wex.getExceptionCode() > -1) {
				throw new TOAException(wex.getExceptionCode(), wex.getAPIErrorCode(), wex.getMessage(), wex);
			}
		}
		
		return userTO;
	}
 }
