package com.draveno.to;

/**
 * Fields only, with no constructor or accessors. Every field keeps its default of 0, false or
 * null.
 */
public class UserPhotoStatusTO {
	private static final String TAG = "com.foobar.to.UserPhotoStatusTO";
	
	// Identity
	private long mSid; // status ID
	private String mPuid; // public user id
	
	
	// Photo Info
	private String mPhotoURL; // photo URL
	
	private int mAlbumId; // the album ID
	private String mAlbumName; // album name
	
	
	// Creation Info
	private long   mCreatedAt; // creation date-time
	private String mSourceName; // source name
	
	
	// Share Info
	private int mToUid; // 分享给某人的用户ID
	private String mToUserName; // 分享给某人的用户名称
	private long mToSid; // 转播原始状态ID
	
	private int mForwardedNo; // 转播次数
	
	private boolean mIsPlacePublicVisible; // whether photo is for place's public visible
	
	// Location
	private double mLatitude;		// latitude
	private double mLongitude;		// longitude
	private String mAddress;		// address of the point
	
	
	private int mStreamTypeId; // the stream type
	private String mText; // text
	
	private int mLikeNo; // like number
	private int mCommentNo; // comment number
	private int mFavoritedNo; // favorited number

}
