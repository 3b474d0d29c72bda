/*
 * Holds one followed-place record so it can be passed between Android components as a Parcelable:
 * a string puid, user id and type, a list id, a user-given place name, a notification method byte,
 * a source name and a creation time. The object is filled by the public constructor or rebuilt
 * from a Parcel, and exposes only getters afterwards.
 */
package com.draveno.to;

import android.os.Parcel;
import android.os.Parcelable;

public class FollowingPlaceTO implements Parcelable {
	private static final String TAG = "com.foobar.FollowingPlaceTO";
	
	private String mPuid;
	private int mUid;
	private byte mUserTypeId;
	private int mListId;
	private String mPlaceNameByUser;
	private byte mNotificationMethodId;
	private String mSourceName;
	private long mCreatedAt;
	
	/**
	 * Field order here must match writeToParcel exactly, including mSourceName before mCreatedAt,
	 * even though the public constructor takes created before sourceName.
	 */
	private FollowingPlaceTO(Parcel in){
		mPuid = in.readString();
		mUid = in.readInt();
		mUserTypeId = in.readByte();
		mListId = in.readInt();
		mPlaceNameByUser = in.readString();
		mNotificationMethodId = in.readByte();
		mSourceName = in.readString();
		mCreatedAt = in.readLong();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(mPuid);
		out.writeInt(mUid);
		out.writeByte(mUserTypeId);
		out.writeInt(mListId);
		out.writeString(mPlaceNameByUser);
		out.writeByte(mNotificationMethodId);
		out.writeString(mSourceName);
		out.writeLong(mCreatedAt);
	}
	
	/**
	 * Android looks up this public static CREATOR field to rebuild instances from a Parcel;
	 * newArray only allocates an empty array of the given size.
	 */
	public static final Parcelable.Creator<FollowingPlaceTO> CREATOR = new Parcelable.Creator<FollowingPlaceTO>(){
		public FollowingPlaceTO createFromParcel(Parcel in){
			return new FollowingPlaceTO(in);
		}
		
		public FollowingPlaceTO[] newArray(int size){
			return new FollowingPlaceTO[size];
		}
	};
	
	public FollowingPlaceTO(){}
	
	public FollowingPlaceTO(String puid,int uid, byte user_type_id, int listId, String place_name_by_user, byte notification_method, long created, String sourceName){
		mPuid = puid;
		mUid = uid;
		mUserTypeId = user_type_id;
		mListId = listId;
		mPlaceNameByUser = place_name_by_user;
		mNotificationMethodId = notification_method;
		mCreatedAt = created;
		mSourceName = sourceName;
	}

	public String getPuid() {
		return mPuid;
	}

	public int getUid() {
		return mUid;
	}

	public byte getUserTypeId() {
		return mUserTypeId;
	}

	public int getListId() {
		return mListId;
	}

	public String getPlaceNameByUser() {
		return mPlaceNameByUser;
	}

	public byte getNotificationMethodId() {
		return mNotificationMethodId;
	}

	public long getCreatedAt() {
		return mCreatedAt;
	}

	public String getSourceName() {
		return mSourceName;
	}


}
