/*
 * Holds one user's statistics at one place as a mutable Parcelable. These are counts of check-ins,
 * statuses, photos, flowers, treasures and badges, plus credit, activity, popularity, fortune and
 * the check-in time. Instances are filled from a JSON object by create, through setters, or
 * rebuilt from a Parcel. The Parcel layout mixes a string, ints, boxed shorts and one long, and
 * writeToParcel and the private constructor must list them in identical order.
 */
package com.draveno.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.wao.WAOUtils;

import org.json.JSONObject;

public class PlaceUserStatisticsTO implements Parcelable {

	private String mPuid;
	private int mUid;
	private int mCheckinNo;
	private short mStatusNo;
	private short mPhotoNo;
	private int mUserFloweredNo;
	private short mTreasureNo;
	private short mBadgeNo;
	private int mCredit;
	private int mActivity;
	private int mUserPopularity;
	private int mFortune;
	private long mCheckinTime;

	/**
	 * Each short field is read with readValue and cast to Short, matching the writeValue calls in
	 * writeToParcel; reading one with readInt instead would misalign the rest of the stream,
	 * because writeValue also writes a type tag before the value.
	 */
	private PlaceUserStatisticsTO(Parcel in) {
		mPuid = in.readString();
		mUid = in.readInt();
		mCheckinNo = in.readInt();
		mStatusNo = (Short) in.readValue(null);
		mPhotoNo = (Short) in.readValue(null);
		mUserFloweredNo = in.readInt();
		mTreasureNo = (Short) in.readValue(null);
		mBadgeNo = (Short) in.readValue(null);
		mCredit = in.readInt();
		mActivity = in.readInt();
		mUserPopularity = in.readInt();
		mFortune = in.readInt();
		mCheckinTime = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(mPuid);
		out.writeInt(mUid);
		out.writeInt(mCheckinNo);
		out.writeValue(mStatusNo);
		out.writeValue(mPhotoNo);
		out.writeInt(mUserFloweredNo);
		out.writeValue(mTreasureNo);
		out.writeValue(mBadgeNo);
		out.writeInt(mCredit);
		out.writeInt(mActivity);
		out.writeInt(mUserPopularity);
		out.writeInt(mFortune);
		out.writeLong(mCheckinTime);
	}

	public static final Parcelable.Creator<PlaceUserStatisticsTO> CREATOR = new Parcelable.Creator<PlaceUserStatisticsTO>() {
		public PlaceUserStatisticsTO createFromParcel(Parcel in) {
			return new PlaceUserStatisticsTO(in);
		}

		public PlaceUserStatisticsTO[] newArray(int size) {
			return new PlaceUserStatisticsTO[size];
		}
	};

	/**
	 * The no-arg constructor leaves every field at its default, and create depends on those
	 * defaults before it calls the setters.
	 */
	public PlaceUserStatisticsTO() {
	}
	
	
	/**
	 * 
	* @Description: create PlaceUserStatisticsTO from json 
	* @param json
	* @return PlaceUserStatisticsTO
	 */
	public static PlaceUserStatisticsTO create(JSONObject json){
		// Returns null for a null json. Otherwise nine fields come from WAOUtils lookups under
		// checkin_count, status_count, photo_count, badge_count, treasure_count, activity,
		// popularity, credit and checkin_at_ts. The puid, uid, flowered count and fortune are not
		// read from the JSON, so they stay null or zero unless set afterwards through their
		// setters.
		PlaceUserStatisticsTO puStatisticsTO = null;
		if(json == null){
			puStatisticsTO = null;
		}else {
			puStatisticsTO = new PlaceUserStatisticsTO();
			puStatisticsTO.setCheckinNo(WAOUtils.getJSONInt(json,"checkin_count"));
			puStatisticsTO.setStatusNo(WAOUtils.getJSONShort(json,"status_count"));
			puStatisticsTO.setPhotoNo(WAOUtils.getJSONShort(json,"photo_count"));
			puStatisticsTO.setBadgeNo(WAOUtils.getJSONShort(json,"badge_count"));
			puStatisticsTO.setTreasureNo(WAOUtils.getJSONShort(json,"treasure_count"));
			puStatisticsTO.setActivity(WAOUtils.getJSONInt(json,"activity"));
			puStatisticsTO.setUserPopularity(WAOUtils.getJSONInt(json,"popularity"));
			puStatisticsTO.setCredit(WAOUtils.getJSONInt(json,"credit"));
			// checkin_at_ts is read as a long and stored unchanged; no unit conversion happens
			// here.
			puStatisticsTO.setCheckinTime(WAOUtils.getJSONLong(json,"checkin_at_ts"));
		}
		return puStatisticsTO;
	}

	public String getPuid() {
		return mPuid;
	}

	public void setPuid(String puid) {
		mPuid = puid;
	}

	public int getUid() {
		return mUid;
	}

	public void setUid(int uid) {
		mUid = uid;
	}

	public int getCheckinNo() {
		return mCheckinNo;
	}

	public void setCheckinNo(int checkinNo) {
		mCheckinNo = checkinNo;
	}

	public short getStatusNo() {
		return mStatusNo;
	}

	public void setStatusNo(short statusNo) {
		mStatusNo = statusNo;
	}

	public short getPhotoNo() {
		return mPhotoNo;
	}

	public void setPhotoNo(short photoNo) {
		mPhotoNo = photoNo;
	}

	public int getUserFloweredNo() {
		return mUserFloweredNo;
	}

	public void setUserFloweredNo(int userFloweredNo) {
		mUserFloweredNo = userFloweredNo;
	}

	public short getTreasureNo() {
		return mTreasureNo;
	}

	public void setTreasureNo(short treasureNo) {
		mTreasureNo = treasureNo;
	}

	public short getBadgeNo() {
		return mBadgeNo;
	}

	public void setBadgeNo(short badgeNo) {
		mBadgeNo = badgeNo;
	}

	public int getCredit() {
		return mCredit;
	}

	public void setCredit(int credit) {
		mCredit = credit;
	}

	public int getActivity() {
		return mActivity;
	}

	public void setActivity(int activity) {
		mActivity = activity;
	}

	public int getUserPopularity() {
		return mUserPopularity;
	}

	public void setUserPopularity(int userPopularity) {
		mUserPopularity = userPopularity;
	}

	public int getFortune() {
		return mFortune;
	}

	public void setFortune(int fortune) {
		mFortune = fortune;
	}
	
	public long getCheckinTime() {
		return mCheckinTime;
	}

	public void setCheckinTime(long checkinTime) {
		this.mCheckinTime = checkinTime;
	}
	
}
