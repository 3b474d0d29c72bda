/*
 * Runs locate me from the me tab with a simulated GPS fix and follows the create place screen that
 * opens through its checks. An address left as reverse geocoded is refused first, then a missing
 * category; only with both set does the check-in store the place. The fix is sent after the button
 * click, once the screen is listening for it.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.draveno.R;
import com.draveno.activity.place.PlaceCheckinCreateActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.PlaceTO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Locate me, then create the place here by a check-in; the address must be edited and a category chosen. */
public class LocateMeTest extends PlaceTestCase
{
  @Test
  public void locateMeCreatesThePlaceByACheckin() throws Exception
  {
    String name = uniqueName("lma");
    signUp(name);
    HomeTabActivity home = logIn(name);
    // the screen's own location service (each context has its own under Robolectric)
    LocationManager locations = (LocationManager) home.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
    // The GPS provider is enabled before the click, so the location request that the click makes
    // goes to an enabled provider.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

    home.getCurrentActivity().findViewById(R.id.User_Home_Locate_Me_Button).performClick();
    idle();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(40.7589);
    fix.setLongitude(-73.9850);
    fix.setTime(System.currentTimeMillis());
    shadowOf(locations).simulateLocation(fix);
    // The fix leads the screen to start the create place screen, which openNext opens.
    Activity create = openNext();
    assertTrue(create instanceof PlaceCheckinCreateActivity);
    EditText address = create.findViewById(R.id.Place_Checkin_Create_Place_Address_EditText);
    // the reverse-geocoded short address (Times Square has no street in the geocoder's answer)
    assertEquals("New York", address.getText().toString());

    create.findViewById(R.id.Place_Checkin_Create_Place_Checkin_Button).performClick();
    // The address still equals the reverse-geocoded text, so the check-in is refused.
    assertEquals(create.getString(R.string.Place_Checkin_Create_Place_Error_Address_NOT_Edited), ShadowToast.getTextOfLatestToast());

    ((EditText) create.findViewById(R.id.Place_Checkin_Create_Place_Name_EditText)).setText("Joe's Pizza " + name);
    address.setText("1500 Broadway, New York");
    create.findViewById(R.id.Place_Checkin_Create_Place_Checkin_Button).performClick();
    // With the name and address edited, the category is the remaining check.
    assertEquals(create.getString(R.string.Place_Checkin_Create_Place_Error_Category_NOT_Chosen), ShadowToast.getTextOfLatestToast());

    // prompt, street, food, ...
    ((Spinner) create.findViewById(R.id.Place_Checkin_Create_Place_Category_Spinner)).setSelection(2);
    idle();
    create.findViewById(R.id.Place_Checkin_Create_Place_Checkin_Button).performClick();
    waitUntil(() -> PlaceTO.getCurrentCheckinPuid() != null);
    PlaceTO current = PlaceTO.getPlaceFromPreference();
    assertEquals("Joe's Pizza " + name, current.getPlaceName());
    assertEquals("1500 Broadway, New York", current.getAddress());
    // The stored latitude is the fix's own, within 0.001.
    assertEquals(40.7589, current.getLatitude(), 0.001);
  }
}
