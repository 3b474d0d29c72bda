/*
 * Each public method checks its arguments, builds a parameter map with the private put helpers,
 * sends it through executeRequest on the authenticated HttpHelper and passes the body to one parse
 * method. parseFollowship handles follow and unfollow, parseUserList the two lists, and parseUser
 * block and unblock. The class is static and keeps no state, so calls are independent and can run
 * in any order. A null from executeRequest or an empty body passes through the parse step as a
 * null result.
 */
package com.draveno.wao;

import com.draveno.cto.UserCTO;
import com.draveno.cto.UserFollowUserNotificationMethodCTO;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.ErrorTO;
import com.draveno.to.FollowingUserTO;
import com.draveno.to.NotificationMethodTO;
import com.draveno.to.RewardTO;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static gateway to the user follow and block endpoints, built like the place follow calls of
 * PlaceWAO. Bad arguments and empty replies yield null without an exception. Service locator,
 * HTTP and parse failures leave as WAOException: code 4 for network problems, 400 with the API
 * error code of the ErrorTO body, other HTTP codes as they are, and -1 for the rest.
 */
public class UserFollowerWAO {

	private static final String TAG = "com.foobar.wao.UserFollowerWAO";

	/**
	 * Follow, unfollow, block and unblock go out as POST; the two list endpoints go out as GET.
	 */
	private static final String API_REST_USER_FOLLOW_USER_URL_JSON = "https://api.feedservice.example/v1/user/follow.json";

	private static final String API_REST_USER_UNFOLLOW_USER_URL_JSON = "https://api.feedservice.example/v1/user/unfollow.json";

	private static final String API_REST_USER_FOLLOWING_USERS_URL_JSON = "https://api.feedservice.example/v1/user/following_users.json";

	private static final String API_REST_USER_FOLLOWERS_URL_JSON = "https://api.feedservice.example/v1/user/followers.json";

	private static final String API_REST_USER_BLOCK_USER_URL_JSON = "https://api.feedservice.example/v1/user/block.json";

	private static final String API_REST_USER_UNBLOCK_USER_URL_JSON = "https://api.feedservice.example/v1/user/unblock.json";

	/**
	 * Follows the user given by the followed uid of the FollowingUserTO and/or followedUserName.
	 * Only non-default notification flags are sent (web and email default to 1, IM and SMS to 0).
	 * 
	 * @return the followed user under "InfoDic_Key_WAO_USER_CTO" plus the reward entries
	 */
	public static HashMap<String,Object> createUserFollowship(UserFollowUserNotificationMethodCTO userFollowUserNotificationMethodCTO, String followedUserName) throws WAOException {
		// A missing CTO or FollowingUserTO returns null before any request is made.
		if (userFollowUserNotificationMethodCTO == null) return null;

		FollowingUserTO followingUserTO = userFollowUserNotificationMethodCTO.getFollowingUserTO();

		if (followingUserTO == null) return null;

		HashMap<String,String> paramsMap = new HashMap<String, String>();

		// Only the follow request carries source; unfollow does not send it.
		paramsMap.put("source", "android");

		// Neither a uid nor a user name: nobody to follow.
		if (!putUser(paramsMap, followingUserTO.getFollowedUid(), followedUserName)) return null;

		// A list id of 0 or below sends no list_id.
		if (followingUserTO.getListId() > 0)
			paramsMap.put("list_id", String.valueOf(followingUserTO.getListId()));

		// Each group uses its own key prefix. Web 0 and IM 1 in the status group send status_web=0
		// and status_im=1 and nothing else for that group. The prefix "chckin" is used as written.
		putNotificationMethod(paramsMap, "status", userFollowUserNotificationMethodCTO.getUserStatusNotificationMethodTO());
		putNotificationMethod(paramsMap, "photo", userFollowUserNotificationMethodCTO.getPhotoStatusNotificationMethodTO());
		putNotificationMethod(paramsMap, "chckin", userFollowUserNotificationMethodCTO.getCheckinActivityNotificationMethodTO());

		// A null from executeRequest (a 400 without an error object) or an empty body makes
		// parseFollowship return null.
		return parseFollowship(executeRequest(API_REST_USER_FOLLOW_USER_URL_JSON, HttpHelper.METHOD_POST, paramsMap));
	}

	/**
	 * Unfollows the user given by followedUid and/or followedUserName. Returns the same map shape
	 * as createUserFollowship.
	 */
	public static HashMap<String,Object> destroyUserFollowship(int followedUid, String followedUserName) throws WAOException {
		HashMap<String,String> paramsMap = new HashMap<String, String>();

		// Unlike follow, no source, list or notification values are sent.
		if (!putUser(paramsMap, followedUid, followedUserName)) return null;

		return parseFollowship(executeRequest(API_REST_USER_UNFOLLOW_USER_URL_JSON, HttpHelper.METHOD_POST, paramsMap));
	}

	/**
	 * The users that the given user (uid and/or userName; neither means the authenticated user)
	 * follows.
	 */
	public static ArrayList<UserCTO> getFollowingUserList(int uid, String userName, byte uidUserTypeId, byte friendshipTypeId, int pageNo, int count, long beforeTime, long afterTime) throws WAOException {
		HashMap<String,String> paramsMap = getUserListParams(uid, userName, uidUserTypeId, friendshipTypeId, pageNo, count, beforeTime, afterTime);

		// Null here means no request was sent, because getUserListParams rejected the page or the
		// time range.
		if (paramsMap == null) return null;

		return parseUserList(executeRequest(API_REST_USER_FOLLOWING_USERS_URL_JSON, HttpHelper.METHOD_GET, paramsMap));
	}

	/**
	 * The followers of the given user. A followerTypeId of 0 or below is not sent.
	 */
	public static ArrayList<UserCTO> getUserFollowerList(int uid, String userName, byte uidUserTypeId, byte followerTypeId, byte friendshipTypeId, int pageNo, int count, long beforeTime, long afterTime) throws WAOException {
		HashMap<String,String> paramsMap = getUserListParams(uid, userName, uidUserTypeId, friendshipTypeId, pageNo, count, beforeTime, afterTime);

		if (paramsMap == null) return null;

		// Added after the shared parameters; the following list has no such filter.
		if (followerTypeId > 0)
			paramsMap.put("follower_type", WAOUtils.getUserType(followerTypeId));

		return parseUserList(executeRequest(API_REST_USER_FOLLOWERS_URL_JSON, HttpHelper.METHOD_GET, paramsMap));
	}

	/**
	 * Blocks the user blockedUid. A groupId or blockedTypeId of 0 or below and an empty reason are
	 * not sent.
	 */
	public static UserCTO createUserBlockship(int blockedUid, int groupId, byte blockedTypeId, String reason) throws WAOException {
		// Blocking goes by uid only; there is no user name alternative as there is for follow.
		if (blockedUid <= 0) return null;

		HashMap<String,String> paramsMap = new HashMap<String, String>();

		paramsMap.put("uid", String.valueOf(blockedUid));

		if (groupId > 0)
			paramsMap.put("group_id", String.valueOf(groupId));

		if (blockedTypeId > 0)
			paramsMap.put("block_type", WAOUtils.getBlockType(blockedTypeId));

		if (!StringUtils.isNullOrEmpty(reason))
			paramsMap.put("reason", reason);

		return parseUser(executeRequest(API_REST_USER_BLOCK_USER_URL_JSON, HttpHelper.METHOD_POST, paramsMap));
	}

	/**
	 * Unblocks blockedUid, optionally within groupId. A uid of 0 or below returns null without a
	 * request, and the reply is parsed as for a block.
	 */
	public static UserCTO destroyUserBlockship(int blockedUid, int groupId) throws WAOException {
		if (blockedUid <= 0) return null;

		HashMap<String,String> paramsMap = new HashMap<String, String>();

		paramsMap.put("uid", String.valueOf(blockedUid));

		if (groupId > 0)
			paramsMap.put("group_id", String.valueOf(groupId));

		return parseUser(executeRequest(API_REST_USER_UNBLOCK_USER_URL_JSON, HttpHelper.METHOD_POST, paramsMap));
	}

	/**
	 * Puts uid (when above 0) and username (when non-empty). False when neither is given.
	 */
	private static boolean putUser(HashMap<String,String> paramsMap, int uid, String userName) {
		// When both are given, both keys are sent together.
		if (uid > 0)
			paramsMap.put("uid", String.valueOf(uid));

		if (!StringUtils.isNullOrEmpty(userName))
			paramsMap.put("username", userName);

		// Uid 0 and "" put nothing and return false; uid 0 and "abc" put only username and return
		// true.
		return uid > 0 || !StringUtils.isNullOrEmpty(userName);
	}

	/**
	 * Puts prefix_web, prefix_email, prefix_im and prefix_sms, each only when it differs from its
	 * default (web and email 1, IM and SMS 0).
	 */
	private static void putNotificationMethod(HashMap<String,String> paramsMap, String prefix, NotificationMethodTO notificationMethodTO) {
		// A null group sends none of its four keys, leaving all of them at their defaults.
		if (notificationMethodTO == null) return;

		if (notificationMethodTO.getWebNotification() != 1)
			paramsMap.put(prefix + "_web", String.valueOf(notificationMethodTO.getWebNotification()));

		if (notificationMethodTO.getEmailNotification() != 1)
			paramsMap.put(prefix + "_email", String.valueOf(notificationMethodTO.getEmailNotification()));

		if (notificationMethodTO.getImNotificaiton() != 0)
			paramsMap.put(prefix + "_im", String.valueOf(notificationMethodTO.getImNotificaiton()));

		if (notificationMethodTO.getSmsNotificaiton() != 0)
			paramsMap.put(prefix + "_sms", String.valueOf(notificationMethodTO.getSmsNotificaiton()));
	}

	/**
	 * The parameters shared by both user lists, or null when the page lies past the first 200
	 * users or the time range is empty.
	 */
	private static HashMap<String,String> getUserListParams(int uid, String userName, byte uidUserTypeId, byte friendshipTypeId, int pageNo, int count, long beforeTime, long afterTime) {
		// Caps how far paging may reach.
		int maxUserObjectReturnSize = 200;

		// Uses count as passed, before the clamp below. Page 11 with count 20 gives 200 and
		// passes; page 12 gives 220 and returns null. Page 0 gives a negative product and passes.
		if ((pageNo - 1) * count > maxUserObjectReturnSize) return null;

		//时间范围无效
		if (beforeTime > 0 && beforeTime <= afterTime) return null;

		HashMap<String,String> paramsMap = new HashMap<String, String>();

		// The false result is ignored: with neither uid nor name, the list is for the
		// authenticated user.
		putUser(paramsMap, uid, userName);

		if (uidUserTypeId > 0)
			paramsMap.put("user_type", WAOUtils.getUserType(uidUserTypeId));

		if (friendshipTypeId > 0)
			paramsMap.put("friendship", WAOUtils.getFriendshipType(friendshipTypeId));

		// A page of 0 or below sends no page parameter.
		if (pageNo > 0)
			paramsMap.put("page", String.valueOf(pageNo));

		// Values outside 1 to 20, such as 0 or 50, are sent as 20, so count is always present.
		if (count > 0 && count <= 20)
			paramsMap.put("count", String.valueOf(count));
		else
			paramsMap.put("count", String.valueOf(20));

		// Each bound is sent on its own when positive; when both are sent, before_time is greater
		// than after_time, as the earlier check ensures.
		if (beforeTime > 0)
			paramsMap.put("before_time", String.valueOf(beforeTime));

		if (afterTime > 0)
			paramsMap.put("after_time", String.valueOf(afterTime));

		return paramsMap;
	}

	/**
	 * Sends the request on the authenticated helper. A 400 whose body is no error object returns
	 * null; every other failure leaves as WAOException.
	 */
	private static String executeRequest(String url, int method, HashMap<String,String> paramsMap) throws WAOException {
		try {
			// Every call of this class goes through the authenticated helper.
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");

			// Returns the raw body; an empty string is left for the parse methods to turn into
			// null.
			return httpHelper.executeRequest(url, method, paramsMap);
		} catch (ServiceLocatorException serviceLocatorException) {
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(), serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		} catch (HttpHelper.HttpException httpException) {
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(), httpException);

			// Code 4 and every code other than 400 leave at once; only a 400 goes on to read an
			// error body.
			if (4 == httpException.getExceptionCode()) {
				throw new WAOException(4, "Network Connection Problem", httpException);
			} else if (400 != httpException.getExceptionCode()) {
				throw new WAOException(httpException.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(), httpException);
			}

			ErrorTO errorTO = null;

			// For a 400, the error body is read from the exception message.
			String errorJsonStr = httpException.getMessage();

			try {
				if (errorJsonStr != null && errorJsonStr.length() > 0) {
					// A message that is not JSON throws JSONException and becomes a parse-error
					// WAOException.
					errorTO = ErrorTO.create(new JSONObject(errorJsonStr));
				}
			} catch (JSONException jsonException) {
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(), httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(), jsonException);
			}

			// An empty message, or a body from which no ErrorTO results, returns null instead of
			// throwing.
			if (errorTO == null) return null;

			// Carries the API's own error code and message from the body, with the HTTP exception
			// as cause.
			throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(), httpException);
		} catch (Exception exception) {
			// A WAOException thrown in the catch blocks above is not caught here; an exception
			// leaving one catch clause is not handled by the others of the same try, so it reaches
			// the caller unwrapped.
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(), exception);
			throw new WAOException("Got an Exception:" + exception.getCause(), exception);
		}
	}

	private static HashMap<String,Object> parseFollowship(String json) throws WAOException {
		if (StringUtils.isNullOrEmpty(json)) return null;

		try {
			JSONObject jsonObject = new JSONObject(json);

			HashMap<String,Object> result = new HashMap<String,Object>();

			// User fields are read from the top-level object of the reply; when no UserCTO
			// results, the key is left out.
			UserCTO userCTO = UserCTO.create(jsonObject);

			if (userCTO != null)
				result.put("InfoDic_Key_WAO_USER_CTO", userCTO);

			// Reward entries go into the same map, so the result can hold rewards without a user,
			// or be empty, but is never null here.
			RewardTO.getRewardHashMapFromJson(jsonObject, result);

			return result;
		} catch (JSONException jsonException) {
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(), jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(), jsonException);
		} catch (Exception exception) {
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(), exception);
			throw new WAOException("Got an Exception:" + exception.getCause(), exception);
		}
	}

	private static ArrayList<UserCTO> parseUserList(String json) throws WAOException {
		if (StringUtils.isNullOrEmpty(json)) return null;

		try {
			// The reply must be a top-level JSON array.
			JSONArray usersJson = new JSONArray(json);

			ArrayList<UserCTO> result = new ArrayList<UserCTO>();

			for (int i = 0; i < usersJson.length(); i++) {
				// getJSONObject throws on a non-object element, so one bad element fails the whole
				// list as a WAOException; null CTOs are skipped.
				UserCTO userCTO = UserCTO.create(usersJson.getJSONObject(i));
				if (userCTO != null) result.add(userCTO);
			}

			return result;
		} catch (JSONException jsonException) {
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(), jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(), jsonException);
		} catch (Exception exception) {
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(), exception);
			throw new WAOException("Got an Exception:" + exception.getCause(), exception);
		}
	}

	private static UserCTO parseUser(String json) throws WAOException {
		if (StringUtils.isNullOrEmpty(json)) return null;

		// Used by block and unblock, whose reply is a single user object.
		try {
			return UserCTO.create(new JSONObject(json));
		} catch (JSONException jsonException) {
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(), jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(), jsonException);
		} catch (Exception exception) {
			// Runtime failures inside UserCTO.create are wrapped as WAOException as well.
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(), exception);
			throw new WAOException("Got an Exception:" + exception.getCause(), exception);
		}
	}
}
