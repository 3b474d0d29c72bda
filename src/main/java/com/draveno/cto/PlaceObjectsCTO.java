/*
 * Combines a place with its mayor, built from JSON by create or rebuilt from a Parcel. create
 * parses the nested "place" and "mayor" objects. It then copies the place's puid into the mayor's
 * statistics, since PlaceMayorCTO.create leaves that puid unset. Parceling writes the place then
 * the mayor, and the Parcel constructor reads them in that order using this class's loader.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.to.PlaceTO;
import com.draveno.wao.WAOUtils;

import org.json.JSONObject;

public class PlaceObjectsCTO implements Parcelable{
	private static final String TAG = "com.foobar.cto.PlaceObjectsCTO";
	
	// Parcelable stuff
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mPlaceTO, flags);
		dest.writeParcelable(mPlaceMayorCTO, flags);
	}
	
	
	
	protected PlaceObjectsCTO(Parcel in) {
		// Read order must match writeToParcel; swapping the two lines would hand the place's bytes
		// to the mayor's reader.
		mPlaceTO = in.readParcelable(this.getClass().getClassLoader());;
		mPlaceMayorCTO = in.readParcelable(this.getClass().getClassLoader());
	}
	public static final Parcelable.Creator<PlaceObjectsCTO> CREATOR = new Parcelable.Creator<PlaceObjectsCTO>() {
			public PlaceObjectsCTO createFromParcel(Parcel in) {
				PlaceObjectsCTO placeObjectsCTO = new PlaceObjectsCTO(in);
				return placeObjectsCTO;
			}
	
			public PlaceObjectsCTO[] newArray(int size) {
				return new PlaceObjectsCTO[size];
			}
		};
	
	//Parcelable stuff end	
	private PlaceTO mPlaceTO;
	private PlaceMayorCTO mPlaceMayorCTO;
	
	
	public PlaceObjectsCTO() {
		
	}

	/*
	 * Reads the "place" and its "mayor"; the mayor's statistics get the place's puid.
	 */
	public static PlaceObjectsCTO create(JSONObject object) {
		
		// Null input gives null instead of an empty holder.
		if (object == null) {
			return null;
		}
		
		PlaceObjectsCTO placeObjectsCTO = new PlaceObjectsCTO();
		
		JSONObject placeJSONObject = WAOUtils.getJSONObject(object, "place");
		PlaceTO placeTO = PlaceTO.create(placeJSONObject);
		placeObjectsCTO.setPlaceTO(placeTO);
		
		JSONObject mayorJSONObject = WAOUtils.getJSONObject(object, "mayor");
		PlaceMayorCTO placeMayorCTO = PlaceMayorCTO.create(mayorJSONObject);
		placeObjectsCTO.setPlaceMayorCTO(placeMayorCTO);
		// The copy runs only after setPlaceMayorCTO and only when place, mayor and statistics all
		// exist; otherwise the statistics keep whatever puid they had.
		if (placeTO != null && placeObjectsCTO.getPlaceMayorCTO() != null && placeObjectsCTO.getPlaceMayorCTO().getPlaceUserStatisticsTO() != null) {
			placeObjectsCTO.getPlaceMayorCTO().getPlaceUserStatisticsTO().setPuid(placeTO.getPuid());
		}
		return placeObjectsCTO;
	}

	/**
	 * @return the mPlaceTO
	 */
	public PlaceTO getPlaceTO() {
		return mPlaceTO;
	}
	/**
	 * @param placeTO the mPlaceTO to set
	 */
	public void setPlaceTO(PlaceTO placeTO) {
		this.mPlaceTO = placeTO;
	}
	/**
	 * @return the mPlaceMayorCTO
	 */
	public PlaceMayorCTO getPlaceMayorCTO() {
		return mPlaceMayorCTO;
	}
	/**
	 * @param placeMayorCTO the mPlaceMayorCTO to set
	 */
	public void setPlaceMayorCTO(PlaceMayorCTO placeMayorCTO) {
		this.mPlaceMayorCTO = placeMayorCTO;
	}

	
}
