/*
 * Holds one place (its identifier, coordinates, address parts and activity counts) and converts it
 * between the forms the app uses. Factory methods build instances from a platform Address, from a
 * server JSON object or from a geocoding result. The Parcelable pair writes and reads every
 * instance field in one fixed order. Static helpers keep the current place, the check-in time and
 * GPS coordinates in preferences under fixed keys, and reads fall back to their defaults until a
 * save has run. Display getters assemble names and addresses from whichever parts are set, and
 * getPlaceTypeId derives a type from those parts when none was given, then caches it.
 */
package com.draveno.to;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.draveno.fao.PreferenceFAO;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceTO implements Parcelable {
	private static final String TAG = "com.foobar.to.PlaceTO";
	private String mPuid;
	private double mLongitude; // longitude in double, saved in preferences as
								// float.
	private double mLatitude; // latitude in double, saved in preferences as
								// float.
	private double mAltitude;
	/**
	 * Zero means no type is known yet; getPlaceTypeId replaces it with a derived value on first
	 * call, and any value above zero is returned as is.
	 */
	private byte mPlaceTypeId = 0; // 1. Country; 2. State(Province); 3.
									// Metro(County); 4. City; 5. Neighborhood;
									// 6. street; 7. street_no; 8.
									// Address(house number); 9. Place(Place
									// name)
	private byte mPlaceCategoryId;
	private String mAddress;
	private String mPlaceName;
	private String mStreet;
	private String mCity;
	private String mCounty;
	private String mState;
	private String mCountryCode;
	private String mZipCode;
	private String mDistrict; // Neighborhood

	// counts
	private int mCheckinNo; // Place Checkin
	/**
	 * Only the full constructor, the parcel path and the JSON factory fill the counts below; the
	 * other constructors leave them at zero.
	 */
	private int mStatusNo; // Place Status
	private int mPhotoNo; // Place Photo
	private int mFollowerNo; // Place favorite
	private int mVisitNo; // Place visit
	private int mTopicNo; // number of comments(topics) of this place
	/**
	 * Popularity and the reaction counts that follow are set only through setters or the parcel,
	 * never by the long constructor.
	 */
	private int mPopularity;
	private int mLikeNo;
	private int mDislikeNo;
	private int mPassbyNo;
	private int mCoolNo;
	private int mAwesomeNo;

	public PlaceTO() {
	}

	/**
	 * Takes address parts in the platform Address order: feature name becomes the place name, the
	 * thoroughfare the street, the sub-locality the district, the locality the city and the
	 * sub-admin area the county. The identifier and type stay unset, so getPlaceTypeId later
	 * derives the type.
	 */
	public PlaceTO(double str_longitude, double str_latitude, String address,
			String feature_name, String thor_fare, String sub_locality,
			String locality, String sub_admin_area, String postal_code,
			String admin_area, String country_code) {
		this.mLongitude = str_longitude;
		this.mLatitude = str_latitude;
		this.mAddress = address;
		this.mPlaceName = feature_name;
		this.mStreet = thor_fare;
		this.mDistrict = sub_locality;
		this.mCity = locality;
		this.mCounty = sub_admin_area;
		this.mZipCode = postal_code;
		this.mState = admin_area;
		this.mCountryCode = country_code;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any field added, removed or
	 * reordered on one side must be changed on the other, or every later value is read from the
	 * wrong slot.
	 */
	private PlaceTO(Parcel p) {
		mPuid = p.readString();
		mPlaceTypeId = p.readByte();
		mPlaceCategoryId = p.readByte();
		mLongitude = p.readDouble();
		mLatitude = p.readDouble();
		mAltitude = p.readDouble();
		mAddress = p.readString();
		mPlaceName = p.readString();
		mStreet = p.readString();
		mDistrict = p.readString();
		mCity = p.readString();
		mZipCode = p.readString();
		mCounty = p.readString();
		mState = p.readString();
		mCountryCode = p.readString();
		mCheckinNo = p.readInt();
		mStatusNo = p.readInt();
		mPhotoNo = p.readInt();
		mFollowerNo = p.readInt();
		mVisitNo = p.readInt();
		mTopicNo = p.readInt();
		mPopularity = p.readInt();
		mLikeNo = p.readInt();
		mDislikeNo = p.readInt();
		mPassbyNo = p.readInt();
		mCoolNo = p.readInt();
		mAwesomeNo = p.readInt();
	}

	public PlaceTO(String str_puid) {
		this.mPuid = str_puid;
	}

	/**
	 * Sets only identity, type, position and the two top-level texts; the other address parts stay
	 * null, which display getters treat as missing.
	 */
	public PlaceTO(String strPUID, byte bPlaceTypeId, double doubleLongitude,
			double doubleLatitude, String address, String placeName) {
		this.mPuid = strPUID;
		this.mPlaceTypeId = bPlaceTypeId;
		this.mLongitude = doubleLongitude;
		this.mLatitude = doubleLatitude;
		this.mAddress = address;
		this.mPlaceName = placeName;
	}

	public PlaceTO(String strPUID, byte bPlaceTypeId, double doubleLongitude,
			double doubleLatitude, String address, String placeName,
			String street, String district, String city, String county,
			String zipCode, String state, String countryCode, int checkinNo,
			int statusNo, int photoNo, int followerNo, int visitNo, int topicNo) {
		this.mPuid = strPUID;
		this.mPlaceTypeId = bPlaceTypeId;
		this.mLongitude = doubleLongitude;
		this.mLatitude = doubleLatitude;
		this.mAddress = address;
		this.mPlaceName = placeName;
		this.mStreet = street;
		this.mDistrict = district;
		this.mCity = city;
		this.mCounty = county;
		this.mZipCode = zipCode;
		this.mState = state;
		this.mCountryCode = countryCode;
		this.mCheckinNo = checkinNo;
		this.mStatusNo = statusNo;
		this.mPhotoNo = photoNo;
		this.mFollowerNo = followerNo;
		this.mVisitNo = visitNo;
		this.mTopicNo = topicNo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Note the order: district is written before city, and zip code before county; the parcel
	 * constructor mirrors this sequence exactly.
	 */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(mPuid);
		p.writeByte(mPlaceTypeId);
		p.writeByte(mPlaceCategoryId);
		p.writeDouble(mLongitude);
		p.writeDouble(mLatitude);
		p.writeDouble(mAltitude);
		p.writeString(mAddress);
		p.writeString(mPlaceName);
		p.writeString(mStreet);
		p.writeString(mDistrict);
		p.writeString(mCity);
		p.writeString(mZipCode);
		p.writeString(mCounty);
		p.writeString(mState);
		p.writeString(mCountryCode);
		p.writeInt(mCheckinNo);
		p.writeInt(mStatusNo);
		p.writeInt(mPhotoNo);
		p.writeInt(mFollowerNo);
		p.writeInt(mVisitNo);
		p.writeInt(mTopicNo);
		p.writeInt(mPopularity);
		p.writeInt(mLikeNo);
		p.writeInt(mDislikeNo);
		p.writeInt(mPassbyNo);
		p.writeInt(mCoolNo);
		p.writeInt(mAwesomeNo);
	}

	/**
	 * Required by the Parcelable contract so the platform can rebuild instances through the
	 * private parcel constructor.
	 */
	public static final Parcelable.Creator<PlaceTO> CREATOR = new Creator<PlaceTO>() {
		@Override
		public PlaceTO createFromParcel(Parcel p) {
			return new PlaceTO(p);
		}

		@Override
		public PlaceTO[] newArray(int size) {
			return new PlaceTO[size];
		}
	};

	/**
	 * Returns null for a null Address; otherwise copies coordinates and builds the text parts
	 * through the three static helpers below.
	 */
	public static PlaceTO create(Address aAddress) {
		if (aAddress == null) {
			return null;
		}

		Address adr = aAddress;
		String address_str = getAllAddressLine(adr);
		String name_str = getPlaceName(adr);
		String street_str = getStreet(adr);

		PlaceTO place_to = new PlaceTO(adr.getLongitude(), adr.getLatitude(),
				address_str, name_str, street_str, adr.getSubLocality(),
				adr.getLocality(), adr.getSubAdminArea(), adr.getPostalCode(),
				adr.getAdminArea(), adr.getCountryCode());

		return place_to;
	}

	/**
	 * Maps server keys onto fields: "scope" and "category" are turned into byte ids by WAOUtils,
	 * and only address, city and name pass through StringUtils.decodeString. Fields absent from
	 * the object take whatever default the WAOUtils getters return.
	 */
	public static PlaceTO create(JSONObject aJSONObject) {
		if (aJSONObject == null) {
			return null;
		}

		PlaceTO place = new PlaceTO();
		place.setPuid(WAOUtils.getJSONString(aJSONObject, "id"));
		place
				.setPlaceTypeId(WAOUtils.getPlaceTypeId(WAOUtils.getJSONString(
						aJSONObject, "scope")));
		place
				.setPlaceCategoryId(WAOUtils
						.getPlaceCategoryId(WAOUtils.getJSONString(
								aJSONObject, "category")));
		place.setLongitude(WAOUtils.getJSONDouble(aJSONObject, "longitude"));
		place.setLatitude(WAOUtils.getJSONDouble(aJSONObject, "latitude"));
		place.setAddress(StringUtils.decodeString(WAOUtils.getJSONString(
				aJSONObject, "address")));
		place.setCity(StringUtils.decodeString(WAOUtils.getJSONString(
				aJSONObject, "city")));
		place.setPlaceName(StringUtils.decodeString(WAOUtils.getJSONString(
				aJSONObject, "name")));
		place.setCheckinNo(WAOUtils.getJSONInt(aJSONObject, "checkin_count"));
		place.setStatusNo(WAOUtils.getJSONInt(aJSONObject, "status_count"));
		place.setPhotoNo(WAOUtils.getJSONInt(aJSONObject, "photo_count"));
		place.setFollowerNo(WAOUtils.getJSONInt(aJSONObject, "favorite_count"));
		place.setVisitNo(WAOUtils.getJSONInt(aJSONObject, "visit_count"));
		place.setTopicNo(WAOUtils.getJSONInt(aJSONObject, "topic_count"));
		place.setPopularity(WAOUtils.getJSONInt(aJSONObject, "popularity"));
		place.setDislikeNo(WAOUtils.getJSONInt(aJSONObject, "dislike_count"));
		place.setLikeNo(WAOUtils.getJSONInt(aJSONObject, "like_count"));
		place.setPassbyNo(WAOUtils.getJSONInt(aJSONObject, "passby_count"));
		place.setCoolNo(WAOUtils.getJSONInt(aJSONObject, "cool_count"));
		place.setAwesomeNo(WAOUtils.getJSONInt(aJSONObject, "awesome_count"));

		return place;
	}

	// parse place data from a Google Geocoding API v3 JSON result
	public static PlaceTO createFromGoogleGeoCodingV3JSON(JSONObject aResultDic) {
		if (aResultDic == null) {
			return null;
		}
		PlaceTO place = new PlaceTO();

		JSONObject gemetryDic = WAOUtils.getJSONObject(aResultDic, "geometry");
		JSONObject locationDic = WAOUtils.getJSONObject(gemetryDic, "location");
		place.setLongitude(WAOUtils.getJSONDouble(locationDic, "lng"));
		place.setLatitude(WAOUtils.getJSONDouble(locationDic, "lat"));

		JSONArray typesArray = WAOUtils.getJSONArray(aResultDic, "types");
		// An empty or absent types array leaves the type at zero, so getPlaceTypeId will derive it
		// from the address parts instead.
		if (typesArray != null && typesArray.length() > 0) {
			String typeStr = typesArray.optString(0, "");
			byte placeTypeId = WAOUtils.getPlaceTypeIdFromGoogleMapV3(typeStr);
			place.setPlaceTypeId(placeTypeId);
		}

		place.setAddress(WAOUtils.getJSONString(aResultDic,
				"formatted_address"));

		JSONArray addressArray = WAOUtils.getJSONArray(aResultDic,
				"address_components");
		if (addressArray != null) {
			int count = addressArray.length();
			if (count >= 1) {
				// walk the components from last to first
				for (int i = 0; i < count; i++) {
					JSONObject addrDic = addressArray.optJSONObject(count - 1
							- i);
					JSONArray types = WAOUtils.getJSONArray(addrDic, "types");
					// Components without a types array are skipped, so they set no field.
					if (types == null) {
						continue;
					}
					String typestr = types.optString(0);
					byte placeTypeId = WAOUtils
							.getPlaceTypeIdFromGoogleMapV3(typestr);

					// postal code
					if (typestr.equalsIgnoreCase("postal_code")) {
						String zipCode = WAOUtils.getJSONString(addrDic,
								"long_name");
						place.setZipCode(zipCode);
					}

					if (typestr.equalsIgnoreCase("street_number")) {
						String streetNo = WAOUtils.getJSONString(addrDic,
								"long_name");
						// Prefixes only when both parts are non-empty; for street "Main St" and
						// number "12" the street becomes "12 Main St".
						if (!StringUtils.isNullOrEmpty(place.getStreet())
								&& !StringUtils.isNullOrEmpty(streetNo)) {
							String streetStr = streetNo + " "
									+ place.getStreet();
							place.setStreet(streetStr);
						}
					}

					// The switch uses the id mapped from the component's first type; a component
					// can also hit the postal or street-number branch above as well as one case
					// here.
					switch (placeTypeId) {
					// The country takes the short name, unlike the other cases, so the
					// country-code field holds the abbreviated form.
					case 1: {
						String countryCode = WAOUtils.getJSONString(addrDic,
								"short_name");
						place.setCountryCode(countryCode);
						break;
					}
					case 2:
						place.setState(WAOUtils.getJSONString(addrDic,
								"long_name"));
						break;
					case 3:
						place.setCounty(WAOUtils.getJSONString(addrDic,
								"long_name"));
						break;
					case 4:
						place.setCity(WAOUtils.getJSONString(addrDic,
								"long_name"));
						break;
					case 5:
						place.setDistrict(WAOUtils.getJSONString(addrDic,
								"long_name"));
						break;
					// Ids 6, 7 and 8 all overwrite the street with the component's long name, so
					// the last such component visited wins.
					case 6:
						place.setStreet(WAOUtils.getJSONString(addrDic,
								"long_name"));
						break;
					case 7:
						place.setStreet(WAOUtils.getJSONString(addrDic,
								"long_name"));
						break;
					case 8:
						place.setStreet(WAOUtils.getJSONString(addrDic,
								"long_name"));
						break;
					case 9:
						place.setPlaceName(WAOUtils.getJSONString(addrDic,
								"long_name"));
						break;
					default:
						break;
					}
				}
			}
		}

		return place;
	}

	public static String getAllAddressLine(Address aAddress) {
		Address adr = aAddress;
		int highest_no = adr.getMaxAddressLineIndex();
		if (highest_no == -1) {
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i <= highest_no; i++) {
			buffer.append(adr.getAddressLine(i));
		}

		return buffer.toString();
	}

	/**
	 * Premises are preferred; the feature name is used only when premises is null.
	 */
	public static String getPlaceName(Address aAddress) {
		Address adr = aAddress;
		String name_str = adr.getPremises() != null ? adr.getPremises() : adr
				.getFeatureName();

		return name_str;
	}

	/**
	 * Appends the thoroughfare and then the sub-thoroughfare with no separator, skipping either
	 * when null; with both null the result is "" rather than null.
	 */
	public static String getStreet(Address aAddress) {
		StringBuffer buffer = new StringBuffer();
		Address adr = aAddress;
		if (adr.getThoroughfare() != null) {
			buffer.append(adr.getThoroughfare());
		}
		if (adr.getSubThoroughfare() != null) {
			buffer.append(adr.getSubThoroughfare());
		}

		return buffer.toString();
	}

	/**
	 * Rebuilds the saved current place from preferences; coordinates come back as floats, so they
	 * may differ slightly from the doubles that were saved.
	 */
	public static PlaceTO getPlaceFromPreference() {
		PlaceTO place = new PlaceTO();
		String puid = PreferenceFAO.getString(
				"Current_Locaiton_Puid", null);
		double longitude = PreferenceFAO
				.getFloat("Current_Location_Longitude",
						(float) 0.0);
		double latitude = PreferenceFAO.getFloat(
				"Current_Location_Latitude", (float) 0.0);

		// An empty identifier with both coordinates at exactly 0 is taken to mean nothing was
		// saved, and null is returned instead of an empty place.
		if (StringUtils.isNullOrEmpty(puid) && longitude == 0
				&& latitude == 0) {
			place = null;
		} else {
			place.setPuid(puid);
			place.setLongitude(longitude);
			place.setLatitude(latitude);
			place.setPlaceName(PreferenceFAO.getString(
					"Current_Location_Place_Name", null));
			place.setAddress(PreferenceFAO.getString(
					"Current_Location_Address", null));
			place.setPlaceCategoryId((byte) PreferenceFAO.getByte(
					"Current_Location_Category_ID", 0));
		}

		return place;
	}

	/**
	 * Saves only identifier, name, address, coordinates and category. Street, city, state and
	 * counts are not stored, so a place read back has fewer parts than the one saved. A null
	 * argument writes nothing.
	 */
	public static void savePlaceToPreference(PlaceTO aTOPlace) {
		if (aTOPlace != null) {
			PreferenceFAO.putString("Current_Locaiton_Puid",
					aTOPlace.getPuid());
			PreferenceFAO.putString(
					"Current_Location_Place_Name", aTOPlace
							.getPlaceName());
			PreferenceFAO.putString(
					"Current_Location_Address", aTOPlace
							.getAddress());
			// getAddress and getPlaceName are the computed getters, so the saved texts may be
			// composed values rather than the raw fields.
			PreferenceFAO.putFloat(
					"Current_Location_Latitude",
					aTOPlace.getLatitude());
			PreferenceFAO.putFloat(
					"Current_Location_Longitude",
					aTOPlace.getLongitude());
			PreferenceFAO.putByte(
					"Current_Location_Category_ID", aTOPlace
							.getPlaceCategoryId());
		}
	}

	public static String getCurrentCheckinPuid() {
		String str_puid = PreferenceFAO.getString(
				"Current_Locaiton_Puid", null);
		return str_puid;
	}

	/**
	 * A null place always counts as changed. With no stored identifier the result is false, and
	 * otherwise the identifiers are compared ignoring case.
	 */
	public static boolean isCurrentPlaceChanged(PlaceTO aCurrentPlaceTO) {
		boolean bChanged = true;

		if (aCurrentPlaceTO == null) {
			bChanged = true;
			return bChanged;
		}

		String currentPlacePUID = getCurrentCheckinPuid();
		if (StringUtils.isNullOrEmpty(currentPlacePUID)) {
			bChanged = false;
		} else if (!StringUtils.equalIgnoreCase(currentPlacePUID, aCurrentPlaceTO
				.getPuid())) {
			bChanged = true;
		} else {
			bChanged = false;
		}

		return bChanged;
	}

	/**
	 * Any time of zero or below is replaced by the current clock time, so the stored value is
	 * always a positive millisecond count.
	 */
	public static void saveCurrentCheckinTime(long time) {
		if (time > 0) {
			PreferenceFAO.putLong("Activity_Checkin_At_Time",
					time);
		} else {
			PreferenceFAO.putLong("Activity_Checkin_At_Time",
					System.currentTimeMillis());
		}
	}

	public static long getCurrentCheckinTime() {
		return PreferenceFAO.getLong(
				"Activity_Checkin_At_Time", 0);
	}

	/**
	 * Both coordinates go through putFloat, and the getters below return floats with 0 as the
	 * default when nothing was saved.
	 */
	public static void saveGPSCoordinate(double aLongitude, double aLatitude) {
		PreferenceFAO.putFloat("GPS_Longitude",
				aLongitude);
		PreferenceFAO.putFloat("GPS_Latitude",
				aLatitude);
	}

	public static float getGPSLongitude() {
		return PreferenceFAO.getFloat("GPS_Longitude",
				0);
	}

	public static float getGPSLatitude() {
		return PreferenceFAO.getFloat("GPS_Latitude", 0);
	}

	/**
	 * Language id 1 selects the first preset and any other id the second; both presets set name,
	 * identifier, address, street, coordinates, state and country code.
	 */
	public static PlaceTO getDefaultPlace() {
		PlaceTO place = new PlaceTO();

        byte langId = WAOUtils.getLanguageId(Locale.getDefault());

        switch (langId) {
            case 1:
                place.setPlaceName("外滩");
                place.setPuid("fc363ba2409eb0bc9021c73ab3045200");
                place.setAddress("上海黄浦区");
                place.setStreet("上海黄浦区");
                place.setLongitude(121.492532);
                place.setLatitude(31.233061);
                place.setState("上海市");
                place.setCountryCode("CN");
                break;
            default:
                place.setPlaceName("Times Square");
                place.setPuid("0e0296473f2c37eaa8f548bd7a29ccb6");
                place.setAddress("Times Square, New York, NY");
                place.setStreet("Times Square");
                place.setLongitude(-73.985);
                place.setLatitude(40.7589);
                place.setState("New York");
                place.setCountryCode("US");
                break;
		}

		return place;
	}

	/**
	 * Joins street, city and state with ", ", skipping empty parts. The state is left out when it
	 * equals the city ignoring case: street "5th Ave", city "Springfield", state "springfield"
	 * gives "5th Ave, Springfield".
	 */
	public String getQueryAddress() {
		String str = "";
		if (!StringUtils.isNullOrEmpty(this.mStreet)) {
			str = String.format("%s", this.mStreet);
		}

		if (!StringUtils.isNullOrEmpty(this.mCity)) {
			if (!StringUtils.isNullOrEmpty(str)) {
				str = String.format("%s, %s", str, this.mCity);
			} else {
				str = String.format("%s", this.mCity);
			}
		}

		if (!StringUtils.isNullOrEmpty(this.mState)) {
			if (!this.mState.equalsIgnoreCase(this.mCity)) {
				if (!StringUtils.isNullOrEmpty(str)) {
					str = String.format("%s, %s", str, this.mState);
				} else {
					str = String.format("%s", this.mState);
				}
			}
		}

		return str;
	}

	/**
	 * Builds the same text as getQueryAddress and appends the country code. If every part is empty
	 * it falls back to the stored address, and then to "".
	 */
	public String getFormatedAddress() {
		String str = "";
		if (!StringUtils.isNullOrEmpty(this.mStreet)) {
			str = String.format("%s", this.mStreet);
		}

		if (!StringUtils.isNullOrEmpty(this.mCity)) {
			if (!StringUtils.isNullOrEmpty(str)) {
				str = String.format("%s, %s", str, this.mCity);
			} else {
				str = String.format("%s", this.mCity);
			}
		}

		if (!StringUtils.isNullOrEmpty(this.mState)) {
			if (!this.mState.equalsIgnoreCase(this.mCity)) {
				if (!StringUtils.isNullOrEmpty(str)) {
					str = String.format("%s, %s", str, this.mState);
				} else {
					str = String.format("%s", this.mState);
				}
			}
		}

		if (!StringUtils.isNullOrEmpty(this.mCountryCode)) {
			if (!StringUtils.isNullOrEmpty(str)) {
				str = String.format("%s, %s", str, this.mCountryCode);
			} else {
				str = String.format("%s", this.mCountryCode);
			}
		}

		if (!StringUtils.isNullOrEmpty(str)) {
			return str;
		}

		if (!StringUtils.isNullOrEmpty(this.mAddress)) {
			return this.mAddress;
		} else {
			return "";
		}
	}

	/**
	 * Uses only street and city; unlike the longer formatters, it returns null rather than "" when
	 * neither is set.
	 */
	public String getShortFormatedAddress() {
		StringBuilder str = new StringBuilder();
		if (!StringUtils.isNullOrEmpty(this.mStreet)) {
			str = str.append(this.mStreet);
		}

		if (!StringUtils.isNullOrEmpty(this.mCity)) {
			if (!StringUtils.isNullOrEmpty(str)) {
				str = str.append(", ").append(this.mCity);
			} else {
				str = str.append(this.mCity);
			}
		}

		if (!StringUtils.isNullOrEmpty(str)) {
			return str.toString();
		} else {
			return null;
		}
	}

	/**
	 * When no address is stored, composes one from street, state and country code. With street
	 * "Main St", no state and code "US" the result is "Main St, US". With neither street nor state
	 * it returns the empty or null stored value.
	 */
	public String getAddress() {
		if (StringUtils.isNullOrEmpty(this.mAddress)) {
			if (!StringUtils.isNullOrEmpty(this.mStreet)) {
				if (!StringUtils.isNullOrEmpty(this.mState)) {
					return this.mStreet + ", " + this.mState + ", "
							+ this.mCountryCode;
				} else {
					return this.mStreet + ", " + this.mCountryCode;
				}
			} else if (!StringUtils.isNullOrEmpty(this.mState)) {
				return this.mState + ", " + this.mCountryCode;
			}
		}

		return this.mAddress;
	}

	/**
	 * Falls back through the parts from most to least specific. A stored address contributes only
	 * its text before the first comma, so "Cafe Roma, 1 Main St" gives "Cafe Roma".
	 */
	public String getPlaceName() {
        if(!StringUtils.isNullOrEmpty(this.mPlaceName)) {
            return this.mPlaceName;
        }
        if (!StringUtils.isNullOrEmpty(this.mAddress)) {
            return getPlaceNameFromAddress(mAddress);
        }
        if (!StringUtils.isNullOrEmpty(this.mDistrict)) {
            return this.mDistrict;
        }
        if (!StringUtils.isNullOrEmpty(this.mStreet)) {
            return this.mStreet;
        }
        if (!StringUtils.isNullOrEmpty(this.mCity)) {
            return this.mCity;
        }
        if (!StringUtils.isNullOrEmpty(this.mCounty)) {
            return this.mCounty;
        }
        if (!StringUtils.isNullOrEmpty(this.mState)) {
            return this.mState;
        }
        if (!StringUtils.isNullOrEmpty(this.mCountryCode)) {
            return this.mCountryCode;
        }
        return "";
	}

	/**
	 * The comparison uses the raw stored address, while the output uses getAddress, which may be a
	 * composed value.
	 */
	public String getPlaceNameAndAddress() {
		if (StringUtils.isNullOrEmpty(mPlaceName)) {
			return getAddress();
		} else {
			if (mPlaceName.equalsIgnoreCase(mAddress)) {
				return mPlaceName;
			} else {
				return mPlaceName + ", " + getAddress();
			}
		}
	}

	// derives the place type from the most specific field that is set
	public byte getPlaceTypeId() {
		if (mPlaceTypeId > 0) {
			return mPlaceTypeId;
		}

		// Only null checks are made here, so an empty string still counts as a present part.
		if (mCountryCode == null) {
			mPlaceTypeId = 0;
		} else {
			mPlaceTypeId = 1;
			if (mState == null) {
				return mPlaceTypeId;
			} else {
				mPlaceTypeId = 2;
			}

			if (mCounty == null) {
				return mPlaceTypeId;
			} else {
				mPlaceTypeId = 3;
			}

			if (mCity == null) {
				return mPlaceTypeId;
			} else {
				mPlaceTypeId = 4;
			}

			if ((mDistrict == null) && (mZipCode == null)) {
				return mPlaceTypeId;
			} else {
				mPlaceTypeId = 5;
			}

			if (mStreet == null) {
				return mPlaceTypeId;
			} else {
				mPlaceTypeId = 6;
			}

			if (mAddress == null) {
				return mPlaceTypeId;
			} else {
				mPlaceTypeId = 8;
			}

			if (mPlaceName == null) {
				return mPlaceTypeId;
			} else {
				mPlaceTypeId = 9;
			}
		}

		return mPlaceTypeId;
	}

	/**
	 * Calls getPlaceTypeId for its side effect of filling the cached field before mapping the id
	 * to text.
	 */
	public String getPlaceType() {
		if (mPlaceTypeId == 0) {
			getPlaceTypeId();
		}

		return WAOUtils.getPlaceType(mPlaceTypeId);
	}

	/**
	 * Returns the text before the first comma, the whole string when there is no comma, and "" for
	 * null or empty input.
	 */
	public static String getPlaceNameFromAddress(String aAddress) {
		if (StringUtils.isNullOrEmpty(aAddress)) {
			return "";
		}

		int idx = aAddress.indexOf(",");
		if (idx < 0) {
			return aAddress;
		}
		String strName;
		try {
			strName = aAddress.substring(0, idx);
		} catch (IndexOutOfBoundsException ex) {
			return aAddress;
		}

		return strName;
	}

	/**
	 * Unlike getPlaceNameFromAddress, it returns null both when no address is stored and when the
	 * address has no comma.
	 */
	public String getPlaceNameStreetFromAddress() {
		if (StringUtils.isNullOrEmpty(this.mAddress)) {
			return null;
		}

		int idx = this.mAddress.indexOf(",");
		if (idx < 0) {
			return null;
		}
		String strName = null;
		try {
			strName = this.mAddress.substring(0, idx);
		} catch (IndexOutOfBoundsException ex) {

		}

		return strName;
	}

	public String getPuid() {
		return mPuid;
	}

	public void setPuid(String aPuid) {
		this.mPuid = aPuid;
	}

	/**
	 * Setting a value above zero stops getPlaceTypeId from deriving one, and setting 0 lets it
	 * derive again.
	 */
	public void setPlaceTypeId(byte aPlaceTypeId) {
		this.mPlaceTypeId = aPlaceTypeId;
	}

	public byte getPlaceCategoryId() {
		return mPlaceCategoryId;
	}

	public void setPlaceCategoryId(byte aPlaceCategoryId) {
		this.mPlaceCategoryId = aPlaceCategoryId;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * A longitude and latitude of 0 together with no identifier make getPlaceFromPreference treat
	 * the saved place as absent.
	 */
	public void setLongitude(double aLongitude) {
		this.mLongitude = aLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double aLatitude) {
		this.mLatitude = aLatitude;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public void setAltitude(double aAltitude) {
		this.mAltitude = aAltitude;
	}

	public void setAddress(String aAddress) {
		this.mAddress = aAddress;
	}

	public void setPlaceName(String aPlaceName) {
		this.mPlaceName = aPlaceName;
	}

	public String getStreet() {
		return mStreet;
	}

	/**
	 * The geocoding factory reads this value back through getStreet to build a street-number
	 * prefix, so the order of set calls there matters.
	 */
	public void setStreet(String aStreet) {
		this.mStreet = aStreet;
	}

	public String getDistrict() {
		return mDistrict;
	}

	public void setDistrict(String aDistrict) {
		this.mDistrict = aDistrict;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String aCity) {
		this.mCity = aCity;
	}

	public String getCounty() {
		return mCounty;
	}

	public void setCounty(String aCounty) {
		this.mCounty = aCounty;
	}

	public String getZipCode() {
		return mZipCode;
	}

	public void setZipCode(String aZipCode) {
		this.mZipCode = aZipCode;
	}

	public String getState() {
		return mState;
	}

	public void setState(String aState) {
		this.mState = aState;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String aCountryCode) {
		this.mCountryCode = aCountryCode;
	}

	public int getCheckinNo() {
		return mCheckinNo;
	}

	public void setCheckinNo(int aCheckinNo) {
		this.mCheckinNo = aCheckinNo;
	}

	public int getStatusNo() {
		return mStatusNo;
	}

	public void setStatusNo(int aStatusNo) {
		this.mStatusNo = aStatusNo;
	}

	public int getPhotoNo() {
		return mPhotoNo;
	}

	public void setPhotoNo(int aPhotoNo) {
		this.mPhotoNo = aPhotoNo;
	}

	public int getFollowerNo() {
		return mFollowerNo;
	}

	public void setFollowerNo(int aFollowerNo) {
		this.mFollowerNo = aFollowerNo;
	}

	public int getVisitNo() {
		return mVisitNo;
	}

	public void setVisitNo(int aVisitNo) {
		this.mVisitNo = aVisitNo;
	}

	public int getTopicNo() {
		return mTopicNo;
	}

	public void setTopicNo(int mTopicNo) {
		this.mTopicNo = mTopicNo;
	}

	public int getPopularity() {
		return mPopularity;
	}

	public void setPopularity(int aPopularity) {
		this.mPopularity = aPopularity;
	}

	public int getLikeNo() {
		return mLikeNo;
	}

	public void setLikeNo(int aLikeNo) {
		this.mLikeNo = aLikeNo;
	}

	public int getDislikeNo() {
		return mDislikeNo;
	}

	public void setDislikeNo(int aDislikeNo) {
		this.mDislikeNo = aDislikeNo;
	}

	public int getPassbyNo() {
		return mPassbyNo;
	}

	public void setPassbyNo(int aPassbyNo) {
		this.mPassbyNo = aPassbyNo;
	}

	public int getCoolNo() {
		return mCoolNo;
	}

	public void setCoolNo(int aCoolNo) {
		this.mCoolNo = aCoolNo;
	}

	public int getAwesomeNo() {
		return mAwesomeNo;
	}

	public void setAwesomeNo(int aAwesomeNo) {
		this.mAwesomeNo = aAwesomeNo;
	}

}
