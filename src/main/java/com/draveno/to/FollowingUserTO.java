/*
 * Holds one follow relationship and moves it across Android component boundaries as a Parcelable.
 * Its fields are a fid, a follower type byte, the followed uid, a list id, friendship type and
 * notification method bytes, a source name and a creation time. Instances come from the full
 * constructor, from the no-arg constructor plus setters, or from a Parcel through CREATOR, and
 * every field stays mutable through its setter. The Parcel layout is the sequence int, byte, int,
 * int, byte, byte, String, long, shared by writeToParcel and the private constructor.
 */
package com.draveno.to;

import android.os.Parcel;
import android.os.Parcelable;

public class FollowingUserTO implements Parcelable {
	private static final String TAG = "com.foobar.to.FollowingUserTO";

	private int fid;
	private byte followerTypeId;
	private int followedUid;
	private int listId;
	private byte friendshipTypeId;
	private byte notificationMethod;
	private long created;
	private String sourceName;
	
	/**
	 * Must read back in the same sequence writeToParcel writes, with sourceName before created; a
	 * new field has to be inserted at the same position on both sides.
	 */
	private FollowingUserTO(Parcel in){
		fid = in.readInt();
		followerTypeId = in.readByte();
		followedUid = in.readInt();
		listId = in.readInt();
		friendshipTypeId = in.readByte();
		notificationMethod = in.readByte();
		sourceName = in.readString();
		created = in.readLong();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(fid);
		out.writeByte(followerTypeId);
		out.writeInt(followedUid);
		out.writeInt(listId);
		out.writeByte(friendshipTypeId);
		out.writeByte(notificationMethod);
		out.writeString(sourceName);
		out.writeLong(created);
	}
	
	/**
	 * Android looks up this public static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<FollowingUserTO> CREATOR = new Parcelable.Creator<FollowingUserTO>(){
		public FollowingUserTO createFromParcel(Parcel in){
			return new FollowingUserTO(in);
		}
		
		public FollowingUserTO[] newArray(int size){
			return new FollowingUserTO[size];
		}
	};
	
	/**
	 * Leaves every numeric field at zero and sourceName null until the setters are called.
	 */
	public FollowingUserTO(){}
	
	public FollowingUserTO(int fid, byte followerTypeId, int followedUid, int listId, byte friendshipTypeId, byte notificationMethod, String sourceName, long created){
		this.fid = fid;
		this.followerTypeId = followerTypeId;
		this.followedUid = followedUid;
		this.listId = listId;
		this.friendshipTypeId = friendshipTypeId;
		this.notificationMethod = notificationMethod;
		this.sourceName = sourceName;
		this.created = created;
	}

	public int getFid() {
		return fid;
	}

	public byte getFollowerTypeId() {
		return followerTypeId;
	}

	public int getFollowedUid() {
		return followedUid;
	}

	public int getListId() {
		return listId;
	}

	public byte getFriendshipTypeId() {
		return friendshipTypeId;
	}

	public byte getNotificationMethod() {
		return notificationMethod;
	}

	public long getCreated() {
		return created;
	}
	
	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public void setFollowerTypeId(byte followerTypeId) {
		this.followerTypeId = followerTypeId;
	}

	public void setFollowedUid(int followedUid) {
		this.followedUid = followedUid;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	public void setFriendshipTypeId(byte friendshipTypeId) {
		this.friendshipTypeId = friendshipTypeId;
	}

	public void setNotificationMethod(byte notificationMethod) {
		this.notificationMethod = notificationMethod;
	}

	public void setCreated(long created) {
		this.created = created;
	}
	
	

}
