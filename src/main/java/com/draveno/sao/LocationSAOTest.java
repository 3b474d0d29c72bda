/*
 * Reverse-geocodes one fixed coordinate pair through LocationSAO.getPlace and prints the address
 * or a null notice; exceptions are only printed, so the test passes either way.
 */
package com.draveno.sao;

import com.draveno.to.PlaceTO;

import java.util.Locale;

import org.junit.Test;

public class LocationSAOTest {
	@Test
	public void testGetPlace(){
		double longitude =  - 122.030656;
		double latitude =  37.331686;
		// A null locale makes getPlaceList fall back to SAOConstants.LOCALE_DEFAULT.
		Locale locale = null;
		
		PlaceTO placeTO = null;
		try {
			placeTO = LocationSAO.getPlace(longitude, latitude, locale);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(placeTO != null){
			System.out.println("----- placeTO  address------ " + placeTO.getAddress());
		}else{
			System.out.println("----- placeTO  is null------ ");
		}
	}
	
}
