/*
 * Bundles a user, the place they are tied to, an optional status and per-place statistics into one
 * Parcelable record. The record is built either by create from a server JSON object or rebuilt
 * from a Parcel. create fills the parts from the "place", "user" and "status" sub-objects and from
 * top-level keys, then copies the place and user ids into the statistics so every part refers to
 * the same pair. The checkin time has no field of its own: getCheckinTime, setCheckinTime and
 * getCheckinDate all go through the statistics object, so they only take effect once that object
 * is set.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.to.PlaceTO;
import com.draveno.to.PlaceUserStatisticsTO;
import com.draveno.to.UserTO;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

import java.util.Date;

import org.json.JSONObject;

public class UserCTO implements Parcelable {

    private static final String TAG = "com.foobar.cto.UserCTO";

    private UserTO mUserTO;
    private PlaceTO mPlaceTO;
    private UserStatusCTO mUserStatusCTO;
    private PlaceUserStatisticsTO mPlaceUserStatisticsTO;
    /**
     * Name read from the top-level "name" key and passed through StringUtils.decodeString before
     * it is stored.
     */
    private String mPlaceNameByUser;
    /**
     * Timestamp from the top-level "created_at_ts" key, stored as read with no unit conversion.
     */
    private long mCreatedAt;

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side alone
     * shifts every later value. Nested objects load with this class's class loader.
     */
    protected UserCTO(Parcel in) {
        mUserTO = in.readParcelable(getClass().getClassLoader());
        mPlaceTO = in.readParcelable(getClass().getClassLoader());
        mUserStatusCTO = in.readParcelable(getClass().getClassLoader());
        mPlaceUserStatisticsTO = in.readParcelable(getClass().getClassLoader());
        mPlaceNameByUser = in.readString();
        mCreatedAt = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUserTO, flags);
        dest.writeParcelable(mPlaceTO, flags);
        dest.writeParcelable(mUserStatusCTO, flags);
        dest.writeParcelable(mPlaceUserStatisticsTO, flags);
        dest.writeString(mPlaceNameByUser);
        dest.writeLong(mCreatedAt);
    }

    /**
     * The Android framework uses this to rebuild instances through the Parcel constructor;
     * Parcelable requires it to be a public static field named CREATOR.
     */
    public static final Creator<UserCTO> CREATOR = new Creator<UserCTO>() {
        @Override
        public UserCTO createFromParcel(Parcel in) {
            return new UserCTO(in);
        }

        @Override
        public UserCTO[] newArray(int size) {
            return new UserCTO[size];
        }
    };

    public UserCTO() {
        // Empty
    }

    /**
     * The checkinTime argument is not stored; the checkin time is read from
     * the place user statistics instead.
     *
     * @param userTO
     * @param placeTO
     * @param userStatusCTO
     * @param checkinTime
     */
    public UserCTO(UserTO userTO, PlaceTO placeTO, UserStatusCTO userStatusCTO, long checkinTime) {
        mUserTO = userTO;
        mPlaceTO = placeTO;
        mUserStatusCTO = userStatusCTO;
    }

    public static UserCTO create(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // Starts with all parts null and a created time of 0, so any part the JSON does not supply
        // keeps that default.
        UserCTO userCTO = new UserCTO();
        PlaceTO placeTO = PlaceTO.create(WAOUtils.getJSONObject(jsonObject, "place"));

        userCTO.setPlaceTO(placeTO);

        UserTO userTO = UserTO.create(WAOUtils.getJSONObject(jsonObject, "user"));

        userCTO.setUserTO(userTO);
        // A missing status object, an empty object_type, or an object_type that is not a status
        // each leave the status null.
        JSONObject statusObject = WAOUtils.getJSONObject(jsonObject, "status");
        if (statusObject != null) {
            String streamType = WAOUtils.getJSONString(statusObject, "object_type");
            if (StringUtils.isNullOrEmpty(streamType)) {
                userCTO.setUserStatusCTO(null);
            } else {
                byte streamTypeId = WAOUtils.getStreamTypeId(streamType);
                if (WAOUtils.isStatus(streamTypeId)) {
                    byte streamFormatId = WAOUtils.getStreamFormatIdFromJSON(statusObject);
                    // 1: plain status, 11: photo status
                    switch (streamFormatId) {
                        case 1:
                            userCTO.setUserStatusCTO(UserStatusCTO.createUserStatus(statusObject));
                            break;
                        case 11:
                            userCTO.setUserStatusCTO(PhotoStatusCTO.createPhotoStatus(statusObject));
                            break;
                    }
                }
            }
        } else {
            userCTO.setUserStatusCTO(null);
        }

        userCTO.setCreatedAt(WAOUtils.getJSONLong(jsonObject, "created_at_ts"));
        userCTO.setPlaceNameByUser(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "name")));
        // The statistics are parsed from the same top-level object, not from a nested one.
        userCTO.setPlaceUserStatisticsTO(PlaceUserStatisticsTO.create(jsonObject));

        // Copies the place id and user id into the statistics so they are keyed to this pair. Each
        // copy is skipped when its source is null, which leaves the statistics' own value in
        // place.
        if (userCTO.getPlaceUserStatisticsTO() != null) {
            if (userCTO.getPlaceTO() != null) {
                userCTO.getPlaceUserStatisticsTO().setPuid(userCTO.getPlaceTO().getPuid());
            }
            if (userCTO.getUserTO() != null) {
                userCTO.getPlaceUserStatisticsTO().setUid(userCTO.getUserTO().getUid());
            }
        }
        return userCTO;
    }

    /**
     * The checkin time is taken from the place user statistics, 0 when there are none.
     *
     * @return
     */
    public long getCheckinTime() {
        return mPlaceUserStatisticsTO != null ? mPlaceUserStatisticsTO.getCheckinTime() : 0L;
    }

    /**
     * Does nothing when no statistics are attached, so a time set before setPlaceUserStatisticsTO
     * is lost.
     */
    public void setCheckinTime(long checkinTime) {
        if (mPlaceUserStatisticsTO != null) {
            mPlaceUserStatisticsTO.setCheckinTime(checkinTime);
        }
    }

    /**
     * With no statistics the time is 0, which gives a Date at the epoch rather than null.
     */
    public Date getCheckinDate() {
        return new Date(getCheckinTime());
    }

    /**
     * Returns 0 when no user is attached, so 0 also stands for absent.
     */
    public int getUid() {
        return mUserTO != null ? mUserTO.getUid() : 0;
    }

    /**
     * null is a valid return value.
     *
     * @return
     */
    public UserTO getUserTO() {
        return mUserTO;
    }

    public void setUserTO(UserTO val) {
        mUserTO = val;
    }

    public PlaceTO getPlaceTO() {
        return mPlaceTO;
    }

    public void setPlaceTO(PlaceTO placeTO) {
        this.mPlaceTO = placeTO;
    }

    /**
     * May return null.
     *
     * @return
     */
    public UserStatusCTO getUserStatusCTO() {
        return mUserStatusCTO;
    }

    public void setUserStatusCTO(UserStatusCTO userStatusCTO) {
        this.mUserStatusCTO = userStatusCTO;
    }

    public PlaceUserStatisticsTO getPlaceUserStatisticsTO() {
        return mPlaceUserStatisticsTO;
    }

    public void setPlaceUserStatisticsTO(PlaceUserStatisticsTO placeUserStatisticsTO) {
        this.mPlaceUserStatisticsTO = placeUserStatisticsTO;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long createdAt) {
        this.mCreatedAt = createdAt;
    }

    public String getPlaceNameByUser() {
        return mPlaceNameByUser;
    }

    public void setPlaceNameByUser(String placeNameByUser) {
        this.mPlaceNameByUser = placeNameByUser;
    }
}
