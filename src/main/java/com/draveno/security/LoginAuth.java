/*
 * Keeps track of who is logged in and handles logging out. One isLogin checks only the username
 * and password saved in preferences. The other asks the server through AccountWAO. Logging out
 * wipes all preferences, then clears the credentials held by the authenticated HTTP helper.
 * logoutAndLogin then opens the login screen.
 */
package com.draveno.security;

import android.content.Context;
import android.util.Log;

import com.draveno.activity.account.UserLoginActivity;
import com.draveno.fao.PreferenceFAO;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.util.StringUtils;
import com.draveno.wao.AccountWAO;
import com.draveno.wao.WAOException;

public class LoginAuth {
	private static final String TAG = "com.foobar.security.LoginAuth";

	/**
	 * Checks local storage only; true needs both values non-null and non-empty.
	 */
	public static boolean isLogin() {
		boolean isLogin = false;
		String username = PreferenceFAO.getString(
				"LoginUser_UserName", null);
		String password = PreferenceFAO.getString(
				"LoginUser_Password", null);
		if (!StringUtils.isNullOrEmpty(username)
				&& !StringUtils.isNullOrEmpty(password)) {
			isLogin = true;
		}
		return isLogin;
	}

	public static boolean isLogin(String username, String password,
			byte userTypeId) {
		boolean isLogin = false;
		try {
			// A WAOException is caught and gives false, the same as a rejected login.
			if (AccountWAO.login(username, password, userTypeId) != null) {
				isLogin = true;
			}
		} catch (WAOException e) {
		}
		return isLogin;
	}

	public static int getLoginUid() {
		// Gives 0 when no UID is stored.
		return PreferenceFAO.getInt("LoginUser_UID", 0);
	}

	public static void logoutAndCleanup() {
		PreferenceFAO.cleanup();
		// Preferences are cleared before this, so a service-locator failure still leaves them
		// cleared; the error is only logged.
		try {
			HttpHelper httpHelper = WebHttpSL.getInstance()
					.getHttpHelper("HttpHelper_Basic_Authenticated");
			httpHelper.clearCredentials();
		} catch (ServiceLocatorException ex) {
			Log.e(TAG, "Got an ServiceLocatorException:" + ex.getMessage(), ex);
		}
	}

	public static void logoutAndLogin(Context context) {
		logoutAndCleanup();
		UserLoginActivity.show(context);
	}
}
