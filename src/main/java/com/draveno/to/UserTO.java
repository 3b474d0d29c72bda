/*
 * Carries one user's profile, counters and relation flags, filled from a JSON object by create,
 * from one of the overloaded constructors, or from stored preferences. writeToParcel and the
 * private Parcel constructor pass all twenty-three fields by position, so both must list them in
 * the same order. The static preference helpers share the stored keys for the logged-in user:
 * setUserToPreference writes the avatar address and full name, getUserFromPreference reads them
 * back with the id and user name, and isUserAvatarUpdated compares a user's avatar address against
 * the stored one.
 */
package com.draveno.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.fao.PreferenceFAO;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

import org.json.JSONObject;

public class UserTO implements Parcelable {
	private static final String TAG = "com.foobar.to.UserTO";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order must mirror UserTO(Parcel) field for field; a new field has to go into
		// the same slot on both sides or every later value is read into the wrong field.
		dest.writeInt(mUid);
		dest.writeByte(mUserTypeId);
		dest.writeString(mUserName);
		dest.writeString(mAvatarURL);
		dest.writeByte(mFriendshipTypeId);
		dest.writeByte(mIsPublicAvatar);

		dest.writeString(mFullname);
		dest.writeString(mBio);
		dest.writeString(mSex);
		dest.writeString(mHomepage);
		dest.writeString(mMarray);
		dest.writeLong(mBirthday);
		dest.writeString(mPlaceReside);
		dest.writeString(mPlaceBorn);
		dest.writeInt(mFollowerNo);
		dest.writeInt(mFollowingUserNo);
		dest.writeInt(mFollowingPlaceNo);

		dest.writeInt(mStatusNo);
		dest.writeInt(mPhotoNo);
		dest.writeInt(mMayorNo);
		dest.writeInt(mActivity);
		dest.writeInt(mCredit);
		dest.writeInt(mAlbumNo);
	}
	
	public static final Parcelable.Creator<UserTO> CREATOR = new Parcelable.Creator<UserTO>() {

		@Override
		public UserTO createFromParcel(Parcel in) {
			return new UserTO(in);
		}

		@Override
		public UserTO[] newArray(int size) {
			return new UserTO[size];
		}
	};
	
	/**
	 * Reads in exactly the order writeToParcel writes; the byte reads pair with the three
	 * writeByte calls and readLong pairs with the birthday's writeLong.
	 */
	private UserTO(Parcel in) {
		
		mUid = in.readInt();
		mUserTypeId = in.readByte();
		mUserName = in.readString();
		mAvatarURL = in.readString();
		mFriendshipTypeId = in.readByte();
		mIsPublicAvatar = in.readByte();
		
		mFullname = in.readString();
		mBio = in.readString();
		mSex = in.readString();
		mHomepage = in.readString();
		mMarray = in.readString();
		mBirthday = in.readLong();
		mPlaceReside = in.readString();
		mPlaceBorn = in.readString();
		mFollowerNo = in.readInt();
		mFollowingUserNo = in.readInt();
		mFollowingPlaceNo = in.readInt();
		
		mStatusNo = in.readInt();
		mPhotoNo = in.readInt();
		mMayorNo = in.readInt();
		mActivity = in.readInt();
		mCredit = in.readInt();
		mAlbumNo = in.readInt();
	}

	private int mUid;  // required, user id
	private byte mUserTypeId; // required, user type
	private String mUserName; // required, user name
	private String mAvatarURL; // optional, avatar URL
	private byte mFriendshipTypeId; // required, 朋友关系
	private byte mIsPublicAvatar; // required, 是否对外公开头像
	
	private String mFullname;		// required, user fullname
	private String mBio;			// optional, Biography
	private String mSex;			// optional, Sex-m,f,etc.
	private String mHomepage;   	// optional
	private String mMarray;			// optional
	private long mBirthday;			// optional, birthday
	private String mPlaceReside; 	// optional
	private String mPlaceBorn;	 	// optional
	
	private int mFollowerNo; // optional, 粉丝数
	private int mFollowingUserNo; // optional, 关注的人数
	private int mFollowingPlaceNo; // optional, 关注的地点/社区数
	
	
	/**
	 * Package-private, and none of the constructors sets these six counters; they are filled only
	 * by create, their setters or the Parcel constructor.
	 */
	int mStatusNo; // optional, Status 数量
	int mPhotoNo; // optional, Photo 数量
	int mMayorNo; // optional, Mayor数量
	int mActivity; // optional, 活跃度
	int mCredit; // optional, 信用
	int mAlbumNo; // optional, Album数量

	/**
	 * Every field keeps its default of 0 or null; create and getUserFromPreference start from
	 * this.
	 */
	public UserTO() {
		
	}
	
	/**
	 * Each constructor in this overload chain sets only the fields in its parameter list; the rest
	 * stay 0 or null.
	 */
	public UserTO(int uid, byte userTypeId,
			String userName, String avatarURL, byte friendshipTypeId) {
		
		this.mUid = uid;
		this.mUserTypeId = userTypeId;
		this.mUserName = userName;
		this.mAvatarURL = avatarURL;
		this.mFriendshipTypeId = friendshipTypeId;
	}
	
	public UserTO(int uid, byte userTypeId, 
			String userName, String avatarURL, byte friendshipTypeId,
			int followerNo, int followingUserNo, int followingPlaceNo) {
		
		this.mUid = uid;
		this.mUserTypeId = userTypeId;
		this.mUserName = userName;
		this.mAvatarURL = avatarURL;
		this.mFriendshipTypeId = friendshipTypeId;
		
		this.mFollowerNo = followerNo;
		this.mFollowingUserNo = followingUserNo;
		this.mFollowingPlaceNo = followingPlaceNo;
	}
	
	public UserTO(int uid, byte userTypeId,
			String userName, String avatarURL, byte friendshipTypeId,
			String fullname, String bio, String sex, String homepage,
			int followerNo, int followingUserNo, int followingPlaceNo) {
		
		this.mUid = uid;
		this.mUserTypeId = userTypeId;
		this.mUserName = userName;
		this.mAvatarURL = avatarURL;
		this.mFriendshipTypeId = friendshipTypeId;
		
		this.mFullname = fullname;
		this.mBio = bio;
		this.mSex = sex;
		this.mHomepage = homepage;
		
		this.mFollowerNo = followerNo;
		this.mFollowingUserNo = followingUserNo;
		this.mFollowingPlaceNo = followingPlaceNo;
	}
	
	/**
	 * Even the widest constructor leaves the six package-private counters at 0.
	 */
	public UserTO(int uid, byte userTypeId, 
			String userName, String avatarURL, byte friendshipTypeId,
			byte isPublicAvatar, String fullname, String bio, String sex,
			String homepage, String marray, long birthday, 
			String placeReside, String placeBorn, int followerNo,
			int followingUserNo, int followingPlaceNo) {
		
		this.mUid = uid;
		this.mUserTypeId = userTypeId;
		this.mUserName = userName;
		this.mAvatarURL = avatarURL;
		this.mFriendshipTypeId = friendshipTypeId;
		
		this.mIsPublicAvatar = isPublicAvatar;
		this.mFullname = fullname;
		this.mBio = bio;
		this.mSex = sex;
		this.mHomepage = homepage;
		
		this.mMarray = marray;
		this.mBirthday = birthday;
		this.mPlaceReside = placeReside;
		this.mPlaceBorn = placeBorn;
		
		this.mFollowerNo = followerNo;
		this.mFollowingUserNo = followingUserNo;
		this.mFollowingPlaceNo = followingPlaceNo;
	}
	
	/**
	 * Returns null for a null object. The type and friendship strings are turned into byte ids by
	 * WAOUtils. Only name, fullname, bio and homepage pass through StringUtils.decodeString; sex,
	 * marry, birthday and the places are stored as read. The JSON key "marry" feeds mMarray.
	 */
	public static UserTO create(JSONObject jsonObject) {
		
		UserTO user = null;
		if (jsonObject != null) {
			
			user = new UserTO();
			
			user.setUid(WAOUtils.getJSONInt(jsonObject, "id"));
			user.setUserTypeId(WAOUtils.getUserTypeId(WAOUtils.getJSONString(jsonObject, "type")));
			user.setUserName(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "name")));
			user.setAvatarURL(WAOUtils.getJSONString(jsonObject, "avatar_url"));
			user.setFriendshipTypeId(WAOUtils.getFriendshipTypeId(WAOUtils.getJSONString(jsonObject, "friendship")));
			user.setIsPublicAvatar(WAOUtils.getJSONByte(jsonObject, "is_public"));
			user.setFullname(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "fullname")));
			user.setBio(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "bio")));
			user.setSex(WAOUtils.getJSONString(jsonObject, "sex"));
			user.setHomepage(StringUtils.decodeString(WAOUtils.getJSONString(jsonObject, "homepage")));
			user.setMarray(WAOUtils.getJSONString(jsonObject, "marry"));
			user.setBirthday(WAOUtils.getJSONLong(jsonObject, "birthday"));
			user.setPlaceReside(WAOUtils.getJSONString(jsonObject, "place_reside"));
			user.setPlaceBorn(WAOUtils.getJSONString(jsonObject, "place_born"));
			user.setFollowerNo(WAOUtils.getJSONInt(jsonObject, "follower_count"));
			user.setFollowingUserNo(WAOUtils.getJSONInt(jsonObject, "following_user_count"));
			user.setFollowingPlaceNo(WAOUtils.getJSONInt(jsonObject, "following_place_count"));
			user.setStatusNo(WAOUtils.getJSONInt(jsonObject, "status_count"));
			user.setPhotoNo(WAOUtils.getJSONInt(jsonObject, "photo_count"));
			user.setMayorNo(WAOUtils.getJSONInt(jsonObject, "mayor_count"));
			user.setCredit(WAOUtils.getJSONInt(jsonObject, "credit"));
			user.setActivity(WAOUtils.getJSONInt(jsonObject, "activity"));
			user.setAlbumNo(WAOUtils.getJSONInt(jsonObject, "album_count"));
		}
		return user;
	}
	
	// 获得指定尺寸的头像URL
	public String getAvatarURL(String picSize) {
		// Builds a sized address from the stored avatar address through StringUtils.getImageURL;
		// the stored value itself does not change.
		return StringUtils.getImageURL(mAvatarURL, picSize);
	}
	
	/**
	 * Only four fields come back, with defaults of 0 for the id and null for the strings when
	 * nothing is stored; everything else stays at the no-argument defaults.
	 */
	public static UserTO getUserFromPreference () {
		UserTO u = new UserTO();
		u.setUid(PreferenceFAO.getInt("LoginUser_UID", 0));
		u.setUserName(PreferenceFAO.getString("LoginUser_UserName", null));
		u.setAvatarURL(PreferenceFAO.getString("LoginUser_Avatar_URL", null));
		u.setFullname(PreferenceFAO.getString("LoginUser_Fullname", null));
		return u;
	}
	
	/**
	 * Writes only the avatar address and full name; the id and user name that
	 * getUserFromPreference also reads are not written here. A null user is ignored.
	 */
	public static void setUserToPreference (UserTO u) {
		if (u != null) {
			PreferenceFAO.putString("LoginUser_Avatar_URL", u.getAvatarURL());
			PreferenceFAO.putString("LoginUser_Fullname", u.getFullname());
		}
	}
	
	// 检测Login User的头像是否与Preference中保存的不同
	public static boolean isUserAvatarUpdated(UserTO u) {
		boolean ok = false;
		if (u != null) {
			String avatarURL = u.getAvatarURL();
			String preferenceAvatarURL = PreferenceFAO.getString("LoginUser_Avatar_URL", null);
			// The result is true only when a non-empty address is stored and it differs, ignoring
			// case, from the user's. Example: stored "a.png" against the user's "A.PNG" gives
			// false; against a null avatar it gives true, because equalsIgnoreCase(null) is false;
			// with nothing stored it gives false.
			ok = !StringUtils.isNullOrEmpty(preferenceAvatarURL) && !preferenceAvatarURL.equalsIgnoreCase(avatarURL);
		}
		return ok;
	}
	
	public void setUid(int uid) {
		this.mUid = uid;
	}
	
	public void setUserTypeId(byte typeId) {
		this.mUserTypeId = typeId;
	}
	
	public void setUserName(String nn) {
		this.mUserName = nn;
	}
	
	public void setAvatarURL(String avatarURL) {
		this.mAvatarURL = avatarURL;
	}
	
	public void setFriendshipTypeId (byte friendshipTypeId) {
		this.mFriendshipTypeId = friendshipTypeId;
	}
	
	public void setIsPublicAvatar (byte isPublicAvatar) {
		this.mIsPublicAvatar = isPublicAvatar;
	}
	
	public void setFullname (String fn) {
		this.mFullname = fn;
	}
	
	public void setBio (String bio) {
		this.mBio = bio;
	}
	
	public void setSex (String sex) {
		this.mSex = sex;
	}
	
	public void setHomepage (String homepage) {
		this.mHomepage = homepage;
	}
	
	public void setMarray(String marray) {
		this.mMarray = marray;
	}
	
	public void setBirthday (long birthday) {
		this.mBirthday = birthday;
	}
	
	public void setPlaceReside (String placeReside) {
		this.mPlaceReside = placeReside;
	}
	
	public void setPlaceBorn (String placeBorn) {
		this.mPlaceBorn = placeBorn;
	}
	
	public void setFollowerNo (int f) {
		this.mFollowerNo = f;
	}
	
	public void setFollowingUserNo (int fu) {
		this.mFollowingUserNo = fu;
	}
	
	public void setFollowingPlaceNo (int fp) {
		this.mFollowingPlaceNo = fp;
	}

	public int getUid() {
		return mUid;
	}

	public byte getUserTypeId() {
		return mUserTypeId;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getAvatarURL() {
		return mAvatarURL;
	}

	public byte getFriendshipTypeId() {
		return mFriendshipTypeId;
	}

	public byte getIsPublicAvatar() {
		return mIsPublicAvatar;
	}

	public String getFullname() {
		return mFullname;
	}

	public String getBio() {
		return mBio;
	}

	public String getSex() {
		return mSex;
	}

	public String getHomepage() {
		return mHomepage;
	}

	public String getMarray() {
		return mMarray;
	}

	public long getBirthday() {
		return mBirthday;
	}

	public String getPlaceReside() {
		return mPlaceReside;
	}

	public String getPlaceBorn() {
		return mPlaceBorn;
	}

	public int getFollowerNo() {
		return mFollowerNo;
	}

	public int getFollowingUserNo() {
		return mFollowingUserNo;
	}

	public int getFollowingPlaceNo() {
		return mFollowingPlaceNo;
	}

	public int getStatusNo() {
		return mStatusNo;
	}

	public void setStatusNo(int statusNo) {
		this.mStatusNo = statusNo;
	}

	public int getPhotoNo() {
		return mPhotoNo;
	}

	public void setPhotoNo(int photoNo) {
		this.mPhotoNo = photoNo;
	}

	public int getMayorNo() {
		return mMayorNo;
	}

	public void setMayorNo(int mayorNo) {
		this.mMayorNo = mayorNo;
	}

	public int getActivity() {
		return mActivity;
	}

	public void setActivity(int activity) {
		this.mActivity = activity;
	}

	public int getCredit() {
		return mCredit;
	}

	public void setCredit(int credit) {
		this.mCredit = credit;
	}

	public int getAlbumNo() {
		return mAlbumNo;
	}

	public void setAlbumNo(int albumNo) {
		this.mAlbumNo = albumNo;
	}
}
