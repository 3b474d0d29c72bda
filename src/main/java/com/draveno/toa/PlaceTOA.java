package com.draveno.toa;

import android.content.Context;

import com.draveno.cto.PlaceCTO;
import com.draveno.cto.PlaceObjectsCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserCTO;
import com.draveno.cto.UserFollowPlaceNotificationMethodCTO;
import com.draveno.sao.LocationSAO;
import com.draveno.sao.SAOConstants;
import com.draveno.sao.SAOException;
import com.draveno.to.PlaceTO;
import com.draveno.util.DebugUtils;
import com.draveno.wao.PlaceWAO;
import com.draveno.wao.WAOException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static layer over LocationSAO and PlaceWAO that turns their checked exceptions into
 * TOAException. The two sources are handled differently. Every SAOException is rethrown. A
 * WAOException is rethrown only when its exception code is above DEFAULT_EXCEPTION_CODE (-1).
 * Otherwise it is logged and the method returns null, so callers must handle a null result as well
 * as the exception.
 */
public class PlaceTOA {
	private static final String TAG = "com.foobar.toa.PlaceTOA";

	/**
	 * get place list by location
	 * @param longitude
	 * @param latitude
	 * @return list of places
	 * @throws TOAException 
	 */
	public static List<PlaceTO> getPlaceList(double longitude, double latitude) throws TOAException {
		// set default params
		int numberOfResults = 10;
		// These defaults (10 results, SAOConstants.LOCALE_DEFAULT) are repeated in both name-based
		// overloads; keep all three in step.
		Locale locale = SAOConstants.LOCALE_DEFAULT;

		return getPlaceList(longitude, latitude, numberOfResults, locale);
	}
	
	/**
	 * get place list by location
	 * @param longitude
	 * @param latitude
	 * @param numberOfResults
	 * @param locale
	 * @return list of places
	 * @throws TOAException 
	 */
	public static List<PlaceTO> getPlaceList(double longitude, double latitude, int numberOfResults, Locale locale) throws TOAException {
		List<PlaceTO> placeTOList = null;
		try {
			placeTOList = LocationSAO.getPlaceList(longitude, latitude, numberOfResults, locale);
		} catch (SAOException e) {
			// Logging here keeps the original stack trace even if a caller catches and drops the
			// TOAException.
			DebugUtils.logError(TAG, "LocationSAO.getPlaceList got an SAOException:  " + e.getMessage(), e);
			// The two-argument constructor leaves the exception code at DEFAULT_EXCEPTION_CODE, so
			// SAO failures always reach callers with code -1 and API error code 0.
			throw new TOAException("getPlaceList got an SAOException: " + e.getMessage(), e);  
		}
		// The SAO result is returned as is; this layer adds no null or empty-list handling.
		return placeTOList;
	}
	
	/**
	 * get place list by name
	 * @param placeName
	 * @return place list
	 * @throws TOAException 
	 */
	public static List<PlaceTO> getPlaceList(String placeName) throws TOAException {
		// set default params
		int numberOfResults = 10;
		Locale locale = SAOConstants.LOCALE_DEFAULT;

		return getPlaceList(placeName, numberOfResults, locale);
	}

	/**
	 * get place list by name; the context is not used
	 * @param placeName
	 * @param context
	 * @return place list
	 * @throws TOAException 
	 */
	public static List<PlaceTO> getPlaceList(String placeName, final Context context) throws TOAException {
		// set default params
		int numberOfResults = 10;
		// Unlike the other default overloads, this one takes a context but never reads it.
		Locale locale = SAOConstants.LOCALE_DEFAULT;

		// This goes to the three-argument overload, which does not forward a context, not to the
		// four-argument one.
		return getPlaceList(placeName, numberOfResults, locale);
	}

	/**
	 * get place list by name
	 * @param placeName
	 * @param numberOfResults
	 * @param locale
	 * @return place list
	 * @throws TOAException 
	 */
	public static List<PlaceTO> getPlaceList(String placeName, int numberOfResults, Locale locale) throws TOAException {
		List<PlaceTO> placeTOList = null;
		try {
			placeTOList = LocationSAO.getPlaceList(placeName, numberOfResults, locale);
		} catch (SAOException e) {
			DebugUtils.logError(TAG, "PlaceTOA getPlaceList got an SAOException:  " + e.getMessage(), e);
			throw new TOAException("getPlaceList got an SAOException: " + e.getMessage(), e);  
		}
		return placeTOList;
	}

	/**
	 * get place list by name
	 * @param placeName
	 * @param numberOfResults
	 * @param context
	 * @param locale
	 * @return place list
	 * @throws TOAException 
	 */
	public static List<PlaceTO> getPlaceList(String placeName, int numberOfResults, Context context, Locale locale) throws TOAException {
		List<PlaceTO> placeTOList = null;
		try {
			// This is the only overload that passes a Context down to LocationSAO.
			placeTOList = LocationSAO.getPlaceList(placeName, numberOfResults, context, locale);
		} catch (SAOException e) {
			DebugUtils.logError(TAG, "PlaceTOA getPlaceList got an SAOException:  " + e.getMessage(), e);
			throw new TOAException("getPlaceList got an SAOException: " + e.getMessage(), e);  
		}
		return placeTOList;
	}

	/**
	 * get place object by PUID
	 * @param puid
	 * @return place objects, or null on a non-fatal error
	 * @throws TOAException
	 */
	public static PlaceObjectsCTO getPlace(String puid) throws TOAException {
		PlaceObjectsCTO placeObjectsCTO = null;
		try {
			// Code 4 is tested first and rethrown through the three-argument constructor, so its
			// API error code is not carried over and reads as 0. Other codes of 0 and above keep
			// both codes. Codes of -1 and below are swallowed, and null is returned. The list,
			// follow and city methods below repeat this mapping.
			placeObjectsCTO = PlaceWAO.getPlace(puid);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return placeObjectsCTO;
	}
	
	/**
	 * get latest place stream list
	 * @param placeTO 
	 * @param radiusTypeId
	 * @param streamTypeId
	 * @param rankTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param currentAfterTime
	 * @param afterTime
	 * @return stream list
	 * @throws TOAException
	 */
	public static ArrayList<StreamCTO> getLatestPlaceStreamTimeList(
			PlaceTO placeTO, 
			byte radiusTypeId, 
			byte streamTypeId, 
			byte rankTypeId, 
			int pageNo,
			int pageSize,
			long currentAfterTime,
			long afterTime
	        ) throws TOAException{
		ArrayList<StreamCTO> streamTOList = null;
		try {
			// The latest and older stream methods call the same PlaceWAO method. Arguments seven
			// to ten alternate current-before, current-after, before and after. This call zeroes
			// both before slots, so only the after window is sent.
			streamTOList = PlaceWAO.getPlaceStreamTimeList(
					placeTO, 
					radiusTypeId, 
					streamTypeId, 
					rankTypeId, 
					pageNo,
					pageSize, 
					0L, 
					currentAfterTime, 
					0L, 
					afterTime);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return streamTOList;
	}
	
	/**
	 * get older place stream list
	 * @param placeTO
	 * @param radiusTypeId
	 * @param streamTypeId
	 * @param rankTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param currentBeforeTime
	 * @param beforeTime
	 * @return stream list
	 * @throws TOAException 
	 */
	public static ArrayList<StreamCTO> getOlderPlaceStreamTimeList(
			PlaceTO placeTO, 
			byte radiusTypeId, 
			byte streamTypeId, 
			byte rankTypeId, 
			int pageNo, 
			int pageSize, 
			long currentBeforeTime, 
			long beforeTime) throws TOAException {
		ArrayList<StreamCTO> streamTOList = null;
		try {
			// This is the mirror of the latest call: both after slots are zeroed, so only the
			// before window is sent.
			streamTOList = PlaceWAO.getPlaceStreamTimeList(
					placeTO, 
					radiusTypeId, 
					streamTypeId, 
					rankTypeId, 
					pageNo, 
					pageSize, 
					currentBeforeTime, 
					0L, 
					beforeTime, 
					0L);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return streamTOList;
	}
	
	
	/**
	 * get latest place check-in user list
	 * @param placeTO
	 * @param radiusTypeId
	 * @param checkinUserTypeId
	 * @param rankTypeId
	 * @param isContainingMayor
	 * @param checkinFriendTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param afterTime
	 * @param currentAfterCount
	 * @param afterCount
	 * @return user list, or null if placeTO is null
	 * @throws TOAException 
	 */
	public static ArrayList<UserCTO> getLatestPlaceCheckinUserList(
			PlaceTO placeTO, 
			byte radiusTypeId, 
			byte checkinUserTypeId,
			byte rankTypeId,
			boolean isContainingMayor,
			byte checkinFriendTypeId,
			int pageNo,
			int pageSize,
			long afterTime,
			int currentAfterCount,
			int afterCount
		) throws TOAException {
		ArrayList<UserCTO> userTOList = null;
		try {
			// A null placeTO skips the request and returns null rather than reaching PlaceWAO.
			if(null != placeTO){
				// Times and counts are passed separately. The before-time slot is zeroed here,
				// while the two after counts are passed alongside afterTime.
				userTOList = PlaceWAO.getPlaceCheckinUserList(
						placeTO, 
						radiusTypeId, 
						checkinUserTypeId, 
						rankTypeId, 
						isContainingMayor, 
						checkinFriendTypeId, 
						pageNo, 
						pageSize, 
						0L, 
						afterTime, 
						currentAfterCount, 
						afterCount);
			}
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return userTOList;
	}

	
	/**
	 * get older place check-in user list
	 * @param placeTO
	 * @param radiusTypeId
	 * @param checkinUserTypeId
	 * @param rankTypeId
	 * @param isContainingMayor
	 * @param checkinFriendTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param beforeTime
	 * @param currentBeforeCount
	 * @param beforeCount
	 * @return user list, or null if beforeTime is not positive or placeTO is null
	 * @throws TOAException 
	 */
	public static ArrayList<UserCTO> getOlderPlaceCheckinUserList(
			PlaceTO placeTO,
			byte radiusTypeId, 
			byte checkinUserTypeId,
			byte rankTypeId,
			boolean isContainingMayor,
			byte checkinFriendTypeId,
			int pageNo,
			int pageSize,
			long beforeTime,
			int currentBeforeCount,
			int beforeCount) throws TOAException {
		ArrayList<UserCTO> userTOList = null;
		try {
			// Zero and negative beforeTime values are rejected along with a null placeTO, so an
			// older page is only requested with a positive bound.
			if(0 < beforeTime && null != placeTO){
				// The after-time slot is zeroed, and the two counts now carry the before-side
				// values.
				userTOList = PlaceWAO.getPlaceCheckinUserList(
						placeTO, 
						radiusTypeId, 
						checkinUserTypeId, 
						rankTypeId, 
						isContainingMayor, 
						checkinFriendTypeId, 
						pageNo, 
						pageSize, 
						beforeTime, 
						0L, 
						currentBeforeCount, 
						beforeCount);
			}
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return userTOList;
	}
	
	/**
	 * get latest place follower list
	 * @param placeTO
	 * @param rankTypeId
	 * @param userTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param afterTime
	 * @return user list, or null if placeTO is null
	 * @throws TOAException 
	 */
	public static ArrayList<UserCTO> getLatestPlaceFollowerList(
		PlaceTO placeTO,
		byte rankTypeId,
		byte userTypeId,
		int pageNo,
		int pageSize,
		long afterTime
	) throws TOAException {
		ArrayList<UserCTO> userTOList = null;
		try {
			// A null placeTO returns null without a request.
			if(null != placeTO){
				// The before-time is zeroed, so only afterTime bounds the page.
				userTOList = PlaceWAO.getPlaceFollowerList(
						placeTO, 
						rankTypeId, 
						userTypeId, 
						pageNo, 
						pageSize, 
						0L,
						afterTime);
			}
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return userTOList;
	}
		
	/**
	 * get older place follower list
	 * @param placeTO
	 * @param rankTypeId
	 * @param userTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param beforeTime
	 * @return user list, or null if beforeTime is not positive or placeTO is null
	 * @throws TOAException 
	 */
	public static ArrayList<UserCTO> getOlderPlaceFollowerList(PlaceTO placeTO,
			byte rankTypeId, byte userTypeId, int pageNo, int pageSize, long beforeTime) throws TOAException {
		ArrayList<UserCTO> userTOList = null;
		try {
			// A non-positive beforeTime or a null placeTO returns null without a request.
			if(0 < beforeTime && null != placeTO){
				// The after-time is zeroed, mirroring the latest follower call.
				userTOList = PlaceWAO.getPlaceFollowerList(
						placeTO, 
						rankTypeId, 
						userTypeId, 
						pageNo, 
						pageSize, 
						beforeTime,
						0L);
			}
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return userTOList;
	}
	
	/**
	 * get latest check-in place list
	 * @param guid
	 * @param userScreenName
	 * @param rankTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param afterTime
	 * @return place list
	 * @throws TOAException 
	 */
	public static ArrayList<PlaceCTO> getLatestCheckinPlaceList(
		int guid,
		String userScreenName,
		byte rankTypeId,
		int pageNo,
		int pageSize,
		long afterTime
	) throws TOAException {
		ArrayList<PlaceCTO> placeTOList = null;
		try {
			// Neither guid nor userScreenName is checked here; both go to PlaceWAO unchanged.
			placeTOList = PlaceWAO.getCheckinPlaceList(guid, userScreenName, rankTypeId, pageNo, pageSize, 0L, afterTime);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return placeTOList;
	}
		
	/**
	 * get older check-in place list
	 * @param guid
	 * @param userScreenName
	 * @param rankTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param beforeTime
	 * @return place list, or null if beforeTime is not positive
	 * @throws TOAException 
	 */
	public static ArrayList<PlaceCTO> getOlderCheckinPlaceList(int guid, String userScreenName,
			byte rankTypeId, int pageNo, int pageSize, long beforeTime) throws TOAException {
		ArrayList<PlaceCTO> placeTOList = null;
		try {
			// This return sits inside the try, so a non-positive beforeTime yields null without
			// any request or exception.
			if(0 >= beforeTime) return placeTOList;
			// The after-time is zeroed, the reverse of the latest check-in call.
			placeTOList = PlaceWAO.getCheckinPlaceList(guid, userScreenName, rankTypeId, pageNo, pageSize, beforeTime, 0L);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return placeTOList;
	}

	/**
	 * get latest following place list
	 * @param guid
	 * @param userScreenName
	 * @param rankTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param afterTime
	 * @return place list
	 * @throws TOAException 
	 */
	public static ArrayList<PlaceCTO> getLatestFollowingPlaceList(
		int guid,
		String userScreenName,
		byte rankTypeId,
		int pageNo,
		int pageSize,
		long afterTime
	) throws TOAException {
		ArrayList<PlaceCTO> placeTOList = null;
		try {
			// The before-time is zeroed. The argument layout matches getCheckinPlaceList.
			placeTOList = PlaceWAO.getFollowingPlaceList(guid, userScreenName, rankTypeId, pageNo, pageSize, 0L, afterTime);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return placeTOList;
	}
		
	/**
	 * get older following place list
	 * @param guid
	 * @param userScreenName
	 * @param rankTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param beforeTime
	 * @return place list, or null if beforeTime is not positive
	 * @throws TOAException 
	 */
	public static ArrayList<PlaceCTO> getOlderFollowingPlaceList(int guid, String userScreenName,
			byte rankTypeId, int pageNo, int pageSize, long beforeTime) throws TOAException {
		ArrayList<PlaceCTO> placeTOList = null;
		try {
			// A non-positive beforeTime returns null before any request is made.
			if(0 >= beforeTime) return placeTOList;
			placeTOList = PlaceWAO.getFollowingPlaceList(guid, userScreenName, rankTypeId, pageNo, pageSize, beforeTime, 0L);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return placeTOList;
	}

	/**
	 * get latest nearby place list
	 * @param placeTO
	 * @param placeCategoryTypeId
	 * @param radiusTypeId
	 * @param rankTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param afterTime
	 * @param offset paging cursor
	 * @param referenceNo paging cursor
	 * @return place list
	 * @throws TOAException 
	 */
	public static ArrayList<PlaceCTO> getLatestNearbyPlaceList(
		PlaceTO placeTO,
		byte placeCategoryTypeId,
		byte radiusTypeId,
		byte rankTypeId,
		int pageNo,
		int pageSize,
		long afterTime,
		String offset,
		String referenceNo 
	) throws TOAException {
		ArrayList<PlaceCTO> placeTOList = null;
		try {
			// offset and referenceNo are forwarded unchanged in both nearby variants; no null
			// check is made here.
			placeTOList = PlaceWAO.getNearbyPlaceList(placeTO, placeCategoryTypeId, radiusTypeId, rankTypeId, pageNo, pageSize, 0L, afterTime, offset, referenceNo);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return placeTOList;
	}
		
	/**
	 * get older nearby place list
	 * @param placeTO
	 * @param placeCategoryTypeId
	 * @param radiusTypeId
	 * @param rankTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param beforeTime
	 * @param offset paging cursor
	 * @param referenceNo paging cursor
	 * @return place list, or null if beforeTime is negative
	 * @throws TOAException 
	 */
	public static ArrayList<PlaceCTO> getOlderNearbyPlaceList(
			PlaceTO placeTO,
			byte placeCategoryTypeId,
			byte radiusTypeId,
			byte rankTypeId, 
			int pageNo, 
			int pageSize, 
			long beforeTime,
			String offset,
			String referenceNo 
	) throws TOAException {
		ArrayList<PlaceCTO> placeTOList = null;
		try {
			// Only a negative beforeTime is rejected. Zero passes through to PlaceWAO, unlike the
			// other older-list methods, which also reject zero.
			if(0 > beforeTime) return placeTOList;
			// The after-time is zeroed, mirroring the latest nearby call.
			placeTOList = PlaceWAO.getNearbyPlaceList(placeTO, placeCategoryTypeId, radiusTypeId, rankTypeId, pageNo, pageSize, beforeTime, 0L, offset, referenceNo);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return placeTOList;
	}
	
	
	/**
	 * create place follow ship
	 * @param ufpnmto
	 * @return result value map
	 * @throws TOAException 
	 */
	public static HashMap<String, Object> createPlaceFollowship(UserFollowPlaceNotificationMethodCTO ufpnmto) throws TOAException {
		HashMap<String, Object> resultValueMap = null;
		try {
			// A null map can come from a swallowed failure with code -1 or below, so null does not
			// mean the followship was created.
			resultValueMap = PlaceWAO.createPlaceFollowship(ufpnmto);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return resultValueMap;
	}

	/**
	 * destroy place follow ship
	 * @param puid
	 * @return result value map
	 * @throws TOAException 
	 */
	public static HashMap<String, Object> destroyPlaceFollowship(String puid) throws TOAException {
		HashMap<String, Object> resultValueMap = null;
		try {
			// The puid goes to PlaceWAO unchecked. A null map here has the same meaning as in
			// createPlaceFollowship.
			resultValueMap = PlaceWAO.destroyPlaceFollowship(puid);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return resultValueMap;
	}
	

	/**
	 * get latest mayoring place list
	 * @param guid
	 * @param userScreenName
	 * @param rankTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param offset after cursor
	 * @return place list, or null if guid is negative
	 * @throws TOAException 
	 */
	public static ArrayList<PlaceCTO> getLatestMayoringPlaceList(
		int guid,
		String userScreenName,
		byte rankTypeId,
		int pageNo,
		int pageSize,
		String offset
	) throws TOAException {
		ArrayList<PlaceCTO> placeTOList = null;
		try {
			// Only a negative guid is rejected; zero is accepted and sent.
			if(0 > guid ) return placeTOList;
			// The two trailing String cursors are mutually exclusive. The latest call sends null
			// then offset, and the older call sends cursor then null.
			placeTOList = PlaceWAO.getMayoringPlaceList(guid, userScreenName, rankTypeId, pageNo, pageSize, null, offset);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestMayoringPlaceList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return placeTOList;
	}
	

	/**
	 * get older mayoring place list
	 * @param guid
	 * @param userScreenName
	 * @param rankTypeId
	 * @param pageNo
	 * @param pageSize
	 * @param cursor before cursor
	 * @return place list, or null if guid is negative
	 * @throws TOAException 
	 */
	public static ArrayList<PlaceCTO> getOlderMayoringPlaceList(
		int guid,
		String userScreenName,
		byte rankTypeId,
		int pageNo,
		int pageSize,
		String cursor
	) throws TOAException {
		ArrayList<PlaceCTO> placeTOList = null;
		try {
			if(0 > guid ) return placeTOList;
			// The cursor fills the first of the two String slots, and the second is null.
			placeTOList = PlaceWAO.getMayoringPlaceList(guid, userScreenName, rankTypeId, pageNo, pageSize, cursor, null);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getLatestMayoringPlaceList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return placeTOList;
	}
	
	
	/**
	 * get famous city list
	 * @param countryCode
	 * @return city list
	 * @throws TOAException
	 */
	public static ArrayList<PlaceCTO> getFamousCityList(String countryCode) throws TOAException {
		ArrayList<PlaceCTO> placeCTOList = null;
		try {
			// countryCode goes to PlaceWAO unchecked, and a swallowed failure returns null.
			placeCTOList = PlaceWAO.getFamousCityList(countryCode);
		} catch (WAOException e) {
			DebugUtils.logError(TAG, "getFamousCityList got an WAOException:  " + e.getMessage(), e);
			if(4 == e.getExceptionCode()){
				// throw an exception commonly handled
				throw new TOAException(4, e.getMessage(), e);
			} else if(e.getExceptionCode() > TOAException.DEFAULT_EXCEPTION_CODE){
				throw new TOAException(e.getExceptionCode(), e.getAPIErrorCode(), e.getMessage(), e);
			}
		}
		return placeCTOList;
	}
}
