/*
 * Pairs a StreamCTO with an int uid and a favorite timestamp, and parcels the three in a fixed
 * order. It can build itself from a JSON object, and it can turn a list of favorites into the list
 * of their streams.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.wao.WAOUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class FavoriteStatusCTO implements Parcelable 
{
	@SuppressWarnings("unused")
	private final static String TAG = "com.foobar.cto.FavoriteStatusCTO";

	private StreamCTO mStreamCTO;
	private int mUid;
	private long mCreatedAt;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// writeToParcel and the Parcel constructor must keep the same order: stream, uid, then
		// timestamp.
		dest.writeParcelable(mStreamCTO, flags);
		dest.writeInt(mUid);
		dest.writeLong(mCreatedAt);
	}

	public FavoriteStatusCTO()
	{
		
	}

	public FavoriteStatusCTO(StreamCTO aStreamTO, int aUid, long aCreatedAt)
	{
		mStreamCTO = aStreamTO;
		mUid = aUid;
		mCreatedAt = aCreatedAt;
	}
	
	@SuppressWarnings("unused")
	protected FavoriteStatusCTO(Parcel in) 
	{
		mStreamCTO = in.readParcelable(getClass().getClassLoader());
		mUid = in.readInt();
		mCreatedAt = in.readLong();
	}

	public static final Parcelable.Creator<FavoriteStatusCTO> CREATOR = new Parcelable.Creator<FavoriteStatusCTO>()
	{
		@Override
		public FavoriteStatusCTO createFromParcel(Parcel in)
		{
			return new FavoriteStatusCTO(in);
		}

		@Override
		public FavoriteStatusCTO[] newArray(int size)
		{
			return new FavoriteStatusCTO[size];
		}
	};

	/**
	 * The same JSON object feeds both StreamCTO.create and the favorite_at_ts field. If no stream
	 * can be built, the method returns null instead of a half-filled object. mUid is not read from
	 * JSON and stays 0.
	 */
	public static FavoriteStatusCTO create(JSONObject jsonObject)
	{
		if (jsonObject != null)
		{
			FavoriteStatusCTO favoriteStatusCTO = new FavoriteStatusCTO();
			StreamCTO streamCTO = StreamCTO.create(jsonObject);
			if (streamCTO != null)
			{
				favoriteStatusCTO.setStreamCTO(streamCTO);
				favoriteStatusCTO.setCreatedAt(WAOUtils.getJSONLong(jsonObject, "favorite_at_ts"));
				return favoriteStatusCTO;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null rather than an empty list for null or empty input. Favorites whose stream is
	 * null are skipped, so the result can be shorter than the input. Example: three favorites, one
	 * without a stream, give a list of two.
	 */
	public static ArrayList<StreamCTO> getStreamCTOList(ArrayList<FavoriteStatusCTO> favoriteStatusList)
	{
		if (favoriteStatusList == null || favoriteStatusList.isEmpty())
			return null;
		
		ArrayList<StreamCTO> streamList = new ArrayList<StreamCTO>();
		
		int size = favoriteStatusList.size();
		for (int i = 0; i < size; i++)
		{
			FavoriteStatusCTO favoriteStatusCTO = favoriteStatusList.get(i);
			StreamCTO streamCTO = favoriteStatusCTO.getStreamCTO();
			
			if (streamCTO != null)
				streamList.add(streamCTO);
		}
		
		return streamList;
	}
	
	public StreamCTO getStreamCTO() {
		return mStreamCTO;
	}

	public void setStreamCTO(StreamCTO mStreamsCTO) {
		this.mStreamCTO = mStreamsCTO;
	}

	public int getUid() {
		return mUid;
	}

	public void setUid(int mUid) {
		this.mUid = mUid;
	}
	
	public long getCreatedAt() {
		return mCreatedAt;
	}

	public void setCreatedAt(long mCreatedAt) {
		this.mCreatedAt = mCreatedAt;
	}
}
