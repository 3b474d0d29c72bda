/*
 * Hands out SQLite databases by name from a singleton that keeps one DatabaseHelper per name. The
 * first getDatabase call for a name builds a helper from the stored Context, version 1 and a copy
 * of the DAOConstants table map, opens it and caches it; later calls reuse that helper. close
 * shuts every cached helper and empties the cache, while cleanup passes cleanup to each helper and
 * keeps them cached.
 */
package com.draveno.servicelocator;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draveno.dao.DAOConstants;
import com.draveno.service.DatabaseHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DatabaseSL
{
	private final static String TAG = "com.foobar.servicelocator.DatabaseSL";
	private Context mContext;
	private static DatabaseSL _instance = new DatabaseSL();
	/**
	 * Maps a database name to its opened helper; entries stay until close clears them.
	 */
	private Map<String, DatabaseHelper> mCache;
	private static HashMap<String, String> mTableMap;
	private static int mDbVersion;
	private static String mDbName;
	
	private DatabaseSL()
	{
		// setup cache
        mCache = Collections.synchronizedMap(new HashMap<String, DatabaseHelper>());

        // setup tablemap
		mTableMap = new HashMap<String, String> (DAOConstants.getTableMap());
		
		// setup DB version and name
		mDbName = "database";
		mDbVersion = 1;
	}

	public static DatabaseSL getInstance()
	{
		return _instance;
	}

	public void setContext(Context context)
	{
		mContext = context;	
	}
	
	/**
	 * Wraps ClassCastException, NullPointerException and Android's SQLException in
	 * ServiceLocatorException with the cause kept; a new helper is cached only after open
	 * succeeds, so a failed open leaves no entry and the next call for that name tries again.
	 */
	public SQLiteDatabase getDatabase(String dbName) throws ServiceLocatorException
	{
		SQLiteDatabase tmpDB;
		DatabaseHelper mDbHelper;
		try
		{
			if (mCache.containsKey(dbName))
			{
				mDbHelper = mCache.get(dbName);
				tmpDB = mDbHelper.getDatabase();
			}
			else
			{
				// Uses whatever mContext holds at this moment, so setContext must run before the
				// first request for a new name.
				mDbHelper = new DatabaseHelper(mContext, dbName, mDbVersion, mTableMap);
				mDbHelper.open();
				tmpDB = mDbHelper.getDatabase();
				
				mCache.put(dbName, mDbHelper);
			}

		}		
		catch (ClassCastException cce)
		{
			String message = "Got an ClassCastException:" + cce.getMessage();
			throw new ServiceLocatorException(message, cce);
		}
		catch (NullPointerException npe)
		{
			String message = "Got an NullPointerException:" + npe.getMessage();
			throw new ServiceLocatorException(message, npe);
		}
		catch (SQLException se)
		{
			String message = "Got an SQLException when open database:" + se.getMessage();
			throw new ServiceLocatorException(message, se);
		}
		
		return tmpDB;
	}

    public void close()
    {
        if (mCache != null && !mCache.isEmpty())
        {
            Set<String> mapSet = mCache.keySet();
            for (String key : mapSet)
            {
                DatabaseHelper mDbHelper = mCache.get(key);
                mDbHelper.close();
            }
        }

        // Clearing after closing means the next getDatabase builds and opens a fresh helper
        // instead of handing back a closed one.
        mCache.clear();
    }
    
    public void cleanup()
    {
        if (mCache != null && !mCache.isEmpty())
        {
            Set<String> mapSet = mCache.keySet();
            for (String key : mapSet)
            {
            	DatabaseHelper mDbHelper = mCache.get(key);
            	mDbHelper.cleanup();;
            }
        }
    }
}
