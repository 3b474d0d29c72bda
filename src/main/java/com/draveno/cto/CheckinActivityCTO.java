/*
 * Holds a check-in stream entry: the StreamCTO fields plus a place, a place-visibility flag, and
 * comment and like counts. It is built either from a server JSON object through
 * createCheckinActivity or from a Parcel through CREATOR. writeToParcel writes it back in the same
 * field order that the Parcel constructor reads.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

import java.util.Date;

import org.json.JSONObject;

public class CheckinActivityCTO extends StreamCTO 
{
	@SuppressWarnings("unused")
	private final static String TAG = "com.foobar.cto.CheckinActivityTO";
	private PlaceTO mPlaceTO;
	/**
	 * Visibility is kept as an int so it parcels with writeInt; it is 1 or 0 when set from a
	 * boolean or from JSON. getIsPlacePublicVisible treats any positive value as visible.
	 */
	private int mIsPlacePublicVisible;
	private int mCommentNo;
	private int mLikeNo;
	
    /**
     * The Android Parcelable machinery uses this to rebuild single instances and arrays of this
     * class from a Parcel.
     */
    public static final Parcelable.Creator<CheckinActivityCTO> CREATOR = new Creator<CheckinActivityCTO>() {
		
		@Override
		public CheckinActivityCTO[] newArray(int size) {
			return new CheckinActivityCTO[size];
		}
		
		@Override
		public CheckinActivityCTO createFromParcel(Parcel in) {
			return new CheckinActivityCTO(in);
		}
	};
	
	public static StreamCTO create(JSONObject object)
	{
		return CheckinActivityCTO.createCheckinActivity(object);
	}
	
	/**
	 * Reads the superclass fields first and then these four in exactly the order writeToParcel
	 * writes them. Changing one side without the other misreads every later field.
	 */
	protected CheckinActivityCTO(Parcel in) {
		super(in);
		// This class's loader is passed so that the parceled PlaceTO can be instantiated.
		mPlaceTO = in.readParcelable(getClass().getClassLoader());
		mIsPlacePublicVisible = in.readInt();
		mCommentNo = in.readInt();
		mLikeNo = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeParcelable(mPlaceTO, flags);
		dest.writeInt(mIsPlacePublicVisible);
		dest.writeInt(mCommentNo);
		dest.writeInt(mLikeNo);
	}

	/**
	 * Creates an empty instance that createCheckinActivity fills through setters.
	 */
	public CheckinActivityCTO()
	{
		
	}
	
	public CheckinActivityCTO (long sid, byte streamTypeId, String text, Date createdAt, String sourceName, UserTO userTO, 
			PlaceTO placeTO, boolean isPlacePublicVisible, int commentNo, int likeNo) 
	{
		super(sid, streamTypeId, text, createdAt, sourceName, userTO);
		
		mPlaceTO = placeTO;
		mIsPlacePublicVisible = isPlacePublicVisible ? 1 : 0;
		mCommentNo = commentNo;
		mLikeNo = likeNo;
	}
	
	/**
	 * A variant that takes createdAt as a long and the visibility as a raw int, which is stored
	 * unchanged.
	 */
	public CheckinActivityCTO (long sid, byte streamTypeId, String text, long createdAt, String sourceName, UserTO userTO, 
			PlaceTO placeTO, int isPlacePublicVisible, int commentNo, int likeNo) 
	{
		super(sid, streamTypeId, text, createdAt, sourceName, userTO);
		
		mPlaceTO = placeTO;
		mIsPlacePublicVisible = isPlacePublicVisible;
		mCommentNo = commentNo;
		mLikeNo = likeNo;
	}

	public static CheckinActivityCTO createCheckinActivity(JSONObject jsonObject)
    {
    	if (jsonObject == null)
    		return null;
    	
    	CheckinActivityCTO checkinActivityCTO = new CheckinActivityCTO();
    	
    	// The nested place and user objects are handed to PlaceTO.create and UserTO.create, and
    	// whatever those return for a missing key is stored as is.
    	JSONObject tempJSONObject = WAOUtils.getJSONObject(jsonObject, "place");
    	PlaceTO placeTO = PlaceTO.create(tempJSONObject);
    	checkinActivityCTO.setPlaceTO(placeTO);
    	
    	tempJSONObject = WAOUtils.getJSONObject(jsonObject, "user");
    	UserTO userTO = UserTO.create(tempJSONObject);
    	checkinActivityCTO.setUserTO(userTO);
    	
    	checkinActivityCTO.setSid(WAOUtils.getJSONLong(jsonObject, "id"));
    	// WAOUtils maps the action and object_type strings to numeric ids. Of the strings, only
    	// text is passed through StringUtils.decodeString.
    	checkinActivityCTO.setIntentTypeId(WAOUtils.getIntentTypeId(WAOUtils.getJSONString(jsonObject, "action")));
    	checkinActivityCTO.setStreamTypeId(WAOUtils.getStreamTypeId(WAOUtils.getJSONString(jsonObject, "object_type")));
    	checkinActivityCTO.setText(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "text")));
    	checkinActivityCTO.setCreatedAt(WAOUtils.getJSONLong(jsonObject, "created_at_ts"));
    	checkinActivityCTO.setSourceName(WAOUtils.getJSONString(jsonObject, "source"));
    	
    	// Example: place_public true stores 1, and false stores 0.
    	checkinActivityCTO.setIsPlacePublicVisible(WAOUtils.getJSONBoolean(jsonObject, "place_public") ? 1 : 0);
    	checkinActivityCTO.setCommentNo(WAOUtils.getJSONInt(jsonObject, "comment_count"));
    	checkinActivityCTO.setLikeNo(WAOUtils.getJSONInt(jsonObject, "like_count"));
    	
    	return checkinActivityCTO;
    }
	
	public boolean getIsPlacePublicVisible()
	{
		// Example: a stored 1 gives true and 0 gives false; a negative value also gives false.
		return mIsPlacePublicVisible > 0;
	}
	
	public int getPlaceVisibility()
	{
		return mIsPlacePublicVisible;
	}

	@Override
	public PlaceTO getPlaceTO() {
		return mPlaceTO;
	}

	public void setPlaceTO(PlaceTO mPlaceTO) {
		this.mPlaceTO = mPlaceTO;
	}

	public void setIsPlacePublicVisible(int mIsPlacePublicVisible) {
		this.mIsPlacePublicVisible = mIsPlacePublicVisible;
	}

	public int getCommentNo() {
		return mCommentNo;
	}

	public void setCommentNo(int mCommentNo) {
		this.mCommentNo = mCommentNo;
	}

	public int getLikeNo() {
		return mLikeNo;
	}

	public void setLikeNo(int mLikeNo) {
		this.mLikeNo = mLikeNo;
	}

}
