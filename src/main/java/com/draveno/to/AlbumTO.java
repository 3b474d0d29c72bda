/*
 * Holds one photo album's identity, owner, name, caption, cover, privacy setting, timestamps and
 * reaction counters, and builds such an object from a JSON album record. create reads each field
 * through WAOUtils lookups keyed by the record's names. It decodes name and caption with
 * StringUtils and turns the category and privacy strings into byte ids, which getPhotoCategory and
 * getPrivacyACL map back to strings through WAOUtils. No setter checks its argument, so every
 * value is stored exactly as given.
 */
package com.draveno.to;

import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class AlbumTO implements Serializable {
	/**
	 * Fixed so that serialized albums stay readable after the class is recompiled; changing it
	 * makes Java reject earlier serialized instances with InvalidClassException.
	 */
	private static final long serialVersionUID = 6477952497910912946L;
	private static final String TAG = "com.foobar.to.AlbumTO";
	
	private int mAid;
	private String mAlbumName;
	/**
	 * A byte id, not the category text; create fills it from WAOUtils.getPhotoCategoryId and
	 * getPhotoCategory converts it back.
	 */
	private byte mCategoryId;
	private int mUid;
	
	private String mCaption;
	private String mCoverURL; // could be null
	/**
	 * Kept as a short and read with getJSONShort, like the favorited and forwarded counts.
	 */
	private short mPhotoNo;
	/**
	 * A byte id produced by WAOUtils.getPrivacyACLTypeId from the record's privacy string and
	 * turned back into text by getPrivacyACL.
	 */
	private byte mAlbumACL;
	
	/**
	 * Filled from the created_at_ts and updated_at_ts keys, with mModified coming from the second.
	 */
	private long mCreated;
	private long mModified;
	
	private int mViewNo; // 浏览数
	private int mCommentNo; // 评论数
	private short mFavoritedNo; // 收藏数
	private short mForwardedNo; // 转发数
	private int mLikeNo; // 顶
	private int mDislikeNo; // 踩
	private int mPassbyNo; // 路过
	private int mCoolNo; // 酷
	private int mAwesomeNo; // 哇
	private int mPopularity;
	
	public AlbumTO() {
		
	}
	
	/**
	 * Leaves the id, cover URL, photo count, timestamps and every counter at their Java defaults
	 * of 0 or null.
	 */
	public AlbumTO(String albumName, byte categoryId, int uid, String caption, byte albumACL) {
		mAlbumName = albumName;
		mCategoryId = categoryId;
		mUid = uid;
		
		mCaption = caption;
		
		mAlbumACL = albumACL;
	}
	
	/**
	 * Returns null for a null record instead of an empty album.
	 */
	public static AlbumTO create(JSONObject jsonAlbum) {
		if (jsonAlbum == null) {
			return null;
		}
		AlbumTO albumTO = new AlbumTO();
		albumTO.setAid(WAOUtils.getJSONInt(jsonAlbum, "id"));
		// Only name and caption pass through StringUtils.decodeString; cover_url is stored exactly
		// as WAOUtils returns it.
		albumTO.setAlbumName(StringUtils.decodeString(WAOUtils.getJSONString(jsonAlbum, "name")));
		albumTO.setCategoryId(WAOUtils.getPhotoCategoryId(WAOUtils.getJSONString(jsonAlbum, "category")));
		albumTO.setUid(WAOUtils.getJSONInt(jsonAlbum, "uid"));
		albumTO.setCaption(StringUtils.decodeString(WAOUtils.getJSONString(jsonAlbum, "caption")));
		albumTO.setCoverURL(WAOUtils.getJSONString(jsonAlbum, "cover_url"));
		// The privacy text becomes a byte id here, so getAlbumACL returns the id and getPrivacyACL
		// returns the text again.
		albumTO.setAlbumACL(WAOUtils.getPrivacyACLTypeId(WAOUtils.getJSONString(jsonAlbum, "privacy")));
		albumTO.setPhotoNo(WAOUtils.getJSONShort(jsonAlbum, "photo_count"));
		
		albumTO.setCreated(WAOUtils.getJSONLong(jsonAlbum, "created_at_ts"));
		albumTO.setModified(WAOUtils.getJSONLong(jsonAlbum, "updated_at_ts"));
		
		albumTO.setViewNo(WAOUtils.getJSONInt(jsonAlbum, "view_count"));
		albumTO.setCommentNo(WAOUtils.getJSONInt(jsonAlbum, "comment_count"));
		albumTO.setFavoritedNo(WAOUtils.getJSONShort(jsonAlbum, "favorited_count"));
		albumTO.setForwardedNo(WAOUtils.getJSONShort(jsonAlbum, "forwarded_count"));
		albumTO.setLikeNo(WAOUtils.getJSONInt(jsonAlbum, "like_count"));
		albumTO.setDislikeNo(WAOUtils.getJSONInt(jsonAlbum, "dislike_count"));
		albumTO.setCoolNo(WAOUtils.getJSONInt(jsonAlbum, "cool_count"));
		albumTO.setAwesomeNo(WAOUtils.getJSONInt(jsonAlbum, "awesome_count"));
		albumTO.setPopularity(WAOUtils.getJSONInt(jsonAlbum, "popularity"));
		return albumTO;
	}

	public int getAid() {
		return mAid;
	}

	public void setAid(int aid) {
		this.mAid = aid;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	public void setAlbumName(String albumName) {
		this.mAlbumName = albumName;
	}

	public byte getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(byte categoryId) {
		this.mCategoryId = categoryId;
	}

	public int getUid() {
		return mUid;
	}

	public void setUid(int uid) {
		this.mUid = uid;
	}

	public String getCaption() {
		return mCaption;
	}

	public void setCaption(String caption) {
		this.mCaption = caption;
	}

	public String getCoverURL() {
		return mCoverURL;
	}
	
	/**
	 * Hands the stored cover URL and additionalPath to StringUtils.getImageURL, while the
	 * no-argument getter returns the stored value unchanged.
	 */
	public String getCoverURL(String additionalPath) {
		return StringUtils.getImageURL(mCoverURL, additionalPath);
	}

	public void setCoverURL(String coverURL) {
		this.mCoverURL = coverURL;
	}

	public short getPhotoNo() {
		return mPhotoNo;
	}

	public void setPhotoNo(short photoNo) {
		this.mPhotoNo = photoNo;
	}

	public byte getAlbumACL() {
		return mAlbumACL;
	}

	public void setAlbumACL(byte albumACL) {
		this.mAlbumACL = albumACL;
	}

	public long getCreated() {
		return mCreated;
	}

	public void setCreated(long created) {
		this.mCreated = created;
	}

	public long getModified() {
		return mModified;
	}

	public void setModified(long modified) {
		this.mModified = modified;
	}

	public int getViewNo() {
		return mViewNo;
	}

	public void setViewNo(int viewNo) {
		this.mViewNo = viewNo;
	}

	public int getCommentNo() {
		return mCommentNo;
	}

	public void setCommentNo(int commentNo) {
		this.mCommentNo = commentNo;
	}

	public short getFavoritedNo() {
		return mFavoritedNo;
	}

	public void setFavoritedNo(short favoritedNo) {
		this.mFavoritedNo = favoritedNo;
	}

	public short getForwardedNo() {
		return mForwardedNo;
	}

	public void setForwardedNo(short forwardedNo) {
		this.mForwardedNo = forwardedNo;
	}

	public int getLikeNo() {
		return mLikeNo;
	}

	public void setLikeNo(int likeNo) {
		this.mLikeNo = likeNo;
	}

	public int getDislikeNo() {
		return mDislikeNo;
	}

	public void setDislikeNo(int dislikeNo) {
		this.mDislikeNo = dislikeNo;
	}

	public int getPassbyNo() {
		return mPassbyNo;
	}

	public void setPassbyNo(int passbyNo) {
		this.mPassbyNo = passbyNo;
	}

	public int getCoolNo() {
		return mCoolNo;
	}

	public void setCoolNo(int coolNo) {
		this.mCoolNo = coolNo;
	}

	public int getAwesomeNo() {
		return mAwesomeNo;
	}

	public void setAwesomeNo(int awesomeNo) {
		this.mAwesomeNo = awesomeNo;
	}

	public int getPopularity() {
		return mPopularity;
	}

	public void setPopularity(int popularity) {
		this.mPopularity = popularity;
	}
	
	/**
	 * Converts the stored byte id back into its category string through WAOUtils.
	 */
	public String getPhotoCategory() {
		return WAOUtils.getPhotoCategory(mCategoryId);
	}
	
	public String getPrivacyACL() {
		return WAOUtils.getPrivacyACLType(mAlbumACL);
	}
}
