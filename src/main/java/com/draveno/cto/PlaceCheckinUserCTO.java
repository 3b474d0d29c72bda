/*
 * Extends UserCTO with a checkin count to describe a user who checked in at a place, built from
 * JSON or from a Parcel. createPlaceCheckinUser reads the nested "place", "user" and "status"
 * objects and picks the status subclass from the status's "object_type". It then passes the
 * checkin time and count to the constructor. Parceling appends the count after whatever UserCTO
 * writes, so reading must let the superclass consume its fields first.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.wao.WAOUtils;

import org.json.JSONObject;

public class PlaceCheckinUserCTO extends UserCTO{
	private static final String TAG = "com.foobar.cto.PlaceCheckinUserCTO";
	
	private int mCheckinNo;
	
	

	// Parcelable stuff
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mCheckinNo);
	}

	protected PlaceCheckinUserCTO(Parcel in) {
		// super(in) must run first because the count sits after the UserCTO fields in the parcel.
		super(in);
		mCheckinNo = in.readInt();
	}

	public static final Parcelable.Creator<PlaceCheckinUserCTO> CREATOR = new Parcelable.Creator<PlaceCheckinUserCTO>() {
		public PlaceCheckinUserCTO createFromParcel(Parcel in) {
			PlaceCheckinUserCTO placeCheckinUserCTO = new PlaceCheckinUserCTO(in);
			return placeCheckinUserCTO;
		}

		public PlaceCheckinUserCTO[] newArray(int size) {
			return new PlaceCheckinUserCTO[size];
		}
	};
	//Parcelable stuff end
	
	
	
	public PlaceCheckinUserCTO(UserTO userTO, PlaceTO placeTO, UserStatusCTO userStatusCTO,
			long checkinTime, int checkinNo) {
		super(userTO, placeTO, userStatusCTO, checkinTime);
		this.mCheckinNo = checkinNo;
	}

	/**
	 * Declared as UserCTO, but it only ever returns createPlaceCheckinUser's PlaceCheckinUserCTO or null.
	 */
	public static UserCTO create(JSONObject object) {
		return createPlaceCheckinUser(object);
	}

	/**
	 * Builds a checkin user from its JSON; the attached status is either a plain status or a photo.
	 */
	public static PlaceCheckinUserCTO createPlaceCheckinUser(JSONObject object) {
		
		if (object == null) {
			return null;
		}
		JSONObject placeJSONObject = WAOUtils.getJSONObject(object, "place");
		PlaceTO placeTO = PlaceTO.create(placeJSONObject);
		
		JSONObject usertJSONObject = WAOUtils.getJSONObject(object, "user");
		UserTO userTO = UserTO.create(usertJSONObject);
		
		JSONObject statusJSONObject = WAOUtils.getJSONObject(object, "status");
		UserStatusCTO userStatusCTO = null;
		// A missing status, or an object_type whose stream type id is neither 1 nor 2, leaves the
		// status null.
		if (statusJSONObject != null) {
			String object_type = WAOUtils.getJSONString(statusJSONObject, "object_type");
			byte streamTypeId = WAOUtils.getStreamTypeId(object_type);
			switch (streamTypeId) {
			case 1: // status
				userStatusCTO = UserStatusCTO.createUserStatus(statusJSONObject);
				break;
			case 2: // photo
				userStatusCTO = PhotoStatusCTO.createPhotoStatus(statusJSONObject);
				break;
			default:
				break;
			}
		}
		
		// Past the null check above the result is never null; it carries whatever place, user and
		// status resolved to, even if none did.
		return new PlaceCheckinUserCTO(userTO, placeTO, userStatusCTO, WAOUtils.getJSONLong(object, "checkin_at_ts"), WAOUtils.getJSONInt(object, "checkin_count"));
	}

	/**
	 * @return the mCheckinNo
	 */
	public int getCheckinNo() {
		return mCheckinNo;
	}
	
	
	
}
