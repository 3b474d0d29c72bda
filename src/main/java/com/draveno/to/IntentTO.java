/*
 * Describes one intent entry by a short id, a name, an icon URL, an icon resource id and a summary
 * text, and carries it through Android Parcels. Fields are set by the constructor or by setters,
 * and are serialized in the order id, name, icon URL, resource id, summary.
 */
package com.draveno.to;

import android.os.Parcel;
import android.os.Parcelable;

public class IntentTO implements Parcelable {
	private short mIntentId;
	private String mIntentName;
	private String mIntentIconURL;
	private int mIntentIconResourceId;
	private String mIntentSummary;

	private IntentTO(Parcel in) {
		// The short id goes through writeValue and readValue, which box it as a Short; readValue
		// with a null class loader returns that boxed Short, and the cast then unboxes it into the
		// primitive field.
		mIntentId = (Short) in.readValue(null);
		mIntentName = in.readString();
		mIntentIconURL = in.readString();
		mIntentIconResourceId = in.readInt();
		mIntentSummary = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		// Autoboxes mIntentId to a Short, so writeValue records a type tag ahead of the value, and
		// readValue in the Parcel constructor depends on that tag.
		out.writeValue(mIntentId);
		out.writeString(mIntentName);
		out.writeString(mIntentIconURL);
		out.writeInt(mIntentIconResourceId);
		out.writeString(mIntentSummary);
	}

	public static final Parcelable.Creator<IntentTO> CREATOR = new Parcelable.Creator<IntentTO>() {
		public IntentTO createFromParcel(Parcel in) {
			return new IntentTO(in);
		}

		public IntentTO[] newArray(int size) {
			return new IntentTO[size];
		}
	};

	public IntentTO() {
	}

	public IntentTO(short intentId, String intentName, String intentIconURL,
			int intentIconResourceId, String intentSummary) {
		mIntentId = intentId;
		mIntentName = intentName;
		mIntentIconURL = intentIconURL;
		mIntentIconResourceId = intentIconResourceId;
		mIntentSummary = intentSummary;
	}

	public short getIntentId() {
		return mIntentId;
	}

	public void setIntentId(short mIntentId) {
		this.mIntentId = mIntentId;
	}

	public String getIntentName() {
		return mIntentName;
	}

	public void setIntentName(String mIntentName) {
		this.mIntentName = mIntentName;
	}

	public String getIntentIconURL() {
		return mIntentIconURL;
	}

	public void setIntentIconURL(String mIntentIconURL) {
		this.mIntentIconURL = mIntentIconURL;
	}

	public int getIntentIconResourceId() {
		return mIntentIconResourceId;
	}

	public void setIntentIconResourceId(int mIntentIconResourceId) {
		this.mIntentIconResourceId = mIntentIconResourceId;
	}

	public String getIntentSummary() {
		return mIntentSummary;
	}

	public void setIntentSummary(String mIntentSummary) {
		this.mIntentSummary = mIntentSummary;
	}

}
