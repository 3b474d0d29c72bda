package com.draveno.service;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Map;
import java.util.Set;

/**
 * tableMap maps each table name to its CREATE statement. open() must be called first, because
 * getDatabase, close and cleanup rely on fields set there.
 */
public class DatabaseHelper {
	private static final String TAG = "com.foobar.service.DatabaseHelper";

	private DatabaseOpenHelper mDbOpenHelper;
	private int mDbVersion;
	private String mDbName;
	private Context mContext;
	private Map<String, String> mTableMap;
	private SQLiteDatabase mDb;

	public DatabaseHelper(Context context, String dbName, int dbVersion,
			Map<String, String> tableMap) {
		mContext = context;
		mDbName = dbName;
		mDbVersion = dbVersion;
		mTableMap = tableMap;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public void open() throws SQLException {
		mDbOpenHelper = new DatabaseOpenHelper(mContext, mDbName, mDbVersion,
				mTableMap);
		// This runs onCreate or onUpgrade as needed, so the schema exists once it returns.
		mDb = mDbOpenHelper.getWritableDatabase();
	}

	public SQLiteDatabase getDatabase() {
		return mDb;
	}

	public void close() {
		mDbOpenHelper.close();
	}

	/**
	 * Empties every table named in the map but keeps the schema. Tables not in the map are
	 * untouched.
	 */
	public void cleanup() {
		Set<String> tableNames = mTableMap.keySet();
		for (String tableName : tableNames) {
			// The key is concatenated straight into the SQL, so it must be a plain table name.
			mDb.execSQL("DELETE FROM " + tableName);
		}
	}

	public static class DatabaseOpenHelper extends SQLiteOpenHelper {
		private Map<String, String> mTableMap;

		/**
		 * DatabaseOpenHelper
		 * 
		 * @param context
		 *            android context
		 * @param name
		 *            database name
		 * @param version
		 *            database version
		 * @param dbTables
		 *            database tables name and sql
		 */
		public DatabaseOpenHelper(Context context, String name, int version,
				Map<String, String> dbTables) {
			super(context, name, null, version);
			mTableMap = dbTables;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Statements run in the map's iteration order, so they must not depend on each other
			// unless the map keeps order.
			Set<String> tableNames = mTableMap.keySet();
			for (String tableName : tableNames) {
				db.execSQL(mTableMap.get(tableName));
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops all data. Nothing is migrated.
			Log
					.w(TAG, "Upgrading database from version " + oldVersion
							+ " to " + newVersion
							+ " which destroys all old data");

			Set<String> tableNames = mTableMap.keySet();
			for (String tableName : tableNames) {
				// IF EXISTS lets this succeed when a table in the map did not exist in the old
				// version.
				db.execSQL("DROP TABLE IF EXISTS " + tableName);
			}
			onCreate(db);
		}

	}
}
