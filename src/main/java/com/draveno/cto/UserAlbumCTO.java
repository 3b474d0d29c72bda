/*
 * Ties an album to the user who owns it and to a place, built from JSON by create or rebuilt from
 * a Parcel. create parses the nested "place", "user" and "album" objects independently and stores
 * whatever each TO factory returns. User and place travel through the parcel as parcelables, while
 * the album goes through Java serialization. The constructor therefore casts readSerializable's
 * result back to AlbumTO.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.to.AlbumTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.wao.WAOUtils;

import org.json.JSONObject;

public class UserAlbumCTO implements Parcelable{
	private static final String TAG = "com.foobar.cto.UserAlbumCTO";
	
	
	// Parcelable stuff
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUserTO, flags);
		dest.writeParcelable(mPlaceTO, flags);
		// The album is written last and must stay last, since the constructor reads user, place,
		// then album.
		dest.writeSerializable(mAlbumTO);
	}
	
	public static final Parcelable.Creator<UserAlbumCTO> CREATOR =
		new Parcelable.Creator<UserAlbumCTO>() {
		public UserAlbumCTO createFromParcel(Parcel in) {
			
			UserAlbumCTO userAlbumCTO = new UserAlbumCTO(in);
			return userAlbumCTO;
		}

		public UserAlbumCTO[] newArray(int size) {
			return new UserAlbumCTO[size];
		}
	};

	protected UserAlbumCTO(Parcel in) {
		// Nested parcelables are resolved with this class's loader.
		mUserTO = in.readParcelable(this.getClass().getClassLoader());;
		mPlaceTO = in.readParcelable(this.getClass().getClassLoader());
		mAlbumTO = (AlbumTO)in.readSerializable();
	}
	//Parcelable stuff end
	private UserTO mUserTO;
	private PlaceTO mPlaceTO;
	private AlbumTO mAlbumTO;
	
	public UserAlbumCTO() {
		
	}

	public static UserAlbumCTO create(JSONObject object) {
		
		// Null input yields null, not an empty album holder.
		if (object == null) {
			return null;
		}
		
		UserAlbumCTO userAlbumCTO = new UserAlbumCTO();
		
		JSONObject placeJSONObject = WAOUtils.getJSONObject(object, "place");
		PlaceTO placeTO = PlaceTO.create(placeJSONObject);
		userAlbumCTO.setPlaceTO(placeTO);
		
		JSONObject usertJSONObject = WAOUtils.getJSONObject(object, "user");
		UserTO userTO = UserTO.create(usertJSONObject);
		userAlbumCTO.setUserTO(userTO);
		
		JSONObject albumJSONObject = WAOUtils.getJSONObject(object, "album");
		AlbumTO albumTO = AlbumTO.create(albumJSONObject);
		userAlbumCTO.setAlbumTO(albumTO);
		
		return userAlbumCTO;
	}

	/**
	 * Both id getters return 0 when the album or user is absent, so 0 cannot be told apart from a
	 * missing object.
	 */
	public int getAid() {
		return mAlbumTO != null ? mAlbumTO.getAid() : 0;
	}
	
	public int getUid() {
		return mUserTO != null ? mUserTO.getUid() : 0;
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
	 * @return the mAlbumTO
	 */
	public AlbumTO getAlbumTO() {
		return mAlbumTO;
	}

	/**
	 * @param albumTO the mAlbumTO to set
	 */
	public void setAlbumTO(AlbumTO albumTO) {
		this.mAlbumTO = albumTO;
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

	
}
