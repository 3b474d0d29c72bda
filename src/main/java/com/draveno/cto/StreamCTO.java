/*
 * Base type for entries in an activity stream. It holds an id, a stream type id, an intent type
 * id, text, a creation time in milliseconds, a source name and the posting user. create dispatches
 * JSON to the subclass factories for plain statuses, photos and checkins, and returns null for
 * anything else. getPlaceTO casts this object back to the subclass its type id names. filterStream
 * keeps either only status entries or only non-status entries, using WAOUtils.isStatus on each
 * entry's type id. The Parcel constructor reads fields in the same order writeToParcel writes
 * them.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.wao.WAOUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class StreamCTO implements Parcelable{
	private static final String TAG = "com.foobar.cto.StreamTO";
	
	// Parcelable stuff
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSid);
		dest.writeByte(mStreamTypeId);
		// writeValue boxes the short as a Short, which is why the constructor reads it with
		// readValue and casts to Short.
		dest.writeValue(mIntentTypeId);
		dest.writeString(mText);
		dest.writeLong(mCreatedAt);
		dest.writeString(mSourceName);
		dest.writeParcelable(mUserTO, flags);
	}
	
	
	
	protected StreamCTO(Parcel in) {
		mSid = in.readLong();
		mStreamTypeId = in.readByte();
		mIntentTypeId = (Short) in.readValue(null);
		mText = in.readString();
		mCreatedAt = in.readLong();
		mSourceName = in.readString();
		mUserTO = in.readParcelable(this.getClass().getClassLoader());;
	}
	public static final Parcelable.Creator<StreamCTO> CREATOR = new Parcelable.Creator<StreamCTO>() {
			public StreamCTO createFromParcel(Parcel in) {
				StreamCTO streamCTO = new StreamCTO(in);
				return streamCTO;
			}
	
			public StreamCTO[] newArray(int size) {
				return new StreamCTO[size];
			}
		};
	
	//Parcelable stuff end
	public final static byte StreamCTO_Filter_Type_ID_STATUS_ONLY = 1;
	public final static byte StreamCTO_Filter_Type_ID_ACTIVITY_ONLY = 2;
	
	private long mSid;
	private byte mStreamTypeId;
	private short mIntentTypeId;
	private String mText; 
	private long mCreatedAt;
	private String mSourceName;
	private UserTO mUserTO;
	
	
	public StreamCTO() {
		
	}

	public StreamCTO(long sid, byte streamTypeId, String text, Date createdAt, String sourceName, UserTO userTO) {
		super();
		this.mSid = sid;
		this.mStreamTypeId = streamTypeId;
		this.mText = text;
		// A null date leaves the creation time at 0.
		if (createdAt != null) {
			this.mCreatedAt = createdAt.getTime();
		}
		this.mSourceName = sourceName;
		this.mUserTO = userTO;
	}

	public StreamCTO(long sid, byte streamTypeId, String text, long createdAt, String sourceName, UserTO userTO) {
		super();
		this.mSid = sid;
		this.mStreamTypeId = streamTypeId;
		this.mText = text;
		this.mCreatedAt = createdAt;
		this.mSourceName = sourceName;
		this.mUserTO = userTO;
	}

	/*
	 * Picks the concrete stream type from "object_type" and, for statuses, from the stream format.
	 * */
	public static StreamCTO create(JSONObject object) {
		
		if (object == null) {
			return null;
		}
		
		String object_type = WAOUtils.getJSONString(object, "object_type");
		if (object_type == null) {
			return null;
		}
		
		byte streamTypeId = WAOUtils.getStreamTypeId(object_type);
		// Status entries are told apart by their stream format id rather than the type id, so a
		// status with a format other than 1 or 11 yields null.
		if (WAOUtils.isStatus(streamTypeId)) {
			byte streamFormatId = WAOUtils.getStreamFormatIdFromJSON(object);

			switch (streamFormatId) {
			case 1: // status
				UserStatusCTO userStatusCTO = UserStatusCTO.createUserStatus(object);
				return userStatusCTO;
			case 11: // photo
				PhotoStatusCTO photoStatusCTO = PhotoStatusCTO.createPhotoStatus(object);
				return photoStatusCTO;
			default:
				return null;
			}
		}
		else {
			// Among non-status entries only checkins, type id 21, are recognised.
			switch (streamTypeId) {
			case 21: // checkin
				CheckinActivityCTO checkinActivityCTO = CheckinActivityCTO.createCheckinActivity(object);
				return checkinActivityCTO;

			default:
				return null;
			}
		}		
	}
	
	public static List<StreamCTO> filterStream(List<StreamCTO> aOldStreamList, Byte filterTypeId) {
		// Null or empty input returns null, not an empty list; otherwise a new list is returned,
		// which is empty if nothing matches.
		if(aOldStreamList == null || aOldStreamList.isEmpty()) {
			return null;
		}
		
		List<StreamCTO> streamList = new ArrayList<StreamCTO>();
		
		int count = aOldStreamList.size();
		StreamCTO streamCTO;
		for(int i = 0; i < count; i++) {
			streamCTO = aOldStreamList.get(i);
			// Null entries are skipped rather than copied.
			if(streamCTO == null) {
				continue;
			}
			byte streamTypeId = streamCTO.getStreamTypeId();
			// filterTypeId must not be null because the switch unboxes it. An id other than 1 or 2
			// matches nothing, so the result is then an empty list.
			switch (filterTypeId) {
			case StreamCTO_Filter_Type_ID_STATUS_ONLY:
				if (WAOUtils.isStatus(streamTypeId) ) {
					streamList.add(streamCTO);
				}
				break;
			case StreamCTO_Filter_Type_ID_ACTIVITY_ONLY:
				if (WAOUtils.isStatus(streamTypeId) == false) {
					streamList.add(streamCTO);
				}
				break;	
			default:
				break;
			}
		}
		
		
		
		return streamList;
	}

	public PlaceTO getPlaceTO() {
		PlaceTO placeTO = null;
		// The cast relies on mStreamTypeId matching the runtime subclass: 1 for UserStatusCTO, 2
		// for PhotoStatusCTO, 21 for CheckinActivityCTO. A mismatch throws ClassCastException, and
		// any other id returns null.
		switch (mStreamTypeId) {
		case 1: // status
			placeTO = ((UserStatusCTO)this).getPlaceTO();
			break;
		case 2: // photo
			placeTO = ((PhotoStatusCTO)this).getPlaceTO();
			break;
		case 21: // checkin
			placeTO = ((CheckinActivityCTO)this).getPlaceTO();
			break;	
		default:
			break;
		}
		
		return placeTO;
	}

	public Date getCreatedAtDate() {
		return new Date(mCreatedAt);
	}
	
	public int getUid() {
		// A missing user gives uid 0 here and a null name from getUserName.
		return mUserTO == null ? 0 : mUserTO.getUid();
	}


	public String getUserName() {
		return mUserTO == null ? null : mUserTO.getUserName();
	}
	
	/**
	 * @return the mSid
	 */
	public long getSid() {
		return mSid;
	}


	/**
	 * @param sid the mSid to set
	 */
	public void setSid(long sid) {
		this.mSid = sid;
	}


	/**
	 * @return the mStreamTypeId
	 */
	public byte getStreamTypeId() {
		return mStreamTypeId;
	}


	/**
	 * @param streamTypeId the mStreamTypeId to set
	 */
	public void setStreamTypeId(byte streamTypeId) {
		this.mStreamTypeId = streamTypeId;
	}


	/**
	 * @return the mText
	 */
	public String getText() {
		return mText;
	}


	/**
	 * @param text the mText to set
	 */
	public void setText(String text) {
		this.mText = text;
	}


	/**
	 * @return the mCreatedAt
	 */
	public long getCreatedAt() {
		return mCreatedAt;
	}


	/**
	 * @param createdAt the mCreatedAt to set
	 */
	public void setCreatedAt(long createdAt) {
		this.mCreatedAt = createdAt;
	}


	/**
	 * @return the mSourceName
	 */
	public String getSourceName() {
		return mSourceName;
	}


	/**
	 * @param sourceName the mSourceName to set
	 */
	public void setSourceName(String sourceName) {
		this.mSourceName = sourceName;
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
	 * @return the mIntentTypeId
	 */
	public short getIntentTypeId() {
		return mIntentTypeId;
	}
	/**
	 * @param intentTypeId the mIntentTypeId to set
	 */
	public void setIntentTypeId(short intentTypeId) {
		this.mIntentTypeId = intentTypeId;
	}

	

	
}
