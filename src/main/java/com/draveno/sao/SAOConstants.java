package com.draveno.sao;

import java.util.Locale;

/**
 * This class contain all constants used in SAO layer
 *
 */
public class SAOConstants {
	
	/**
	 * default locale used for geocoding,    <br/>
	 * if no locale is specified.       
	 */
	public static final Locale LOCALE_DEFAULT =  Locale.CHINESE; 
	
	/**
	 * Chinese locale.
	 */
	public static final Locale LOCALE_DEFAULT_CHIENSE =  Locale.CHINESE;
	
	/**
	 * English locale.
	 */
	public static final Locale LOCALE_DEFAULT_ENGLISH =  Locale.ENGLISH;	

	/**
	 * maximum number of results returned by GeoCoder API
	 */
	public static final int LOCATION_GEOCODER_ADDRESS_MAX_RESULT =  10;
	
}
