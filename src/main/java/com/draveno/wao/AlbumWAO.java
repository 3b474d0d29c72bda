/*
 * Wraps three album calls to a remote JSON API: creating an album, paging a user's albums and
 * paging the photos in one album. Each static method checks its arguments and builds a name/value
 * map from them. It then gets an authenticated HttpHelper from WebHttpSL, runs the request and
 * turns the JSON reply into UserAlbumCTO or StreamCTO objects. Failures are logged under TAG and
 * rethrown as WAOException. An HttpException with code 400 whose body parses into an ErrorTO
 * passes that error's code and message on. No mutable state is shared, so the methods can be
 * called in any order.
 */
package com.draveno.wao;

import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.AlbumTO;
import com.draveno.to.ErrorTO;
import com.draveno.to.RewardTO;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * album related wao
 * 说明 WAO的实现层实现具体与服务器通信，使用HTTP封装的API，并通过ServiceLocator调度服务的具体实现，并将返回的结果从JSON解析，封装成对象，对于每个Controller返回定制好的数据。
 */
public class AlbumWAO {

    /**
     * Log tag passed to every DebugUtils.logError call in this class.
     */
    private final static String TAG = "com.foobar.wao.AlbumWAO";
    
    /**
     * Endpoint that createUserAlbum sends its form map to.
     */
    private final static String API_REST_USER_ALBUM_CREATE_URL_JSON = "https://api.photo-service.example/v1/user/album_create.json";
    
    /**
     * Endpoint that getUserAlbumTimeList queries for one page of albums.
     */
    private final static String API_REST_USER_ALBUM_LIST_GET_URL_JSON = "https://api.photo-service.example/v1/user/album_timeline.json";
    
    /**
     * Endpoint that getUserAlbumPhotoList queries for one page of an album's photos.
     */
    private final static String API_REST_USER_ALBUM_PHOTO_TIMELINE_LIST_URL_JSON = "https://api.photo-service.example/v1/user/photo_timeline.json";

    

    /**
     * 创建专辑
     * 
     * @param albumTO
     * @param password
     * @return HashMap<String, Object> 接数据结果
     * @throws WAOException
     */
    public static HashMap<String,Object> createUserAlbum(AlbumTO albumTO, String password) throws WAOException {

        // Stays null unless a non-empty reply arrives, so every early exit and the no-body 400
        // path return null.
        HashMap<String,Object> resultKeyValue = null;
        // A null album is rejected before any request is built.
        if (albumTO == null) {
            return null;
        }
        HttpHelper mHttpHelper = null;
        HashMap<String, String> postNameValueMap = new HashMap<String, String>();

        // The "source" field is sent on every create request, whatever the album holds.
        postNameValueMap.put("source", "android");
        // An album name is required: a null or empty name returns null without contacting the
        // server, while caption, category, privacy and password are optional.
        if (!StringUtils.isNullOrEmpty(albumTO.getAlbumName())) {
            postNameValueMap.put("name", albumTO.getAlbumName());
        } else {
            return null;
        }


        if (!StringUtils.isNullOrEmpty(albumTO.getCaption())) {
            postNameValueMap.put("caption", albumTO.getCaption());
        }


        // Only positive ids are sent, converted to the API's string form by WAOUtils; zero or
        // negative leaves the server default.
        if (albumTO.getCategoryId() > 0) {
            postNameValueMap.put("category", WAOUtils.getPhotoCategory(albumTO.getCategoryId()));
        }

        // Same rule for privacy: the ACL value is mapped through WAOUtils only when it is above
        // zero.
        if (albumTO.getAlbumACL() > 0) {
            postNameValueMap.put("privacy", WAOUtils.getPrivacyACLType(albumTO.getAlbumACL()));
        }

        if (!StringUtils.isNullOrEmpty(password)) {
            postNameValueMap.put("password", password);
        }


        try {

            // The helper is looked up by name on each call; a lookup failure surfaces as
            // ServiceLocatorException and becomes a WAOException below.
            mHttpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
            // The request type argument is 2 here but 1 in the two list methods, which send their
            // map as a query.
            String json = mHttpHelper.executeRequest(API_REST_USER_ALBUM_CREATE_URL_JSON, 2, postNameValueMap);

            // An empty or null reply body yields null instead of an empty map, so callers must
            // handle both null and a map with no album entry.
            if (!StringUtils.isNullOrEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                resultKeyValue = new HashMap<String,Object>();
                
                // When UserAlbumCTO.create gives null, the key is left out of the map rather than
                // stored with a null value.
                UserAlbumCTO uCTO = UserAlbumCTO.create(jsonObject);
                if (uCTO != null) {
                	resultKeyValue.put("InfoDic_Key_WAO_USER_ALBUM_CTO", uCTO );
                }
                
                // The same map is passed in, so whatever reward entries this adds end up beside
                // the album under their own keys.
                RewardTO.getRewardHashMapFromJson(jsonObject, resultKeyValue);
            } else {
                return null;
            }

        } catch (ServiceLocatorException e) {
            DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + e.getMessage(), e);
            throw new WAOException("Got an ServiceLocatorException:" + e.getMessage(), e);
        } catch (HttpHelper.HttpException e) {
            DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + e.getExceptionCode() + "   and " + e.getMessage(), e);
            // Code 4 is reported with a fixed message and code 4, dropping the helper's text from
            // the WAOException message.
            if (4 == e.getExceptionCode()) {

                throw new WAOException(4, "Network Connection Problem", e);

            } else if (400 == e.getExceptionCode()) {
                // In this method a 400 with an empty or null body, or one for which ErrorTO.create
                // gives null, throws nothing and falls through to return resultKeyValue, which is
                // still null.
                ErrorTO error = null;
                //error message parser
                JSONObject jsonObject = null;
                // For code 400 the exception message is treated as the server's JSON error body.
                String json = e.getMessage();
                try {
                    if (json != null && json.length() > 0) {
                        jsonObject = new JSONObject(json);
                        error = ErrorTO.create(jsonObject);
                    }
                } catch (JSONException je) {
                    DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
                    throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage(), je);
                }

                // without a parsable error body the result collected so far is returned
                if (error != null) {
                    // WAOException thrown inside a catch block is not caught by the later catch
                    // clauses, because they guard only the try block.
                    throw new WAOException(400, error.getErrorCode(), error.getErrorMessage(), e);
                }
            } else
                throw new WAOException(e.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + e.getExceptionCode() + "   and " + e.getMessage(), e);
        } catch (JSONException e) {
            // Malformed JSON in a successful reply, such as a body that is not an object, ends
            // here.
            DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
            throw new WAOException("Got an JSONException:" + e.getMessage(), e);

        } catch (Exception e) {
            // Catch-all for runtime failures such as a null from the service locator; its message
            // is built from the cause, which may print as null.
            DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
            throw new WAOException("Got an Exception:" + e.getCause(), e);

        }
        // Holds the album under its key, if one was parsed, plus any reward entries.
        return resultKeyValue;
    }

    
    /**
     * 获取专辑
     * 
     * @param uid
     * @param rankTypeId
     * @param pageNo
     * @param pageSize
     * @param beforeCursor
     * @param afterCursor
     * @return ArrayList<UserAlbumCTO> 接数据结果
     * @throws WAOException
     */
    public static ArrayList<UserAlbumCTO> getUserAlbumTimeList(int uid,byte rankTypeId,int pageNo, int pageSize,  int beforeCursor,  int afterCursor) throws WAOException {

        HttpHelper mHttpHelper = null;
        // Created up front so a reply of [] returns an empty list, while an empty body returns
        // null.
        ArrayList<UserAlbumCTO> userAlbumCTOList = new ArrayList<UserAlbumCTO>();
        
        // A negative uid is rejected; zero is allowed and simply sends no uid parameter.
        if (uid < 0) return null;
        // Caps paging depth using the raw pageSize: pageNo 11 with size 20 gives 10*20 = 200 and
        // passes, pageNo 12 gives 220 and returns null. With pageSize 50 and pageNo 5, 4*50 = 200
        // passes even though count is later clamped to 20.
        if( (pageNo - 1) * pageSize > 200 ) return null;
        // With both cursors set, before must exceed after: before 5, after 5 returns null. A
        // before cursor of 0 skips this check.
        if (beforeCursor > 0 && beforeCursor <= afterCursor) 
        	return null;

        HashMap<String, String> queryValueMap = new HashMap<String, String>();

        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        if (uid > 0 ) 
            queryValueMap.put("uid", String.valueOf(uid));
        
        // The sort field is added only when the rank type maps to a non-empty string.
        if( rankTypeId > 0 ){
        	String rankTypeStr = WAOUtils.getRankType(rankTypeId);
        	if(!StringUtils.isNullOrEmpty(rankTypeStr))
        		queryValueMap.put("sort", rankTypeStr);
        }
        
        // pageNo of 0 or less omits page; the depth check above then sees a negative or zero
        // product and passes.
        if (pageNo > 0) 
            queryValueMap.put("page", String.valueOf(pageNo));

        // 每页显示的数量
        if (pageSize > 0 && pageSize <= 20)
            queryValueMap.put("count", String.valueOf(pageSize));
        else queryValueMap.put("count", String.valueOf(20));
        
        // Each cursor is sent only when positive, so 0 means "not set".
        if (beforeCursor > 0) 
            queryValueMap.put("before_cursor", String.valueOf(beforeCursor));

        if (afterCursor > 0) 
            queryValueMap.put("after_cursor", String.valueOf(afterCursor));


        try {
            // The helper name and error handling are the same as in createUserAlbum.
            mHttpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");

            String json = mHttpHelper.executeRequest(API_REST_USER_ALBUM_LIST_GET_URL_JSON, 1,
                    queryValueMap);

            if (!StringUtils.isNullOrEmpty(json)) {

                // The reply must be a top-level JSON array; an object body throws JSONException
                // and becomes a WAOException.
                jsonArray = new JSONArray(json);
                
                for (int i = 0; i < jsonArray.length(); i++) {
                	
                    // A non-object element also throws JSONException and fails the whole call, not
                    // just that element.
                    jsonObject = jsonArray.getJSONObject(i);
                    
                    // Elements for which create gives null are skipped, so the list can be shorter
                    // than the array.
                    UserAlbumCTO userAlbumTO = UserAlbumCTO.create(jsonObject);
                    if (userAlbumTO != null) {
                        userAlbumCTOList.add(userAlbumTO);
                    }
                }

            } else {
                // Empty body returns null rather than the empty list built above.
                return null;
            }

        } catch (ServiceLocatorException e) {
            DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + e.getMessage(), e);
            throw new WAOException("Got an ServiceLocatorException:" + e.getMessage(), e);
        } catch (HttpHelper.HttpException e) {
            DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + e.getExceptionCode() + "   and " + e.getMessage(), e);
            // Code 4 and other non-400 codes become WAOException carrying the same code.
            if (4 == e.getExceptionCode()) {

                throw new WAOException(4, "Network Connection Problem", e);

            } else if (400 == e.getExceptionCode()) {
                ErrorTO error = null;
                //error message parser
                String json = e.getMessage();
                try {
                    if (json != null && json.length() > 0) {
                        jsonObject = new JSONObject(json);
                        error = ErrorTO.create(jsonObject);
                    }
                } catch (JSONException je) {
                    DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
                    throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage(), je);
                }

                // without a parsable error body the failure is reported with the HTTP code
                if (error != null) {
                    throw new WAOException(400, error.getErrorCode(), error.getErrorMessage(), e);
                }
                // Unlike createUserAlbum, a 400 without a usable ErrorTO still throws, carrying
                // code 400 and the raw message.
                throw new WAOException(400, "Got an HttpHelper.HttpException, with exception code: 400   and " + e.getMessage(), e);
            } else
                throw new WAOException(e.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + e.getExceptionCode() + "   and " + e.getMessage(), e);
        } catch (JSONException e) {
            DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
            throw new WAOException("Got an JSONException:" + e.getMessage(), e);

        } catch (Exception e) {
            // Runtime failures while building the list also end here, so the partly filled list is
            // never returned.
            DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
            throw new WAOException("Got an Exception:" + e.getCause(), e);

        }


        // Returns only the albums that parsed, in array order.
        return userAlbumCTOList;
    }


    /**
     * 获取专辑相片
     * 
     * @param albumId
     * @param password
     * @param rankTypeId
     * @param pageNo
     * @param pageSize
     * @param beforeCursor
     * @param afterCursor
     * @return ArrayList<StreamCTO> 接数据结果
     * @throws WAOException
     */
    public static ArrayList<StreamCTO> getUserAlbumPhotoList(int albumId,String password,byte rankTypeId,int pageNo, int pageSize,  long beforeCursor,  long afterCursor) throws WAOException {

        HttpHelper mHttpHelper = null;
        // Same null-versus-empty rule as the album list: [] gives an empty list, an empty body
        // gives null.
        ArrayList<StreamCTO> streamTOList = new ArrayList<StreamCTO>();

        // Same depth cap as getUserAlbumTimeList; here no id is rejected, because albumId has no
        // range check.
        if( (pageNo - 1) * pageSize > 200 ) return null;
        // Cursors are long here, but the ordering rule is the same: before must exceed after when
        // before is positive.
        if (beforeCursor > 0 && beforeCursor <= afterCursor) 
        	return null;

        HashMap<String, String> queryValueMap = new HashMap<String, String>();

        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        // An albumId of 0 or less leaves album_id out of the query rather than rejecting the call.
        if (albumId > 0 ) 
            queryValueMap.put("album_id", String.valueOf(albumId));
        
        // The password travels as a query parameter, and only when non-empty.
        if (!StringUtils.isNullOrEmpty(password))
            queryValueMap.put("password", password);
        
        if( rankTypeId > 0 ){
        	String rankTypeStr = WAOUtils.getRankType(rankTypeId);
        	if(!StringUtils.isNullOrEmpty(rankTypeStr))
        		queryValueMap.put("sort", rankTypeStr);
        }
        
        if (pageNo > 0) 
            queryValueMap.put("page", String.valueOf(pageNo));

        // 每页显示的数量
        if (pageSize > 0 && pageSize <= 20)
            queryValueMap.put("count", String.valueOf(pageSize));
        else queryValueMap.put("count", String.valueOf(20));
        
        if (beforeCursor > 0) 
            queryValueMap.put("before_cursor", String.valueOf(beforeCursor));

        if (afterCursor > 0) 
            queryValueMap.put("after_cursor", String.valueOf(afterCursor));


        try {
            mHttpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");

            // Request type 1 matches the album list call; the parameters differ only in album_id
            // and password.
            String json = mHttpHelper.executeRequest(API_REST_USER_ALBUM_PHOTO_TIMELINE_LIST_URL_JSON, 1,
                    queryValueMap);

            if (!StringUtils.isNullOrEmpty(json)) {

                // Parsing follows the album list: a top-level array, with a non-object element
                // failing the call.
                jsonArray = new JSONArray(json);
                
                for (int i = 0; i < jsonArray.length(); i++) {
                	
                    jsonObject = jsonArray.getJSONObject(i);
                    
                    // Items that StreamCTO.create turns into null are dropped silently.
                    StreamCTO streamCTO = StreamCTO.create(jsonObject);
                    if (streamCTO != null) {
                        streamTOList.add(streamCTO);
                    }
                }

            } else {
                // Null here signals an empty body, not an album without photos.
                return null;
            }

        } catch (ServiceLocatorException e) {
            DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + e.getMessage(), e);
            throw new WAOException("Got an ServiceLocatorException:" + e.getMessage(), e);
        } catch (HttpHelper.HttpException e) {
            DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + e.getExceptionCode() + "   and " + e.getMessage(), e);
            if (4 == e.getExceptionCode()) {

                throw new WAOException(4, "Network Connection Problem", e);

            } else if (400 == e.getExceptionCode()) {
                ErrorTO error = null;
                //error message parser
                String json = e.getMessage();
                try {
                    if (json != null && json.length() > 0) {
                        jsonObject = new JSONObject(json);
                        error = ErrorTO.create(jsonObject);
                    }
                } catch (JSONException je) {
                    DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
                    throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage(), je);
                }

                // without a parsable error body the failure is reported with the HTTP code
                if (error != null) {
                    throw new WAOException(400, error.getErrorCode(), error.getErrorMessage(), e);
                }
                throw new WAOException(400, "Got an HttpHelper.HttpException, with exception code: 400   and " + e.getMessage(), e);
            } else
                throw new WAOException(e.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + e.getExceptionCode() + "   and " + e.getMessage(), e);
        } catch (JSONException e) {
            DebugUtils.logError(TAG, "Got an JSONException: " + e.getMessage(), e);
            throw new WAOException("Got an JSONException:" + e.getMessage(), e);

        } catch (Exception e) {
            DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
            throw new WAOException("Got an Exception:" + e.getCause(), e);

        }


        // Photos are returned in the order the server listed them.
        return streamTOList;
    }

}
