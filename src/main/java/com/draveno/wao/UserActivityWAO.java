/*
 * Sends user activity requests to a REST API (checking in at a place, posting an opinion, and
 * adding or removing a favorite status) and turns each JSON reply into a result map. Every public
 * method follows the same path. It checks its arguments and returns null before any network call
 * if they are unusable, then fills a map of form fields starting with source=android. It then
 * takes the authenticated HttpHelper from the WebHttpSL locator, executes the request, and parses
 * the reply with the TO factories and RewardTO. Errors reach the caller as WAOException: exception
 * code 4 gets a fixed network message, other codes except 400 are kept as the WAOException code,
 * and a 400 is read as a JSON ErrorTO. The methods are static and share only the constant URLs and
 * the log tag, so nothing carries over between calls.
 */
package com.draveno.wao;

import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.ErrorTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.RewardTO;
import com.draveno.to.UserTO;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This WAO define functions calls that do field checks, calls REST API and then parse the JSONObject data
 * into plain java objects.
 * 
 */
public class UserActivityWAO {

    /**
     * Tag passed to DebugUtils.logError by the error handlers below.
     */
    private static final String TAG = "com.foobar.wao.UserActivityWAO";
 
    
    // URL
    private static final String API_REST_ACTIVITY_USER_CHECKIN_PLACE_URL_JSON = "https://api.service.example/v1/place/checkin.json";
    /**
     * Endpoint posted by createOpinionActivity; its reply is read for a "user" member and reward
     * entries.
     */
    private static final String API_REST_ACTIVITY_USER_OPINION_CREATE_URL_JSON = "https://api.service.example/v1/user/opinion_create.json";
    /**
     * Endpoint posted by createFavoriteStatusActivity; the reply is read the same way as for
     * opinions.
     */
    private static final String API_REST_ACTIVITY_USER_FAVORITE_STATUS_CREATE_URL_JSON = "https://api.service.example/v1/status/favorite_create.json";
    /**
     * Endpoint posted by deleteFavoriteStatusActivity.
     */
    private static final String API_REST_ACTIVITY_USER_FAVORITE_STATUS_DETROY_URL_JSON = "https://api.service.example/v1/status/favorite_destroy.json";

    
    /**
     * Create a checkin activity for a place.
     * 
     * The place is sent by its puid if present, otherwise by its location and address details.
     * 
     * (POST)
     * 
     * 
     * @return InfoDic: CheckinActivityCTO and the reward entries,
     *         HashMap<String, Object>, or null
     *    
     * @throws WAOException
     */
    public static HashMap<String, Object> checkinActivity(PlaceTO pPlaceTO) throws WAOException
    {
        // A null place returns null before any field is built, so a null result can mean either
        // that nothing was sent or that the reply was empty.
        if (pPlaceTO == null)
        {
            return null;
        }

        // placeTO and pPlaceTO refer to the same object; both names are read below.
        PlaceTO placeTO = pPlaceTO;
        
        HttpHelper helper = null;
        JSONObject json = null;   
        // Form fields handed to executeRequest; a key is added only when its value is usable, so
        // an absent key means the value was null, empty or zero.
        HashMap<String, String> postValueMap = new HashMap<String, String>();
        // Stays null until a non-empty reply is parsed, which is why the early returns and the
        // unparsed 400 path yield null.
        HashMap<String, Object> resultDicMap = null;
        CheckinActivityCTO ctoCTO = null;
        
        // source
        postValueMap.put("source", "android");
        
        // place identifier or place details
        if (!(StringUtils.isNullOrEmpty(placeTO.getPuid())))
        {
            // A non-empty puid is sent alone as "id", and none of the place details below are
            // added; for example, puid "abc" with a city set posts only source and id.
            postValueMap.put("id", placeTO.getPuid());
        }
        else
        {
            // address
            if (!(StringUtils.isNullOrEmpty(placeTO.getAddress()))) {
                postValueMap.put("address", placeTO.getAddress());
            }
    
            // Location
            if ((placeTO.getLongitude() != 0) || (placeTO.getLatitude() != 0))
            {
                // Zero counts as no coordinate, but the pair is sent together once either is
                // non-zero, so a longitude of 0 with a latitude of 48.1 still posts both.
                postValueMap.put("long", String.valueOf(placeTO.getLongitude()));
                postValueMap.put("lat", String.valueOf(placeTO.getLatitude()));
            }
            
            // type
            if (placeTO.getPlaceTypeId() != 0)
            {
                // A type id of 0 means unset and is left out; any other value is sent as its
                // decimal string.
                postValueMap.put("type", String.valueOf(placeTO.getPlaceTypeId()));
            }
            
            // category
            if (pPlaceTO.getPlaceCategoryId() != 0)
            {
                // The numeric category is turned into its posted string form by
                // WAOUtils.getPlaceCategory rather than sent as a number.
                postValueMap.put("category", WAOUtils.getPlaceCategory(pPlaceTO.getPlaceCategoryId()));
            }
            
            // Name
            if (!(StringUtils.isNullOrEmpty(placeTO.getPlaceName())))
            {
                postValueMap.put("place", placeTO.getPlaceName());
            }
    
            // Address Components
    
            // street
            if (!(StringUtils.isNullOrEmpty(placeTO.getStreet())))
            {
                // Each address component is added only when non-empty, each under its own key, so
                // a partly known address posts just the known parts.
                postValueMap.put("street", placeTO.getStreet());
            }
    
            // district
            if (!(StringUtils.isNullOrEmpty(placeTO.getDistrict())))
            {
                postValueMap.put("district", placeTO.getDistrict());
            }
            
            // city
            if (!(StringUtils.isNullOrEmpty(placeTO.getCity())))
            {
                postValueMap.put("city", placeTO.getCity());
            }
    
            // zipcode
            if (!(StringUtils.isNullOrEmpty(placeTO.getZipCode())))
            {
                postValueMap.put("zipcode", placeTO.getZipCode());
            }
            
            // state
            if (!(StringUtils.isNullOrEmpty(placeTO.getState())))
            {
                postValueMap.put("state", placeTO.getState());
            }
            
            // country
            if (!(StringUtils.isNullOrEmpty(placeTO.getCountryCode())))
            {
                postValueMap.put("country", placeTO.getCountryCode());
            }
        }
        
         
        try {
            // The helper is looked up on every call; a lookup failure raises
            // ServiceLocatorException, which is logged and wrapped below.
            helper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
            // Returns the reply body as a string; HTTP and connection failures arrive as
            // HttpHelper.HttpException with an exception code, handled in the catch below.
            final String responseContent = helper.executeRequest(API_REST_ACTIVITY_USER_CHECKIN_PLACE_URL_JSON, 2, postValueMap);
            
            // got no place result, return null.
            if (StringUtils.isNullOrEmpty(responseContent))
            {
                // No result map has been created yet, so the caller gets the same null as for
                // invalid input.
                return null;
            }
            
            // A body that is not a JSON object throws JSONException, reported by the outer
            // JSONException clause.
            json = new JSONObject(responseContent);
            
            // Parse the JSON data
            resultDicMap = new HashMap<String, Object>(); 
            
            // Extract place
            PlaceTO place = PlaceTO.create(WAOUtils.getJSONObject(json, "place"));
            // The CTO is built only when PlaceTO.create returns a place for the "place" member;
            // otherwise no CTO key is stored.
            if (place != null) {
                ctoCTO = new CheckinActivityCTO();
                ctoCTO.setPlaceTO(place);
            }
            
            // save created CTO in the dictionary
            if (ctoCTO != null) {
                // Callers read the checkin CTO under this key; when it is absent the map may hold
                // only reward entries or be empty.
                resultDicMap.put("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO", ctoCTO);
            }
                       
            // extract response reward objects
            RewardTO.getRewardHashMapFromJson(json, resultDicMap);
            
        } catch (ServiceLocatorException sle) {
            DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + sle.getMessage() , sle);
            throw new WAOException("Got an ServiceLocatorException:" + sle.getMessage(), sle);
        } catch (HttpHelper.HttpException he) {
            
            // Code 4 is passed on with a fixed "Network Connection Problem" message, so callers
            // can tell a connection failure from server errors.
            if (4 == he.getExceptionCode())
            {
                throw new WAOException(4, "Network Connection Problem", he);
            }
            else if (400 != he.getExceptionCode())
            {
                // Any code other than 4 and 400 becomes the WAOException code, with the helper's
                // message kept in the text.
                throw new WAOException(he.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() + "   and " + he.getMessage(), he);
            }
            else
            {
                // Get error info if a 400 bad request is returned
                ErrorTO errorTO = null;
                // For a 400 the exception message is expected to hold the JSON error body, which
                // is parsed into an ErrorTO.
                String errorInfo = he.getMessage();
               
                try {
                    if (errorInfo != null && errorInfo.length() > 0)
                    {
                        json = new JSONObject(errorInfo);
                        errorTO = ErrorTO.create(json);
                    }
                    
                    // Parsed the error.
                    if (errorTO != null)
                    {
                        // Thrown from inside a catch clause, so the later JSONException and
                        // Exception clauses of the outer try do not rewrap it; the caller receives
                        // the error code and message from the reply.
                        throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(), he);
                    }
                    else
                    {
                        // Reached when the 400 message is empty or ErrorTO.create returns null;
                        // resultDicMap is still null here if executeRequest threw before the map
                        // was created.
                        return resultDicMap;
                    }

                } catch (JSONException je) {
                    DebugUtils.logError(TAG, "Got an JSONException: " + he.getMessage() , he);
                    // A 400 body that is not valid JSON becomes a WAOException caused by the
                    // JSONException; the log entry records the HTTP exception.
                    throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage() , je);
                }      
            }
        } catch (JSONException je) {
            // Parse errors from the reply body, or JSONExceptions from the TO factories, land
            // here.
            throw new WAOException("Got an JSONException:" + je.getMessage() , je);
        } catch (Exception e) {
            // Wraps anything else, including runtime exceptions from the TO factories or RewardTO;
            // the text is built from getCause(), so it reads "null" when there is no cause.
            throw new WAOException("Got an Exception:" + e.getCause(), e);
        }

        // On success the map holds the optional CTO entry plus whatever
        // RewardTO.getRewardHashMapFromJson added to it.
        return resultDicMap;
    }

    
    
    /**
     * Create an opinion activity towards a status, a place or a user.
     * 
     * (POST)
     * 
     * 
     * @return InfoDic: StreamCTO and the reward entries
     *         HashMap<String, Object>, or null
     * 
     * @throws WAOException
     */
    public static HashMap<String, Object> createOpinionActivity(short opinionIntentTypeId, long toTargetId, 
            byte toTargetTypeId, int toObjectId, byte toObjectTypeId, String toPuid) throws WAOException
    {
        // An intent type of zero or below returns null without a request; because of this, the
        // opinion check below always passes.
        if (opinionIntentTypeId <= 0)
        {
            return null;
        }
        
        // At least one target is required: a positive status id, a positive object id or a
        // non-empty puid. For example, ids 0 and 0 with a null puid return null, while puid "p1"
        // alone passes.
        if ((!(toTargetId > 0)) && (!(toObjectId > 0) && (StringUtils.isNullOrEmpty(toPuid))))
        {
            return null;
        }
        
        HttpHelper helper = null;
        JSONObject json = null;   
        HashMap<String, String> postValueMap = new HashMap<String, String>();
        HashMap<String, Object> resultDicMap = null;
        StreamCTO ctoCTO = null;



        // ##Parameters
        
        // source
        postValueMap.put("source", "android");
        
        // Opinion
        if (opinionIntentTypeId != 0) {
            // WAOUtils.getIntentType converts the numeric intent into the string posted as
            // "opinion".
            postValueMap.put("opinion", WAOUtils.getIntentType(opinionIntentTypeId));
        }
        
        // to_sid (target type status)
        if (toTargetTypeId == 21)
        {
            // With target type 21 a positive toTargetId is required, even when a puid or object id
            // passed the guard above. The id is sent only for type 21, so a positive toTargetId
            // with another type posts no to_sid.
            if (toTargetId > 0)
            {
                postValueMap.put("to_sid", String.valueOf(toTargetId));
            }
            else
            {
                return null;
            }
        }
        
        // to_pid
        if (!(StringUtils.isNullOrEmpty(toPuid)))
        {
            // Sent whenever non-empty, whatever the two type ids are, so a request can carry
            // to_pid together with to_sid or to_uid.
            postValueMap.put("to_pid", toPuid);
        }
        
        // to_uid (object type user; a place is given by to_pid)
        if (toObjectTypeId == 11)
        {
            // Same rule as for type 21: object type 11 needs a positive toObjectId or the method
            // returns null, and other object types send no to_uid.
            if (toObjectId > 0)
            {
                postValueMap.put("to_uid", String.valueOf(toObjectId));
            }
            else
            {
                return null;
            }
        }
            

        // Do POST
        try {
            helper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
            // Every validation return above comes before this call, so rejected input never
            // reaches the network.
            final String responseContent = helper.executeRequest(API_REST_ACTIVITY_USER_OPINION_CREATE_URL_JSON, 2, postValueMap);
            
            // got no result, return null.
            if (StringUtils.isNullOrEmpty(responseContent))
            {
                // No result map is created, so an empty reply and rejected input both give null.
                return null;
            }
            
            json = new JSONObject(responseContent);
                        
            // Parse the JSON data
            resultDicMap = new HashMap<String, Object>(); 

            // extract user
            UserTO user = UserTO.create(WAOUtils.getJSONObject(json, "user")); 
            // The reply's "user" member fills the StreamCTO; a missing or unreadable user leaves
            // no CTO key in the map.
            if (user != null) {
                ctoCTO = new StreamCTO();
                ctoCTO.setUserTO(user);
            }
            
            // save created CTO in the dictionary
            if (ctoCTO != null) {
                // The same key is used by both favorite methods, so callers read all three replies
                // the same way.
                resultDicMap.put("InfoDic_Key_WAO_STREAM_CTO", ctoCTO);
            }
                       
            // extract response reward objects
            RewardTO.getRewardHashMapFromJson(json, resultDicMap);
            
        } catch (ServiceLocatorException sle) {
            DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + sle.getMessage() , sle);
            throw new WAOException("Got an ServiceLocatorException:" + sle.getMessage(), sle);
        } catch (HttpHelper.HttpException he) {
            
            // Unlike checkinActivity, each HTTP failure is logged before it is mapped to a
            // WAOException.
            DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() + "   and " + he.getMessage(), he);
            if (4 == he.getExceptionCode())
            {
                // Code 4 gets the fixed network message, as in checkinActivity.
                throw new WAOException(4, "Network Connection Problem", he);
            }
            else if (400 != he.getExceptionCode())
            {
                // Codes other than 4 and 400 keep their value as the WAOException code.
                throw new WAOException(he.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() + "   and " + he.getMessage(), he);
            }
            else
            {
                // Get error info if a 400 bad request is returned
                ErrorTO errorTO = null;
                String errorInfo = he.getMessage();
               
                try {
                    if (errorInfo != null && errorInfo.length() > 0)
                    {
                        json = new JSONObject(errorInfo);
                        errorTO = ErrorTO.create(json);
                    }
                    
                    // Parsed the error.
                    if (errorTO != null)
                    {
                        // Propagates straight to the caller; the outer catch clauses do not see an
                        // exception thrown inside a catch block.
                        throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(), he);
                    }
                    else
                    {
                        // Returns null when executeRequest threw before the map existed.
                        return resultDicMap;
                    }

                } catch (JSONException je) {
                    DebugUtils.logError(TAG, "Got an JSONException: " + he.getMessage() , he);
                    // An unreadable 400 body is reported as a parse error; the log entry carries
                    // the HTTP exception.
                    throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage() , je);
                }      
            }
        } catch (JSONException je) {
            DebugUtils.logError(TAG, "Got an JSONException: " + je.getMessage() , je);
            // Covers a reply body that is not a JSON object.
            throw new WAOException("Got an JSONException:" + je.getMessage() , je);
        } catch (Exception e) {
            DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
            // Any other failure is logged and wrapped with its cause in the message text.
            throw new WAOException("Got an Exception:" + e.getCause(), e);
        }

        // The map holds the optional StreamCTO entry and any reward entries.
        return resultDicMap;
    }

    
    /**
     * Add a status to the favorites, optionally with a name, a list and tags.
     * 
     * (POST)
     * 
     * @return InfoDic: StreamCTO and the reward entries
     *         HashMap<String, Object>, or null
     *         
     * @throws WAOException
     */
    public static HashMap<String, Object> createFavoriteStatusActivity(long statusId, String favoriteName, int listId, String tags) throws WAOException
    {
        // A non-positive status id returns null, so the sid check below always adds the field.
        if (statusId <= 0)
        {
            return null;
        }
        
        HttpHelper helper = null;
        JSONObject json = null;   
        HashMap<String, String> postValueMap = new HashMap<String, String>();
        HashMap<String, Object> resultDicMap = null;
        StreamCTO ctoCTO = null;



        // ##Parameters
        
        // source
        postValueMap.put("source", "android");
        
        // statusId
        if (statusId > 0)
        {
            postValueMap.put("sid", String.valueOf(statusId));
        }
        
        // favoriteName
        if (!(StringUtils.isNullOrEmpty(favoriteName)))
        {
            // The favorite name is optional and is left out when null or empty.
            postValueMap.put("name", favoriteName);
        }
        
        // listId
        if (listId > 0)
        {
            // A list id of zero or below means no list and is omitted.
            postValueMap.put("list_id", String.valueOf(listId));
        }
        
        // tags
        if (!(StringUtils.isNullOrEmpty(tags)))
        {
            // Tags are posted as one string, exactly as given.
            postValueMap.put("tags", tags);
        }
            

        // Do POST
        try {
            helper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
            // Same request and error path as createOpinionActivity, to the favorite create
            // endpoint.
            final String responseContent = helper.executeRequest(API_REST_ACTIVITY_USER_FAVORITE_STATUS_CREATE_URL_JSON, 2, postValueMap);
            
            // got no result, return null.
            if (StringUtils.isNullOrEmpty(responseContent))
            {
                return null;
            }
            
            json = new JSONObject(responseContent);
                        
            // Parse the JSON data
            resultDicMap = new HashMap<String, Object>(); 

            // extract user
            UserTO user = UserTO.create(WAOUtils.getJSONObject(json, "user")); 
            // The CTO comes from the reply's "user" member; no CTO key is stored without it.
            if (user != null) {
                ctoCTO = new StreamCTO();
                ctoCTO.setUserTO(user);
            }
            
            // save created CTO in the dictionary
            if (ctoCTO != null) {
                // Stored under the same stream key as in the opinion and delete methods.
                resultDicMap.put("InfoDic_Key_WAO_STREAM_CTO", ctoCTO);
            }
                       
            // extract response reward objects
            RewardTO.getRewardHashMapFromJson(json, resultDicMap);
            
        } catch (ServiceLocatorException sle) {
            DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + sle.getMessage() , sle);
            throw new WAOException("Got an ServiceLocatorException:" + sle.getMessage(), sle);
        } catch (HttpHelper.HttpException he) {
            
            DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() + "   and " + he.getMessage(), he);
            // Connection failures map to code 4 with the fixed message.
            if (4 == he.getExceptionCode())
            {
                throw new WAOException(4, "Network Connection Problem", he);
            }
            else if (400 != he.getExceptionCode())
            {
                throw new WAOException(he.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() + "   and " + he.getMessage(), he);
            }
            else
            {
                // Get error info if a 400 bad request is returned
                ErrorTO errorTO = null;
                String errorInfo = he.getMessage();
               
                try {
                    if (errorInfo != null && errorInfo.length() > 0)
                    {
                        json = new JSONObject(errorInfo);
                        errorTO = ErrorTO.create(json);
                    }
                    
                    // Parsed the error.
                    if (errorTO != null)
                    {
                        // Thrown to the caller with the error code and message from the reply,
                        // without being rewrapped by the clauses below.
                        throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(), he);
                    }
                    else
                    {
                        // Null when the 400 message cannot be turned into an ErrorTO and the map
                        // was never created.
                        return resultDicMap;
                    }

                } catch (JSONException je) {
                    DebugUtils.logError(TAG, "Got an JSONException: " + he.getMessage() , he);
                    throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage() , je);
                }      
            }
        } catch (JSONException je) {
            DebugUtils.logError(TAG, "Got an JSONException: " + je.getMessage() , je);
            throw new WAOException("Got an JSONException:" + je.getMessage() , je);
        } catch (Exception e) {
            DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
            // Wraps any other failure after logging it.
            throw new WAOException("Got an Exception:" + e.getCause(), e);
        }

        return resultDicMap;
    }

    
    
    /**
     * Remove a status from the favorites.
     * 
     * (POST)
     * 
     * @return InfoDic: StreamCTO and the reward entries
     *         HashMap<String, Object>, or null
     *         
     * @throws WAOException
     */
    public static HashMap<String, Object> deleteFavoriteStatusActivity(long statusId, int listId) throws WAOException
    {
        // A non-positive status id returns null before a request; the sid check below then always
        // adds the field.
        if (statusId <= 0)
        {
            return null;
        }
        
        HttpHelper helper = null;
        JSONObject json = null;   
        HashMap<String, String> postValueMap = new HashMap<String, String>();
        HashMap<String, Object> resultDicMap = null;
        StreamCTO ctoCTO = null;


        // source
        postValueMap.put("source", "android");
        
        // statusId
        if (statusId > 0)
        {
            postValueMap.put("sid", String.valueOf(statusId));
        }
        
        // listId
        if (listId > 0)
        {
            // list_id is sent only for a positive id, as in createFavoriteStatusActivity.
            postValueMap.put("list_id", String.valueOf(listId));
        }
        
        // Do POST
        try {
            helper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
            // Posts to the favorite destroy endpoint through the same authenticated helper.
            final String responseContent = helper.executeRequest(API_REST_ACTIVITY_USER_FAVORITE_STATUS_DETROY_URL_JSON, 2, postValueMap);
            
            // got no result, return null.
            if (StringUtils.isNullOrEmpty(responseContent))
            {
                return null;
            }
            
            json = new JSONObject(responseContent);
                        
            // Parse the JSON data
            resultDicMap = new HashMap<String, Object>(); 

            // extract user
            UserTO user = UserTO.create(WAOUtils.getJSONObject(json, "user")); 
            // Even for a removal, the reply's "user" member is what fills the StreamCTO.
            if (user != null) {
                ctoCTO = new StreamCTO();
                ctoCTO.setUserTO(user);
            }
            
            // save created CTO in the dictionary
            if (ctoCTO != null) {
                // Same stream key as the create methods, so callers can handle both replies alike.
                resultDicMap.put("InfoDic_Key_WAO_STREAM_CTO", ctoCTO);
            }
                       
            // extract response reward objects
            RewardTO.getRewardHashMapFromJson(json, resultDicMap);
            
        } catch (ServiceLocatorException sle) {
            DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + sle.getMessage() , sle);
            throw new WAOException("Got an ServiceLocatorException:" + sle.getMessage(), sle);
        } catch (HttpHelper.HttpException he) {
            
            DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() + "   and " + he.getMessage(), he);
            if (4 == he.getExceptionCode())
            {
                throw new WAOException(4, "Network Connection Problem", he);
            }
            else if (400 != he.getExceptionCode())
            {
                throw new WAOException(he.getExceptionCode(), "Got an HttpHelper.HttpException, with exception code: " + he.getExceptionCode() + "   and " + he.getMessage(), he);
            }
            else
            {
                // Get error info if a 400 bad request is returned
                ErrorTO errorTO = null;
                String errorInfo = he.getMessage();
               
                try {
                    if (errorInfo != null && errorInfo.length() > 0)
                    {
                        json = new JSONObject(errorInfo);
                        errorTO = ErrorTO.create(json);
                    }
                    
                    // Parsed the error.
                    if (errorTO != null)
                    {
                        // Carries the 400 error code and message from the reply straight to the
                        // caller.
                        throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(), he);
                    }
                    else
                    {
                        // Null when the 400 body is empty or not an ErrorTO and the request threw
                        // before the map was made.
                        return resultDicMap;
                    }

                } catch (JSONException je) {
                    DebugUtils.logError(TAG, "Got an JSONException: " + he.getMessage() , he);
                    throw new WAOException("parse Error from API Got an JSONException:" + je.getMessage() , je);
                }      
            }
        } catch (JSONException je) {
            DebugUtils.logError(TAG, "Got an JSONException: " + je.getMessage() , je);
            throw new WAOException("Got an JSONException:" + je.getMessage() , je);
        } catch (Exception e) {
            DebugUtils.logError(TAG, "Got an Exception: " + e.getMessage(), e);
            throw new WAOException("Got an Exception:" + e.getCause(), e);
        }

        // Returns the map with the optional StreamCTO and any reward entries; it can be empty if
        // the reply had neither.
        return resultDicMap;
    }
}
