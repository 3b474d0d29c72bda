/*
 * Holds a log tag and the home activity's name as plain text.
 */
package com.draveno.activity;

public class ActivityForward {
	 @SuppressWarnings("unused")
	private static final String TAG = "ActivityForward";
 
	 public static final String DEFAULT_HOME_ACTIVITY_NAME = "UserHomeStreamActivity";
}
