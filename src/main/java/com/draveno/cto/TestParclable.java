/*
 * A Parcelable with no fields that writes nothing and defines no CREATOR to read back.
 */
package com.draveno.cto;

import android.os.Parcel;
import android.os.Parcelable;

public class TestParclable implements Parcelable{

	public TestParclable() {
		
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
           
}
