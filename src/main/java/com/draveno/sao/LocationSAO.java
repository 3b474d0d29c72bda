package com.draveno.sao;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draveno.servicelocator.ContextSL;
import com.draveno.to.PlaceTO;
import com.draveno.toa.GeoCodingTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.wao.WAOUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * service access object for location services.
 * 
 * Geological info for a particular address or string that identifies an address
 * (multiple results are possible).
 * 
 *      Handles retrieving data from location based service, depending on how
 *      the data are retrieved method result type might be different.
 */
public class LocationSAO {
	private static final String TAG =  "com.foobar.sao.LocationSAO";	
	
	/**
	 * get a single place by a specific latitude and longitude that occur at
	 * that particular place
	 * 
	 * @param longitude
	 * @param latitude
	 * @param locale the locale of the address
	 * @return the first place found, or null
	 * @throws SAOException
	 */
	
	public static PlaceTO getPlace(final double longitude, final double latitude, final Locale locale) throws SAOException {
		// Only one result is requested because only the first place is returned; null means
		// nothing was found or the list was null.
		final int maxResult = 1;
		final List<PlaceTO> placeToList = getPlaceList(longitude, latitude, maxResult, locale);
		return (placeToList != null && !placeToList.isEmpty()) ? placeToList.get(0) : null;
	}
	
	/**
	 * get list of address by a specific latitude and longitude that
	 * occur at that particular place
	 * 
	 * @param longitude
	 * @param latitude
	 * @param maxResult
	 *            specify the maximum number of results to return
	 * @param local
	 *            locality of the address
	 * @return list of address
	 * @throws SAOException
	 */
	
	public static List<PlaceTO> getPlaceList(final double longitude, final double latitude, final int maxResult, final Locale local) throws SAOException {
		// Coordinate lookups fall back to SAOConstants.LOCALE_DEFAULT when no locale is given,
		// which is not the device locale used by the query-based getPlaceList.
		final Locale locale = (local == null) ? SAOConstants.LOCALE_DEFAULT : local;
		final Context mContext = ContextSL.getInstance().getContext();
		final Geocoder geocoder = new Geocoder(mContext, locale);
		
		try{
			// Geocoder takes latitude first, while this method takes longitude first, so the
			// arguments are swapped on purpose here and in every reverse lookup below.
			final List<Address> addressList = geocoder.getFromLocation(latitude, longitude, maxResult);
			
			if(addressList != null && !addressList.isEmpty()){
				final int addressListSize = addressList.size();
				final List<PlaceTO> placeToList = new ArrayList<PlaceTO>(addressListSize);
				for(int i = 0; i < addressListSize; i++){
					final PlaceTO placeTO = PlaceTO.create(addressList.get(i));
					placeToList.add(placeTO);
				}
				return placeToList;
			}
			
			else{
				// An empty or null geocoder answer becomes null, not an empty list, so callers
				// must null-check the result.
				return null;
			}
		}
		
		catch (IllegalArgumentException e) {
			// Geocoder throws IllegalArgumentException for a latitude outside -90..90 or a
			// longitude outside -180..180; it is logged and rethrown as SAOException with the
			// cause kept.
			DebugUtils.logError(TAG, "if latitude < -90 or > 90; OR longitude is < -180 or > 180" +
					e.getMessage(), e);
			throw new SAOException("got an IllegalArgumentException: " +
					"latitude < -90 or > 90; OR longitude is < -180 or > 180" +
					e.getMessage(), e);
		} 
		
		catch (IOException e) {
			// Network or backend failure of the geocoder surfaces as SAOException, so callers
			// handle one checked exception type.
			DebugUtils.logError(TAG, "IOException for GeoCoder.getFromLocation" +
					e.getMessage(), e);
			throw new SAOException("IOException for GeoCoder.getFromLocation: " +
					e.getMessage(), e);
		}
	}
	
	/**
	 * get list of address by a specific latitude and longitude that
	 * occur at that particular place
	 * 
	 * @param longitude
	 * @param latitude
	 * @param maxResults
	 *            specify the maximum number of results to return
	 * @param locale
	 *            locality of the address             
	 * @return list of address
	 * @throws SAOException
	 */	
	
	public static List<Address> getAddressList(final double longitude, final double latitude,
			final int maxResults, final Locale local) throws SAOException {
	
		final Locale locale = (local == null) ? SAOConstants.LOCALE_DEFAULT : local;
		final Context mContext = ContextSL.getInstance().getContext();
		final Geocoder geocoder = new Geocoder(mContext, locale);
		
		try {
			// Returns the geocoder list as is, so null or empty results pass straight through to
			// the caller.
			return geocoder.getFromLocation(latitude, longitude, maxResults);
		} 
		
		catch (IllegalArgumentException e) {
			DebugUtils.logError(TAG, "if latitude < -90 or > 90; OR longitude is < -180 or > 180" +
					e.getMessage(), e);
			throw new SAOException("IllegalArgumentException: " +
					"latitude < -90 or > 90; OR longitude is < -180 or > 180" +
					e.getMessage(), e);
		} 
		
		catch (IOException e) {
			DebugUtils.logError(TAG, "IOException for GeoCoder.getFromLocation" +
					e.getMessage(), e);
			throw new SAOException("IOException for GeoCoder.getFromLocation: " +
					e.getMessage(), e);
		}
	}
		
	/**
	 * get list of address by a specific latitude and longitude that
	 * occur at that particular place
	 * 
	 * @param longitude
	 * @param latitude
	 * @param maxResults
	 *            specify the maximum number of results to return
	 * @param context
	 * @param locale
	 *            locality of the address            
	 * @return list of address
	 * @throws SAOException
	 */
	
	public static List<Address> getAddressList(final double longitude, final double latitude, 
			final int maxResults, final Context context, final Locale local) throws SAOException {
	
		final Locale locale = (local == null) ? SAOConstants.LOCALE_DEFAULT : local;
		// Same as the overload above, but uses the caller's context instead of the one from
		// ContextSL.
		final Geocoder geocoder = new Geocoder(context, locale);
		
		try {
			return geocoder.getFromLocation(latitude, longitude, maxResults);
		} 
		
		catch (IllegalArgumentException e) {
			DebugUtils.logError(TAG, "if latitude < -90 or > 90; OR longitude is < -180 or > 180" +
					e.getMessage(), e);
			throw new SAOException("IllegalArgumentException: " +
					"latitude < -90 or > 90; OR longitude is < -180 or > 180" +
					e.getMessage(), e);
		} 
		
		catch (IOException e) {
			DebugUtils.logError(TAG, "IOException for GeoCoder.getFromLocation" +
					e.getMessage(), e);
			throw new SAOException("IOException for GeoCoder.getFromLocation: " +
					e.getMessage(), e);
		}
	}
	

	
	/**
	 * get a single address-line by a specific latitude and longitude that
	 * occur at that particular place depending on the locale
	 * 
	 * @param longtitude
	 * @param latitude
	 * @param locale
	 * @return single address line of the place for a certain locale
	 * @throws SAOException
	 * @see android.location.Address
	 */
	
	public static String getAddressLine(final double longtitude, final double latitude, 
			final Locale local) throws SAOException{
		final int maxResult = 1;
		final Locale locale = (local == null) ? SAOConstants.LOCALE_DEFAULT : local;
		final List<Address> addressList = getAddressList(longtitude, latitude, maxResult, locale);
		// Null when no address is found; getAddressLine(0) may itself be null for an address
		// without lines.
		return (addressList != null && !addressList.isEmpty())? addressList.get(0).getAddressLine(0): null;
	}
	
	
	/**
	 * get a single address-line by a specific latitude and longitude that
	 * occur at that particular place depending on the locale
	 * 
	 * @param longtitude
	 * @param latitude
	 * @param context
	 * @param locale
	 * @return single address line of the place for a certain locale
	 * @throws SAOException
	 * @see android.location.Address
	 */
	
	public static String getAddressLine(final double longtitude, final double latitude, 
			final Context context, final Locale local) throws SAOException{
		final int maxResult = 1;
		final Locale locale = (local == null) ? SAOConstants.LOCALE_DEFAULT : local;
		final List<Address> addressList = getAddressList(longtitude, latitude, maxResult, 
				context, locale);
		return (addressList != null && !addressList.isEmpty())? addressList.get(0).getAddressLine(0): null;
	}	
	
	/**
	 * get geo location-name of a particular string-query which could be city name, 
	 * landmark name,POI
	 * 
	 * @param query
	 * @param maxResults
	 * @param local
	 * @return a list of address
	 * @throws SAOException
	 */	
	
	public static List<PlaceTO> getPlaceList(final String query, final int maxResults, 
			final Locale local) throws SAOException {
		// Unlike the coordinate lookups and the query-based getAddressList, a missing locale here
		// falls back to the device default locale.
		final Locale locale = (local == null) ? Locale.getDefault() : local;
		final Context context = ContextSL.getInstance().getContext();
		final Geocoder geocoder = new Geocoder(context, locale);
		
		try {
			List<Address> addressList = geocoder.getFromLocationName(query, maxResults);
			if(addressList != null && !addressList.isEmpty()){
				final int addressListSize = addressList.size();
				final List<PlaceTO> placeToList = new ArrayList<PlaceTO>(addressListSize);
				for(int i = 0; i < addressListSize; i++){
					PlaceTO placeTO = PlaceTO.create(addressList.get(i));
					placeToList.add(placeTO);
				}
				return placeToList;
			}else{
				DebugUtils.logError(TAG, "geocoder get empty addressList");
				return null;
			}
		}
		
		catch (IllegalArgumentException e) {
			// Geocoder rejects a null query with IllegalArgumentException; it is rethrown as
			// SAOException.
			DebugUtils.logError(TAG, "locationName is null " + e.getMessage(), e);
			throw new SAOException("locationName is null: " + e.getMessage(), e); 
		}
		
		catch (IOException e) {
			DebugUtils.logError(TAG, "IOException for GeoCoder.getFromLocationName" + 
					e.getMessage(), e);
			throw new SAOException("IOException for GeoCoder.getFromLocationName: " + 
					e.getMessage(), e);						
		}
	}

	/**
	 * get geo location-name of a particular string-query which could be city name,
	 * landmark name,POI
	 *
	 * @param query
	 * @param maxResults
	 * @param context
	 * @param local
	 * @return a list of address
	 * @throws SAOException
	 */

	public static List<PlaceTO> getPlaceList(final String query, final int maxResults,
                                             final Context context,
                                             final Locale local) throws SAOException {
		// Same as the overload above, including the device default locale fallback and null on no
		// match, but with the caller's context.
		final Locale locale = (local == null) ? Locale.getDefault() : local;
		final Geocoder geocoder = new Geocoder(context, locale);

		try {
			final List<Address> addressList = geocoder.getFromLocationName(query, maxResults);
			if(addressList != null && !addressList.isEmpty()){
				final int addressListSize = addressList.size();
				final List<PlaceTO> placeToList = new ArrayList<PlaceTO>(addressListSize);
				for(int i = 0; i < addressListSize; i++){
					final PlaceTO placeTO = PlaceTO.create(addressList.get(i));
					placeToList.add(placeTO);
				}
				return placeToList;
			}

			else{
				DebugUtils.logError(TAG, "geocoder get empty addressList");
				return null;
			}
		}

		catch (IllegalArgumentException e) {
			DebugUtils.logError(TAG, "locationName is null " + e.getMessage(), e);
			throw new SAOException("locationName is null: " + e.getMessage(), e);
		}

		catch (IOException e) {
			DebugUtils.logError(TAG, "IOException for GeoCoder.getFromLocationName" +
					e.getMessage(), e);
			throw new SAOException("IOException for GeoCoder.getFromLocationName: " +
					e.getMessage(), e);
		}
	}

	/**
	 * get geo location-name of a particular string-query which could be city name, 
	 * landmark name,POI
	 * 
	 * @param query
	 * @param maxResults
	 * @param local
	 * @return a list of address
	 * @throws SAOException
	 */

	public static List<Address> getAddressList(final String query, final int maxResults, 
			final Locale local) throws SAOException {
		// This query-based lookup defaults to SAOConstants.LOCALE_DEFAULT, not the device locale.
		final Locale locale = (local == null) ? SAOConstants.LOCALE_DEFAULT : local;
		final Context context = ContextSL.getInstance().getContext();


		final Geocoder geocoder = new Geocoder(context, locale);
		try {
			return geocoder.getFromLocationName(query, maxResults);
		} 
		
		catch (IllegalArgumentException e) {
			DebugUtils.logError(TAG, "locationName is null " + e.getMessage(), e);
			throw new SAOException("locationName is null: " + e.getMessage(), e); 
		}
		
		catch (IOException e) {
			DebugUtils.logError(TAG, "IOException for GeoCoder.getFromLocationName" + 
					e.getMessage(), e);
			throw new SAOException("IOException for GeoCoder.getFromLocationName: " + 
					e.getMessage(), e);						
		}		
	}


	/**
	 * get geo location-name of a particular string-query which could be city name, 
	 * landmark name,POI
	 * 
	 * @param query
	 * @param maxResults
	 * @param context
	 * @param local
	 * @return a list of address
	 * @throws SAOException
	 */

	public static List<Address> getAddressList(final String query, final int maxResults, 
	   final Context context, final Locale local) throws SAOException {
		final Locale locale = (local == null) ? SAOConstants.LOCALE_DEFAULT : local;
		final Geocoder geocoder = new Geocoder(context, locale);
		try {
			return geocoder.getFromLocationName(query, maxResults);
		} 
		
		catch (IllegalArgumentException e) {
			DebugUtils.logError(TAG, "locationName is null " + e.getMessage(), e);
			throw new SAOException("locationName is null: " + e.getMessage(), e); 
		}
		
		catch (IOException e) {
			DebugUtils.logError(TAG, "IOException for GeoCoder.getFromLocationName" + 
					e.getMessage(), e);
			throw new SAOException("IOException for GeoCoder.getFromLocationName: " + 
					e.getMessage(), e);						
		}
	}	
	
	
	// ten minutes
	public static final long LOCATION_LISTENER_UPDATE_MIN_MINUTE_MS = 600000L;

	public static final float LOCATION_LISTENER_UPDATE_MIN_DISTANCE_M = 1000.0f;
	
	public static final String IS_PROVIDER_ENABLED = "Is_Provider_Enabled";

	public static final String IS_LOCATION_CHANGED = "Is_Location_Changed";
	
	public static final String CURRENT_LOCATION_ADDRESS = "Current_Location_AddressLine";
	
	public static final String CURRENT_LOCATION_PLACE_TO = "Current_Location_PlaceTO";
	

	/**
	 * Turns location callbacks into Handler messages; the client reads IS_PROVIDER_ENABLED,
	 * IS_LOCATION_CHANGED and CURRENT_LOCATION_PLACE_TO from the message Bundle.
	 */
	public static class CurrentLocationListener implements LocationListener{
		private Location mLastLocation = null;
		private boolean mIsLocationChanged = false;
		private boolean mIsProviderEnabled;
		private double mLongitude;
		private double mLatitude;
		// result used by client
		private PlaceTO mPlaceTO = null;
		private Handler mHandler;
		private Locale mLocale;
		private AsyncTask<Void, Void, ArrayList<PlaceTO>> mReverseGeoCodingTask;
		
		public CurrentLocationListener(final Handler handler, Locale locale){
			this.mHandler = handler;
			this.mLocale = locale;
		}		
	
		@Override
		public void onLocationChanged(final Location location) {
			if(location != null){
				// The coordinates are stored in fields because the background task reads
				// mLongitude and mLatitude when it runs, not when it is created.
				this.mLastLocation = location;
				this.mIsLocationChanged = true;
				this.mLatitude = this.mLastLocation.getLatitude();
				this.mLongitude = this.mLastLocation.getLongitude();
				PlaceTO.saveGPSCoordinate(mLongitude, mLatitude);
				
				// if location changes, retrieve new place for the current coordinates
				this.doReverseGeoCoding();
			}

			else{
				// A null fix reports "not changed" together with the last known place, which may
				// be null.
				this.mIsLocationChanged = false;
				this.onPlaceReceived(null);
			}	
		}

		@Override
		public void onProviderDisabled(String provider) {
			this.mIsProviderEnabled = false;
			// Disabling a provider also clears the changed flag, and both flags are sent.
			this.mIsLocationChanged = false;
			final Message msg = this.mHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putBoolean(IS_PROVIDER_ENABLED, this.mIsProviderEnabled);
			data.putBoolean(IS_LOCATION_CHANGED, this.mIsLocationChanged);
			msg.setData(data);
			this.mHandler.sendMessage(msg);
		}

		@Override
		public void onProviderEnabled(String provider) {
			this.mIsProviderEnabled = true;
			final Message msg = this.mHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putBoolean(IS_PROVIDER_ENABLED, this.mIsProviderEnabled);
			// Only the provider flag is sent, so a receiver reading IS_LOCATION_CHANGED gets the
			// Bundle default false.
			msg.setData(data);
			this.mHandler.sendMessage(msg);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// do nothing
		}
		
		private void doReverseGeoCoding() {
			// While a lookup is running, new fixes update the fields but start no second lookup,
			// so at most one request is in flight.
			if(this.mReverseGeoCodingTask != null && this.mReverseGeoCodingTask.getStatus() == AsyncTask.Status.RUNNING) {
				Log.w("com.foobar.sao.LocationSAO", "Already retrieving older user public stream.");
				return;
			}
			else{
				// A finished or cancelled task is replaced; an AsyncTask instance can only be
				// executed once.
				this.mReverseGeoCodingTask = new ReverseGeoCodingTask();
				this.mReverseGeoCodingTask.execute();
			}					
		}
		
		private class ReverseGeoCodingTask extends AsyncTask<Void, Void, ArrayList<PlaceTO>>{

			@Override
			public void onPreExecute(){
				// none to do
			}

			@Override
			public void onProgressUpdate(Void... progress) {
				// none to do
			}

			@Override
			public ArrayList<PlaceTO> doInBackground(Void... args) {
				ArrayList<PlaceTO> placeTOList = null;
				try{
					final String language = WAOUtils.getGoogleMapLanguageCode(mLocale);
					placeTOList = GeoCodingTOA.reverseGeoCodingLongitude(mLongitude, mLatitude, language);

					if (isCancelled()) {
						return placeTOList;
					}
				}catch (TOAException e) {
					DebugUtils.logError(TAG, "GetLatestStreamTask get TOAException: " + 
							e.getMessage(), e);
					// After cancel, AsyncTask skips onPostExecute, so no message is sent for a
					// failed lookup and the finished task stays referenced until the next fix
					// replaces it.
					cancel(true);
				}


				return placeTOList;
			}

			@Override
			public void onPostExecute(ArrayList<PlaceTO> placeTOList){
				// Runs on the UI thread; clearing the reference afterwards lets the next fix start
				// a new lookup.
				onPlaceReceived(placeTOList);
       			mReverseGeoCodingTask = null;
			}
		}
		
		private void onPlaceReceived(ArrayList<PlaceTO> placeTOList){
			// An empty or null result keeps the previous place, so the message always carries the
			// last known place.
			if(placeTOList != null && !placeTOList.isEmpty()){
				this.mPlaceTO = placeTOList.get(0);
			}
			
			final Message msg = this.mHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putBoolean(IS_LOCATION_CHANGED, this.mIsLocationChanged);
			// PlaceTO is put into the Bundle as a Parcelable.
			data.putParcelable(CURRENT_LOCATION_PLACE_TO, this.mPlaceTO);
			msg.setData(data);
			this.mHandler.sendMessage(msg);			
		}
	}
	
	
	
	/**
	 * Static initializers run in textual order, so this Criteria is fully set by the block below
	 * before any caller can use it.
	 */
	public static final Criteria PROVIDER_CRITERIA_NO_COST_ALLOWED = new Criteria();
	
	// criteria for a provider that may not incur cost
	static {
		PROVIDER_CRITERIA_NO_COST_ALLOWED.setAccuracy(Criteria.NO_REQUIREMENT);
		PROVIDER_CRITERIA_NO_COST_ALLOWED.setAltitudeRequired(false);
		PROVIDER_CRITERIA_NO_COST_ALLOWED.setBearingRequired(false);
		PROVIDER_CRITERIA_NO_COST_ALLOWED.setCostAllowed(false);
		// No accuracy or power requirement, so any provider can qualify as long as it has no
		// monetary cost.
		PROVIDER_CRITERIA_NO_COST_ALLOWED.setPowerRequirement(Criteria.NO_REQUIREMENT);
		PROVIDER_CRITERIA_NO_COST_ALLOWED.setSpeedRequired(false);
	}	

	/**
	 * get the best enabled provider according to the criteria
	 * @return the provider specified by criteria
	 */
	public static String getBestProvder(final LocationManager lm){
		// Passing true considers only currently enabled providers.
		return lm.getBestProvider(PROVIDER_CRITERIA_NO_COST_ALLOWED, true);
	}
}
