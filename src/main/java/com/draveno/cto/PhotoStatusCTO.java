/*
 * Holds a photo status: the UserStatusCTO fields plus a photo URL, an album id and an album name.
 * createPhotoStatus fills a new instance from a server JSON object field by field. The Parcel
 * constructor and writeToParcel carry the three extra fields after the superclass's own, and
 * CREATOR lets Android rebuild instances from a Parcel. getPhotoURL(size) derives a sized image
 * URL from the stored one.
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

public class PhotoStatusCTO extends UserStatusCTO 
{
	private final static String TAG = "com.foobar.cto.PhotoStatusCTO";
	
	private String mPhotoURL;
	private int mAlbumId;
	private String mAlbumName;
	
    /**
     * Required by Parcelable. createFromParcel delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<PhotoStatusCTO> CREATOR = new Creator<PhotoStatusCTO>() {
		
		@Override
		public PhotoStatusCTO[] newArray(int size) {
			return new PhotoStatusCTO[size];
		}
		
		@Override
		public PhotoStatusCTO createFromParcel(Parcel in) {
			return new PhotoStatusCTO(in);
		}
	};
	
	/**
	 * The declared return type is UserStatusCTO, but the method delegates to createPhotoStatus, so
	 * the value is a PhotoStatusCTO, or null for null input.
	 */
	public static UserStatusCTO create(JSONObject object)
	{
		return PhotoStatusCTO.createPhotoStatus(object);
	}

	/**
	 * super(in) must come first because writeToParcel writes the superclass fields before these
	 * three. Both sides must keep the order URL, album id, album name.
	 */
	protected PhotoStatusCTO(Parcel in) {
		super(in);
		mPhotoURL = in.readString();
		mAlbumId = in.readInt();
		mAlbumName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeString(mPhotoURL);
		dest.writeInt(mAlbumId);
		dest.writeString(mAlbumName);
	}

	public PhotoStatusCTO()
	{
		
	}
	
	/**
	 * likeNo, favoritedNo and forwardedNo are shorts, so each of these counts holds at most 32767.
	 * The boolean visibility is passed on to the superclass to store.
	 */
	public PhotoStatusCTO (long sid, byte streamTypeId, String text, Date createdAt,
			String sourceName, UserTO userTO, int replyToUid, String replyToUserName, long replyToStatusId, 
			PlaceTO placeTO, boolean isPlacePublicVisible, int commentNo, short likeNo, short favoritedNo, short forwardedNo,
			String photoURL, int albumId, String albumName) 
	{
		super(sid, streamTypeId, text, createdAt, sourceName, userTO, replyToUid, replyToUserName, replyToStatusId,
				placeTO, isPlacePublicVisible, commentNo, likeNo, favoritedNo, forwardedNo);
		
		mPhotoURL = photoURL;
		mAlbumId = albumId;
		mAlbumName = albumName;
	}
	
	/**
	 * Same as the other constructor, but createdAt comes as a long and visibility as an int, and
	 * both are passed on unchanged.
	 */
	public PhotoStatusCTO (long sid, byte streamTypeId, String text, long createdAt,
			String sourceName, UserTO userTO, int replyToUid, String replyToUserName, long replyToStatusId, 
			PlaceTO placeTO, int isPlacePublicVisible, int commentNo, short likeNo, short favoritedNo, short forwardedNo,
			String photoURL, int albumId, String albumName) 
	{
		super(sid, streamTypeId, text, createdAt, sourceName, userTO, replyToUid, replyToUserName, replyToStatusId,
				placeTO, isPlacePublicVisible, commentNo, likeNo, favoritedNo, forwardedNo);
		
		mPhotoURL = photoURL;
		mAlbumId = albumId;
		mAlbumName = albumName;
	}
	
	public static PhotoStatusCTO createPhotoStatus(JSONObject jsonObject)
	{
    	if (jsonObject == null)
    		return null;
    	
    	PhotoStatusCTO photoStatusCTO = new PhotoStatusCTO();
    	
    	// The nested place and user objects are handed to PlaceTO.create and UserTO.create exactly
    	// as WAOUtils returns them, and whatever those factories give is stored.
    	JSONObject tempJSONObject = WAOUtils.getJSONObject(jsonObject, "place");
    	PlaceTO placeTO = PlaceTO.create(tempJSONObject);
    	photoStatusCTO.setPlaceTO(placeTO);
    	
    	tempJSONObject = WAOUtils.getJSONObject(jsonObject, "user");
    	UserTO userTO = UserTO.create(tempJSONObject);
    	photoStatusCTO.setUserTO(userTO);
    	
    	photoStatusCTO.setSid(WAOUtils.getJSONLong(jsonObject, "id"));
    	photoStatusCTO.setIntentTypeId(WAOUtils.getIntentTypeId(WAOUtils.getJSONString(jsonObject, "action")));
    	photoStatusCTO.setStreamTypeId(WAOUtils.getStreamTypeId(WAOUtils.getJSONString(jsonObject, "object_type")));
    	photoStatusCTO.setText(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "text")));
    	photoStatusCTO.setCreatedAt(WAOUtils.getJSONLong(jsonObject, "created_at_ts"));
    	photoStatusCTO.setSourceName(WAOUtils.getJSONString(jsonObject, "source"));
    	
    	// The reply fields are the format id (taken from the whole object), the target user and
    	// status ids, and to_root_sid. Only the target user name is decoded.
    	photoStatusCTO.setStreamFormatId(WAOUtils.getStreamFormatIdFromJSON(jsonObject));
    	photoStatusCTO.setToUid(WAOUtils.getJSONInt(jsonObject, "to_user_id"));
    	photoStatusCTO.setToUserName(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "to_user_name")));
    	photoStatusCTO.setToStatusId(WAOUtils.getJSONLong(jsonObject, "to_status_id"));
    	photoStatusCTO.setToRootSid(WAOUtils.getJSONLong(jsonObject, "to_root_sid"));
    	
    	// The boolean place_public becomes 1 or 0. The reaction counts from favorited_count
    	// through awesome_count are read as shorts.
    	photoStatusCTO.setPlaceVisibility(WAOUtils.getJSONBoolean(jsonObject, "place_public") ? 1 : 0);
    	photoStatusCTO.setViewNo(WAOUtils.getJSONInt(jsonObject, "view_count"));
    	photoStatusCTO.setCommentNo(WAOUtils.getJSONInt(jsonObject, "comment_count"));
    	photoStatusCTO.setFavoritedNo(WAOUtils.getJSONShort(jsonObject, "favorited_count"));
    	photoStatusCTO.setForwardedNo(WAOUtils.getJSONShort(jsonObject, "forwarded_count"));
    	photoStatusCTO.setLikeNo(WAOUtils.getJSONShort(jsonObject, "like_count"));
    	photoStatusCTO.setDislikeNo(WAOUtils.getJSONShort(jsonObject, "dislike_count"));
    	photoStatusCTO.setPassbyNo(WAOUtils.getJSONShort(jsonObject, "passby_count"));
    	photoStatusCTO.setCoolNo(WAOUtils.getJSONShort(jsonObject, "cool_count"));
    	photoStatusCTO.setAwesomeNo(WAOUtils.getJSONShort(jsonObject, "awesome_count"));
    	photoStatusCTO.setPopularity(WAOUtils.getJSONInt(jsonObject, "popularity"));
    	// Like text and to_user_name, link goes through StringUtils.decodeString. The photo_url
    	// and album values below are stored as read.
    	photoStatusCTO.setLink(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "link")));
    	
    	photoStatusCTO.setPhotoURL(WAOUtils.getJSONString(jsonObject, "photo_url"));
    	photoStatusCTO.setAlbumId(WAOUtils.getJSONInt(jsonObject, "album_id"));
    	photoStatusCTO.setAlbumName(WAOUtils.getJSONString(jsonObject, "album"));
    	
    	return photoStatusCTO;
	}

	/**
	 * Leaves mPhotoURL unchanged and asks StringUtils.getImageURL for the variant matching size.
	 * getPhotoURL() with no argument returns the stored value.
	 */
	public String getPhotoURL(String size) {
		return StringUtils.getImageURL(mPhotoURL, size);
	}
	
	public String getPhotoURL() {
		return mPhotoURL;
	}

	public void setPhotoURL(String mPhotoURL) {
		this.mPhotoURL = mPhotoURL;
	}

	public int getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumId(int mAlbumId) {
		this.mAlbumId = mAlbumId;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	public void setAlbumName(String mAlbumName) {
		this.mAlbumName = mAlbumName;
	}
}
