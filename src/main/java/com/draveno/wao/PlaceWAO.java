/*
 * Calls a remote JSON API for places and turns the replies into CTO objects. Each public static
 * method checks its arguments and builds a string parameter map. It sends the map through an
 * HttpHelper that it looks up from WebHttpSL on every call. It then parses the reply: list methods
 * read a JSON array and keep each element whose factory returns non-null, while getPlace and the
 * follow/unfollow methods read a single JSON object. The class keeps no mutable state of its own,
 * so calls need no particular order. Failures during the request and parsing all go through the
 * same catch chain and become WAOException, except a code-400 reply with no usable error body,
 * which returns whatever result the method held at that moment.
 */
package com.draveno.wao;

import com.draveno.cto.PlaceCTO;
import com.draveno.cto.PlaceObjectsCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserCTO;
import com.draveno.cto.UserFollowPlaceNotificationMethodCTO;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.ErrorTO;
import com.draveno.to.FollowingPlaceTO;
import com.draveno.to.NotificationMethodTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.RewardTO;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder of endpoint URLs and request methods; callers never create an instance, and
 * each call builds its own parameter map and does its own helper lookup.
 */
public class PlaceWAO {

	/**
	 * Log tag passed with every DebugUtils.logError call in this class.
	 */
	private static final String TAG="com.foobar.wao.PlaceWAO";	
	
	//显示单个Place
	private static final String API_REST_PLACE_SHOW_URL_JSON = "https://api.sample-host.example/v1/place/show.json";
	
	//Place时间轴List
	private static final String API_REST_PLACE_STREAM_TIMELINE_LIST_URL_JSON = "https://api.sample-host.example/v1/place/stream_timeline.json";
		
	//这个Place的签到用户List
	private static final String API_REST_PLACE_CHECKIN_USER_LIST_URL_JSON = "https://api.sample-host.example/v1/place/checkin_users.json";

	//这个Place的Follower列表
	private static final String API_REST_PLACE_FOLLOWERS_URL_JSON = "https://api.sample-host.example/v1/place/favorite_users.json";	
	
	//某个用户的签到的Place
	private static final String  API_REST_USER_CHECKIN_PLACES_URL_JSON = "https://api.sample-host.example/v1/place/checkin_places.json";		
	
	//某个用户的关注的Place
	private static final String  API_REST_USER_FOLLOWING_PLACES_URL_JSON = "https://api.sample-host.example/v1/place/favorite_places.json";	
	
	//附近的Place List
	private static final String API_REST_PLACE_NEARBY_PLACES_URL_JSON = "https://api.sample-host.example/v1/place/nearby_places.json";
	
	//某个用户关注Place
	private static final String  API_REST_USER_FOLLOW_PLACE_URL_JSON = "https://api.sample-host.example/v1/place/favorite.json";		

	//某个用户取消关注Place
	private static final String  API_REST_USER_UNFOLLOW_PLACE_URL_JSON = "https://api.sample-host.example/v1/place/unfavorite.json";		
	
	//某个用户为mayor的Place
	private static final String  API_REST_USER_MAYOR_PLACES_URL_JSON = "https://api.sample-host.example/v1/place/mayor_places.json";	
	
	//为某个国家提供热门城市
	private static final String  API_REST_PLACE_FAMOUS_CITY_URL_JSON = "https://api.sample-host.example/v1/place/famous_cities.json";	
	

	/**
	 * 根据Place的Puid来获得一个Place对象
	 * 
	 * @param puid Place对象的Puid
	 * @return 一个PlaceObjectsCTO
	 * @throws WAOException
	 */
	public static PlaceObjectsCTO getPlace(String puid) throws WAOException {
		// Stays null on every early exit. The caller gets null for an empty puid, an empty reply,
		// or a code-400 reply with no usable error body; only a successful parse sets it.
		PlaceObjectsCTO result = null;
		
		// A null or empty puid returns before any network call is made.
		if(StringUtils.isNullOrEmpty(puid)) return result;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
		// The puid travels under the key pid, the same key the other place lookups use for it.
		paramsMap.put("pid",puid);		
			
		try{
			// The helper is fetched by name on each call, inside the try, so a lookup failure
			// arrives as ServiceLocatorException and is wrapped below.
			HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// The second argument is 1 here, as in the other read calls in this class; the follow
			// and unfollow calls pass 2.
			String placeJsonStr = httpHelper.executeRequest(API_REST_PLACE_SHOW_URL_JSON, (byte) 1, paramsMap);
								
			// An empty body is treated as no place rather than as an error.
			if(StringUtils.isNullOrEmpty(placeJsonStr)) return null;
						
			// The show reply is one JSON object, not an array; text that does not parse throws
			// JSONException, which the outer catch wraps.
			JSONObject placeJson=new JSONObject(placeJsonStr);
			
			//fill out the data.
			result = PlaceObjectsCTO.create(placeJson);
	        		                
		}catch(ServiceLocatorException serviceLocatorException){			
			// The locator failure is logged with its stack and rethrown through the message-only
			// WAOException constructor, so no numeric code is attached.
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {        	
			// Anything thrown from inside this catch clause goes straight to the caller; the
			// sibling catch clauses below, including catch (Exception), never see it.
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	// Code 4 gets a fixed network-connection message, and any other code except 400 is
        	// passed on with its own number. Only 400 goes on to read an error body from the
        	// exception message.
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	// For code 400 the exception message is parsed as the JSON error body returned by the
        	// API.
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	// A null or empty message skips parsing and leaves errorTO null.
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// With no usable error body the 400 is not reported, and result is returned. In
	        	// this method result is still null at this point, so the caller sees the same
	        	// value as for an empty reply.
	        	if(errorTO == null) return result;
	        	
	        	// Otherwise the error code and message taken from the error body are carried in a
	        	// WAOException marked with 400.
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				// An error body that is not valid JSON is reported as a parse error with the
				// JSONException as cause; the log line records the HTTP exception instead.
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){
			// Reached when the success body is not valid JSON, or when a factory throws
			// JSONException.
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			// Any other exception, such as a runtime error inside a factory, is wrapped here. The
			// message text is built from getCause(), while the exception itself is kept as the
			// cause.
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}	
		
		// Reached only after the reply parsed into a PlaceObjectsCTO.
		return result;				
	}
	
	
	/**
	 * 根据Place对象PlaceTO,得到Place的时间轴
	 * 
	 * @param placeTO Place对象的TO
	 * @param radiusTypeId 附近的半径类型
	 * @param streamTypeId Place时间轴显示的内容类型
	 * @param rankTypeId 排序类型
	 * @param pageNo 分页的页号
	 * @param pageSize 分页的每页个数(Max is 20)
	 * @param beforeTime 时间早于beforeTime
	 * @param afterTime 时间晚于afterTime
	 * @param beforeCursor before_cursor参数
	 * @param afterCursor after_cursor参数
	 * 
	 * @return Place的StreamCTO列表
	 * @throws WAOException
	 */
	public static ArrayList<StreamCTO> getPlaceStreamTimeList(PlaceTO placeTO, byte radiusTypeId, byte streamTypeId, byte rankTypeId,int pageNo, int pageSize, long beforeTime, long afterTime, long beforeCursor, long afterCursor) throws WAOException {
		
		// Null is returned for every rejected argument and for an empty reply, while an empty list
		// means the server answered with no usable entries; callers need to tell these apart.
		ArrayList<StreamCTO> result=null;
		
		// A null placeTO returns null before the list is allocated.
		if(placeTO == null) return result;		
		
		HttpHelper httpHelper=null;
		
		// Allocated before the argument checks, but the early returns below still hand back null
		// rather than this empty list.
		result=new ArrayList<StreamCTO>();
		
		JSONArray placeTimeLinesJson=null;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
		
		// Upper bound on how far paging may reach. The check uses the pageSize as passed in, not
		// the clamped count that is sent to the server.
		int maxStreamObjectReturnSize = 200;
        
        // Rejects pages whose start offset exceeds the bound. pageNo 11 with pageSize 20 gives 200
        // and is allowed, while pageNo 12 gives 220 and returns null; with pageNo 1 or pageSize 0
        // the product is 0 and the check passes.
        if((pageNo-1)*pageSize > maxStreamObjectReturnSize)
        {
        	return null;
        }
		
        //时间范围无效
        if(beforeTime > 0 && beforeTime <= afterTime)
        {
   		 // Only checked when beforeTime is set. beforeTime 1000 with afterTime 1000 or 1500
   		 // returns null here, while beforeTime 2000 with afterTime 1000 sends both bounds; a
   		 // beforeTime of 0 means no upper bound, so any afterTime passes.
   		 return null;
  	 	}
        
        // Only a null puid falls back to coordinates; an empty puid is non-null and is sent as pid
        // unchanged.
        String Pid = placeTO.getPuid();
        
        if(Pid != null) 
        {
        	paramsMap.put("pid", Pid);
        }
        else
        {  	        
	        // Coordinates are the fallback locator when the place has no puid.
	        double latitude = placeTO.getLatitude();
	        
	        double longitude = placeTO.getLongitude();
	        
	        // Both exactly 0.0 counts as no location, so null is returned without a request; lat
	        // 0.0 with long 10.5 still passes.
	        if(latitude == 0.0 && longitude == 0.0) return null;
	        
	        // Sent as String.valueOf text of the double, e.g. 31.2 becomes "31.2".
	        paramsMap.put("long",String.valueOf(longitude));
			paramsMap.put("lat",String.valueOf(latitude));
        }
              
		// An id of zero or below means no filter. A positive radius id is turned into its request
		// value by WAOUtils.
		if(radiusTypeId > 0)
			paramsMap.put("radius",WAOUtils.getNearbyRadiusType(radiusTypeId));
		
		if(streamTypeId > 0)
		{
			// If WAOUtils returns null for this id, stream_type is left out of the request.
			String streamType = WAOUtils.getStreamType(streamTypeId);
			if(streamType != null) paramsMap.put("stream_type",streamType);
		}
		
		if(rankTypeId > 0)
		{
			// Both null and empty rank mappings leave sort out.
			String rankType = WAOUtils.getRankType(rankTypeId);
			if(!StringUtils.isNullOrEmpty(rankType)) paramsMap.put("sort",rankType);
		}
		
		// A pageNo of zero or below sends no page key.
		if(pageNo > 0)
			paramsMap.put("page",String.valueOf(pageNo));
		
		// count is clamped: 1 to 20 is sent as given, and anything else, such as 0, -5 or 50, is
		// sent as 20.
		if(pageSize > 0 && pageSize <= 20)
			paramsMap.put("count",String.valueOf(pageSize));
		else
			paramsMap.put("count",String.valueOf(20));
		
        // Times and cursors of zero or below are left out, so 0 means "not set" for each bound.
        if(beforeTime > 0)
            paramsMap.put("before_time",String.valueOf(beforeTime));
		
        if(afterTime > 0)
            paramsMap.put("after_time",String.valueOf(afterTime));
		
        if(beforeCursor > 0)
            paramsMap.put("before_cursor",String.valueOf(beforeCursor));
		
        if(afterCursor > 0)
            paramsMap.put("after_cursor",String.valueOf(afterCursor));
		
		try{
			
			// Looked up inside the try so that a locator failure is caught and wrapped like the
			// others.
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// Passes 1 as the second argument, the same as the other reads.
			String placeTimeLineListJson = httpHelper.executeRequest(API_REST_PLACE_STREAM_TIMELINE_LIST_URL_JSON, (byte) 1, paramsMap);
								
			// An empty body returns null, not the empty list.
			if(StringUtils.isNullOrEmpty(placeTimeLineListJson)) return null;
						
			// The timeline reply must be a top-level JSON array; an object at the top level throws
			// JSONException.
			placeTimeLinesJson=new JSONArray(placeTimeLineListJson);
					
			StreamCTO streamCTO = null;
			JSONObject chicToJson=null;
			
			// Entries are converted in array order. A null from StreamCTO.create drops that entry,
			// so the list can be shorter than the array, and a non-object entry makes
			// getJSONObject throw and fails the whole call.
			for(int i=0;i<placeTimeLinesJson.length();i++){
					
				chicToJson=placeTimeLinesJson.getJSONObject(i);				
				streamCTO = StreamCTO.create(chicToJson);				
				if(streamCTO != null) result.add(streamCTO);				
			}	        		                
		}catch(ServiceLocatorException serviceLocatorException){						
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {     
			// Same code handling as getPlace: code 4 and other non-400 codes throw, and only 400
			// reads an error body.
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// Here result is the allocated list. It is still empty because the request failed
	        	// before the loop ran, so a 400 without a parsable ErrorTO returns an empty list.
	        	if(errorTO == null) return result;
	        	
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){
			// Covers a bad top-level body as well as an entry that getJSONObject cannot read.
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			// Wraps runtime failures from StreamCTO.create or elsewhere in the try block.
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}
		
		// Holds every entry that converted, possibly none.
		return result;
	}
	
	
	/**
	 * 根据Place对象PlaceTO,得到Place的签到用户列表
	 * 
	 * @param placeTO Place对象的TO
	 * @param radiusTypeId 附近的半径类型
	 * @param checkinUserTypeId 用户类型
	 * @param rankTypeId 排序类型
	 * @param isDistinct if user could only be returned once
	 * @param friendTypeId 未使用
	 * @param pageNo 分页的页号
	 * @param pageSize 分页的每页个数(Max is 20)
	 * @param beforeTime 时间早于beforeTime
	 * @param afterTime 时间晚于afterTime
	 * @param beforeCursor before_cursor参数
	 * @param afterCursor after_cursor参数
	 * 
	 * @return Place的签到用户列表
	 * @throws WAOException
	 */
	public static ArrayList<UserCTO> getPlaceCheckinUserList(PlaceTO placeTO, byte radiusTypeId, byte checkinUserTypeId, byte rankTypeId, boolean isDistinct, byte friendTypeId, int pageNo, int pageSize, long beforeTime, long afterTime, int beforeCursor, int afterCursor) throws WAOException {
		
		// Same null-versus-empty contract as the timeline method, but for users who checked in at
		// the place; the two cursors are ints here rather than longs.
		ArrayList<UserCTO> result=null;
		
		if(placeTO == null) return result;		
		
		HttpHelper httpHelper=null;
		
		result=new ArrayList<UserCTO>();
		
		JSONArray placeTimeLinesJson=null;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
		
		int maxUserObjectReturnSize = 200;
        
        // Same paging bound as the timeline: pageNo 12 with pageSize 20 gives 220 and returns
        // null.
        if((pageNo-1)*pageSize > maxUserObjectReturnSize)
        {
        	return null;
        }
		
        //时间范围无效
        if(beforeTime > 0 && beforeTime <= afterTime)
        {
   		 // A non-zero beforeTime must be strictly greater than afterTime, or no request is made.
   		 return null;
  	 	}
        
        String Pid = placeTO.getPuid();
        
        // Unlike the timeline method, an empty puid also falls back to coordinates.
        if(!StringUtils.isNullOrEmpty(Pid)) 
        {
        	paramsMap.put("pid", Pid);
        }
        else
        {  	        
	        double latitude = placeTO.getLatitude();
	        
	        double longitude = placeTO.getLongitude();
	        
	        // A place with no puid and both coordinates at exactly zero returns null with no
	        // request.
	        if(latitude == 0.0 && longitude == 0.0) return null;
	        
	        paramsMap.put("long",String.valueOf(longitude));
			paramsMap.put("lat",String.valueOf(latitude));
        }
              
		if(radiusTypeId > 0)
			paramsMap.put("radius",WAOUtils.getNearbyRadiusType(radiusTypeId));
		
		if(checkinUserTypeId > 0)
		{
			// The user type id is mapped through WAOUtils.getUserType and left out when the
			// mapping is null or empty.
			String userType = WAOUtils.getUserType(checkinUserTypeId);
			if(!StringUtils.isNullOrEmpty(userType)) paramsMap.put("user_type",userType);
		}
		
		if(rankTypeId > 0)
		{
			String rankType = WAOUtils.getRankType(rankTypeId);
			if(!StringUtils.isNullOrEmpty(rankType)) paramsMap.put("sort",rankType);
		}
		
		// Only true adds is_distinct, as the text "true"; false leaves the key out rather than
		// sending "false".
		if(isDistinct)
        {
			paramsMap.put("is_distinct","true");
        }
		
		if(pageNo > 0)
			paramsMap.put("page",String.valueOf(pageNo));
		
		if(pageSize > 0 && pageSize <= 20)
			paramsMap.put("count",String.valueOf(pageSize));
		else
			paramsMap.put("count",String.valueOf(20));
		
        if(beforeTime > 0)
            paramsMap.put("before_time",String.valueOf(beforeTime));
		
        if(afterTime > 0)
            paramsMap.put("after_time",String.valueOf(afterTime));
		
        // Int cursors of zero or below are omitted, matching the long cursors of the timeline
        // method.
        if(beforeCursor > 0)
            paramsMap.put("before_cursor",String.valueOf(beforeCursor));
		
        if(afterCursor > 0)
            paramsMap.put("after_cursor",String.valueOf(afterCursor));
		
		try{
			
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// Same argument and reply flow as the timeline call; only the endpoint and the element
			// type differ.
			String placeTimeLineListJson = httpHelper.executeRequest(API_REST_PLACE_CHECKIN_USER_LIST_URL_JSON, (byte) 1, paramsMap);
								
			if(StringUtils.isNullOrEmpty(placeTimeLineListJson)) return null;
						
			placeTimeLinesJson=new JSONArray(placeTimeLineListJson);
					
			UserCTO userCTO = null;
			JSONObject chicToJson=null;
			
			// Each element becomes a UserCTO, and null results from the factory are skipped.
			for(int i=0;i<placeTimeLinesJson.length();i++){
					
				chicToJson=placeTimeLinesJson.getJSONObject(i);				
				userCTO = UserCTO.create(chicToJson);				
				if(userCTO != null) result.add(userCTO);				
			}	        		                
		}catch(ServiceLocatorException serviceLocatorException){			
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {     
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	// Code 4 and the other non-400 codes throw; only 400 reads an error body.
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// Returns the still-empty list for a 400 with no usable error body.
	        	if(errorTO == null) return result;
	        	
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}
		
		// Every converted user, in reply order.
		return result;
	}
	
	
	/**
	 * 根据Place对象PlaceTO,得到Place的关注用户列表
	 * 
	 * @param placeTO Place对象的TO
	 * @param rankTypeId 排序类型
	 * @param userTypeId 用户类型
	 * @param pageNo 分页的页号
	 * @param pageSize 分页的每页个数(Max is 20)
	 * @param beforeTime 时间早于beforeTime
	 * @param afterTime 时间晚于afterTime
	 * 
	 * @return Place的关注用户列表
	 * @throws WAOException
	 */
	public static ArrayList<UserCTO> getPlaceFollowerList(PlaceTO placeTO, byte rankTypeId, byte userTypeId, int pageNo, int pageSize, long beforeTime, long afterTime) throws WAOException {
		
		// Unlike the other place-based lists, a null placeTO is accepted: no locator is sent, and
		// the request goes out with only filters and paging.
		ArrayList<UserCTO> result=null;		
		
		HttpHelper httpHelper=null;
		
		result=new ArrayList<UserCTO>();
		
		JSONArray placeTimeLinesJson=null;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
		
		int maxUserObjectReturnSize = 200;
        
        // pageNo 11 with pageSize 20 reaches exactly 200 and is still allowed.
        if((pageNo-1)*pageSize > maxUserObjectReturnSize)
        {
        	return null;
        }
		
        //时间范围无效
        if(beforeTime > 0 && beforeTime <= afterTime)
        {
   		 // beforeTime equal to afterTime is rejected as an empty range.
   		 return null;
  	 	}
        
        // The locator is added only when a placeTO is given, using the same puid-then-coordinates
        // fallback as the check-in user list.
        if(placeTO != null)
        {
	        String Pid = placeTO.getPuid();
	        
	        if(!StringUtils.isNullOrEmpty(Pid)) 
	        {
	        	paramsMap.put("pid", Pid);
	        }
	        else
	        {  	        
		        double latitude = placeTO.getLatitude();
		        
		        double longitude = placeTO.getLongitude();
		        
		        // A placeTO with no puid and zero coordinates still returns null here, even though
		        // a null placeTO does not.
		        if(latitude == 0.0 && longitude == 0.0) return null;
		        
		        paramsMap.put("long",String.valueOf(longitude));
				paramsMap.put("lat",String.valueOf(latitude));
	        }
        }
              		
		// User type and rank filters are looked up independently and skipped when the mapping is
		// null or empty.
		if(userTypeId > 0)
		{
			String userType = WAOUtils.getUserType(userTypeId);
			if(!StringUtils.isNullOrEmpty(userType)) paramsMap.put("user_type",userType);
		}
		
		if(rankTypeId > 0)
		{
			String rankType = WAOUtils.getRankType(rankTypeId);
			if(!StringUtils.isNullOrEmpty(rankType)) paramsMap.put("sort",rankType);
		}
				
		if(pageNo > 0)
			paramsMap.put("page",String.valueOf(pageNo));
		
		// Clamped the same way: a pageSize of 30 is sent as count 20.
		if(pageSize > 0 && pageSize <= 20)
			paramsMap.put("count",String.valueOf(pageSize));
		else
			paramsMap.put("count",String.valueOf(20));
		
        // This method takes only time bounds; it has no cursor arguments.
        if(beforeTime > 0)
            paramsMap.put("before_time",String.valueOf(beforeTime));
		
        if(afterTime > 0)
            paramsMap.put("after_time",String.valueOf(afterTime));
		
		try{
			
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// Passes 1 as the second argument, as the other reads do.
			String placeTimeLineListJson = httpHelper.executeRequest(API_REST_PLACE_FOLLOWERS_URL_JSON, (byte) 1, paramsMap);
								
			if(StringUtils.isNullOrEmpty(placeTimeLineListJson)) return null;
						
			placeTimeLinesJson=new JSONArray(placeTimeLineListJson);
					
			UserCTO userCTO = null;
			JSONObject chicToJson=null;
			
			// Each JSON object becomes a UserCTO, and entries for which the factory returns null
			// are dropped.
			for(int i=0;i<placeTimeLinesJson.length();i++){
					
				chicToJson=placeTimeLinesJson.getJSONObject(i);				
				userCTO = UserCTO.create(chicToJson);				
				if(userCTO != null) result.add(userCTO);				
			}	        		                
		}catch(ServiceLocatorException serviceLocatorException){			
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {               	
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	// The error body is read only for code 400.
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// A 400 with no usable error body returns the empty list.
	        	if(errorTO == null) return result;
	        	
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}
		
		// Converted followers in reply order.
		return result;
	}
		
	
	/**
	 * 根据uid或者userName,获得某个用户签到的Place
	 * 
	 * @param uid User id
	 * @param userName User name(screen name)
	 * @param rankTypeId 排序类型
	 * @param pageNo 分页的页号
	 * @param pageSize 分页的每页个数(Max is 20)
	 * @param beforeTime 时间早于beforeTime
	 * @param afterTime 时间晚于afterTime
	 * 
	 * @return 签到的Place列表
	 * @throws WAOException
	 */
	public static ArrayList<PlaceCTO> getCheckinPlaceList(int uid, String userName, byte rankTypeId, int pageNo, int pageSize, long beforeTime, long afterTime) throws WAOException {
		
		// Selects the user by uid, username or both. A negative uid returns null before any other
		// check.
		ArrayList<PlaceCTO> result=null;
		
		if(uid < 0) return result;		
		
		HttpHelper httpHelper=null;
		
		result=new ArrayList<PlaceCTO>();
		
		JSONArray placeTimeLinesJson=null;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
		
		int maxObjectReturnSize = 200;
        
        // Same 200-item paging bound as the other lists.
        if((pageNo-1)*pageSize > maxObjectReturnSize)
        {
        	return null;
        }
		
        //时间范围无效
        if(beforeTime > 0 && beforeTime <= afterTime)
        {
   		 // An inverted or empty time range returns null without a request.
   		 return null;
  	 	}
              		
        // uid 0 is not sent, so a caller can select by username alone. With uid 0 and no username
        // neither key is sent, and the request goes out with no user key.
        if(uid > 0)
        {
        	paramsMap.put("uid", String.valueOf(uid));
        }
        
        // The username is added independently of uid, so both keys can be sent together.
        if(!StringUtils.isNullOrEmpty(userName))
        {
        	paramsMap.put("username", userName);
        }
        
		if(rankTypeId > 0)
		{
			// A rank id that maps to null or empty sends no sort key.
			String rankType = WAOUtils.getRankType(rankTypeId);
			
			if(!StringUtils.isNullOrEmpty(rankType)) paramsMap.put("sort",rankType);
		}
				
		if(pageNo > 0)
			paramsMap.put("page",String.valueOf(pageNo));
		
		// Any pageSize outside 1 to 20 is sent as 20.
		if(pageSize > 0 && pageSize <= 20)
			paramsMap.put("count",String.valueOf(pageSize));
		else
			paramsMap.put("count",String.valueOf(20));
		
        if(beforeTime > 0)
            paramsMap.put("before_time",String.valueOf(beforeTime));
		
        if(afterTime > 0)
            paramsMap.put("after_time",String.valueOf(afterTime));
		
		try{
			
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// Sends the user selection and paging to the check-in places endpoint, passing 1 as
			// the second argument.
			String placeTimeLineListJson = httpHelper.executeRequest(API_REST_USER_CHECKIN_PLACES_URL_JSON, (byte) 1, paramsMap);
								
			// An empty body returns null.
			if(StringUtils.isNullOrEmpty(placeTimeLineListJson)) return null;
						
			placeTimeLinesJson=new JSONArray(placeTimeLineListJson);
					
			PlaceCTO placeCTO = null;
			JSONObject placeToJson=null;
			
			// Each element becomes a PlaceCTO, and a null from the factory is skipped.
			for(int i=0;i<placeTimeLinesJson.length();i++){
					
				placeToJson=placeTimeLinesJson.getJSONObject(i);				
				placeCTO = PlaceCTO.create(placeToJson);				
				if(placeCTO != null) result.add(placeCTO);				
			}	        		                
		}catch(ServiceLocatorException serviceLocatorException){			
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {               	
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	// Code 4 gets the network message, other non-400 codes keep their number, and 400
        	// reads the body.
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// The empty list is returned when a 400 carries no parsable ErrorTO.
	        	if(errorTO == null) return result;
	        	
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}
		
		// Places in reply order, possibly none.
		return result;
	}
		
	
	/**
	 * 根据uid或者userName,获得某个用户关注的Place
	 * 
	 * @param uid User id
	 * @param userName User name(screen name)
	 * @param rankTypeId 排序类型
	 * @param pageNo 分页的页号
	 * @param pageSize 分页的每页个数(Max is 20)
	 * @param beforeTime 时间早于beforeTime
	 * @param afterTime 时间晚于afterTime
	 * 
	 * @return 关注的Place列表
	 * @throws WAOException
	 */
	public static ArrayList<PlaceCTO> getFollowingPlaceList(int uid, String userName, byte rankTypeId, int pageNo, int pageSize, long beforeTime, long afterTime) throws WAOException {
		
		// Same argument rules and reply handling as getCheckinPlaceList; only the endpoint
		// differs.
		ArrayList<PlaceCTO> result=null;
		
		// A negative uid returns null; uid 0 is allowed and simply not sent.
		if(uid < 0) return result;		
		
		HttpHelper httpHelper=null;
		
		result=new ArrayList<PlaceCTO>();
		
		JSONArray placeTimeLinesJson=null;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
		
		int maxObjectReturnSize = 200;
        
        // Same page-depth check: pageNo 12 with pageSize 20 returns null.
        if((pageNo-1)*pageSize > maxObjectReturnSize)
        {
        	return null;
        }
		
        //时间范围无效
        if(beforeTime > 0 && beforeTime <= afterTime)
        {
   		 // beforeTime must be strictly after afterTime when it is set.
   		 return null;
  	 	}
              		
        // uid and username are each optional, and either or both may be sent.
        if(uid > 0)
        {
        	paramsMap.put("uid", String.valueOf(uid));
        }
        
        if(!StringUtils.isNullOrEmpty(userName))
        {
        	paramsMap.put("username", userName);
        }
        
		if(rankTypeId > 0)
		{
			String rankType = WAOUtils.getRankType(rankTypeId);
			
			if(!StringUtils.isNullOrEmpty(rankType)) paramsMap.put("sort",rankType);
		}
				
		if(pageNo > 0)
			paramsMap.put("page",String.valueOf(pageNo));
		
		// count falls back to 20 outside 1 to 20.
		if(pageSize > 0 && pageSize <= 20)
			paramsMap.put("count",String.valueOf(pageSize));
		else
			paramsMap.put("count",String.valueOf(20));
		
        if(beforeTime > 0)
            paramsMap.put("before_time",String.valueOf(beforeTime));
		
        if(afterTime > 0)
            paramsMap.put("after_time",String.valueOf(afterTime));
		
		try{
			
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// Reads the following-places endpoint, passing 1 as the second argument.
			String placeTimeLineListJson = httpHelper.executeRequest(API_REST_USER_FOLLOWING_PLACES_URL_JSON, (byte) 1, paramsMap);
								
			if(StringUtils.isNullOrEmpty(placeTimeLineListJson)) return null;
						
			placeTimeLinesJson=new JSONArray(placeTimeLineListJson);
					
			PlaceCTO placeCTO = null;
			JSONObject placeToJson=null;
			
			// Null results from PlaceCTO.create are left out of the list.
			for(int i=0;i<placeTimeLinesJson.length();i++){
					
				placeToJson=placeTimeLinesJson.getJSONObject(i);				
				placeCTO = PlaceCTO.create(placeToJson);				
				if(placeCTO != null) result.add(placeCTO);				
			}	        		                
		}catch(ServiceLocatorException serviceLocatorException){						
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {               	
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	// Same code split as the other methods.
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// A 400 with no usable error body returns the empty list.
	        	if(errorTO == null) return result;
	        	
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}
		
		// Followed places as converted, in reply order.
		return result;
	}
		
	
	/**
	 * 基于当前位置，获得附近的Place列表
	 * 
	 * @param placeTO 当前位置的PlaceTO
	 * @param placeCategoryId Place的分类
	 * @param radiusTypeId 附近的半径类型
	 * @param rankTypeId 排序类型
	 * @param pageNo 分页的页号
	 * @param pageSize 分页的每页个数(Max is 20)
	 * @param beforeTime 时间早于beforeTime
	 * @param afterTime 时间晚于afterTime
	 * @param beforeCursor before_cursor参数
	 * @param afterCursor after_cursor参数
	 * 
	 * @return 附近的Place列表
	 * @throws WAOException
	 */
	public static ArrayList<PlaceCTO> getNearbyPlaceList(PlaceTO placeTO,byte placeCategoryId, byte radiusTypeId, byte rankTypeId, int pageNo, int pageSize, long beforeTime, long afterTime, String beforeCursor, String afterCursor) throws WAOException {
		
		// Needs a non-null placeTO, but unlike the other place-based lists it requires neither
		// puid nor coordinates: each is sent when present, and both can go together.
		ArrayList<PlaceCTO> result=null;
		
		if(placeTO == null) return result;		
		
		HttpHelper httpHelper=null;
		
		result=new ArrayList<PlaceCTO>();
		
		JSONArray placeTimeLinesJson=null;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
		
		int maxObjectReturnSize = 200;
        
        if((pageNo-1)*pageSize > maxObjectReturnSize)
        {
        	// Rejected when (pageNo-1)*pageSize exceeds 200, e.g. pageNo 12 with pageSize 20.
        	return null;
        }
		
        //时间范围无效
        if(beforeTime > 0 && beforeTime <= afterTime)
        {
   		 // A set beforeTime not after afterTime returns null.
   		 return null;
  	 	}
        
        String puid = placeTO.getPuid();
        
        // pid is added whenever the puid is non-empty; this method does not choose between pid and
        // coordinates.
        if(!StringUtils.isNullOrEmpty(puid)) 
        {
        	paramsMap.put("pid", puid);
        }                
        
        double latitude = placeTO.getLatitude();
        
        double longitude = placeTO.getLongitude();
        
        // Coordinates are sent unless both are exactly 0.0, so lat 0.0 with long 10.5 is still
        // sent. With no puid and zero coordinates, the request goes out with no locator at all.
        if(latitude != 0.0 || longitude != 0.0) 
        {
	        paramsMap.put("long",String.valueOf(longitude));
			paramsMap.put("lat",String.valueOf(latitude));
        }
              		
		if(radiusTypeId > 0)
		{
			// Here the radius mapping is checked, and radius is left out when it is null or empty.
			String radiusType = WAOUtils.getNearbyRadiusType(radiusTypeId);
			if(!StringUtils.isNullOrEmpty(radiusType)) paramsMap.put("radius",radiusType);
		}
			
		if(rankTypeId > 0)
		{
			String rankType = WAOUtils.getRankType(rankTypeId);
			
			if(!StringUtils.isNullOrEmpty(rankType)) paramsMap.put("sort",rankType);
		}
		
		if(placeCategoryId > 0)
		{
			// A category mapped to "all_category", in any letter case, sends no category key, so
			// the category filter is dropped.
			String category = WAOUtils.getPlaceCategory(placeCategoryId);
			
			if(!"all_category".equalsIgnoreCase(category)) paramsMap.put("category",category);
		}
		
		if(pageNo > 0)
			paramsMap.put("page",String.valueOf(pageNo));
		
		if(pageSize > 0 && pageSize <= 20)
			paramsMap.put("count",String.valueOf(pageSize));
		else
			paramsMap.put("count",String.valueOf(20));
		
        if(beforeTime > 0)
            paramsMap.put("before_time",String.valueOf(beforeTime));
		
        if(afterTime > 0)
            paramsMap.put("after_time",String.valueOf(afterTime));
		
        // String cursors are sent as given when non-empty; this method does not parse them.
        if(!StringUtils.isNullOrEmpty(beforeCursor))
            paramsMap.put("before_cursor",beforeCursor);
		
        if(!StringUtils.isNullOrEmpty(afterCursor))
            paramsMap.put("after_cursor",afterCursor);
		
		try{
			
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// Reads the nearby endpoint, passing 1 as the second argument.
			String placeTimeLineListJson = httpHelper.executeRequest(API_REST_PLACE_NEARBY_PLACES_URL_JSON, (byte) 1, paramsMap);
								
			if(StringUtils.isNullOrEmpty(placeTimeLineListJson)) return null;
						
			placeTimeLinesJson=new JSONArray(placeTimeLineListJson);
					
			PlaceCTO placeCTO = null;
			JSONObject placeToJson=null;
			
			// A null from the factory drops that entry.
			for(int i=0;i<placeTimeLinesJson.length();i++){
					
				placeToJson=placeTimeLinesJson.getJSONObject(i);				
				placeCTO = PlaceCTO.create(placeToJson);				
				if(placeCTO != null) result.add(placeCTO);				
			}	        		                
		}catch(ServiceLocatorException serviceLocatorException){									
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {              
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	// Code 4 gets the network message; other codes except 400 are passed on with their
        	// number.
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// Returns the empty list when a 400 has no usable error body.
	        	if(errorTO == null) return result;
	        	
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}
		
		// Nearby places as converted, in reply order.
		return result;
	}		
	
	
	/**
	 * 关注Place
	 * 
	 * @param userFollowPlaceNotificationMethodCTO 要关注的Place及各类提醒方式
	 * 
	 * @return 包含PlaceCTO和Reward相关信息的HashMap
	 * @throws WAOException
	 */
	public static HashMap<String,Object> createPlaceFollowship(UserFollowPlaceNotificationMethodCTO userFollowPlaceNotificationMethodCTO) throws WAOException {
		
		// Returns null for a null argument, a missing FollowingPlaceTO, an empty puid, an empty
		// reply, or a 400 with no error body; otherwise it returns a new map.
		HashMap<String,Object> result=null;
		
		if(userFollowPlaceNotificationMethodCTO == null) return null;
		
		FollowingPlaceTO followingPlaceTO = userFollowPlaceNotificationMethodCTO.getFollowingPlaceTO();
		
		if(followingPlaceTO == null) return null;
		
		// The three notification settings are read here and used below with no null tests, so each
		// must be non-null. Since that happens before the try, a null one raises
		// NullPointerException rather than WAOException.
		NotificationMethodTO userStatusNotificationMethodTO = userFollowPlaceNotificationMethodCTO.getUserStatusNotificationMethodTO();
		
		NotificationMethodTO photoStatusNotificationMethodTO = userFollowPlaceNotificationMethodCTO.getPhotoStatusNotificationMethodTO(); 
		
		NotificationMethodTO checkinActivityNotificationMethodTO = userFollowPlaceNotificationMethodCTO.getCheckinActivityNotificationMethodTO();
		
		HttpHelper httpHelper=null;
		
		JSONObject jsonObject=null;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
		
		// Every follow request carries source=android.
		paramsMap.put("source","android");
		
		// Checked after the map is started, but an empty puid still returns null before anything
		// is sent.
		if(StringUtils.isNullOrEmpty(followingPlaceTO.getPuid())) return result;
		
		paramsMap.put("pid",followingPlaceTO.getPuid());
          
        // The user-chosen name is sent only when it is non-empty.
        if(!StringUtils.isNullOrEmpty(followingPlaceTO.getPlaceNameByUser())) paramsMap.put("name",followingPlaceTO.getPlaceNameByUser());
		
        // list_id is sent only when it is positive.
        if(followingPlaceTO.getListId() > 0)
            paramsMap.put("list_id",String.valueOf(followingPlaceTO.getListId()));
		
        //Web和Email提醒默认为1，IM和Sms提醒默认为0，只发送非默认值
        byte webNoti = userStatusNotificationMethodTO.getWebNotification();
		
        // Web 0 sends status_web=0, while web 1 sends nothing. The photo and check-in groups below
        // follow the same rule with their own prefixes.
        if(webNoti != 1)
            paramsMap.put("status_web",String.valueOf(webNoti));
		
        byte emailNoti = userStatusNotificationMethodTO.getEmailNotification();
		
        if(emailNoti != 1)
            paramsMap.put("status_email",String.valueOf(emailNoti));
		
        byte imNoti = userStatusNotificationMethodTO.getImNotificaiton();
		
        // IM and SMS are compared with 0, so a value of 1 is sent and 0 is left out.
        if(imNoti != 0)
            paramsMap.put("status_im",String.valueOf(imNoti));

        byte smsNoti = userStatusNotificationMethodTO.getSmsNotificaiton();
		
        if(smsNoti != 0)
            paramsMap.put("status_sms",String.valueOf(smsNoti));
        
        // The local variables are reused for the photo group. Each is read again before its test,
        // so no value carries over from the status group.
        webNoti = photoStatusNotificationMethodTO.getWebNotification();
		
        if(webNoti != 1)
            paramsMap.put("photo_web",String.valueOf(webNoti));
		
        emailNoti = photoStatusNotificationMethodTO.getEmailNotification();
		
        if(emailNoti != 1)
            paramsMap.put("photo_email",String.valueOf(emailNoti));
		
        imNoti = photoStatusNotificationMethodTO.getImNotificaiton();
		
        if(imNoti != 0)
            paramsMap.put("photo_im",String.valueOf(imNoti));

        smsNoti = photoStatusNotificationMethodTO.getSmsNotificaiton();
		
        if(smsNoti != 0)
            paramsMap.put("photo_sms",String.valueOf(smsNoti));
        
        // The check-in group uses the chckin_ prefix as written here; the keys must match what the
        // endpoint reads.
        webNoti = checkinActivityNotificationMethodTO.getWebNotification();
		
        if(webNoti != 1)
            paramsMap.put("chckin_web",String.valueOf(webNoti));
		
        emailNoti = checkinActivityNotificationMethodTO.getEmailNotification();
		
        if(emailNoti != 1)
            paramsMap.put("chckin_email",String.valueOf(emailNoti));
		
        imNoti = checkinActivityNotificationMethodTO.getImNotificaiton();
		
        if(imNoti != 0)
            paramsMap.put("chckin_im",String.valueOf(imNoti));

        smsNoti = checkinActivityNotificationMethodTO.getSmsNotificaiton();
		
        if(smsNoti != 0)
            paramsMap.put("chckin_sms",String.valueOf(smsNoti));
		
		try{
			
			// The helper lookup is inside the try, so locator failures are wrapped.
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// Passes 2 as the second argument, which only the follow and unfollow calls do.
			String placeCreateResultJson = httpHelper.executeRequest(API_REST_USER_FOLLOW_PLACE_URL_JSON, (byte) 2, paramsMap);
								
			// An empty reply returns null.
			if(StringUtils.isNullOrEmpty(placeCreateResultJson)) return null;
						
			// The reply is one JSON object, used both for the place and for reward data.
			jsonObject = new JSONObject(placeCreateResultJson);
					
			// The map is created only after a non-empty reply parses, so on every error path
			// result remains null.
			result=new HashMap<String,Object>();
			
			PlaceCTO placeCTO = PlaceCTO.create(jsonObject);
			
			// The place is stored under InfoDic_Key_WAO_PLACE_CTO only when the factory returns
			// one, so callers must allow for the key being absent.
			if(placeCTO != null)
				result.put("InfoDic_Key_WAO_PLACE_CTO", placeCTO);
						
			// The same JSON object and result map are passed to RewardTO.getRewardHashMapFromJson;
			// this is the step through which reward data reaches the returned map.
			RewardTO.getRewardHashMapFromJson(jsonObject,result);			       		                
		}catch(ServiceLocatorException serviceLocatorException){								
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {               									
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	// Same code split as the read methods.
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// result is still null on this path, so a 400 with no error body returns null.
	        	if(errorTO == null) return result;
	        	
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){			
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}
		
		// The map with the place and reward entries, when the reply parsed.
		return result;
	}
	
	/**
	 * 取消关注Place
	 * 
	 * @param puid 用户取消关注的Place的Puid
	 * 
	 * @return 包含PlaceCTO和Reward相关信息的HashMap
	 * @throws WAOException
	 */
	public static HashMap<String,Object> destroyPlaceFollowship(String puid) throws WAOException {
		
		// Uses the same reply handling as the follow call but sends only pid. It returns null for
		// an empty puid, an empty reply, or a 400 with no error body.
		HashMap<String,Object> result=null;
    	    	        
        HttpHelper httpHelper=null;
		
        JSONObject jsonObject=null;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
				
		// Checked before any network call.
		if(StringUtils.isNullOrEmpty(puid)) return result;
		
		paramsMap.put("pid",puid);
		
		try{
			
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// Passes 2 as the second argument, as the follow call does.
			String placeDestroyResultJson = httpHelper.executeRequest(API_REST_USER_UNFOLLOW_PLACE_URL_JSON, (byte) 2, paramsMap);
								
			if(StringUtils.isNullOrEmpty(placeDestroyResultJson)) return null;
						
			// The reply is a single JSON object, read for the place and for reward data.
			jsonObject = new JSONObject(placeDestroyResultJson);
					
			// Created only after a successful parse, so error paths return null.
			result=new HashMap<String,Object>();
			
			PlaceCTO placeCTO = PlaceCTO.create(jsonObject);
			
			// The place key is set only when PlaceCTO.create returns non-null.
			if(placeCTO != null)
				result.put("InfoDic_Key_WAO_PLACE_CTO", placeCTO);
						
			// The same map is passed to the reward helper, as in createPlaceFollowship.
			RewardTO.getRewardHashMapFromJson(jsonObject,result);			       		                
		}catch(ServiceLocatorException serviceLocatorException){								
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {               									
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	// Code 4 gets the network message; only 400 reads an error body.
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// A 400 with no usable error body returns null here.
	        	if(errorTO == null) return result;
	        	
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){			
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}
		
		// The result map when the reply parsed.
		return result;
	}

	
	/**
	 * 根据uid或者userName,获得某个用户为Mayor的Place列表
	 * 
	 * @param uid User id
	 * @param userName User name(screen name)
	 * @param rankTypeId 排序类型
	 * @param pageNo 分页的页号
	 * @param pageSize 分页的每页个数(Max is 20)
	 * @param beforeCursor before_cursor参数
	 * @param afterCursor after_cursor参数
	 * 
	 * @return 用户为Mayor的Place列表
	 * @throws WAOException
	 */
	public static ArrayList<PlaceCTO> getMayoringPlaceList(int uid, String userName, byte rankTypeId, int pageNo, int pageSize, String beforeCursor, String afterCursor) throws WAOException {
		
		// Selects the user the same way as the check-in place list, but takes string cursors and
		// no time bounds, so there is no time-range check.
		ArrayList<PlaceCTO> result=null;
		
		// A negative uid returns null.
		if(uid < 0) return result;		
		
		HttpHelper httpHelper=null;
		
		result=new ArrayList<PlaceCTO>();
		
		JSONArray placeTimeLinesJson=null;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
		
		int maxObjectReturnSize = 200;
        
        // The check uses the raw pageSize: pageNo 3 with pageSize 100 gives 200 and passes, yet
        // count is then sent as 20.
        if((pageNo-1)*pageSize > maxObjectReturnSize)
        {
        	return null;
        }
              		
        // uid 0 is omitted, which lets username alone select the user.
        if(uid > 0)
        {
        	paramsMap.put("uid", String.valueOf(uid));
        }
        
        if(!StringUtils.isNullOrEmpty(userName))
        {
        	paramsMap.put("username", userName);
        }
        
		if(rankTypeId > 0)
		{
			String rankType = WAOUtils.getRankType(rankTypeId);
			
			// A rank id that maps to null or empty sends no sort key.
			if(!StringUtils.isNullOrEmpty(rankType)) paramsMap.put("sort",rankType);
		}
				
		if(pageNo > 0)
			paramsMap.put("page",String.valueOf(pageNo));
		
		if(pageSize > 0 && pageSize <= 20)
			paramsMap.put("count",String.valueOf(pageSize));
		else
			paramsMap.put("count",String.valueOf(20));
        
        // Non-empty string cursors are passed through unchanged.
        if(!StringUtils.isNullOrEmpty(beforeCursor))
            paramsMap.put("before_cursor",beforeCursor);
		
        if(!StringUtils.isNullOrEmpty(afterCursor))
            paramsMap.put("after_cursor",afterCursor);
		
		try{
			
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// Reads the mayor-places endpoint, passing 1 as the second argument.
			String placeTimeLineListJson = httpHelper.executeRequest(API_REST_USER_MAYOR_PLACES_URL_JSON, (byte) 1, paramsMap);
								
			if(StringUtils.isNullOrEmpty(placeTimeLineListJson)) return null;
						
			placeTimeLinesJson=new JSONArray(placeTimeLineListJson);
					
			PlaceCTO placeCTO = null;
			JSONObject placeToJson=null;
			
			// Factory results that are null are skipped.
			for(int i=0;i<placeTimeLinesJson.length();i++){
					
				placeToJson=placeTimeLinesJson.getJSONObject(i);				
				placeCTO = PlaceCTO.create(placeToJson);				
				if(placeCTO != null) result.add(placeCTO);				
			}	        		                
		}catch(ServiceLocatorException serviceLocatorException){								
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {               
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	// Code 4 and the other non-400 codes throw at once.
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// The empty list is returned for a 400 with no usable error body.
	        	if(errorTO == null) return result;
	        	
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}
		
		// Mayor places in reply order.
		return result;
	}
	

	/**
	 * 根据国家代码，得到该国家的热门城市列表
	 * 
	 * @param countryCode 国家代码
	 * 
	 * @return 热门城市的Place列表
	 * @throws WAOException
	 */
	public static ArrayList<PlaceCTO> getFamousCityList(String countryCode) throws WAOException {
		
		// No paging or argument checks apply here. A null or empty country code sends no country
		// key, and the request goes out with an empty parameter map.
		ArrayList<PlaceCTO> result=null;			
		
		HttpHelper httpHelper=null;
		
		result=new ArrayList<PlaceCTO>();
		
		JSONArray placeTimeLinesJson=null;
		
		//Wrap the parameters.
		HashMap<String,String> paramsMap = new HashMap<String, String>();
		
        if(!StringUtils.isNullOrEmpty(countryCode))
        	paramsMap.put("country", countryCode);
				
		try{
			
			httpHelper = WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated");
			
			// Passes 1 as the second argument, as the other reads do.
			String placeTimeLineListJson = httpHelper.executeRequest(API_REST_PLACE_FAMOUS_CITY_URL_JSON, (byte) 1, paramsMap);
								
			// An empty body returns null rather than the empty list.
			if(StringUtils.isNullOrEmpty(placeTimeLineListJson)) return null;
						
			// The famous-city reply is a JSON array of place objects.
			placeTimeLinesJson=new JSONArray(placeTimeLineListJson);
					
			PlaceCTO placeCTO = null;
			JSONObject placeToJson=null;
			
			// Each city is built as a PlaceCTO, and null results are dropped.
			for(int i=0;i<placeTimeLinesJson.length();i++){
					
				placeToJson=placeTimeLinesJson.getJSONObject(i);				
				placeCTO = PlaceCTO.create(placeToJson);				
				if(placeCTO != null) result.add(placeCTO);				
			}	        		                
		}catch(ServiceLocatorException serviceLocatorException){								
			DebugUtils.logError(TAG, "Got an ServiceLocatorException: " + serviceLocatorException.getMessage(),serviceLocatorException);
			throw new WAOException("Got an ServiceLocatorException:" + serviceLocatorException.getMessage(), serviceLocatorException);
		}catch(HttpHelper.HttpException httpException)
        {                
			DebugUtils.logError(TAG, "Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
        	
        	// Same code split as the rest of the class.
        	if(4==httpException.getExceptionCode())
        	{
        		throw new WAOException(4, "Network Connection Problem",httpException);
			}else if(400!=httpException.getExceptionCode()){
				throw new WAOException(httpException.getExceptionCode(),"Got an HttpHelper.HttpException, with exception code: " + httpException.getExceptionCode() + "   and " + httpException.getMessage(),httpException);
			}
        	ErrorTO errorTO = null;
        	
        	String errorJsonStr = httpException.getMessage();
        	
        	try{
	        	JSONObject errorJsonObject=null;
	        	
	        	if(errorJsonStr != null && errorJsonStr.length() > 0)
	        	{
	        		errorJsonObject = new JSONObject(errorJsonStr);
	        		errorTO = ErrorTO.create(errorJsonObject);
	        	}
	        	
	        	// Returns the empty list for a 400 with no usable error body.
	        	if(errorTO == null) return result;
	        	
	        	throw new WAOException(400, errorTO.getErrorCode(), errorTO.getErrorMessage(),httpException);
        	}catch(JSONException jsonException){
				DebugUtils.logError(TAG, "Got an JSONException: " + httpException.getMessage(),httpException);
				throw new WAOException("parse Error from API Got an JSONException:" + jsonException.getMessage(),jsonException);
			}	        	
		}catch(JSONException jsonException){
			DebugUtils.logError(TAG, "Got an JSONException: " + jsonException.getMessage(),jsonException);
			throw new WAOException("Got an JSONException:" + jsonException.getMessage(),jsonException);
		}catch(Exception exception){
			DebugUtils.logError(TAG, "Got an Exception: " + exception.getMessage(),exception);
			throw new WAOException("Got an Exception:" + exception.getCause(),exception);
		}
		
		// Cities in reply order, possibly none.
		return result;
	}

}
