package com.draveno.dao;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * 
 * DAOConstants
 * 
 */
public class DAOConstants {
//-------------------------------------------------------------------------------------------------
// Global
//-------------------------------------------------------------------------------------------------
    
	/** Fixed key indicates stream id */
	public static final String KEY_STREAM_ID = "_id";

	/** Fixed key indicates user id */
	public static final String KEY_USER_ID = "uid";
	
	/** Fixed key indicates user type id */
	public static final String KEY_USER_TYPE_ID = "utid";
	
	/** Fixed key indicates user username */
	public static final String KEY_USER_NAME = "username";
    
	/** Fixed key indicates user avatar url */
	public static final String KEY_USER_AVATAR_URL = "avatar_url";
    
	/** Fixed key indicates user friendship */
	public static final String KEY_USER_FRIENDSHIP = "friendship";
    
	/** Fixed key indicates stream type id */
	public static final String KEY_STREAM_TYPE_ID = "tid";

	/** Fixed key indicates created date */
	public static final String KEY_CREATED_AT = "created_at";

	/** Fixed key indicates is message sent or unsent */
	public static final String KEY_IS_SENT = "is_sent";

	/** Fixed key indicates is sender and receiver in a conversation */
	public static final String KEY_IS_REPLY = "is_reply";

	/** Fixed key indicates whether the message is read or unread */
	public static final String KEY_IS_UNREAD = "is_unread";

	/** Fixed key indicates photo url */
	public static final String KEY_PHOTO_URL = "photo_url";
	
	/** Fixed key indicates album id */
	public static final String KEY_ALBUM_ID = "album_id";

	/** Fixed key indicates album name*/
	public static final String KEY_ALBUM_NAME = "album";

	/** Fixed key indicates text */
	public static final String KEY_TEXT = "text";

	/** Fixed key indicates source name */
	public static final String KEY_SOURCE_NAME = "source";
    
	/** Fixed key indicates reply to user id */
	public static final String KEY_REPLY_TO_USER_ID = "to_uid";
	
	/** Fixed key indicates reply to user name */
	public static final String KEY_REPLY_TO_USER_NAME = "to_username";

	/** Fixed key indicates reply to status id*/
	public static final String KEY_REPLY_TO_STATUS_ID = "to_sid";

    /** Fixed key indicates comment number */
    public static final String KEY_COMMENT_NO = "comment_no";

    /** Fixed key indicates like number */
    public static final String KEY_LIKE_NO = "like_no";

    /** Fixed key indicates favorited number */
    public static final String KEY_FAVORITED_NO = "favorited_no";
    
    /** Fixed key indicates forwarded number */
    public static final String KEY_FORWARDED_NO = "forwarded_no";

	/** Fixed key indicates place id */
	public static final String KEY_PLACE_ID = "puid";
	
	/** Fixed key indicates place visibility */
	public static final String KEY_PLACE_VISIBILITY = "pvis";
	
	/** Fixed key indicates place name */
	public static final String KEY_PLACE_NAME = "name";
	
	/** Fixed key indicates place type id */
	public static final String KEY_PLACE_TYPE_ID = "tid";

    /** Fixed key indicates place address */
    public static final String KEY_PLACE_ADDRESS = "address";

    /** Fixed key indicates place longitude */
    public static final String KEY_PLACE_LONGITUDE = "longitude";

    /** Fixed key indicates place latitude */
    public static final String KEY_PLACE_LATITUDE = "latitude";

    /** Index friendship */
    public static final String INDEX_USER_FRIENDSHIP = " " + KEY_USER_FRIENDSHIP + "_idx ";
    
//-------------------------------------------------------------------------------------------------
// DB
//-------------------------------------------------------------------------------------------------
    /** The DB name*/
    public static final String DATABASE_NAME = "database";
    
    /** The DB version*/
    public static final int DATABASE_VERSION = 1;
    
    /** Direct message table name*/
    private static final String DM_TABLE = "direct_message";
    
    /** The limitation of record count*/
    public static final String LIMIT_MAXIMUM_KEEP_COUNT = "200";
    
    /** The default limitation of record count */
    public static final String LIMIT_MAXIMUM_READ_COUNT = "20";
    
    /** The where clause */
    public static final String WHERE_CREATED_LESS_THAN_BEFORE_TIME = KEY_CREATED_AT + " < ? ";
    /**
     * The where clauses take one bound argument, the created_at boundary. Both compare strictly,
     * so a row whose created_at equals the boundary matches neither.
     */
    public static final String WHERE_CREATED_LARGER_THAN_AFTER_TIME = KEY_CREATED_AT + " > ? ";    
	
    /** Index name for the created date of the user stream table */
    public static final String INDEX_CREATED_AT = " created_idx ";
    
    /** Order by created date*/
    public static final String ORDER_BY_CREATED_DESC = KEY_CREATED_AT + " DESC ";
    
    /**
     * The pattern gives the date, a literal T, then the time with three millisecond digits.
     */
    public static final DateFormat DB_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    
    /** UserStream table name*/
    public static final String TABLE_USER_STREAM = "user_stream";
	
    /** UserStream table columns*/
	public static final String[] COLUMN_USER_STREAM_READ_ALL_COLUMNS = new String[] {
    	KEY_STREAM_ID, KEY_STREAM_TYPE_ID, KEY_USER_ID, KEY_TEXT, KEY_CREATED_AT, KEY_SOURCE_NAME, 
    	KEY_REPLY_TO_USER_ID, KEY_REPLY_TO_USER_NAME, KEY_REPLY_TO_STATUS_ID,
    	KEY_PHOTO_URL, KEY_ALBUM_ID, KEY_ALBUM_NAME,
        KEY_COMMENT_NO, KEY_LIKE_NO, KEY_FAVORITED_NO, KEY_FORWARDED_NO,
    	KEY_PLACE_ID, KEY_PLACE_VISIBILITY,
    };
    
    /**
     * Same columns and order as the all-columns list, without the photo URL, album id and album
     * name.
     */
    public static final String[] COLUMN_USER_STREAM_READ_USER_STATUS_TO = new String[] {
        KEY_STREAM_ID, KEY_STREAM_TYPE_ID, KEY_USER_ID, KEY_TEXT, KEY_CREATED_AT, KEY_SOURCE_NAME, 
        KEY_REPLY_TO_USER_ID, KEY_REPLY_TO_USER_NAME, KEY_REPLY_TO_STATUS_ID,
        KEY_COMMENT_NO, KEY_LIKE_NO, KEY_FAVORITED_NO, KEY_FORWARDED_NO,
        KEY_PLACE_ID, KEY_PLACE_VISIBILITY,
    };

    /**
     * Holds the same columns in the same order as COLUMN_USER_STREAM_READ_ALL_COLUMNS.
     */
    public static final String[] COLUMN_USER_STREAM_READ_PHOTO_STATUS_TO = new String[] {
        KEY_STREAM_ID, KEY_STREAM_TYPE_ID, KEY_USER_ID, KEY_TEXT, KEY_CREATED_AT, KEY_SOURCE_NAME, 
        KEY_REPLY_TO_USER_ID, KEY_REPLY_TO_USER_NAME, KEY_REPLY_TO_STATUS_ID,
        KEY_PHOTO_URL, KEY_ALBUM_ID, KEY_ALBUM_NAME,
        KEY_COMMENT_NO, KEY_LIKE_NO, KEY_FAVORITED_NO, KEY_FORWARDED_NO,
        KEY_PLACE_ID, KEY_PLACE_VISIBILITY,
    };

    /**
     * A smaller subset: no reply, photo, album, favorited or forwarded columns.
     */
    public static final String[] COLUMN_USER_STREAM_READ_CHECKIN_ACTIVITY_TO = new String[] {
        KEY_STREAM_ID, KEY_STREAM_TYPE_ID, KEY_USER_ID, KEY_TEXT, KEY_CREATED_AT, KEY_SOURCE_NAME,
        KEY_COMMENT_NO, KEY_LIKE_NO, 
        KEY_PLACE_ID, KEY_PLACE_VISIBILITY,
    };
    
	/**
	 * The s., u. and p. prefixes are the aliases given to the stream, user and place tables in the
	 * join queries below. The stream type key and the place type key are both "tid", so only the
	 * prefix tells them apart.
	 */
	public static final String RAW_QUERY_USER_STREAM_TO_READ_JOIN_ALL_COLUMNS = "s." + KEY_STREAM_ID + "s." + KEY_STREAM_TYPE_ID + 
			"s." + KEY_USER_ID + "s." + KEY_TEXT + "s." + KEY_CREATED_AT + "s." + KEY_SOURCE_NAME + 
	    	"s." + KEY_REPLY_TO_USER_ID + "s." + KEY_REPLY_TO_USER_NAME + "s." + KEY_REPLY_TO_STATUS_ID +
	    	"s." + KEY_PHOTO_URL + "s." + KEY_ALBUM_ID + "s." + KEY_ALBUM_NAME +
	    	"s." + KEY_COMMENT_NO + "s." + KEY_LIKE_NO + "s." + KEY_FAVORITED_NO + "s." + KEY_FORWARDED_NO + 
	    	"s." + KEY_PLACE_ID + "s." + KEY_PLACE_VISIBILITY +
	    	"u." + KEY_USER_TYPE_ID + "u." + KEY_USER_NAME + "u." + KEY_USER_AVATAR_URL + "u." + KEY_USER_FRIENDSHIP +
	    	"p." + KEY_PLACE_TYPE_ID + "p." + KEY_PLACE_LONGITUDE + 
	    	"p." + KEY_PLACE_LATITUDE + "p." + KEY_PLACE_ADDRESS + "p." + KEY_PLACE_NAME;
	
    /**
     * TABLE_USER and TABLE_PLACE are declared further down. Qualifying them with the class name
     * lets this initializer use them before their declaration, and as compile-time constants their
     * values are already set. The query binds one argument and returns rows created after it,
     * newest first. Because both joins are inner joins, a stream row with no matching user or
     * place row is left out.
     */
    public static final String RAW_QUERY_USER_STREAM_TO_READ_JOIN_USER_PLACE_AFTER_TIME = 
    		"SELECT   " +
    		RAW_QUERY_USER_STREAM_TO_READ_JOIN_ALL_COLUMNS +
    		" FROM " + TABLE_USER_STREAM + " AS s " + 
    		" INNER JOIN " + DAOConstants.TABLE_USER + " AS u " + 
    		" on " + TABLE_USER_STREAM + "." + KEY_USER_ID + " = " + DAOConstants.TABLE_USER + "." + KEY_USER_ID + 
    		" INNER JOIN " + DAOConstants.TABLE_PLACE + " AS p " + 
    		" on " + TABLE_USER_STREAM + "." + KEY_PLACE_ID + " = " + DAOConstants.TABLE_PLACE + "." + KEY_PLACE_ID +
    		" WHERE " + DAOConstants.KEY_CREATED_AT + " > ? " + 
    		" ORDER BY " + DAOConstants.KEY_CREATED_AT + " DESC ";
    
    /**
     * Same join as the query above, but bound the other way: it returns rows created before the
     * argument, still newest first.
     */
    public static final String RAW_QUERY_USER_STREAM_TO_READ_JOIN_USER_PLACE_BEFORE_TIME = 
    		"SELECT   " +
    		RAW_QUERY_USER_STREAM_TO_READ_JOIN_ALL_COLUMNS   +   		
    		" FROM " + TABLE_USER_STREAM + " AS s " + 
    		" INNER JOIN " + DAOConstants.TABLE_USER + " AS u " + 
    		" on " + TABLE_USER_STREAM + "." + KEY_USER_ID + " = " + DAOConstants.TABLE_USER + "." + KEY_USER_ID + 
    		" INNER JOIN " + DAOConstants.TABLE_PLACE + " AS p " + 
    		" on " + TABLE_USER_STREAM + "." + KEY_PLACE_ID + " = " + DAOConstants.TABLE_PLACE + "." + KEY_PLACE_ID +
    		" WHERE " + DAOConstants.KEY_CREATED_AT + " < ? " + 
    		" ORDER BY " + DAOConstants.KEY_CREATED_AT + " DESC ";
    
//-------------------------------------------------------------------------------------------------
// User
//-------------------------------------------------------------------------------------------------
    /** User table name*/
    public static final String TABLE_USER = "user";

    /** The raw SQL string for creating user table */
    public static final String TABLE_USER_CREATE_SQL =
        "create table " + DAOConstants.TABLE_USER + 
        " (" + 
        	DAOConstants.KEY_USER_ID + "  integer primary key on conflict replace, " +
        	DAOConstants.KEY_USER_TYPE_ID + " integer not null, " +
        	DAOConstants.KEY_USER_NAME + " text not null, " + 
        	DAOConstants.KEY_USER_AVATAR_URL + " text, " + 
        	DAOConstants.KEY_USER_FRIENDSHIP + " integer not null, " +
        	"INDEX " + DAOConstants.INDEX_USER_FRIENDSHIP + " (" + DAOConstants.KEY_USER_FRIENDSHIP + ") )";
    
//-------------------------------------------------------------------------------------------------
// Place
//-------------------------------------------------------------------------------------------------
    /** Place table name*/
    public static final String TABLE_PLACE = "place";

    /** The raw SQL string for creating place table */
    public static final String TTABLE_PLACE_CREATE_SQL =
        "create table " + DAOConstants.TABLE_PLACE + 
        " (" + 
        	DAOConstants.KEY_PLACE_ID + " integer primary key on conflict replace, " +
        	DAOConstants.KEY_PLACE_TYPE_ID + " integer not null, " +
        	DAOConstants.KEY_PLACE_LONGITUDE + " real, " +
        	DAOConstants.KEY_PLACE_LATITUDE + " real, " +
        	DAOConstants.KEY_PLACE_ADDRESS + " text, " +
        	DAOConstants.KEY_PLACE_NAME + " text " +
        ")";
    
    /**
     * Get sql map used when DB is created
     * 
     * @return map of table name to its create SQL
    */
	public static HashMap<String, String> getTableMap() {

		// A new map is built on every call, so a caller may change it without affecting later
		// calls.
		HashMap<String, String> map = new HashMap<String, String>();
		// The create SQL is declared below this method. That works because it is read only when
		// the method runs, after class initialization. The map is keyed by table name, so putting
		// the same table twice keeps only the last SQL.
		map.put(TABLE_USER_STREAM, TABLE_USER_STREAM_CREATE_SQL);

		return map;
	}

	/** The raw SQL string for creating stream table */
	private static final String TABLE_USER_STREAM_CREATE_SQL =
          "create table " + DAOConstants.TABLE_USER_STREAM + 
          " (" + 
          	DAOConstants.KEY_STREAM_ID + " integer not null, " +
          	DAOConstants.KEY_STREAM_TYPE_ID + " integer not null, " +
          	DAOConstants.KEY_USER_ID + " integer not null, " +
          	DAOConstants.KEY_TEXT + " text not null, " + 
          	DAOConstants.KEY_CREATED_AT + " integer not null, " + 
          	DAOConstants.KEY_SOURCE_NAME + " text not null, " + 
          	DAOConstants.KEY_REPLY_TO_USER_ID + " integer, " +
          	DAOConstants.KEY_REPLY_TO_USER_NAME + " text, " +
          	DAOConstants.KEY_REPLY_TO_STATUS_ID + " integer, " + 
          	DAOConstants.KEY_PHOTO_URL + " text, " +  
          	DAOConstants.KEY_ALBUM_ID + " integer, " +  
          	DAOConstants.KEY_ALBUM_NAME + " text, " + 
          	DAOConstants.KEY_COMMENT_NO + " integer, " + 
          	DAOConstants.KEY_LIKE_NO + " integer, " + 
          	DAOConstants.KEY_FAVORITED_NO + " integer, " + 
          	DAOConstants.KEY_FORWARDED_NO + " integer, " +
          	DAOConstants.KEY_PLACE_ID + " integer, " + 
          	DAOConstants.KEY_PLACE_VISIBILITY + " boolean, " + 
          	"INDEX " + DAOConstants.INDEX_CREATED_AT + " (" + KEY_CREATED_AT + "), " + 
          	"PRIMARY KEY (" + DAOConstants.KEY_STREAM_ID + ", " + DAOConstants.KEY_STREAM_TYPE_ID + ") " + " on conflict replace" +
          " )";

}
