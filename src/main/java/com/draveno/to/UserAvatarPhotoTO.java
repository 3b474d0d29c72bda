/*
 * Pairs a bitmap with a position and a flag that says whether it is meant for an avatar or a
 * photo, and lets the holder free it.
 */
package com.draveno.to;

import android.graphics.Bitmap;

public class UserAvatarPhotoTO {
	
	public static final int BITMAP_FOR_AVATRA = 1;
	public static final int BITMAP_FOR_PHOTO = 2;
	
	private static final String TAG = "com.foobar.to.UserAvatarPhotoTO";
	
	private Bitmap bitmap;
	private int position;
	private int avatarOrPhoto;
	
	public UserAvatarPhotoTO(Bitmap bitmap, int position, int avatarOrPhoto) {
		this.bitmap = bitmap;
		this.position = position;
		this.avatarOrPhoto = avatarOrPhoto;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public int getPosition() {
		return position;
	}
	
	public int getAvatarOrPhoto() {
		return avatarOrPhoto;
	}
	
	/**
	 * After recycling, the field is nulled, so repeat calls do nothing and getBitmap returns null.
	 */
	public void cleanup() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
