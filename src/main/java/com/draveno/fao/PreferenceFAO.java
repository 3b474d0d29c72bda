package com.draveno.fao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draveno.servicelocator.ContextSL;
import com.draveno.util.StringUtils;

/**
 * Queries for getting/setting preferences.
 */
public class PreferenceFAO {
	
	private static final String TAG = "com.foobar.fao.PreferenceFAO";

	/**
	 * Gets default shared preference object.
	 *
	 * @return Default shared preference object.
	 */
	public static SharedPreferences getDefaultSharedPreferences() {
		// Every getter and setter below uses this one default file. Values saved under another
		// name through getSharedPreferences are not seen by them.
		Context context = ContextSL.getInstance().getContext();
		return PreferenceManager.getDefaultSharedPreferences(context);		
	}
	
	public static SharedPreferences getSharedPreferences(String preferenceName, int mode) {
		Context context = ContextSL.getInstance().getContext();
		return context.getSharedPreferences(preferenceName, mode);
	}
	
	/**
	 * Gets a string preference value.  defValue is returned if Key is empty,
	 * doesn't exist in preference, or holds a value of another type.
	 *
	 * @param Key Key for the preference
	 * @return Preference stored with the given Key.
	 */
	public static String getString(String Key, String defValue) {
		if (StringUtils.isNullOrEmpty(Key)) {
			return defValue;
		}

		String value = defValue;
		SharedPreferences preferences = getDefaultSharedPreferences();
		try {
			// SharedPreferences throws ClassCastException when the key holds another type. value
			// was set to defValue first, so the catch leaves it in place.
			value = preferences.getString(Key, defValue);
		} catch (ClassCastException castException) {
			// Ignore it; defValue will be returned;
		}

		return value;
	}

	/**
	 * A null value is refused and returns false without touching storage, so this method never
	 * removes a key.
	 */
	public static boolean putString(String key, String value) {
		if (StringUtils.isNullOrEmpty(key)
				|| value == null) {
			return false;
		}

		SharedPreferences preferences = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit() writes synchronously and returns false if the write failed. Callers receive
		// that result.
		return editor.commit();
	}


	/**
	 * Gets a boolean preference value.  Returns false if Key is empty.
	 *
	 * @param Key Key for the preference
	 * @return Preference stored with the given Key.
	 */
	public static boolean getBoolean(String Key, boolean defValue) {
		// An empty or null key yields false whatever defValue is.
		if (StringUtils.isNullOrEmpty(Key)) {
			return false;
		}

		boolean value = defValue;

		SharedPreferences preferences = getDefaultSharedPreferences();
		try {
			value = preferences.getBoolean(Key, defValue);
		} catch (ClassCastException castException) {
			// Ignore it; defValue will be returned;
		}

		return value;
	}

	public static boolean putBoolean(String key, boolean value) {
		if (StringUtils.isNullOrEmpty(key)){
			return false;
		}

		SharedPreferences preferences = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	/**
	 *
	 * Returns int preference.  Returns 0 if Key is empty.
	 *
	 * @param Key Key for the preference
	 * @return Preference stored with the given Key.
	 */
	public static int getInt(String Key, int defValue) {
		if (StringUtils.isNullOrEmpty(Key)) {
			// An empty or null key yields 0, not defValue.
			return 0;
		}

		int value = defValue;

		SharedPreferences preferences = getDefaultSharedPreferences();
		try {
			value = preferences.getInt(Key, defValue);
		} catch (ClassCastException castException) {
		}

		return value;
	}

	public static boolean putInt(String key, int value) {
		if (StringUtils.isNullOrEmpty(key)){
			return false;
		}

		SharedPreferences preferences = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	/**
	 *
	 * Return Byte value
	 * @param Key Key for the preference
	 * @return Preference stored with the given Key.
	 */
	public static byte getByte(String Key, int defValue) {
		// byteValue keeps only the low 8 bits, so 200 becomes -56 and 300 becomes 44.
		byte value = Integer.valueOf(defValue).byteValue();
		if (StringUtils.isNullOrEmpty(Key)) {
			return value;
		}


		SharedPreferences preferences = getDefaultSharedPreferences();
		try {
			value = Integer.valueOf(preferences.getInt(Key, defValue)).byteValue();
		} catch (ClassCastException castException) {
		}

		return value;
	}

	public static boolean putByte(String key, int value) {
		if (StringUtils.isNullOrEmpty(key)){
			return false;
		}

		SharedPreferences preferences = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		// The full int is stored, and narrowing happens only in getByte. For a stored 300, getInt
		// on the same key returns 300 while getByte returns 44.
		editor.putInt(key, value);
		return editor.commit();
	}

	/**
	 *
	 * Returns long preference, or defValue if it can't be read.
	 *
	 * @param Key Key for the preference
	 * @return Preference stored with the given Key.
	 */

	public static long getLong(String Key, long defValue) {
		// There is no key check here. defValue covers only a missing key or a stored value of
		// another type.
		long value = defValue;

		SharedPreferences preferences = getDefaultSharedPreferences();
		try {
			value = preferences.getLong(Key, defValue);
		} catch (ClassCastException castException) {
		}

		return value;
	}

	/**
	 *
	 * Returns float preference, or defValue if it can't be read.
	 *
	 * @param Key Key for the preference
	 * @return Preference stored with the given Key.
	 */
	public static float getFloat(String Key, float defValue) {
		float value = defValue;

		SharedPreferences preferences = getDefaultSharedPreferences();
		try {
			value = preferences.getFloat(Key, defValue);
		} catch (ClassCastException castException) {
		}

		return value;
	}

	public static boolean putFloat(String key, float value) {
		SharedPreferences preferences = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(key, value);
		return editor.commit();
	}

	public static boolean putFloat(String key, double value) {
		SharedPreferences preferences = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		// The double is narrowed to float. Near latitude 40 the step is 2^-18, about 3.8e-6
		// degrees or 0.4 m. Near longitude 116 it is 2^-17, about 7.6e-6 degrees or 0.8 m.
		editor.putFloat(key, Double.valueOf(value).floatValue());
		return editor.commit();
	}


	public static boolean putLong(String key, long value) {
		SharedPreferences preferences = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	/**
	 * Cleans up the preferences on exit.
	 */
	public static void cleanup() {
		// Remove username and password from preferences.
		putString(PreferenceConstants.KEY_APP_LOGIN_USERNAME, null);
		putString(PreferenceConstants.KEY_APP_LOGIN_PASSWORD, null);
		putInt(PreferenceConstants.KEY_APP_LOGIN_USER_ID, 0);

		SharedPreferences preferences = getDefaultSharedPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		Log.d(TAG, "clearing preference: " + editor.toString());
		// clear() drops every key in the default file, not only the login ones. The writes above
		// are committed separately, and the result of this commit is ignored.
		editor.clear();
		editor.commit();
	}
}
