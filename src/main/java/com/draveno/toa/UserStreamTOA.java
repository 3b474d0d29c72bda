/*
 * Fetches user streams by delegating each request to UserStreamWAO and converting any WAOException
 * into a TOAException. Every method follows the same pattern: an optional argument check that
 * returns null without a remote call, one WAO call, then error translation. Each Latest/Older pair
 * shares one WAO method and differs only in which time bound it passes; the other bound is sent as
 * 0L. An exception with a code below zero is only logged, so the method falls through and returns
 * null, the same result as a failed guard. Callers must treat null as "nothing fetched".
 */
package com.draveno.toa;

import com.draveno.cto.StreamCTO;
import com.draveno.util.DateUtils;
import com.draveno.util.DebugUtils;
import com.draveno.wao.UserStreamWAO;
import com.draveno.wao.WAOException;

import java.util.ArrayList;

public class UserStreamTOA {

    private static final String TAG = "com.foobar.toa.UserStreamTOA";

    /**
     * Loads one stream by ID and type. On failure, code 4 is rethrown with only the message, any
     * other non-negative code also carries the API error code, and a negative code leaves cto null
     * as the return value.
     */
    public static StreamCTO getStream(long streamID, byte streamTypeID) throws TOAException {
        StreamCTO cto = null;

        try {
            cto = UserStreamWAO.getStream(streamID, streamTypeID);
        }
        catch (WAOException ex) {
            DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + ex.getMessage(), ex);
            if (4 == ex.getExceptionCode()) {
                throw new TOAException(4, ex.getMessage(), ex);
            }
            // re-throw any other toa exception
            else if (ex.getExceptionCode() > -1) {
                throw new TOAException(ex.getExceptionCode(), ex.getAPIErrorCode(), ex.getMessage(), ex);
            }
        }
        return cto;
    }

    /**
     * Fetches the page of home-follow entries newer than sinceTime. The WAO method takes the
     * before bound first and the since bound second, so 0L in the first slot leaves the upper end
     * open.
     */
    public static ArrayList<StreamCTO> getLatestUserHomeFollowStreamTimeList(int pageNo, int count, long sinceTime, byte streamTypeID)
            throws TOAException {
        ArrayList<StreamCTO> cto = null;

        // A sinceTime ahead of the device clock can have no newer entries, so null is returned
        // without a request. For example, sinceTime = now + 5000 ms skips the call.
        if (sinceTime > DateUtils.getCurrentTimeMills()) {
            return cto;
        }

        try {
            cto = UserStreamWAO.getUserHomeFollowStreamTimeList(pageNo, count, 0L, sinceTime, streamTypeID);
        }
        catch (WAOException ex) {
            DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + ex.getMessage(), ex);
            if (4 == ex.getExceptionCode()) {
                throw new TOAException(4, ex.getMessage(), ex);
            }
            // re-throw any other toa exception
            else if (ex.getExceptionCode() > -1) {
                throw new TOAException(ex.getExceptionCode(), ex.getAPIErrorCode(), ex.getMessage(), ex);
            }
        }
        return cto;
    }

    /**
     * Fetches the page of home-follow entries older than beforeTime, passing 0L as the since bound
     * so the lower end stays open.
     */
    public static ArrayList<StreamCTO> getOlderUserHomeFollowStreamTimeList(int pageNo, int count, long beforeTime, byte streamTypeID)
            throws TOAException {
        ArrayList<StreamCTO> cto = null;

        // With beforeTime zero or negative, no request is made and null is returned, the same
        // result the caller sees for a swallowed negative-code error.
        if (beforeTime <= 0) {
            return cto;
        }

        try {
            cto = UserStreamWAO.getUserHomeFollowStreamTimeList(pageNo, count, beforeTime, 0L, streamTypeID);
        }
        catch (WAOException ex) {
            DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + ex.getMessage(), ex);
            if (4 == ex.getExceptionCode()) {
                throw new TOAException(4, ex.getMessage(), ex);
            }
            // re-throw any other toa exception
            else if (ex.getExceptionCode() > -1) {
                throw new TOAException(ex.getExceptionCode(), ex.getAPIErrorCode(), ex.getMessage(), ex);
            }
        }
        return cto;
    }

    /**
     * Fetches public stream entries newer than sinceTime for the given user type, stream type and
     * language. Unlike the home-follow variant, sinceTime is not checked against the clock, so a
     * future or zero value reaches the WAO unchanged.
     */
    public static ArrayList<StreamCTO> getLatestUserPublicStreamTimeList(byte publicUserTypeID, byte streamTypeID, String languageCode,
            int pageNo, int count, long sinceTime) throws TOAException {
        ArrayList<StreamCTO> cto = null;

        try {
            cto = UserStreamWAO.getUserPublicStreamTimeList(publicUserTypeID, streamTypeID, languageCode, pageNo, count, 0L, sinceTime);
        }
        catch (WAOException ex) {
            DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + ex.getMessage(), ex);
            if (4 == ex.getExceptionCode()) {
                throw new TOAException(4, ex.getMessage(), ex);
            }
            // re-throw any other toa exception
            else if (ex.getExceptionCode() > -1) {
                throw new TOAException(ex.getExceptionCode(), ex.getAPIErrorCode(), ex.getMessage(), ex);
            }
        }
        return cto;
    }

    /**
     * Older counterpart of getLatestUserPublicStreamTimeList: the same filters, with beforeTime in
     * the before slot and 0L as the since bound.
     */
    public static ArrayList<StreamCTO> getOlderUserPublicStreamTimeList(byte publicUserTypeID, byte streamTypeID, String languageCode,
            int pageNo, int count, long beforeTime) throws TOAException {
        ArrayList<StreamCTO> cto = null;

        if (beforeTime <= 0) {
            return cto;
        }

        try {
            cto = UserStreamWAO.getUserPublicStreamTimeList(publicUserTypeID, streamTypeID, languageCode, pageNo, count, beforeTime, 0L);
        }
        catch (WAOException ex) {
            DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + ex.getMessage(), ex);
            if (4 == ex.getExceptionCode()) {
                throw new TOAException(4, ex.getMessage(), ex);
            }
            // re-throw any other toa exception
            else if (ex.getExceptionCode() > -1) {
                throw new TOAException(ex.getExceptionCode(), ex.getAPIErrorCode(), ex.getMessage(), ex);
            }
        }
        return cto;
    }

    /**
     * Fetches one user's own stream entries newer than sinceTime. The user is identified by uid,
     * userNameKey and userTypeID together, all forwarded unchanged, and sinceTime is not validated
     * here.
     */
    public static ArrayList<StreamCTO> getLatestUserSelfStreamTimeList(int uid, String userNameKey, byte userTypeID, byte streamTypeID,
            int pageNo, int count, long sinceTime) throws TOAException {
        ArrayList<StreamCTO> cto = null;

        try {
            cto = UserStreamWAO.getUserSelfStreamTimeList(uid, userNameKey, userTypeID, streamTypeID, pageNo, count, 0L, sinceTime);
        }
        catch (WAOException ex) {
            DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + ex.getMessage(), ex);
            if (4 == ex.getExceptionCode()) {
                throw new TOAException(4, ex.getMessage(), ex);
            }
            // re-throw any other toa exception
            else if (ex.getExceptionCode() > -1) {
                throw new TOAException(ex.getExceptionCode(), ex.getAPIErrorCode(), ex.getMessage(), ex);
            }
        }
        return cto;
    }

    /**
     * Pages one user's own stream back from beforeTime. The guard below returns null for a
     * beforeTime of zero or less before any request is made.
     */
    public static ArrayList<StreamCTO> getOlderUserSelfStreamTimeList(int uid, String userNameKey, byte userTypeID, byte streamTypeID,
            int pageNo, int count, long beforeTime) throws TOAException {
        ArrayList<StreamCTO> cto = null;

        if (beforeTime <= 0) {
            return cto;
        }

        try {
            cto = UserStreamWAO.getUserSelfStreamTimeList(uid, userNameKey, userTypeID, streamTypeID, pageNo, count, beforeTime, 0L);
        }
        catch (WAOException ex) {
            DebugUtils.logError(TAG, "getLatestUserPublicStreamTimeList got an WAOException:  " + ex.getMessage(), ex);
            if (4 == ex.getExceptionCode()) {
                throw new TOAException(4, ex.getMessage(), ex);
            }
            // re-throw any other toa exception
            else if (ex.getExceptionCode() > -1) {
                throw new TOAException(ex.getExceptionCode(), ex.getAPIErrorCode(), ex.getMessage(), ex);
            }
        }
        return cto;
    }
}
