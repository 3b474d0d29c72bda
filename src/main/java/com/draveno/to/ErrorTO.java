/*
 * Carries one error report, made of a request string, an integer code and a message, which is
 * built directly, from a JSON object through create, or from an Android Parcel. writeToParcel and
 * the private Parcel constructor must keep the same field order (request, code, message), because
 * a Parcel is read back one value after another.
 */
package com.draveno.to;

import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.wao.WAOUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorTO implements Parcelable{
	private static final String TAG = "com.foobar.to.ErrorTO";
	
	private int mErrorCode;
	private String mRequest;
	private String mErrorMessage;
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering either side
	 * shifts every later value.
	 */
	private ErrorTO(Parcel in){
		mRequest = in.readString();
		mErrorCode = in.readInt();
		mErrorMessage = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(mRequest);
		out.writeInt(mErrorCode);
		out.writeString(mErrorMessage);
	}
	
	public static final Parcelable.Creator<ErrorTO> CREATOR = new Parcelable.Creator<ErrorTO>(){
		public ErrorTO createFromParcel(Parcel in){
			return new ErrorTO(in);
		}
		
		public ErrorTO[] newArray(int size){
			return new ErrorTO[size];
		}
	};
	
	public ErrorTO(){}
	
	public ErrorTO(String request, int errorCode, String errorMessage){
		mRequest = request;
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}
	
	@SuppressWarnings("null")
	public static ErrorTO create(JSONObject json) throws JSONException{
		ErrorTO error = null;
		if(json == null){
			error = null;
		}else {
			error = new ErrorTO();
			error.setErrorCode(WAOUtils.getJSONInt(json,"error_code"));
			error.setRequest(WAOUtils.getJSONString(json,"request"));
			error.setErrorMessage(WAOUtils.getJSONString(json,"error_message"));
		}
		return error;
	}

	public String getRequest() {
		return mRequest;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setRequest(String mRequest) {
		this.mRequest = mRequest;
	}

	public void setErrorCode(int mErrorCode) {
		this.mErrorCode = mErrorCode;
	}
	public void setErrorMessage(String mErrorMessage) {
		this.mErrorMessage = mErrorMessage;
	}
}
