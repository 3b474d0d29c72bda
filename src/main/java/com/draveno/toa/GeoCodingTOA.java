/*
 * Forwards forward and reverse geocoding queries to GeoCodingWAO. When no language is given, one
 * is filled in from the device's default locale. Any WAOException is rethrown as a TOAException
 * carrying its exception code and message.
 */
package com.draveno.toa;

import com.draveno.to.PlaceTO;
import com.draveno.util.StringUtils;
import com.draveno.wao.GeoCodingWAO;
import com.draveno.wao.WAOException;
import com.draveno.wao.WAOUtils;

import java.util.ArrayList;
import java.util.Locale;

public class GeoCodingTOA
{
	@SuppressWarnings( "unused" )
	private static final String TAG = "com.foobar.toa.GeoCodingTOA";
	
	static  public ArrayList<PlaceTO> geoCodingAddress( final String aQueryAddress, final String aLanugage, final String aCountryCode ) throws TOAException
	{
		ArrayList<PlaceTO> _GeoCodingSearchPlaceList = null;
		
		String _Language = aLanugage;
		// For a null or empty language, the default Locale is turned into a language code by
		// WAOUtils.getGoogleMapLanguageCode; aCountryCode is always passed through as given.
		if( StringUtils.isNullOrEmpty( _Language) )
		{//use current user locale
			Locale _CurrentUserLocale = Locale.getDefault();
			_Language = WAOUtils.getGoogleMapLanguageCode( _CurrentUserLocale );
		}
	
		try
		{
			_GeoCodingSearchPlaceList = GeoCodingWAO.geoCodingAddress( aQueryAddress, _Language, aCountryCode );
		}
		catch( WAOException _WAOException )
		{
			// Every exception code is rethrown here, negative ones included. The new exception's
			// cause is the WAOException's own cause, not the WAOException itself.
			throw new TOAException( _WAOException.getExceptionCode(), _WAOException.getMessage(), _WAOException.getCause() );
		}
		return _GeoCodingSearchPlaceList;
	}
	
	/**
	 * Longitude comes first, and the latitude is a boxed Double that is passed through to
	 * GeoCodingWAO as is.
	 */
	static public ArrayList<PlaceTO> reverseGeoCodingLongitude( final double aLongitude, final Double aLatitude, final String aLanguage  ) throws TOAException
	{
		ArrayList<PlaceTO> _ReverseGeoCodingPlaceList = null;
		
		String _Language = aLanguage;
		if( StringUtils.isNullOrEmpty( _Language) )
		{//use current user locale
			Locale _CurrentUserLocale = Locale.getDefault();
			_Language = WAOUtils.getGoogleMapLanguageCode( _CurrentUserLocale );
		}
		
		try
		{
			_ReverseGeoCodingPlaceList = GeoCodingWAO.reverseGeoCodingLongitude( aLongitude, aLatitude, _Language );
		}
		catch( WAOException _WAOException )
		{
			throw new TOAException( _WAOException.getExceptionCode(), _WAOException.getMessage(), _WAOException.getCause() );
		}
		return _ReverseGeoCodingPlaceList;
	}
	
	
}
