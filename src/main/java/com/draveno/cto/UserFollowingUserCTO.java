/*
 * Records that a user checked in at a place at a given time, built from JSON by create or restored
 * from a Parcel. The three fields are set by the public constructor or the Parcel constructor. No
 * setters exist, so the fields are only read after that.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.wao.WAOUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowingUserCTO implements Parcelable {

    private static final String TAG = "com.foobar.cto.PlaceCheckinUserCTO";

    private long mCheckinTime;
    private UserTO mUserTO;
    private PlaceTO mPlaceTO;

    /**
     * Reads in the same order writeToParcel writes: checkin time, then user, then place. Both
     * methods must change together.
     */
    protected UserFollowingUserCTO(Parcel in) {
        mCheckinTime = in.readLong();
        mUserTO = in.readParcelable(getClass().getClassLoader());
        mPlaceTO = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mCheckinTime);
        dest.writeParcelable(mUserTO, flags);
        dest.writeParcelable(mPlaceTO, flags);
    }

    public static final Creator<UserFollowingUserCTO> CREATOR = new Creator<UserFollowingUserCTO>() {
        @Override
        public UserFollowingUserCTO createFromParcel(Parcel in) {
            return new UserFollowingUserCTO(in);
        }

        @Override
        public UserFollowingUserCTO[] newArray(int size) {
            return new UserFollowingUserCTO[size];
        }
    };

    public UserFollowingUserCTO(UserTO user, PlaceTO placeTO, long checkinTime) {
        mUserTO = user;
        mPlaceTO = placeTO;
        mCheckinTime = checkinTime;
    }

    /**
     * Returns null for null input. Otherwise the user and place come from the "user" and "place"
     * sub-objects and the time from the top-level "checkin_at_ts" key, each passed to the
     * constructor as parsed.
     */
    public static UserFollowingUserCTO create(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        PlaceTO placeTO = PlaceTO.create(WAOUtils.getJSONObject(jsonObject, "place"));

        UserTO userTO = UserTO.create(WAOUtils.getJSONObject(jsonObject, "user"));

        return new UserFollowingUserCTO(userTO, placeTO, WAOUtils.getJSONLong(jsonObject, "checkin_at_ts"));
    }

    public UserTO getUserTO() {
        return mUserTO;
    }

    public PlaceTO getPlaceTO() {
        return mPlaceTO;
    }

    public long getCheckinTime() {
        return mCheckinTime;
    }
}
