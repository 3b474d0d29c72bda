/*
 * Fetches a single user or pages of public users through UserWAO, converting WAOException into
 * TOAException the same way UserStreamTOA does: code 4 keeps only the message, other non-negative
 * codes also carry the API error code, and negative codes are logged and yield null. No arguments
 * are checked, so every call reaches the WAO.
 */
package com.draveno.toa;

import com.draveno.cto.UserCTO;
import com.draveno.util.DebugUtils;
import com.draveno.wao.UserWAO;
import com.draveno.wao.WAOException;

import java.util.ArrayList;

public class UserTOA {

    private static final String TAG = "com.foobar.toa.UserTOA";

    /**
     * Looks up one user by uid, userNameKey and userTypeID; the result is null if the WAO returns
     * null or fails with a negative code.
     */
    public static UserCTO getUser(int uid, String userNameKey, byte userTypeID) throws TOAException {
        UserCTO cto = null;
        try {
            cto = UserWAO.getUser(uid, userNameKey, userTypeID);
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
     * Gets the public user list positioned after afterCursor. getPublicUserList takes the before
     * cursor first and the after cursor second, and 0 leaves the unused side open.
     */
    public static ArrayList<UserCTO> getLatestPublicUserList(String languageCode, byte rankTypeID, int pageNo, int count, int afterCursor)
            throws TOAException {
        ArrayList<UserCTO> cto = null;
        try {
            cto = UserWAO.getPublicUserList(languageCode, rankTypeID, pageNo, count, 0, afterCursor);
        }
        catch (WAOException ex) {
            DebugUtils.logError(TAG, "getLatestPublicUserList got an WAOException:  " + ex.getMessage(), ex);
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
     * Mirror of getLatestPublicUserList, with beforeCursor in the first cursor slot and 0 for the
     * after cursor; a beforeCursor of 0 is not rejected and is passed through as is.
     */
    public static ArrayList<UserCTO> getOlderPublicUserList(String languageCode, byte rankTypeID, int pageNo, int count, int beforeCursor)
            throws TOAException {
        ArrayList<UserCTO> cto = null;
        try {
            cto = UserWAO.getPublicUserList(languageCode, rankTypeID, pageNo, count, beforeCursor, 0);
        }
        catch (WAOException ex) {
            DebugUtils.logError(TAG, "getOlderPublicUserList got an WAOException:  " + ex.getMessage(), ex);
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
