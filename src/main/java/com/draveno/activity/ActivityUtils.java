/*
 * Static helpers for activity navigation and refresh throttling. showStream opens the detail
 * screen that matches a stream item's type and format, and forward starts an intent from the
 * shared context. updateRefreshTime and shouldRefreshLastest form a pair: the first saves the
 * current time under a preference key chosen per data source. The second reads that key back and
 * reports whether at least the minimum interval has passed, so both switches must map each data
 * source to the same key.
 */
package com.draveno.activity;

import android.content.Context;
import android.content.Intent;

import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.status.PhotoStatusShowActivity;
import com.draveno.activity.status.UserStatusShowActivity;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.fao.PreferenceFAO;
import com.draveno.servicelocator.ContextSL;
import com.draveno.to.PlaceTO;
import com.draveno.wao.WAOUtils;

public class ActivityUtils {
	 
	private static final String TAG="com.foobar.util.ActivityUtils";
	 
	 /**
	  * The intent is started from the context held by ContextSL, which MyApplication.onCreate sets
	  * to the Application rather than an Activity, so callers need FLAG_ACTIVITY_NEW_TASK set on
	  * the intent.
	  */
	 public static void forward( Intent intent) {
		 Context context = ContextSL.getInstance().getContext();
		 context.startActivity( intent );
	 }
	 
	 /**
	  * Opens the detail screen for one stream item; items whose type or format matches no case are
	  * ignored without error.
	  */
	 public static void showStream(Context context, StreamCTO cto) {
		 // Null input returns at once, so callers need not check either argument.
		 if ((cto == null) || (context == null)) return;
		 byte streamType = cto.getStreamTypeId();
		 // WAOUtils decides whether the type id is a status; statuses then branch on their format,
		 // and everything else branches on the type id itself.
		 if (WAOUtils.isStatus(streamType)) {
			 // Every status item is cast to UserStatusCTO to read its format, so a status CTO of
			 // any other class throws ClassCastException here.
			 short streamFormat = ((UserStatusCTO) cto).getStreamFormatId();
			 switch(streamFormat) {
			 // User status.
			 case 1:
				 UserStatusShowActivity.show(context, cto.getSid(), (UserStatusCTO) cto);
			     break;
			 // Photo status.
			 case 11:
				 // The same object was already cast to UserStatusCTO above, so a format-11 item
				 // must be an instance of both classes.
				 PhotoStatusShowActivity.show(context, cto.getSid(), (PhotoStatusCTO) cto);
			     break;
			 }
		 } else {
			 // Only type 21 is handled; other non-status types fall out of the switch with no
			 // action.
			 switch(streamType) {
			 // Check-in activity.
			 case 21:
				 PlaceTO placeTO = ((CheckinActivityCTO) cto).getPlaceTO();
				 // A check-in with no place opens nothing.
				 if (placeTO != null) PlaceShowActivity.show(context, placeTO.getPuid(), placeTO);
				 break;
			}
		 }
	 }
	 
	 /**
	  * Update Last refresh time.
	  */
	 public static void updateRefreshTime( int dataSourceTypeId ) {
		 long latestRefreshTime_ms = System.currentTimeMillis();
		 // Each data source writes its own preference key, and shouldRefreshLastest must read the
		 // same key back; ids with no case, such as DataSourceType_STATUS, store nothing.
		 switch( dataSourceTypeId ) {
			 // Stream case:
		     case ActivityConstants.DataSourceType_STREAM_USER_FOLLOW_STREAM:
		    	 PreferenceFAO.putLong( "User_Follow_Stream_Last_refresh_Time", latestRefreshTime_ms );
		    	 break;
		     case ActivityConstants.DataSourceType_STREAM_USER_SELF_STREAM:
		    	 PreferenceFAO.putLong( "User_Self_Stream_Last_refresh_Time", latestRefreshTime_ms );
		    	 break;
			 case ActivityConstants.DataSourceType_STREAM_PUBLIC_STREAM:
				 PreferenceFAO.putLong( "User_Public_Stream_Last_refresh_Time", latestRefreshTime_ms );
			     break;
			 case ActivityConstants.DataSourceType_STATUS_USER_FAVORITE_STATUS:
				 PreferenceFAO.putLong( "User_Favorite_Stream_Last_refresh_Time", latestRefreshTime_ms );
			     break;
			     
			 // User case:
			 case ActivityConstants.DataSourceType_USER_FOLLOWING_USERS:
				 PreferenceFAO.putLong( "User_Following_User_Last_refresh_Time", latestRefreshTime_ms );
			     break;
			 case ActivityConstants.DataSourceType_USER_USER_FOLLOWERS:
				 PreferenceFAO.putLong( "User_Follower_Last_refresh_Time", latestRefreshTime_ms );
			     break;
			 case ActivityConstants.DataSourceType_USER_PUBLIC_USERS:
				 PreferenceFAO.putLong( "User_Public_User_Last_refresh_Time", latestRefreshTime_ms );
			     break;
			 // Place case:
		     case ActivityConstants.DataSourceType_PLACE_CHECKIN:
		    	 PreferenceFAO.putLong( "Place_Checkin_Place_Last_refresh_Time", latestRefreshTime_ms );
		    	 break;
		     case ActivityConstants.DataSourceType_PLACE_FOLLOWING:
		    	 PreferenceFAO.putLong( "Place_Following_Place_Last_refresh_Time", latestRefreshTime_ms );
		    	 break;		 
			 case ActivityConstants.DataSourceType_PLACE_MAYORING_PLACES:
				 PreferenceFAO.putLong( "Place_Mayoring_Place_Last_refresh_Time", latestRefreshTime_ms );
			     break;
			 case ActivityConstants.DataSourceType_PLACE_NEARBY_PLACES:
				 PreferenceFAO.putLong( "Place_Nearby_Place_Last_refresh_Time", latestRefreshTime_ms );
			     break;

		     case ActivityConstants.DataSourceType_PLACE_FOLLOWERS:
		    	 PreferenceFAO.putLong( "Place_Follower_Last_refresh_Time", latestRefreshTime_ms );
		    	 break;
		     case ActivityConstants.DataSourceType_PLACE_NEARBY_STREAM:
		    	 PreferenceFAO.putLong( "Place_Nearby_Stream_Last_refresh_Time", latestRefreshTime_ms );
		    	 break;

		     case ActivityConstants.DataSourceType_PLACE_NEARBY_USERS:
				 PreferenceFAO.putLong( "Place_Nearby_Users_Last_refresh_Time", latestRefreshTime_ms );
			     break;

			 // Album:
			 case ActivityConstants.DataSourceType_USER_ALBUM_LIST_VIEW:
				 PreferenceFAO.putLong( "User_ALBUM_LIST_Last_refresh_Time", latestRefreshTime_ms );
				 break;
		 }
		 
	 }
	 
	 /**
	  * Verify should we need refresh stream.
	  */
	 public static boolean shouldRefreshLastest( int dataSourceTypeId ) {
		 // The answer starts as false and becomes true only when the elapsed time reaches the
		 // interval.
		 boolean bShouldRefreshStream = false;
		 long currentTime_ms = System.currentTimeMillis();
		 // Zero stays for ids with no case and is also the default when nothing has been stored;
		 // in both cases the elapsed time is the whole current epoch time, so a refresh is
		 // reported.
		 long lastestRefreshTime_ms = 0;
		 switch( dataSourceTypeId ) {
		     case ActivityConstants.DataSourceType_STREAM_USER_FOLLOW_STREAM:
		    	 lastestRefreshTime_ms = PreferenceFAO.getLong( "User_Follow_Stream_Last_refresh_Time", 0 );
		    	 break;
		     case ActivityConstants.DataSourceType_STREAM_USER_SELF_STREAM:
		    	 lastestRefreshTime_ms = PreferenceFAO.getLong( "User_Self_Stream_Last_refresh_Time", 0 );
		    	 break;
		     case ActivityConstants.DataSourceType_STREAM_PUBLIC_STREAM:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "User_Public_Stream_Last_refresh_Time", 0 );
			     break;
		     case ActivityConstants.DataSourceType_STATUS_USER_FAVORITE_STATUS:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "User_Favorite_Stream_Last_refresh_Time", 0 );
			     break;
		     case ActivityConstants.DataSourceType_USER_PUBLIC_USERS:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "User_Public_User_Last_refresh_Time", 0 );
			     break;
			 case ActivityConstants.DataSourceType_USER_FOLLOWING_USERS:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "User_Following_User_Last_refresh_Time", 0 );
			     break;
			 case ActivityConstants.DataSourceType_USER_USER_FOLLOWERS:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "User_Follower_Last_refresh_Time", 0 );
			     break;
			 case ActivityConstants.DataSourceType_PLACE_CHECKIN:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "Place_Checkin_Place_Last_refresh_Time", 0 );
			     break;
			 case ActivityConstants.DataSourceType_PLACE_MAYORING_PLACES:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "Place_Mayoring_Place_Last_refresh_Time", 0 );
			     break;
			 case ActivityConstants.DataSourceType_PLACE_NEARBY_PLACES:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "Place_Nearby_Place_Last_refresh_Time", 0 );
			     break;
			 case ActivityConstants.DataSourceType_PLACE_FOLLOWING:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "Place_Following_Place_Last_refresh_Time", 0 );
			     break;
			 case ActivityConstants.DataSourceType_PLACE_NEARBY_STREAM:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "Place_Nearby_Stream_Last_refresh_Time", 0 );
			     break;
			 case ActivityConstants.DataSourceType_PLACE_NEARBY_USERS:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "Place_Nearby_Users_Last_refresh_Time", 0 );
			     break;
			 case ActivityConstants.DataSourceType_PLACE_FOLLOWERS:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "Place_Follower_Last_refresh_Time", 0 );
			     break; 	
			     	
			 case ActivityConstants.DataSourceType_USER_ALBUM_LIST_VIEW:
				 lastestRefreshTime_ms = PreferenceFAO.getLong( "User_ALBUM_LIST_Last_refresh_Time", 0 );
				 break;
		 }
		 // Example: a time saved at 100000 ms and a current time of 110000 ms give 10000, below
		 // 15000, so the result is false. At 115000 ms the difference is exactly 15000 and the >=
		 // makes it true. If the clock moves back below the saved time, the difference is negative
		 // and the result stays false until the clock catches up.
		 if(( currentTime_ms - lastestRefreshTime_ms ) >= ActivityConstants.DEFAULT_REFRESH_LATEST_UPDATE_MIN_TIME_INTERVAL_MS ) {
		    bShouldRefreshStream = true;
		 }
		 return bShouldRefreshStream;
	 }

}
