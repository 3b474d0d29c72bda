/*
 * Pairs a user with that user's statistics at a place, used as a place's mayor. It is built from
 * JSON by create or rebuilt from a Parcel. create reads the user from the nested "user" object and
 * the statistics from the top-level object, leaving the statistics' puid unset. PlaceObjectsCTO
 * fills that puid in from the enclosing place. Parceling writes the user then the statistics, and
 * the Parcel constructor reads them back in the same order.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.to.PlaceUserStatisticsTO;
import com.draveno.to.UserTO;
import com.draveno.wao.WAOUtils;

import org.json.JSONObject;

public class PlaceMayorCTO implements Parcelable{
	private static final String TAG = "com.foobar.cto.PlaceMayorCTO";
	
	// Parcelable stuff
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUserTO, flags);
		dest.writeParcelable(mPlaceUserStatisticsTO, flags);
	}
	
	
	
	protected PlaceMayorCTO(Parcel in) {
		// Both reads use this class's loader and must stay in writeToParcel's order.
		mUserTO = in.readParcelable(this.getClass().getClassLoader());;
		mPlaceUserStatisticsTO = in.readParcelable(this.getClass().getClassLoader());
	}
	public static final Parcelable.Creator<PlaceMayorCTO> CREATOR = new Parcelable.Creator<PlaceMayorCTO>() {
			public PlaceMayorCTO createFromParcel(Parcel in) {
				PlaceMayorCTO placeMayorCTO = new PlaceMayorCTO(in);
				return placeMayorCTO;
			}
	
			public PlaceMayorCTO[] newArray(int size) {
				return new PlaceMayorCTO[size];
			}
		};
	
	//Parcelable stuff end	
	private UserTO mUserTO;
	private PlaceUserStatisticsTO mPlaceUserStatisticsTO;
	
	
	public PlaceMayorCTO() {
		
	}

	/*
	 * Mayor JSON: the "user" object plus the mayor's statistics at the place.
	 */
	public static PlaceMayorCTO create(JSONObject object) {
		
		// A null object gives a null mayor, which PlaceObjectsCTO checks before copying a puid.
		if (object == null) {
			return null;
		}
		
		PlaceMayorCTO placeMayorCTO = new PlaceMayorCTO();
		
		JSONObject userJSONObject = WAOUtils.getJSONObject(object, "user");
		UserTO userTO = UserTO.create(userJSONObject);
		placeMayorCTO.setUserTO(userTO);
		
		PlaceUserStatisticsTO placeUserStatisticsTO = PlaceUserStatisticsTO.create(object);
		placeMayorCTO.setPlaceUserStatisticsTO(placeUserStatisticsTO);
		
		return placeMayorCTO;
	}

	/**
	 * @return the mUserTO
	 */
	public UserTO getUserTO() {
		return mUserTO;
	}
	/**
	 * @param userTO the mUserTO to set
	 */
	public void setUserTO(UserTO userTO) {
		this.mUserTO = userTO;
	}
	/**
	 * @return the mPlaceUserStatisticsTO
	 */
	public PlaceUserStatisticsTO getPlaceUserStatisticsTO() {
		return mPlaceUserStatisticsTO;
	}
	/**
	 * @param placeUserStatisticsTO the mPlaceUserStatisticsTO to set
	 */
	public void setPlaceUserStatisticsTO(
			PlaceUserStatisticsTO placeUserStatisticsTO) {
		this.mPlaceUserStatisticsTO = placeUserStatisticsTO;
	}

	
}
