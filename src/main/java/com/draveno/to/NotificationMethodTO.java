/*
 * Holds four notification switches, for web, email, IM and SMS, each as a byte, and parcels them
 * as four bytes in that order.
 */
package com.draveno.to;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationMethodTO implements Parcelable {
	private static final String TAG = "com.foobar.to.NotificationMethodTO";
	
	/**
	 * These initializers give the no-arg constructor its defaults: web and email 1, IM and SMS 0.
	 */
	private byte mWebNotification = 1;
	private byte mEmailNotification = 1;
	private byte mImNotificaiton = 0;
	private byte mSmsNotificaiton = 0;
	
	public NotificationMethodTO(){}
	
	/**
	 * Arguments map in order to web, email, IM and SMS; no range check is made, so any byte value
	 * is stored as given.
	 */
	public NotificationMethodTO(byte wn, byte en,byte im, byte sms){
		mWebNotification = wn; 
		mEmailNotification = en;
		mImNotificaiton = im;
		mSmsNotificaiton = sms;
	}
	
	/**
	 * Reads the four bytes back in the same web, email, IM, SMS order that writeToParcel uses.
	 */
	private NotificationMethodTO(Parcel in){
		mWebNotification = in.readByte();
		mEmailNotification = in.readByte();
		mImNotificaiton = in.readByte();
		mSmsNotificaiton = in.readByte();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeByte(mWebNotification);
		out.writeByte(mEmailNotification);
		out.writeByte(mImNotificaiton);
		out.writeByte(mSmsNotificaiton);
	}
	
	public static final Parcelable.Creator<NotificationMethodTO> CREATOR = new Parcelable.Creator<NotificationMethodTO>() {
		public NotificationMethodTO createFromParcel(Parcel in) {
			return new NotificationMethodTO(in);
		}

		public NotificationMethodTO[] newArray(int size) {
			return new NotificationMethodTO[size];
		}
	};

	public byte getEmailNotification() {
		return mEmailNotification;
	}

	public byte getImNotificaiton() {
		return mImNotificaiton;
	}

	public byte getSmsNotificaiton() {
		return mSmsNotificaiton;
	}

	public byte getWebNotification() {
		return mWebNotification;
	}
	
}
