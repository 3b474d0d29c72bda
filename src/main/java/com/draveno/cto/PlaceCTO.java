/*
 * Holds a place together with one user's statistics for it, a name that user gave the place and a
 * creation timestamp. It is built from a JSON object by create or rebuilt from a Parcel. create
 * reads the place from the nested "place" object but reads the statistics from the top-level
 * object itself. It then copies the place's puid into the statistics so the two agree. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them: place, statistics,
 * name, creation time. The checkin getters fall back to 0 when no statistics are present.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.to.PlaceTO;
import com.draveno.to.PlaceUserStatisticsTO;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

import java.util.Date;

import org.json.JSONObject;

public class PlaceCTO implements Parcelable{
	private static final String TAG = "com.foobar.cto.PlaceCTO";
	
	// Parcelable stuff
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mPlaceTO, flags);
		dest.writeParcelable(mPlaceUserStatisticsTO, flags);
		dest.writeString(mPlaceNameByUser);
		dest.writeLong(mCreatedAt);
	}
	
	
	
	protected PlaceCTO(Parcel in) {
		// Nested parcelables are resolved with this class's loader. The order here mirrors
		// writeToParcel, so any change to one must be made in the other.
		mPlaceTO = in.readParcelable(this.getClass().getClassLoader());;
		mPlaceUserStatisticsTO = in.readParcelable(this.getClass().getClassLoader());
		mPlaceNameByUser = in.readString();
		mCreatedAt = in.readLong();
	}
	public static final Parcelable.Creator<PlaceCTO> CREATOR = new Parcelable.Creator<PlaceCTO>() {
			public PlaceCTO createFromParcel(Parcel in) {
				PlaceCTO placeCTO = new PlaceCTO(in);
				return placeCTO;
			}
	
			public PlaceCTO[] newArray(int size) {
				return new PlaceCTO[size];
			}
		};
	
	//Parcelable stuff end	
	private PlaceTO mPlaceTO;
	private PlaceUserStatisticsTO mPlaceUserStatisticsTO;
	private String mPlaceNameByUser;
	private long mCreatedAt;
	
	
	public PlaceCTO() {
		
	}

	public static PlaceCTO create(JSONObject object) {
		
		// Null input yields null rather than an empty object, so callers must check the result.
		if (object == null) {
			return null;
		}
		
		PlaceCTO placeCTO = new PlaceCTO();
		
		JSONObject placeJSONObject = WAOUtils.getJSONObject(object, "place");
		PlaceTO placeTO = PlaceTO.create(placeJSONObject);
		placeCTO.setPlaceTO(placeTO);

		PlaceUserStatisticsTO placeUserStatisticsTO = PlaceUserStatisticsTO.create(object);
		placeCTO.setPlaceUserStatisticsTO(placeUserStatisticsTO);
		// The puid comes from the place through getPuid, so with no place the statistics get a
		// null puid.
		if (placeCTO.getPlaceUserStatisticsTO() != null) {
			placeCTO.getPlaceUserStatisticsTO().setPuid(placeCTO.getPuid());
		}
		
		placeCTO.setPlaceNameByUser(StringUtils.decodeString(WAOUtils.getJSONString(object, "name")));
		placeCTO.setCreatedAt(WAOUtils.getJSONLong(object, "created_at_ts"));
		
		return placeCTO;
	}

	public String getPuid() {
		return mPlaceTO != null ? mPlaceTO.getPuid() : null;
	}

	public long getCheckinTime() {
		// Without statistics this returns 0, so getCheckinDate then yields the epoch, new Date(0).
		return mPlaceUserStatisticsTO !=null ?  mPlaceUserStatisticsTO.getCheckinTime() : 0;
	}
	
	public Date getCheckinDate() {
		return new Date(getCheckinTime());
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


	/**
	 * @return the mPlaceNameByUser
	 */
	public String getPlaceNameByUser() {
		return mPlaceNameByUser;
	}


	/**
	 * @param placeNameByUser the mPlaceNameByUser to set
	 */
	public void setPlaceNameByUser(String placeNameByUser) {
		this.mPlaceNameByUser = placeNameByUser;
	}


	/**
	 * @return the mCreatedAt
	 */
	public long getCreatedAt() {
		return mCreatedAt;
	};
	
	
	
	/**
	 * @param createdAt the mCreatedAt to set
	 */
	public void setCreatedAt(long createdAt) {
		this.mCreatedAt = createdAt;
	}


	
	
	
}
