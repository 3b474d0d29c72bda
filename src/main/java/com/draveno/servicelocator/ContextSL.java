/*
 * Holds one Android Context in an eagerly created singleton: setContext stores it, and getContext
 * returns it, or null before the first setContext call.
 */
package com.draveno.servicelocator;

import android.content.Context;

public class ContextSL
{
	private final static String TAG = "com.foobar.servicelocator.ContextSL";
	private Context mContext;
	private static ContextSL _instance = new ContextSL();

	private ContextSL()
	{		
	}

	public static ContextSL getInstance()
	{
		return _instance;
	}

	public void setContext(Context context)
	{
		mContext = context;	
	}	

	public Context getContext()
	{
		return mContext;
	}
}
