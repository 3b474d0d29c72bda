/*
 * Converts between numeric ids and lowercase string names for user, sex, marriage, place, place
 * category, nearby radius, stream, intent, photo, privacy, friendship, block, virtual item, rank
 * and language values. Most pairs are an id-to-name switch plus a name-to-id chain of
 * case-insensitive exact comparisons. Unmatched input falls to a fixed default for each pair
 * rather than throwing, though several id-to-name lookups return null. The class also reads typed
 * values from org.json objects, returning zero, false or null when a key is missing, and maps
 * Locale objects to language and country codes. Every method is static and no field is ever
 * changed, so calls need no set order.
 */
package com.draveno.wao;

import com.draveno.R;
import com.draveno.util.StringUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WAOUtils {
	private final static String TAG = "com.foobar.wao.WAOUtils";

	/**
	 * equalsIgnoreCase is called on the literal, so a null argument returns false at every test
	 * and reaches the final branch, giving 1; any unmatched string, such as "admin", also gives 1.
	 * Ids 5 through 9 are never produced here.
	 */
	public static byte getUserTypeId(String userType) {
		if ("user".equalsIgnoreCase(userType)) {
			return 1;
		} 
		else if ("business".equalsIgnoreCase(userType)) {
			return 2;
		} 
		else if ("group".equalsIgnoreCase(userType)) {
			return 3;
		} 
		else if ("group_admin".equalsIgnoreCase(userType)) {
			return 4;
		}
		else if ("system_admin".equalsIgnoreCase(userType)) {
			return 10;
		}
		else {
			return 1;
		}
	}
	
	/**
	 * Reverses getUserTypeId for 1–4 and 10. Any other byte, including 0 or a negative value,
	 * yields "user", so a caller can't tell an unknown id from a real id of 1.
	 */
	public static String getUserType(byte userTypeId) {
		switch(userTypeId){
		case 1: 
			return "user";
		case 2: 
			return "business";
		case 3: 
			return "group";
		case 4: 
			return "group_admin";
		case 5: 
			return "anonymouse";
		case 10: 
			return "system_admin";
		default: 
			return "user";
		}
	}
	
	/**
	 * Only 1 and 2 are named. Every other byte becomes "unknown", including 0, which getSexTypeId
	 * returns for unmatched input.
	 */
	public static String getSexType(byte sexTypeId) {
		switch(sexTypeId){
		case 1: 
			return "male";
		case 2: 
			return "female";
		default: 
			return "unknown";
		}
	}
	
	/**
	 * Starts from 0, so null, empty or unrecognized strings such as "unknown" return 0, and
	 * getSexType turns 0 back into "unknown".
	 */
	public static byte getSexTypeId(String sexType) {
		byte sexTypeId = 0;
		if ("male".equalsIgnoreCase(sexType)) {
			sexTypeId = 1;
		}
		else if ("female".equalsIgnoreCase(sexType)) {
			sexTypeId = 2;
		}
		
		return sexTypeId;
	}
	
	/**
	 * Works on the string form rather than the id. Null, or any name other than the two matched
	 * ones, selects the unspecified resource; the R.string id is handed to
	 * StringUtils.getLocalizedString for the lookup.
	 */
	public static String getLocalizedSexType(String sexType) {
		if ("male".equalsIgnoreCase(sexType)) {
			return StringUtils.getLocalizedString(R.string.Sex_Category_Male);
		}
		else if ("female".equalsIgnoreCase(sexType)) {
			return StringUtils.getLocalizedString(R.string.Sex_Category_Female);
		}
		else {
			return StringUtils.getLocalizedString(R.string.Sex_Category_Unspecified);
		}
	}

	/**
	 * Ids 1–3 are named and everything else becomes "unknown", including the 0 that getMarryTypeId
	 * returns for unmatched names.
	 */
	public static String getMarryType(byte marryTypeId) {
		switch(marryTypeId){
		case 1: 
			return "married";
		case 2: 
			return "single";
		case 3: 
			return "in_relation";
		default: 
			return "unknown";
		}
	}
	
	/**
	 * Returns 0 for null or unmatched names. Ids round-trip with getMarryType: "In_Relation" gives
	 * 3, and 3 gives back "in_relation" in lowercase.
	 */
	public static byte getMarryTypeId(String marryType) {
		byte marryTypeId = 0;
		if ("married".equalsIgnoreCase(marryType)) {
			marryTypeId = 1;
		}
		else if ("single".equalsIgnoreCase(marryType)) {
			marryTypeId = 2;
		}
		else if ("in_relation".equalsIgnoreCase(marryType)) {
			marryTypeId = 3;
		}
		
		return marryTypeId;
	}
	
	/**
	 * Picks a resource id by name and passes it to StringUtils.getLocalizedString; null or
	 * unmatched input selects the unspecified entry.
	 */
	public static String getLocalizedMarryType(String marryType) {
		if ("married".equalsIgnoreCase(marryType)) {
			return StringUtils.getLocalizedString(R.string.Marry_Category_Married);
		}
		else if ("single".equalsIgnoreCase(marryType)) {
			return StringUtils.getLocalizedString(R.string.Marry_Category_Single);
		}
		else if ("in_relation".equalsIgnoreCase(marryType)) {
			return StringUtils.getLocalizedString(R.string.Marry_Category_In_Relation);
		}
		else {
			return StringUtils.getLocalizedString(R.string.Marry_Category_Unspecified);
		}
	}
	
	/**
	 * Ids 0–9 are named. With no default branch, any other byte leaves placeType null, so callers
	 * must handle a null result.
	 */
	public static String getPlaceType(byte placeTypeId) {
		String placeType = null;
		switch(placeTypeId){
		case 0: 
			placeType = "unknown";
			break;
		case 1: 
			placeType = "country";
			break;
		case 2: 
			placeType = "state";
			break;
		case 3: 
			placeType = "subregion";
			break;
		case 4: 
			placeType = "city";
			break;
		case 5: 
			placeType = "district";
			break;
		case 6: 
			placeType = "street";
			break;
		case 7: 
			placeType = "intersection";
			break;
		case 8: 
			placeType = "address";
			break;
		case 9: 
			placeType = "premise";
			break;
		}
		
		return placeType;
	}

	/**
	 * Each test is an exact case-insensitive match, so the order of the tests doesn't change the
	 * result. It returns the ids that getPlaceType names, and "unknown", null or any unmatched
	 * string all give 0.
	 */
	public static byte getPlaceTypeId(String placeType) {
		if ("address".equalsIgnoreCase(placeType)) {
			return 8;
		}
		else if ("premise".equalsIgnoreCase(placeType)) {
			return 9;
		}
		else if ("street".equalsIgnoreCase(placeType)) {
			return 6;
		}
		else if ("intersection".equalsIgnoreCase(placeType)) {
			return 7;
		}
		else if ("district".equalsIgnoreCase(placeType)) {
			return 5;
		} 
		else if ("city".equalsIgnoreCase(placeType)) {
			return 4;
		} 
		else if ("subregion".equalsIgnoreCase(placeType)) {
			return 3;
		} 
		else if ("state".equalsIgnoreCase(placeType)) {
			return 2;
		} 
		else if ("country".equalsIgnoreCase(placeType)) {
			return 1;
		}
		else if ("unknown".equalsIgnoreCase(placeType)) {
			return 0;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Produces the same 0–9 ids, but by substring tests instead of equality, so branch order
	 * decides the result when one string holds several names. For example, "street_address" yields
	 * 8 and "sublocality_level_1" yields 5.
	 */
	public static byte getPlaceTypeIdFromGoogleMapV3(String aPlaceType) {
		// This check must come first because calling contains on a null string throws
		// NullPointerException.
		if (StringUtils.isNullOrEmpty(aPlaceType)) {
			return 0;
		} 
		else if (aPlaceType.contains("premise") || aPlaceType.contains("subpremise")
				|| aPlaceType.contains("colloquial_area") || aPlaceType.contains("political")
				|| aPlaceType.contains("airport") || aPlaceType.contains("park")
				|| aPlaceType.contains("natural_feature") || aPlaceType.contains("point_of_interest")) {
			return 9;
		} 
		else if (aPlaceType.contains("street_address")) {
			return 8;
		} 
		else if (aPlaceType.contains("route")) {
			return 6;
		} 
		else if (aPlaceType.contains("intersection")) {
			return 7;
		} 
		else if (aPlaceType.contains("sublocality") || aPlaceType.contains("neighborhood")) {
			return 5;
		} 
		else if (aPlaceType.contains("locality")) {
			return 4;
		} 
		else if (aPlaceType.contains("administrative_area_level_3") || aPlaceType.contains("administrative_area_level_2")) {
			return 3;
		} 
		else if (aPlaceType.contains("administrative_area_level_1")) {
			return 2;
		} 
		else if (aPlaceType.contains("country")) {
			return 1;
		} 
		else {
			return 0;
		}
	}
	
	/**
	 * Ids 0–15 are named. Any byte outside that range also gives "all_category", so that name is
	 * both id 0 and the catch-all.
	 */
	public static String getPlaceCategory(byte placeCategoryId) {
		String placeType;
		switch(placeCategoryId){
		case 0: 
			placeType = "all_category";
			break;
		case 1: 
			placeType = "food";
			break;
		case 2: 
			placeType = "shopping";
			break;
		case 3: 
			placeType = "hotel";
			break;
		case 4: 
			placeType = "travel";
			break;
		case 5: 
			placeType = "entertainment";
			break;
		case 6: 
			placeType = "education";
			break;
		case 7: 
			placeType = "health";
			break;
		case 8: 
			placeType = "business";
			break;
		case 9: 
			placeType = "goverment";
			break;
		case 10: 
			placeType = "art";
			break;
		case 11: 
			placeType = "transportation";
			break;
		case 12: 
			placeType = "relax";
			break;
		case 13: 
			placeType = "sport";
			break;
		case 14: 
			placeType = "residence";
			break;
		case 15: 
			placeType = "street";
			break;
		default:
			placeType = "all_category";
			break;
		}
		
		return placeType;
	}

	/**
	 * Starts at 0, so null or unmatched names return 0, which getPlaceCategory maps to
	 * "all_category". The name "all_category" has no branch of its own and reaches 0 through this
	 * starting value.
	 */
	public static byte getPlaceCategoryId(String placeCategory) {
		byte placeCategoryId = 0;
		
		if ("food".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 1;
		}
		else if ("shopping".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 2;
		}
		else if ("hotel".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 3;
		}
		else if ("travel".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 4;
		}
		else if ("entertainment".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 5;
		}
		else if ("education".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 6;
		}
		else if ("health".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 7;
		}
		else if ("business".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 8;
		}
		else if ("goverment".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 9;
		}
		else if ("art".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 10;
		}
		else if ("transportation".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 11;
		}
		else if ("relax".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 12;
		}
		else if ("sport".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 13;
		}
		else if ("residence".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 14;
		}
		else if ("street".equalsIgnoreCase(placeCategory)) {
			placeCategoryId = 15;
		}
		
		return placeCategoryId;
	}
	
	/**
	 * Defaults to "block", which is id 3. This matches the starting value in
	 * getNearbyRadiusTypeId, so an out-of-range id and an unknown name both settle on the same
	 * level.
	 */
	public static String getNearbyRadiusType(byte nearbyRadiusTypeId) {
		String nearbyRadiusType;
		switch(nearbyRadiusTypeId){
		case 1: 
			nearbyRadiusType = "exact";
			break;
		case 2: 
			nearbyRadiusType = "close";
			break;
		case 3: 
			nearbyRadiusType = "block";
			break;
		case 4: 
			nearbyRadiusType = "neighbor";
			break;
		case 5: 
			nearbyRadiusType = "district";
			break;
		case 6: 
			nearbyRadiusType = "city";
			break;
		case 7: 
			nearbyRadiusType = "metro";
			break;
		case 8: 
			nearbyRadiusType = "state";
			break;
		case 9: 
			nearbyRadiusType = "region";
			break;
		default:
			nearbyRadiusType = "block";
			break;
		}
		return nearbyRadiusType;
	}

	/**
	 * Starts at 3 rather than 0, so null or unmatched names give 3, the "block" level, instead of
	 * an id with no name.
	 */
	public static byte getNearbyRadiusTypeId(String nearbyRadiusType) {
		byte nearbyRadiusTypeId = 3;
		if ("exact".equalsIgnoreCase(nearbyRadiusType)) {
			nearbyRadiusTypeId = 1;
		}
		else if ("close".equalsIgnoreCase(nearbyRadiusType)) {
			nearbyRadiusTypeId = 2;
		}
		else if ("block".equalsIgnoreCase(nearbyRadiusType)) {
			nearbyRadiusTypeId = 3;
		}
		else if ("neighbor".equalsIgnoreCase(nearbyRadiusType)) {
			nearbyRadiusTypeId = 4;
		}
		else if ("district".equalsIgnoreCase(nearbyRadiusType)) {
			nearbyRadiusTypeId = 5;
		}
		else if ("city".equalsIgnoreCase(nearbyRadiusType)) {
			nearbyRadiusTypeId = 6;
		}
		else if ("metro".equalsIgnoreCase(nearbyRadiusType)) {
			nearbyRadiusTypeId = 7;
		}
		else if ("state".equalsIgnoreCase(nearbyRadiusType)) {
			nearbyRadiusTypeId = 8;
		}
		else if ("region".equalsIgnoreCase(nearbyRadiusType)) {
			nearbyRadiusTypeId = 9;
		}
		return nearbyRadiusTypeId;
	}
	
	/**
	 * Returns an integer that grows with the level id, from 0 for id 1 to 500000 for id 9. Any
	 * other byte gets 200, the same as id 3, in line with the "block" default above. For example,
	 * getNearbyRadius(getNearbyRadiusTypeId("city")) traces 6 to 10000.
	 */
	public static int getNearbyRadius(byte nearbyRadiusTypeId) {
		int nearbyRadius;
		switch(nearbyRadiusTypeId){
		case 1: 
			nearbyRadius = 0;
			break;
		case 2: 
			nearbyRadius = 20;
			break;
		case 3: 
			nearbyRadius = 200;
			break;
		case 4: 
			nearbyRadius = 1000;
			break;
		case 5: 
			nearbyRadius = 5000;
			break;
		case 6: 
			nearbyRadius = 10000;
			break;
		case 7: 
			nearbyRadius = 50000;
			break;
		case 8: 
			nearbyRadius = 250000;
			break;
		case 9: 
			nearbyRadius = 500000;
			break;
		default:
			nearbyRadius = 200;
			break;
		}
		return nearbyRadius;
	}
	
	/**
	 * Names ids 1–28. For 0, negative values and anything above 28, streamType stays null.
	 */
	public static String getStreamType(byte streamTypeId) {
		String streamType = null;
		switch(streamTypeId){
		case 1: 
			streamType = "status";
			break;
		case 2: 
			streamType = "photo";
			break;
		case 3: 
			streamType = "news";
			break;
		case 4: 
			streamType = "deal";
			break;
		case 5: 
			streamType = "review";
			break;
		case 6: 
			streamType = "discussion";
			break;
		case 7: 
			streamType = "event";
			break;
		case 8: 
			streamType = "sale";
			break;
		case 9: 
			streamType = "housing";
			break;
		case 10: 
			streamType = "job";
			break;
		case 11: 
			streamType = "restaurant";
			break;
		case 12: 
			streamType = "service";
			break;
		case 13: 
			streamType = "entertainment";
			break;
		case 14: 
			streamType = "fashion";
			break;
		case 15: 
			streamType = "making_friend";
			break;
		case 16: 
			streamType = "transportation";
			break;
		case 17: 
			streamType = "travel";
			break;
		case 18: 
			streamType = "question_answer";
			break;
		case 19: 
			streamType = "survey";
			break;
		case 20: 
			streamType = "science";
			break;
		case 21: 
			streamType = "checkin";
			break;
		case 22: 
			streamType = "technology";
			break;
		case 23: 
			streamType = "art";
			break;
		case 24: 
			streamType = "life";
			break;
		case 25: 
			streamType = "health";
			break;
		case 26: 
			streamType = "sport";
			break;
		case 27: 
			streamType = "social";
			break;
		case 28: 
			streamType = "business";
			break;
		}
		
		return streamType;
	}
	
	/**
	 * Null or empty input is caught first and stays 0, and other unmatched names also stay 0.
	 * Because every test is an exact match, "checkin" still maps to 21 even though it is tested
	 * last, so the ids stay 1–28 in step with getStreamType.
	 */
	public static byte getStreamTypeId(String streamType) {
		byte streamTypeId = 0;
		if (StringUtils.isNullOrEmpty(streamType)) {
			streamTypeId = 0;
		}
		else if ("status".equalsIgnoreCase(streamType)) {
			streamTypeId = 1;
		}
		else if ("photo".equalsIgnoreCase(streamType)) {
			streamTypeId = 2;
		}
		else if ("news".equalsIgnoreCase(streamType)) {
			streamTypeId = 3;
		}
		else if ("deal".equalsIgnoreCase(streamType)) {
			streamTypeId = 4;
		}
		else if ("review".equalsIgnoreCase(streamType)) {
			streamTypeId = 5;
		}
		else if ("discussion".equalsIgnoreCase(streamType)) {
			streamTypeId = 6;
		}
		else if ("event".equalsIgnoreCase(streamType)) {
			streamTypeId = 7;
		}
		else if ("sale".equalsIgnoreCase(streamType)) {
			streamTypeId = 8;
		}
		else if ("housing".equalsIgnoreCase(streamType)) {
			streamTypeId = 9;
		}
		else if ("job".equalsIgnoreCase(streamType)) {
			streamTypeId = 10;
		}
		else if ("restaurant".equalsIgnoreCase(streamType)) {
			streamTypeId = 11;
		}
		else if ("service".equalsIgnoreCase(streamType)) {
			streamTypeId = 12;
		}
		else if ("entertainment".equalsIgnoreCase(streamType)) {
			streamTypeId = 13;
		}
		else if ("fashion".equalsIgnoreCase(streamType)) {
			streamTypeId = 14;
		}
		else if ("making_friend".equalsIgnoreCase(streamType)) {
			streamTypeId = 15;
		}
		else if ("transportation".equalsIgnoreCase(streamType)) {
			streamTypeId = 16;
		}
		else if ("travel".equalsIgnoreCase(streamType)) {
			streamTypeId = 17;
		}
		else if ("question_answer".equalsIgnoreCase(streamType)) {
			streamTypeId = 18;
		}
		else if ("survey".equalsIgnoreCase(streamType)) {
			streamTypeId = 19;
		}
		else if ("science".equalsIgnoreCase(streamType)) {
			streamTypeId = 20;
		}
		else if ("technology".equalsIgnoreCase(streamType)) {
			streamTypeId = 22;
		}
		else if ("art".equalsIgnoreCase(streamType)) {
			streamTypeId = 23;
		}
		else if ("life".equalsIgnoreCase(streamType)) {
			streamTypeId = 24;
		}
		else if ("health".equalsIgnoreCase(streamType)) {
			streamTypeId = 25;
		}
		else if ("sport".equalsIgnoreCase(streamType)) {
			streamTypeId = 26;
		}
		else if ("social".equalsIgnoreCase(streamType)) {
			streamTypeId = 27;
		}
		else if ("business".equalsIgnoreCase(streamType)) {
			streamTypeId = 28;
		}
		else if ("checkin".equalsIgnoreCase(streamType)) {
			streamTypeId = 21;
		}
		
		return streamTypeId;
	}

	/**
	 * True for 0 through 28 except 21, which getStreamType names "checkin". Id 21 and every byte
	 * outside 0–28 return false. So 0, the id getStreamTypeId gives unrecognized names, returns
	 * true here.
	 */
	public static boolean isStatus(byte streamTypeId) {
		switch(streamTypeId){
		case  0:
		case  1:
		case  2:
		case  3:
		case  4:
		case  5:
		case  6:
		case  7:
		case  8:
		case  9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20: 
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
			return true;
		case 21: //checkin
		default:
			return false;
		}
	}
	
	/**
	 * Reads "photo_url" through getJSONString, so a null object, a missing key or a JSON null all
	 * count as no photo.
	 */
	public static byte getStreamFormatIdFromJSON(JSONObject jsonObject) {
		String photoUrl = WAOUtils.getJSONString(jsonObject, "photo_url");
		// format 11 when a photo is attached, otherwise format 1
		if (!StringUtils.isNullOrEmpty(photoUrl)) {
			return 11;
		} else {
			return 1;
		}
	}
	
	/**
	 * Builds the id in a byte and returns it as a short. Only three names are recognized, giving
	 * 21–23; null or any other string yields 0.
	 */
	public static short getIntentTypeId(String intentType) {
		byte intentTypeId = 0;
		if ("forward_status".equalsIgnoreCase(intentType)) {
			intentTypeId = 21;
		}
		else if ("reply_to_status".equalsIgnoreCase(intentType)) {
			intentTypeId = 22;
		}
		else if ("reply_to_user".equalsIgnoreCase(intentType)) {
			intentTypeId = 23;
		}
		return intentTypeId;
	}
	
	/**
	 * The parameter is a short because 252–256 exceed a byte's maximum of 127. Any id other than
	 * 21–23 or 252–256 returns null.
	 */
	public static String getIntentType(short intentTypeId) {
		String intentType = null;
		switch(intentTypeId) {
		case 21:
			intentType = "forward_status";
			break;
		case 22:
			intentType = "reply_to_status";
			break;
		case 23:
			intentType = "reply_to_user";
			break;
		case 252:
			intentType = "opinion1";
			break;
		case 253:
			intentType = "opinion2";
			break;
		case 254:
			intentType = "opinion3";
			break;
		case 255:
			intentType = "opinion4";
			break;
		case 256:
			intentType = "opinion5";
			break;
		}
		return intentType;
	}
	
	/**
	 * The ids don't follow the order of the tests; for example "animal" is 9 and "travel" is 2,
	 * matching the numbering in getPhotoCategory. Null or unmatched names give 0.
	 */
	public static byte getPhotoCategoryId(String photoCategory) {
		byte photoCategoryId = 0;
		if ("people".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 1;
		}
		else if ("animal".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 9;
		}
		else if ("beauty".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 12;
		}
		else if ("building".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 10;
		}
		else if ("business".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 11;
		}
		else if ("entertainment".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 5;
		}
		else if ("fashion".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 4;
		}
		else if ("food".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 7;
		}
		else if ("life".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 3;
		}
		else if ("natural".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 8;
		}
		else if ("social".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 6;
		}
		else if ("sport".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 14;
		}
		else if ("travel".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 2;
		}
		else if ("housing".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 15;
		}
		else if ("art".equalsIgnoreCase(photoCategory)) {
			photoCategoryId = 13;
		}
		return photoCategoryId;
	}
	
	/**
	 * Names 0 as "unknown" and ids 1–15. Any other byte returns null rather than "unknown".
	 */
	public static String getPhotoCategory(byte photoCategoryId) {
		String photoCategory = null;
		switch(photoCategoryId) {
		case 0:
			photoCategory = "unknown";
			break;
		case 1:
			photoCategory = "people";
			break;
		case 2:
			photoCategory = "travel";
			break;
		case 3:
			photoCategory = "life";
			break;
		case 4:
			photoCategory = "fashion";
			break;
		case 5:
			photoCategory = "entertainment";
			break;
		case 6:
			photoCategory = "social";
			break;
		case 7:
			photoCategory = "food";
			break;
		case 8:
			photoCategory = "natural";
			break;
		case 9:
			photoCategory = "animal";
			break;
		case 10:
			photoCategory = "building";
			break;
		case 11:
			photoCategory = "business";
			break;
		case 12:
			photoCategory = "beauty";
			break;
		case 13:
			photoCategory = "art";
			break;
		case 14:
			photoCategory = "sport";
			break;
		case 15:
			photoCategory = "housing";
			break;
		}
		return photoCategory;
	}
	
	/**
	 * Only sizes 2–5 rewrite the URL. String.replace changes every "_t." it finds, so "pic_t.jpg"
	 * with size 3 becomes "pic_m.jpg", and a URL without "_t." comes back unchanged. For sizes 2–5
	 * a null URL throws NullPointerException; the default branch returns null as given.
	 */
	public static String getPhotoURL(String photoURL, byte size) {
		String result = null;
		// swaps the "_t." size marker of the URL for the requested size
		switch ( size ) {
		case 2:
			result = photoURL.replace("_t.", "_s.");
			break;
		case 3:
			result = photoURL.replace("_t.", "_m.");
			break;
		case 4:
			result = photoURL.replace("_t.", "_n.");
			break;
		case 5:
			result = photoURL.replace("_t.", "_l.");
			break;
		default:
			result = photoURL;
			break;
		};
		return result;
	}
	
	/**
	 * Requires both "images" and "_l." to appear somewhere in the string, in any order and not
	 * necessarily together. "_l." is the marker that getPhotoURL writes for size 5. Null or empty
	 * input returns false.
	 */
	public static boolean isLargePhotoURL(String photoURL) {
		if ( StringUtils.isNullOrEmpty(photoURL) ) {
			return false;
		} else if ( photoURL.indexOf("images") > -1 && photoURL.indexOf("_l.") > -1 ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Works like isLargePhotoURL but checks for "_n.", the marker that getPhotoURL writes for size
	 * 4.
	 */
	public static boolean isNormalPhotoURL(String photoURL) {
		if ( StringUtils.isNullOrEmpty(photoURL) ) {
			return false;
		} else if ( photoURL.indexOf("images") > -1 && photoURL.indexOf("_n.") > -1 ) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Defaults to 1, which getPrivacyACLType names "public", so null, empty and unrecognized names
	 * all return 1. Only "private" yields 0, and ids 5–7 are never produced.
	 */
	public static byte getPrivacyACLTypeId(String privacyACLType) {
		byte privacyACLTypeId = 1;
		if ( StringUtils.isNullOrEmpty(privacyACLType) ) {
			privacyACLTypeId = 1;
		}
		else if ( "private".equalsIgnoreCase(privacyACLType) ) {
			privacyACLTypeId = 0;
		}
		else if ( "public".equalsIgnoreCase(privacyACLType) ) {
			privacyACLTypeId = 1;
		}
		else if ( "follower".equalsIgnoreCase(privacyACLType) ) {
			privacyACLTypeId = 2;
		}
		else if ( "following".equalsIgnoreCase(privacyACLType) ) {
			privacyACLTypeId = 3;
		}
		else if ( "mutual".equalsIgnoreCase(privacyACLType) ) {
			privacyACLTypeId = 4;
		}
		else if ( "truested_friend".equalsIgnoreCase(privacyACLType) ) {
			privacyACLTypeId = 8;
		}
		else if ( "password".equalsIgnoreCase(privacyACLType) ) {
			privacyACLTypeId = 9;
		}
		return privacyACLTypeId;
	}
	
	/**
	 * Ids 0–4, 8 and 9 are named. Any other byte, including 5–7, leaves result null.
	 */
	public static String getPrivacyACLType(byte privacyACLTypeId) {
		String result = null;
		switch(privacyACLTypeId) {
		case 0: 
			result = "private";
			break;
		case 1: 
			result = "public";
			break;
		case 2: 
			result = "follower";
			break;
		case 3: 
			result = "following";
			break;
		case 4: 
			result = "mutual";
			break;
		case 8: 
			result = "truested_friend";
			break;
		case 9: 
			result = "password";
			break;
		};
		return result;
	}
	
	/**
	 * Integer.byteValue keeps only the low eight bits. So 266 becomes 10 and returns "self", and
	 * 256 becomes 0 and returns "none".
	 */
	public static String getFriendshipType(int friendshipTypeId) {
		return getFriendshipType(Integer.valueOf(friendshipTypeId).byteValue());
	}
	
	/**
	 * Starts as "none", so unlisted ids such as 5 or -1 return the same result as 0.
	 */
	public static String getFriendshipType(byte friendshipTypeId) {
		String result = "none";
		switch(friendshipTypeId) {
		case 0: 
			result = "none";
			break;
		case 1: 
			result = "following";
			break;
		case 2: 
			result = "followed";
			break;
		case 3: 
			result = "friend";
			break;
		case 4: 
			result = "trusted";
			break;
		case 10: 
			result = "self";
			break;
		};
		return result;
	}
	
	/**
	 * Null or unmatched names give 0, the same id as "none".
	 */
	public static byte getFriendshipTypeId(String friendshipType) {
		byte friendshipTypeId = 0;
		if ( "none".equalsIgnoreCase(friendshipType) ) {
			friendshipTypeId = 0;
		} 
		else if ( "following".equalsIgnoreCase(friendshipType) ) {
			friendshipTypeId = 1;
		}
		else if ( "followed".equalsIgnoreCase(friendshipType) ) {
			friendshipTypeId = 2;
		}
		else if ( "friend".equalsIgnoreCase(friendshipType) ) {
			friendshipTypeId = 3;
		} 
		else if ( "trusted".equalsIgnoreCase(friendshipType) ) {
			friendshipTypeId = 4;
		} 
		else if ( "self".equalsIgnoreCase(friendshipType) ) {
			friendshipTypeId = 10;
		} 
		return friendshipTypeId;
	}
	
	/**
	 * True for 1, 3, 4 and 10. False for 0, 2 and any unlisted id, which falls out of the switch
	 * to the final return. Compared with isFollowed, ids 3, 4 and 10 are true in both methods,
	 * while 1 and 2 are true in only one.
	 */
	public static boolean isFollowing ( byte aFriendshipTypeId ) {
		switch ( aFriendshipTypeId ) {
		case 0: //none
			return false;
		case 1: //following
			return true;
		case 2: //followed
			return false;
		case 3: //friend
		case 4: //trusted
		case 10://self
			return true;
		}
		return false;
	}
	
	/**
	 * True for 2, 3, 4 and 10. False for 0, 1 and any unlisted id.
	 */
	public static boolean isFollowed ( byte aFriendshipTypeId ) {
		switch ( aFriendshipTypeId ) {
		case 0: //none
			return false;
		case 1: //following
			return false;
		case 2: //followed
		case 3: //friend
		case 4: //trusted
		case 10://self
			return true;
		}
		return false;
	}
	
	/**
	 * Ids 1–5 and 10 are named. Every other byte, including 0, gives "unknown".
	 */
	public static String getBlockType(byte blockTypeId) {
		String result = "unknown";
		switch(blockTypeId) {
		case 1: 
			result = "spam";
			break;
		case 2: 
			result = "violence";
			break;
		case 3: 
			result = "sex";
			break;
		case 4: 
			result = "inappropriate";
			break;
		case 5: 
			result = "harassment";
			break;
		case 10: 
			result = "other";
			break;
		};
		return result;
	}
	
	/**
	 * Each test is an exact match, so checking "harassment" before "inappropriate" doesn't change
	 * either id. Unmatched or null names give 0, which getBlockType maps to "unknown".
	 */
	public static byte getBlockTypeId(String blockType) {
		byte blockTypeId = 0;
		if ( "spam".equalsIgnoreCase(blockType) ) {
			blockTypeId = 1;
		}
		else if ( "violence".equalsIgnoreCase(blockType) ) {
			blockTypeId = 2;
		}
		else if ( "sex".equalsIgnoreCase(blockType) ) {
			blockTypeId = 3;
		}
		else if ( "harassment".equalsIgnoreCase(blockType) ) {
			blockTypeId = 5;
		} 
		else if ( "inappropriate".equalsIgnoreCase(blockType) ) {
			blockTypeId = 4;
		} 
		else if ( "other".equalsIgnoreCase(blockType) ) {
			blockTypeId = 10;
		} 
		return blockTypeId;
	}
	
	/**
	 * Ids 1–7 are named; everything else, including 0, returns "unknown".
	 */
	public static String getVirtualItemType(byte virtualItemTypeId) {
		String result = "unknown";
		switch(virtualItemTypeId) {
		case 1: 
			result = "score";
			break;
		case 2: 
			result = "badge";
			break;
		case 3: 
			result = "treasure";
			break;
		case 4: 
			result = "title";
			break;
		case 5: 
			result = "goods";
			break;
		case 6: 
			result = "magic";
			break;
		case 7: 
			result = "property";
			break;
		};
		return result;
	}
	
	/**
	 * Returns the ids that getVirtualItemType names. Null or unmatched names give 0, which maps
	 * back to "unknown".
	 */
	public static byte getVirtualItemTypeId(String virtualItemType) {
		byte virtualItemTypeId = 0;
		if ( "score".equalsIgnoreCase(virtualItemType) ) {
			virtualItemTypeId = 1;
		}
		else if ( "treasure".equalsIgnoreCase(virtualItemType) ) {
			virtualItemTypeId = 3;
		}
		else if ( "badge".equalsIgnoreCase(virtualItemType) ) {
			virtualItemTypeId = 2;
		}
		else if ( "magic".equalsIgnoreCase(virtualItemType) ) {
			virtualItemTypeId = 6;
		} 
		else if ( "goods".equalsIgnoreCase(virtualItemType) ) {
			virtualItemTypeId = 5;
		} 
		else if ( "property".equalsIgnoreCase(virtualItemType) ) {
			virtualItemTypeId = 7;
		} 
		else if ( "title".equalsIgnoreCase(virtualItemType) ) {
			virtualItemTypeId = 4;
		} 
		return virtualItemTypeId;
	}
	
	/**
	 * Takes plural keys and maps them to the same ids as the singular names in
	 * getVirtualItemTypeId; for example, "Badges" gives 2. "goods" is spelled the same in both
	 * methods. Null, empty or other keys give 0.
	 */
	public static byte getVirtualItemTypeIdFromRewardArrayKey(String aRewardArrayKey) {
		byte virtualItemTypeId = 0;
		if ( StringUtils.isNullOrEmpty(aRewardArrayKey) ) {
			virtualItemTypeId = 0;
		}
		else if ( aRewardArrayKey.equalsIgnoreCase("scores") ) {
			virtualItemTypeId = 1;
		}
		else if ( aRewardArrayKey.equalsIgnoreCase("treasures") ) {
			virtualItemTypeId = 3;
		}
		else if ( aRewardArrayKey.equalsIgnoreCase("badges") ) {
			virtualItemTypeId = 2;
		}
		else if ( aRewardArrayKey.equalsIgnoreCase("magics") ) {
			virtualItemTypeId = 6;
		} 
		else if ( aRewardArrayKey.equalsIgnoreCase("goods") ) {
			virtualItemTypeId = 5;
		} 
		else if ( aRewardArrayKey.equalsIgnoreCase("properties") ) {
			virtualItemTypeId = 7;
		} 
		else if ( aRewardArrayKey.equalsIgnoreCase("titles") ) {
			virtualItemTypeId = 4;
		} 
		return virtualItemTypeId;
	}
	
	/**
	 * Id 4 has no name; it and every other unlisted id give "unknown".
	 */
	public static String getRankType(byte rankTypeId) {
		String rankType = "unknown";
		switch(rankTypeId) {
		case 1: 
			rankType = "created_asc";
			break;
		case 2: 
			rankType = "created_time";
			break;
		case 3: 
			rankType = "activity";
			break;
		case 5: 
			rankType = "popularity";
			break;
		};
		return rankType;
	}
	
	/**
	 * Returns only 1, 2, 3 or 5. Null and unknown names give 0, which getRankType maps to
	 * "unknown".
	 */
	public static byte getRankTypeId(String rankType) {
		byte rankTypeId = 0;
		if ( "created_time".equalsIgnoreCase(rankType) ) {
			rankTypeId = 2;
		}
		else if ( "created_asc".equalsIgnoreCase(rankType) ) {
			rankTypeId = 1;
		}
		else if ( "activity".equalsIgnoreCase(rankType) ) {
			rankTypeId = 3;
		}
		else if ( "popularity".equalsIgnoreCase(rankType) ) {
			rankTypeId = 5;
		} 
		return rankTypeId;
	}

	/**
	 * JSONObject.isNull is true both when the key is absent and when it holds JSON null, so either
	 * case returns null. optJSONArray also returns null when the value exists but isn't an array.
	 */
	public static JSONArray getJSONArray(JSONObject jsonObject, String key) {
		if (jsonObject != null && !jsonObject.isNull(key)) {
			return jsonObject.optJSONArray(key);
		} else {
			return null;
		}
	}
	
	/**
	 * Follows the same pattern as getJSONArray: null for a null object, a missing key or JSON
	 * null, and null again when the value isn't an object.
	 */
	public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
		if (jsonObject != null && !jsonObject.isNull(key)) {
			return jsonObject.optJSONObject(key);
		} else {
			return null;
		}
	}
	
	/**
	 * A present non-null value of any JSON type comes back in string form, so a stored number 5 is
	 * returned as "5". A missing key, JSON null or a null object gives null.
	 */
	public static String getJSONString(JSONObject jsonObject, String key) {
		if (jsonObject != null && !jsonObject.isNull(key)) {
			return jsonObject.optString(key, null);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns 0 for a missing key, JSON null, a null object or a value that can't be read as a
	 * number. A returned 0 therefore can't be told apart from a stored 0.
	 */
	public static int getJSONInt(JSONObject jsonObject, String key) {
		if (jsonObject != null && !jsonObject.isNull(key)) {
			return jsonObject.optInt(key, 0);
		} else {
			return 0;
		}
	}
	
	/**
	 * Uses the same zero fallbacks as getJSONInt, read at long width.
	 */
	public static long getJSONLong(JSONObject jsonObject, String key) {
		if (jsonObject != null && !jsonObject.isNull(key)) {
			return jsonObject.optLong(key, 0);
		} else {
			return 0;
		}
	}
	
	/**
	 * Reads an int and keeps its low 16 bits, so 70000 becomes 4464 (70000 − 65536). Values from
	 * −32768 to 32767 pass through unchanged.
	 */
	public static short getJSONShort(JSONObject jsonObject, String key) {
		if (jsonObject != null && !jsonObject.isNull(key)) {
			return Integer.valueOf(jsonObject.optInt(key, 0)).shortValue();
		} else {
			return 0;
		}
	}
	

	/**
	 * Keeps only the low eight bits of the int. So 300 becomes 44 and 200 becomes −56; any value
	 * above 127 comes back changed.
	 */
	public static byte getJSONByte(JSONObject jsonObject, String key) {
		if (jsonObject != null && !jsonObject.isNull(key)) {
			return Integer.valueOf(jsonObject.optInt(key, 0)).byteValue();
		} else {
			return 0;
		}
	}
	

	/**
	 * Returns 0.0 for a missing key, JSON null or a non-numeric value, like the other numeric
	 * readers.
	 */
	public static double getJSONDouble(JSONObject jsonObject, String key) {
		if (jsonObject != null && !jsonObject.isNull(key)) {
			return jsonObject.optDouble(key, 0);
		} else {
			return  0.0;
		}
	}
	
	/**
	 * Returns false for a missing or null key. optBoolean also returns the false fallback when the
	 * value can't be read as a boolean.
	 */
	public static boolean getJSONBoolean(JSONObject jsonObject, String key) {
		if (jsonObject != null && !jsonObject.isNull(key)) {
			return jsonObject.optBoolean(key, false);
		} else {
			return  false;
		}
	}
	
	/**
	 * Ids 1–14 are named. 0 and every other byte fall back to "en", the same code that id 2 gives.
	 */
	public static String getLanguage (byte languageId) {
		String result = "en";
		switch(languageId) {
		case 1:
			result = "zh";
			break;
		case 2:
			result = "en";
			break;
		case 3:
			result = "fr";
			break;
		case 4:
			result = "de";
			break;
		case 5:
			result = "ru";
			break;
		case 6:
			result = "ja";
			break;
		case 7:
			result = "pt";
			break;
		case 8:
			result = "es";
			break;
		case 9:
			result = "it";
			break;
		case 10:
			result = "kr";
			break;
		case 11:
			result = "id";
			break;
		case 12:
			result = "nl";
			break;
		case 13:
			result = "fi";
			break;
		case 14:
			result = "ms";
			break;
		};
		return result;
	}
	
	/**
	 * Null, empty and unrecognized codes all map to 2, the id getLanguage names "en". The tests
	 * are exact, so a full tag such as "en-US" or "zh_CN" is not recognized and also gives 2.
	 */
	public static byte getLanguageId(String language) {
		// default setting
		byte languageId = 2; // "en";
		if ( StringUtils.isNullOrEmpty(language) ) {
			languageId = 2; // "en";
		}
		else if ( "zh".equalsIgnoreCase(language) ) {
			languageId = 1;
		}
		else if ( "en".equalsIgnoreCase(language) ) {
			languageId = 2;
		}
		else if ( "fr".equalsIgnoreCase(language) ) {
			languageId = 3;
		}
		else if ( "de".equalsIgnoreCase(language) ) {
			languageId = 4;
		}
		else if ( "it".equalsIgnoreCase(language)) {
			languageId = 9;
		}
		else if ( "ru".equalsIgnoreCase(language) ) {
			languageId = 5;
		}
		else if ( "pt".equalsIgnoreCase(language) ) {
			languageId = 7;
		}
		else if ( "es".equalsIgnoreCase(language) ) {
			languageId = 8;
		}
		else if ( "ja".equalsIgnoreCase(language) ) {
			languageId = 6;
		} else if ( "kr".equalsIgnoreCase(language) ) {
			languageId = 10;
		} else if ( "id".equalsIgnoreCase(language) ) {
			languageId = 11;
		} else if ( "nl".equalsIgnoreCase(language) ) {
			languageId = 12;
		} else if ( "ms".equalsIgnoreCase(language) ) {
			languageId = 14;
		}else if ( "fi".equalsIgnoreCase(language) ) {
			languageId = 13;
		}
		return languageId;
	}
	
	/**
	 * Passes the result of getLanguageCode into getLanguageId. Locale.JAPAN becomes "ja" and then
	 * 6, while a locale that getLanguageCode doesn't match arrives as "en" and becomes 2.
	 */
	public static byte getLanguageId(Locale locale) {
		return getLanguageId(getLanguageCode(locale));
	}
	
	/**
	 * Locale.equals compares language, country and variant, so a branch is taken only on an exact
	 * match. For example, new Locale("fr", "BE") equals none of the listed locales and falls to
	 * "en". A null locale also returns "en".
	 */
	public static String getLanguageCode(Locale locale) {
		if ( locale == null ) {
			return "en";
		}
		else if ( locale.equals(Locale.SIMPLIFIED_CHINESE) ) {
			return "zh";
		}
		else if ( locale.equals(Locale.CHINA) ) {
			return "zh";
		}
		else if ( locale.equals(Locale.PRC) ) {
			return "zh";
		}
		else if ( locale.equals(Locale.TAIWAN) ) {
			return "zh";
		}
		else if ( locale.equals(Locale.TRADITIONAL_CHINESE) ) {
			return "zh";
		}
		else if ( locale.equals(Locale.ENGLISH)  ) {
			return "en";
		}
		else if ( locale.equals(Locale.US)  ) {
			return "en";
		}
		else if ( locale.equals(Locale.UK)  ) {
			return "en";
		}
		else if ( locale.equals(Locale.CANADA)  ) {
			return "en";
		}
		else if ( locale.equals(Locale.FRENCH)  ) {
			return "fr";
		}
		else if ( locale.equals(Locale.FRANCE)  ) {
			return "fr";
		}
		else if ( locale.equals(Locale.CANADA_FRENCH)  ) {
			return "fr";
		}
		else if ( locale.equals(Locale.GERMAN)  ) {
			return "de";
		}
		else if ( locale.equals(Locale.GERMANY)  ) {
			return "de";
		}
		else if ( locale.equals(Locale.ITALIAN)  ) {
			return "it";
		}
		else if ( locale.equals(Locale.ITALY)  ) {
			return "it";
		}
		else if ( locale.equals(Locale.JAPANESE)  ) {
			return "ja";
		}
		else if ( locale.equals(Locale.JAPAN)  ) {
			return "ja";
		}
		else if ( locale.equals(Locale.KOREAN) ) {
			return "kr";
		}
		else if ( locale.equals(Locale.KOREA) ) {
			return "kr";
		}
		else if ( locale.equals(new Locale("es")) ) {
			return "es";
		}
		else if ( locale.equals(new Locale("pt", "BR")) ) {
			return "pt";
		}
		else if ( locale.equals(new Locale("pt")) ) {
			return "pt";
		}
		else if ( locale.equals(new Locale("ru")) ) {
			return "ru";
		}
		else if ( locale.equals(new Locale("ru", "RU")) ) {
			return "ru";
		}
		else { 
			return "en";
		}
	}
	
	/**
	 * There is no null check here, so a null locale throws NullPointerException at the first
	 * equals call. Chinese gets region tags with a hyphen, "zh-CN" or "zh-TW", and Korean gets
	 * "ko", where getLanguageCode gives "kr". Matching is exact, so Locale.FRANCE isn't matched
	 * and falls to "en".
	 */
	public static String getGoogleMapLanguageCode(Locale locale) {
		if ( locale.equals(Locale.SIMPLIFIED_CHINESE) ) {
			return "zh-CN";
		}
		else if ( locale.equals(Locale.CHINA) ) {
			return "zh-CN";
		}
		else if ( locale.equals(Locale.PRC) ) {
			return "zh-CN";
		}
		else if ( locale.equals(Locale.TAIWAN) ) {
			return "zh-TW";
		}
		else if ( locale.equals(Locale.TRADITIONAL_CHINESE) ) {
			return "zh-TW";
		}
		else if ( locale.equals(Locale.ENGLISH)  ) {
			return "en";
		}
		else if ( locale.equals(Locale.US)  ) {
			return "en";
		}
		else if ( locale.equals(Locale.UK)  ) {
			return "en";
		}
		else if ( locale.equals(Locale.CANADA)  ) {
			return "en";
		}
		else if ( locale.equals(Locale.FRENCH)  ) {
			return "fr";
		}
		else if ( locale.equals(Locale.GERMAN)  ) {
			return "de";
		}
		else if ( locale.equals(Locale.ITALIAN)  ) {
			return "it";
		}
		else if ( locale.equals(Locale.JAPANESE)  ) {
			return "ja";
		}
		else if ( locale.equals(Locale.KOREAN) ) {
			return "ko";
		}
		else if ( locale.equals(new Locale("es")) ) {
			return "es";
		}
		else if ( locale.equals(new Locale("pt_BR")) ) {
			return "pt-BR";
		}
		else if ( locale.equals(new Locale("pt")) ) {
			return "pt-BR";
		}
		else if ( locale.equals(new Locale("ru")) ) {
			return "ru";
		}
		else if ( locale.equals(new Locale("ru_RU")) ) {
			return "ru";
		}
		else { 
			return "en";
		}
	}
	
	/**
	 * Returns a lowercase two-letter country code. A null locale and any unmatched locale both
	 * give "us". Matching is exact, so a country-qualified locale such as Locale.GERMANY does not
	 * equal Locale.GERMAN and also returns "us".
	 */
	public static String getCountryCode(Locale locale) {
		if ( locale == null ) {
			return "us";
		}
		else if ( locale.equals(Locale.SIMPLIFIED_CHINESE) ) {
			return "cn";
		}
		else if ( locale.equals(Locale.TRADITIONAL_CHINESE) ) {
			return "cn";
		}
		else if ( locale.equals(Locale.ENGLISH)  ) {
			return "us";
		}
		else if ( locale.equals(Locale.FRENCH)  ) {
			return "fr";
		}
		else if ( locale.equals(Locale.GERMAN)  ) {
			return "de";
		}
		else if ( locale.equals(Locale.ITALIAN)  ) {
			return "it";
		}
		else if ( locale.equals(Locale.JAPANESE)  ) {
			return "jp";
		}
		else if ( locale.equals(Locale.KOREAN) ) {
			return "kr";
		}
		else if ( locale.equals(new Locale("es")) ) {
			return "es";
		}
		else if ( locale.equals(new Locale("pt_BR")) ) {
			return "br";
		}
		else if ( locale.equals(new Locale("pt")) ) {
			return "br";
		}
		else if ( locale.equals(new Locale("ru")) ) {
			return "ru";
		}
		else if ( locale.equals(new Locale("ru_RU")) ) {
			return "ru";
		}
		else { 
			return "us";
		}
	}
}
