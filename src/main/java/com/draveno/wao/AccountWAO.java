/*
 * Wraps the account endpoints of a remote JSON API: creating a user, logging in, reading and
 * updating the basic profile, and uploading an avatar. Each public static method builds a string
 * map of fields, gets an HttpHelper from the WebHttpSL locator under the name
 * "HttpHelper_Basic_Authenticated", sends the request, and turns a non-empty JSON reply into a
 * UserTO through UserTO.create. Every failure caught here is logged through DebugUtils and
 * rethrown as a WAOException. Helper code 4 becomes a network problem. A 400 body is parsed into
 * an ErrorTO whose code and message are carried over, and other codes keep their number. The class
 * keeps no mutable state of its own, and login is the only method that sets credentials on the
 * helper.
 */
package com.draveno.wao;

import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.ErrorTO;
import com.draveno.to.UserTO;
import com.draveno.util.DateUtils;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountWAO {
	//Users methods
	private static final String API_REST_ACCOUNT_LOGIN_JSON            = "https://api.placestream.example/v1/account/login.json";
	/**
	 * Endpoint constants, one per public method; each URL is used by exactly one method below.
	 */
	private static final String API_REST_ACCOUNT_GET_BASIC_PROFILE_JSON = "https://api.placestream.example/v1/account/user_profile.json";
	private static final String API_REST_ACCOUNT_UPDATE_BASIC_PROFILE_JSON = "https://api.placestream.example/v1/account/update_user_profile.json";
	private static final String API_REST_ACCOUNT_CREATE_USER_JSON			         = "https://api.placestream.example/v1/account/create.json";
	private static final String API_REST_ACCOUNT_UPDATE_USER_AVATAR_JSON         = "https://api.placestream.example/v1/account/update_user_avatar.json";

	/**
	 * Log tag passed to every DebugUtils.logError call in this class.
	 */
	private static final String TAG= "com.foobar.wao.AccountWAO";

	/**
	 * Registers a new account and returns the parsed UserTO only when its uid is above zero,
	 * otherwise null. Nothing is sent, and null is returned, when userTO is null or the user name,
	 * password or email is null or empty. The user type id is sent as its decimal string, and
	 * langId is mapped to a language value by WAOUtils.getLanguage.
	 */
	public static UserTO createUser(UserTO userTO, String password, String email, byte langId) throws WAOException{
		UserTO toReturn = null;
		JSONObject jsonObject = null;
		String strResponse = null;
		HttpHelper  core = null;
		if(userTO != null && !StringUtils.isNullOrEmpty(userTO.getUserName()) && !StringUtils.isNullOrEmpty(password) && !StringUtils.isNullOrEmpty(email)){
			HashMap<String,String> postNameValueMap                  = new HashMap<String,String>();
			postNameValueMap.put("source",   "android");
			postNameValueMap.put("name",     userTO.getUserName());
			postNameValueMap.put("email",    email);
			postNameValueMap.put("password", password);
			postNameValueMap.put("type",     String.valueOf(userTO.getUserTypeId()));
			postNameValueMap.put("language", WAOUtils.getLanguage(langId));
			try {
				core= WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
				// The field map goes to executeRequest with mode 2, the same mode
				// updateUserBasicProfile uses for its field map. A null or empty reply skips
				// parsing and leaves toReturn null.
				strResponse = core.executeRequest(API_REST_ACCOUNT_CREATE_USER_JSON,2,postNameValueMap);
				if(!StringUtils.isNullOrEmpty(strResponse)){
					jsonObject = new JSONObject(strResponse);
					// The parameter is overwritten with the parsed reply, so the object returned
					// is the one built from the server reply, not the caller's instance.
					userTO = UserTO.create(jsonObject);
					if(userTO != null && userTO.getUid()>0){
						toReturn = userTO;
					}
				}
			} catch (ServiceLocatorException e) {
				DebugUtils.logError(TAG,"Got an ServiceLocatorException: "+e.getMessage(),e);
				throw new WAOException("Got an ServiceLocatorException:"+e.getMessage(),e);
			}catch(HttpHelper.HttpException e){
				DebugUtils.logError(TAG,"Got an HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
				// Code 4 is checked before any HTTP status and maps to a WAOException with code 4
				// and a fixed network message.
				if(4 == e.getExceptionCode()) throw new WAOException(4,  "Network Connection Problem",e);
				else if(400 == e.getExceptionCode()) { //Bad Request - Extracting the error
					// For a 400, the exception message is treated as the response body. If it is
					// non-empty JSON and ErrorTO.create yields an object, its error code and
					// message are raised with status 400.
					ErrorTO errorTO = null;
					String errorMsg = e.getMessage();
					try {
						if(errorMsg != null && errorMsg.length() > 0){
							jsonObject 	= new JSONObject(errorMsg);
							errorTO     = ErrorTO.create(jsonObject);
						}
						if(errorTO != null){
							throw new WAOException(400,errorTO.getErrorCode(),errorTO.getErrorMessage(), e);
						}
						// No error details: nothing was created, so null is returned
						toReturn = null;
					} catch (JSONException jsonEx) {
						DebugUtils.logError(TAG,"Got an JSONException: "+e.getMessage(),e);
						// A 400 body that is not valid JSON becomes a parse-error WAOException
						// wrapping the JSONException rather than the HTTP exception.
						throw new WAOException("parse Error from API Got an JSONException:"+jsonEx.getMessage(), jsonEx);
					}
				}else {
					// Any other code, for example 500, is rethrown with that same number as the
					// WAOException code.
					throw new WAOException(e.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
				}
			}catch (JSONException e) {
				DebugUtils.logError(TAG,"Got an JSONException: "+e.getMessage(),e);
				throw new WAOException("Got an JSONException:"+e.getMessage(),e);
			}catch (Exception e) {
				DebugUtils.logError(TAG,"Got an Exception: "+e.getMessage(),e);
				// The catch-all sits after the specific handlers; its message uses getCause(), so
				// it reads "null" for an exception that has no cause, while the full exception is
				// still attached.
				throw new WAOException("Got an Exception:"+e.getCause(),e);
			}
		}
		return toReturn;
	}

	/**
	 * Authenticates with the given user name and password and returns the user when the reply
	 * parses to a UserTO with uid above zero, otherwise null. A null or empty user name or
	 * password skips the request and returns null.
	 */
	public static UserTO login(String username, String password,byte userTypeId) throws WAOException {
		UserTO toReturn = null;
		HttpHelper  core = null;
		String strResponse = null;
		JSONObject jsonObject = null;
		HashMap<String,String> queryParamValueMap = null;
		if (!StringUtils.isNullOrEmpty(username) && !StringUtils.isNullOrEmpty(password)) {
			try {
				core= WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
				// Credentials are set on the helper before executeRequest is called, so this
				// request is sent after they are in place. The map argument is null, so no extra
				// parameters are passed.
				core.setCredentials(username, password);
				strResponse = core.executeRequest(API_REST_ACCOUNT_LOGIN_JSON, 1, queryParamValueMap);
				if(!StringUtils.isNullOrEmpty(strResponse)){
					jsonObject = new JSONObject(strResponse);
					toReturn = UserTO.create(jsonObject);
					if(toReturn == null || toReturn.getUid() <= 0){
						toReturn = null;
					}
				}
			} catch (ServiceLocatorException e) {
				DebugUtils.logError(TAG,"Got an ServiceLocatorException: "+e.getMessage(),e);
				throw new WAOException("Got an ServiceLocatorException:"+e.getMessage(),e);
			}catch(HttpHelper.HttpException e){
				DebugUtils.logError(TAG,"Got an HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
				// Only login maps 401 separately, to a WAOException with code 401, which lets
				// callers tell rejected credentials apart from other failures.
				if(4 == e.getExceptionCode()) throw new WAOException(4,  "Network Connection Problem",e);
				else if(401 == e.getExceptionCode()) throw new WAOException(401,  "Got an UnAuthrorized HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
				else if(400 == e.getExceptionCode()) { //Bad Request - Extracting the error
					ErrorTO errorTO = null;
					String errorMsg = e.getMessage();
					try {
						if(errorMsg != null && errorMsg.length() > 0){
							jsonObject 	= new JSONObject(errorMsg);
							errorTO     = ErrorTO.create(jsonObject);
						}
						// If the 400 body was empty or ErrorTO.create returned null, nothing is
						// thrown and control falls through to return null.
						if(errorTO != null){
							throw new WAOException(400,errorTO.getErrorCode(),errorTO.getErrorMessage(), e);
						}
					} catch (JSONException jsonEx) {
						DebugUtils.logError(TAG,"Got an JSONException: "+e.getMessage(),e);
						throw new WAOException("parse Error from API Got an JSONException:"+jsonEx.getMessage(), jsonEx);
					}
				}else {
					throw new WAOException(e.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
				}
			}catch (JSONException e) {
				DebugUtils.logError(TAG,"Got an JSONException: "+e.getMessage(),e);
				throw new WAOException("Got an JSONException:"+e.getMessage(),e);
			}catch (Exception e) {
				DebugUtils.logError(TAG,"Got an Exception: "+e.getMessage(),e);
				throw new WAOException("Got an Exception:"+e.getCause(),e);
			}
		}
		return toReturn;
	}

	/**
	 * Sends the given file through HttpHelper.postFile under the field name "photo" and returns
	 * the updated user when the reply has a uid above zero, otherwise null. A null file returns
	 * null without any request.
	 */
	public static UserTO updateUserAvatar(File file) throws WAOException {
		UserTO toReturn = null;
		HttpHelper  core = null;
		String strResponse = null;
		JSONObject jsonObject = null;
		HashMap<String,String> postNameValueMap = null;
		if(file != null) {
			// An empty but non-null map is passed as the extra fields; nothing is ever added to
			// it.
			postNameValueMap = new HashMap<String,String>();
			try {
				core= WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
				strResponse = core.postFile(API_REST_ACCOUNT_UPDATE_USER_AVATAR_JSON,file,"photo",postNameValueMap);
				if(!StringUtils.isNullOrEmpty(strResponse)){
					jsonObject = new JSONObject(strResponse);
					toReturn = UserTO.create(jsonObject);
					if(toReturn == null || toReturn.getUid() <= 0){
						toReturn = null;
					}
				}
			} catch (ServiceLocatorException e) {
				DebugUtils.logError(TAG,"Got an ServiceLocatorException: "+e.getMessage(),e);
				throw new WAOException("Got an ServiceLocatorException:"+e.getMessage(),e);
			}catch(HttpHelper.HttpException e){
				DebugUtils.logError(TAG,"Got an HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
				if(4 == e.getExceptionCode()) throw new WAOException(4,  "Network Connection Problem",e);
				else if(400 == e.getExceptionCode()) { //Bad Request - Extracting the error
					ErrorTO errorTO = null;
					String errorMsg = e.getMessage();
					try {
						if(errorMsg != null && errorMsg.length() > 0){
							jsonObject 	= new JSONObject(errorMsg);
							errorTO     = ErrorTO.create(jsonObject);
						}
						if(errorTO != null){
							// As in the other methods, a 400 with usable details throws, and a 400
							// without them ends in a null return.
							throw new WAOException(400,errorTO.getErrorCode(),errorTO.getErrorMessage(), e);
						}
					} catch (JSONException jsonEx) {
						DebugUtils.logError(TAG,"Got an JSONException: "+e.getMessage(),e);
						throw new WAOException("parse Error from API Got an JSONException:"+jsonEx.getMessage(), jsonEx);
					}
				}else {
					throw new WAOException(e.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
				}
			}catch (JSONException e) {
				DebugUtils.logError(TAG,"Got an JSONException: "+e.getMessage(),e);
				throw new WAOException("Got an JSONException:"+e.getMessage(),e);
			}catch (Exception e) {
				DebugUtils.logError(TAG,"Got an Exception: "+e.getMessage(),e);
				throw new WAOException("Got an Exception:"+e.getCause(),e);
			}
		}
		return toReturn; 
	}


	/**
	 * Fetches the profile with mode 1 and no parameters or credentials of its own. Unlike login,
	 * createUser and updateUserAvatar, it returns whatever UserTO.create yields without checking
	 * the uid.
	 */
	public static UserTO getUserBasicProfile() throws WAOException{
		UserTO toReturn = null;
		HttpHelper  core = null;
		String strResponse = null;
		JSONObject jsonObject = null;
		HashMap<String,String> queryParamValueMap = null;
		try {
			core= WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			strResponse = core.executeRequest(API_REST_ACCOUNT_GET_BASIC_PROFILE_JSON, 1,queryParamValueMap);
			// A null or empty reply returns null instead of throwing, so callers must handle both
			// null and WAOException.
			if(!StringUtils.isNullOrEmpty(strResponse)){
				jsonObject = new JSONObject(strResponse);
				toReturn = UserTO.create(jsonObject);
			}
		} catch (ServiceLocatorException e) {
			DebugUtils.logError(TAG,"Got an ServiceLocatorException: "+e.getMessage(),e);
			throw new WAOException("Got an ServiceLocatorException:"+e.getMessage(),e);
		}catch(HttpHelper.HttpException e){
			DebugUtils.logError(TAG,"Got an HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
			if(4 == e.getExceptionCode()) throw new WAOException(4,  "Network Connection Problem",e);
			else if(400 == e.getExceptionCode()) { //Bad Request - Extracting the error
				ErrorTO errorTO = null;
				String errorMsg = e.getMessage();
				try {
					if(errorMsg != null && errorMsg.length() > 0){
						jsonObject 	= new JSONObject(errorMsg);
						errorTO     = ErrorTO.create(jsonObject);
					}
					if(errorTO != null){
						// A 400 whose body gives no ErrorTO falls through and returns null.
						throw new WAOException(400,errorTO.getErrorCode(),errorTO.getErrorMessage(), e);
					}
				} catch (JSONException jsonEx) {
					DebugUtils.logError(TAG,"Got an JSONException: "+e.getMessage(),e);
					throw new WAOException("parse Error from API Got an JSONException:"+jsonEx.getMessage(), jsonEx);
				}
			}else {
				throw new WAOException(e.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
			}
		}catch (JSONException e) {
			DebugUtils.logError(TAG,"Got an JSONException: "+e.getMessage(),e);
			throw new WAOException("Got an JSONException:"+e.getMessage(),e);
		}catch (Exception e) {
			DebugUtils.logError(TAG,"Got an Exception: "+e.getMessage(),e);
			throw new WAOException("Got an Exception:"+e.getCause(),e);
		}
		return toReturn;
	}

	/**
	 * @param to - Contains Updated User Basic Profile Details
	 * @return UserTO
	 * @throws WAOException
	 */
	public static UserTO updateUserBasicProfile(UserTO to) throws WAOException {
		UserTO toReturn = null;
		HttpHelper  core = null;
		String strResponse = null;
		JSONObject jsonObject = null;
		if(to != null) {
			// Only non-null fields are added, so a field left null on the TO is absent from the
			// request. The bio is sent under the key about_me, and residence and birthplace are
			// sent as place_reside and place_born.
			HashMap<String,String> postNameValueMap = new HashMap<String,String>();
			if(to.getFullname()!= null) postNameValueMap.put("fullname",to.getFullname());
			if(to.getHomepage()!= null) postNameValueMap.put("homepage",to.getHomepage());
			if(to.getBio()!= null)      postNameValueMap.put("about_me",to.getBio());
			if(to.getSex() != null)     postNameValueMap.put("sex",to.getSex());
			// A birthday of 0 or below is left out entirely. For example, 0 sends no birthday key,
			// 1 sends an empty birthday value, and any larger value is formatted by
			// DateUtils.getFormatedBirthDay.
			if(to.getBirthday() > 0L){
				if(to.getBirthday() == 1){// a birthday of 1 is sent as empty
					postNameValueMap.put("birthday","");
				}else{
					postNameValueMap.put("birthday",DateUtils.getFormatedBirthDay(to.getBirthday()));
				}
			}
			if(to.getPlaceReside()!= null)postNameValueMap.put("place_reside",to.getPlaceReside());
			if(to.getPlaceBorn()!= null)  postNameValueMap.put("place_born",to.getPlaceBorn());
			try {
				core= WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
				// Sent with mode 2 like createUser, but the reply is parsed without a uid check,
				// so any UserTO that UserTO.create returns is handed back as is.
				strResponse = core.executeRequest(API_REST_ACCOUNT_UPDATE_BASIC_PROFILE_JSON,2, postNameValueMap);
				if(!StringUtils.isNullOrEmpty(strResponse)){
					jsonObject = new JSONObject(strResponse);
					toReturn = UserTO.create(jsonObject);
				}
			} catch (ServiceLocatorException e) {
				DebugUtils.logError(TAG,"Got an ServiceLocatorException: "+e.getMessage(),e);
				throw new WAOException("Got an ServiceLocatorException:"+e.getMessage(),e);
			}catch(HttpHelper.HttpException e){
				DebugUtils.logError(TAG,"Got an HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
				if(4 == e.getExceptionCode()) throw new WAOException(4,  "Network Connection Problem",e);
				else if(400 == e.getExceptionCode()) { //Bad Request - Extracting the error
					ErrorTO errorTO = null;
					String errorMsg = e.getMessage();
					try {
						if(errorMsg != null && errorMsg.length() > 0){
							jsonObject 	= new JSONObject(errorMsg);
							errorTO     = ErrorTO.create(jsonObject);
						}
						// A 400 with error details throws. Without them, null is returned.
						if(errorTO != null){
							// The thrown WAOException carries 400 as its status plus the server's
							// own error code and message, so callers can tell validation errors
							// apart.
							throw new WAOException(400,errorTO.getErrorCode(),errorTO.getErrorMessage(), e);
						}
						// No error details: nothing was saved, so null is returned
						toReturn = null;
					} catch (JSONException jsonEx) {
						DebugUtils.logError(TAG,"Got an JSONException: "+e.getMessage(),e);
						throw new WAOException("parse Error from API Got an JSONException:"+jsonEx.getMessage(), jsonEx);
					}
				}else {
					throw new WAOException(e.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: "+e.getExceptionCode()+"   and "+e.getMessage(),e);
				}
			}catch (JSONException e) {
				DebugUtils.logError(TAG,"Got an JSONException: "+e.getMessage(),e);
				// A success reply that is not valid JSON lands here rather than in the 400
				// handler, and is wrapped with the parser's message.
				throw new WAOException("Got an JSONException:"+e.getMessage(),e);
			}catch (Exception e) {
				DebugUtils.logError(TAG,"Got an Exception: "+e.getMessage(),e);
				throw new WAOException("Got an Exception:"+e.getCause(),e);
			}
		}
		return toReturn;
	}
}
