/*
 * Holds the integer id families used as request codes, data-source keys and request-type keys,
 * plus stream caps, cleanup ratios and timing defaults. ActivityUtils switches on the
 * DataSourceType values to pick the preference key for a list's last refresh time. It compares the
 * elapsed time against the 15-second minimum refresh interval defined here.
 */
package com.draveno.activity;

public class ActivityConstants {
	 // Setting constants
  static public final int REQUEST_TYPE_ID_LATEST_STREAM = 1;
  static public final int REQUEST_TYPE_ID_OLDER_STREAM = 2;
  static public final int REQUEST_TYPE_ID_START_ACTIVITY_FOR_RESULT = 3;
 
  // Default setting
  static public final int DataSourceType_STREAM_USER_FOLLOW_STREAM = 1;
  static public final int DataSourceType_STREAM_USER_SELF_STREAM = 2;
  static public final int DataSourceType_STREAM_PUBLIC_STREAM = 3;
  static public final int DataSourceType_STREAM_USER_STREAM = 4;
  
  /**
   * Status ids sit in the 20s; 20, 22 and 23 also appear among the RequestType values, which
   * matters only if the two families are ever compared with each other.
   */
  static public final int DataSourceType_STATUS = 20;
  static public final int DataSourceType_STATUS_RESPONSE_STREAM = 22;
  static public final int DataSourceType_STATUS_USER_FAVORITE_STATUS = 23;
  
  static public final int DataSourceType_ACTIVITY = 30;
  static public final int DataSourceType_ACTIVITY_RESPONSE_STREAM = 31;
  
  /**
   * Place ids run from 41 to 49 with no gaps.
   */
  static public final int DataSourceType_PLACE_NEARBY_STREAM = 41;
  static public final int DataSourceType_PLACE_NEARBY_USERS = 42;
  static public final int DataSourceType_PLACE_FOLLOWERS = 43;
  static public final int DataSourceType_PLACE_GEOCODING = 44;
  static public final int DataSourceType_PLACE_REVERSE_GEOCODING = 45;
  static public final int DataSourceType_PLACE_CHECKIN = 46;
  static public final int DataSourceType_PLACE_FOLLOWING = 47;
  static public final int DataSourceType_PLACE_NEARBY_PLACES = 48;
  static public final int DataSourceType_PLACE_MAYORING_PLACES = 49;
  
  /**
   * User list ids; 54 is also the value of RequestType_USER_GET_FOLLOWING_USERS_OLDER.
   */
  static public final int DataSourceType_USER_USER_FOLLOWERS = 51;
  static public final int DataSourceType_USER_FOLLOWING_USERS = 54;
  
  static public final int DataSourceType_USER_PUBLIC_USERS = 59;
  
  /**
   * Album ids: 61 for the album list, and 66 to 68 below for three views of one album's photos.
   */
  static public final int DataSourceType_USER_ALBUM_LIST_VIEW = 61;
  
  static public final int DataSourceType_USER_ALBUM_PHOTO_LIST_VIEW = 66;
  static public final int DataSourceType_USER_ALBUM_PHOTO_GRID_VIEW = 67;
  static public final int DataSourceType_USER_ALBUM_PHOTO_MAP_VIEW = 68;
  
  /**
   * Request types mostly come in LATEST/OLDER pairs whose values differ by one, with LATEST the
   * smaller, and every value in this family is unique.
   */
  static public final int RequestType_STREAM_GET_STATUS = 20;
  static public final int RequestType_STREAM_POST_USER_STATUS = 21;
  static public final int RequestType_STREAM_POST_PHOTO_STATUS = 22;
  static public final int RequestType_STREAM_GET_LATEST_STATUS_RESPONSE = 23;
  static public final int RequestType_STREAM_GET_OLDER_STATUS_RESPONSE = 24;
  
  static public final int RequestType_STREAM_GET_USER_FOLLOW_STREAM_LATEST = 11;
  static public final int RequestType_STREAM_GET_USER_FOLLOW_STREAM_OLDER = 12;
  static public final int RequestType_STREAM_GET_USER_SELF_STREAM_LATEST = 13;
  static public final int RequestType_STREAM_GET_USER_SELF_STREAM_OLDER = 14;
  static public final int RequestType_STREAM_GET_PUBLIC_STREAM_LATEST = 15;
  static public final int RequestType_STREAM_GET_PUBLIC_STREAM_OLDER = 16;
  static public final int RequestType_STREAM_GET_USER_STREAM_LATEST = 17;
  static public final int RequestType_STREAM_GET_USER_STREAM_OLDER = 18;
  
  
  static public final int RequestType_STREAM_GET_ACTIVITY = 30;
  static public final int RequestType_STREAM_GET_ACTIVITY_RESPONSE_LATEST = 31;
  static public final int RequestType_STREAM_GET_ACTIVITY_RESPONSE_OLDER = 32;
  
  static public final int RequestType_PLACE_GET_PLACE_SHOW = 40;
  static public final int RequestType_PLACE_GET_PLACE_STREAM_LATEST = 41;
  static public final int RequestType_PLACE_GET_PLACE_STREAM_OLDER = 42;
  
  static public final int RequestType_USER_GET_USER_SHOW = 50;
  static public final int RequestType_USER_GET_USER_FOLLOWERS_LATEST = 51;
  static public final int RequestType_USER_GET_USER_FOLLOWERS_OLDER = 52;
  
  static public final int RequestType_USER_GET_FOLLOWING_USERS_LATEST = 53;
  static public final int RequestType_USER_GET_FOLLOWING_USERS_OLDER = 54;
  
  /**
   * 43 is placed out of order here but follows the place range 40 to 42 and matches no other
   * request type.
   */
  static public final int RequestType_PLACE_GET_FAMOUS_CITY_LIST = 43;
  
  /**
   * Profile update request types run from 181 to 189, one per editable field.
   */
  static public final int RequestType_UpdateUserProfile_Update_USER_AVATAR = 181;
  static public final int RequestType_UpdateUserProfile_Update_FULLNAME = 182;
  static public final int RequestType_UpdateUserProfile_Update_BIO = 183;
  static public final int RequestType_UpdateUserProfile_Update_SEX = 184;
  static public final int RequestType_UpdateUserProfile_Update_BIRTHDAY = 185;
  static public final int RequestType_UpdateUserProfile_Update_HOMEPAGE = 186;
  static public final int RequestType_UpdateUserProfile_Update_MARRAY = 187;
  static public final int RequestType_UpdateUserProfile_Update_PLACE_RESIDENCE = 188;
  static public final int RequestType_UpdateUserProfile_Update_PLACE_BORN = 189;
  
  static public final int RequestType_PLACE_GEOCODING_TOAGEOCODING = 171;
  static public final int RequestType_PLACE_REVERSE_GEOCODING_TOAGEOCODING = 172;
  static public final int RequestType_PLACE_REVERSE_GEOCODING_SAOGEOCODING = 175;
  
  /**
   * Activity request types run from 101 to 109, with create and destroy pairs for favorites, user
   * follows and place follows.
   */
  static public final int RequestType_ACTIVITY_OPINION_CREATE = 101;
  static public final int RequestType_ACTIVITY_FAVORITE_STATUS_CREATE = 102;
  static public final int RequestType_ACTIVITY_FAVORITE_STATUS_DESTROY = 103;
  static public final int RequestType_ACTIVITY_FOLLOW_USER_CREATE = 104;
  static public final int RequestType_ACTIVITY_FOLLOW_USER_DESTROY = 105;
  static public final int RequestType_ACTIVITY_FOLLOW_PLACE_CREATE = 106;
  static public final int RequestType_ACTIVITY_FOLLOW_PLACE_DESTROY = 107;
  static public final int RequestType_ACTIVITY_CHECKIN_PLACE = 108;
  static public final int RequestType_ACTIVITY_CHECKIN_CREATE_PLACE = 109;
  
  // Maximize number of stream stored in memory.
  static public final int STREAM_MAXIMUM_STATUS_IN_STREAMARRAY = 58;
  /**
   * Photos are capped lower than statuses, 38 against 58.
   */
  static public final int STREAM_MAXIMUM_PHOTOS_IN_STREAMARRAY = 38;
  /**
   * Cleanup ratios are fractions of a list. Taken against the matching maximum, 0.25 of 58 is 14.5
   * entries and 0.33 of 38 is about 12.5, so how to round is left to the caller.
   */
  static public final float STREAM_CLEANUP_RATIO_STATUS_IN_STREAMARRAY = 0.25f;
  static public final float STREAM_CLEANUP_RATIO_PHOTOS_IN_STREAMARRAY = 0.33f;
  
  /**
   * Place lists use the same cap and ratio as statuses, 58 and 0.25.
   */
  static public final int PLACE_MAXIMUM_PLACE_IN_STREAMARRAY = 58;
  static public final float PLACE_CLEANUP_RATIO_PLACE_IN_STREAMARRAY = 0.25f;
  
  /**
   * User lists also use 58 and 0.25.
   */
  static public final int USER_MAXIMUM_USER_IN_STREAMARRAY = 58;
  static public final float USER_CLEANUP_RATIO_USER_IN_STREAMARRAY = 0.25f;
  
  /**
   * Default GPS accuracy = 1km
   */
  public static final int DEFAULT_GPS_ACCURACY_DISTANCE_in_METER = 1000; 
  
  /**
   * Default refresh latest stream data minimal interval in MilliSeconds.
   */
  public static final int DEFAULT_REFRESH_LATEST_UPDATE_MIN_TIME_INTERVAL_MS = 15000; // = 15 seconds.
  
  /**
   * 500 mili second or 0.5 seconds.
   */
  public static final long EXCEPTION_CONNECTION_FAIL_RETRY_LOAD_DATA_DELAY = 500; 
  
  /**
   * Default maximum connection retry numbers.
   */
  public static final int EXCEPTION_CONNECTION_FAIL_RETRY_MAXIMUM_COUNT = 2;
  
  /**
   * Default minimum connection retry numbers.
   */
  public static final int EXCEPTION_CONNECTION_FAIL_RETRY_MINIMUM_COUNT = 0;
  
  /**
   * Default last stream ratio.
   */
  public static final float DEFAULT_LAST_STREAM_RATIO = 0.66f;
  
  /**
   * A fraction like the cleanup ratios above but larger: 0.7 of a 58-entry list is 40.6 entries.
   */
  public static final float LOW_MEMORY_ARRAY_REMOVE_OBJECT_RATIO = 0.7f;
  
}
