/*
 * Tests the switch-city screen, reached from the seventh home interaction row. The test waits for
 * the city list, opens London's check-in screen and cancels it. The cancel result must leave the
 * city list open with nothing new started. It then checks in at Paris. Once the check-in screen
 * finishes and its result is returned, the city list closes itself and opens the Paris place page,
 * and Paris becomes the saved current place.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.place.PlaceCheckinActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.place.PlaceSwitchCityActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.PlaceTO;
import com.draveno.widget.FullHeightListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Switch my city: pick a famous city, check in there, and its page opens; a cancelled check-in keeps the list open. */
public class SwitchCityTest extends PlaceTestCase
{
  @Test
  public void switchCityChecksInAndOpensTheCityPage() throws Exception
  {
    String name = uniqueName("sca");
    signUp(name);
    HomeTabActivity home = logIn(name);
    // Row 6 is clicked as child 12 because of the dividers.
    tapRow(home.getCurrentActivity(), R.id.User_Home_Interaction_ListView, 6);
    Activity cities = openNext();
    assertTrue(cities instanceof PlaceSwitchCityActivity);
    FullHeightListView list = cities.findViewById(R.id.Place_Switch_City_Select_City_ListView);
    // The list fills asynchronously; more than two rows shows it has loaded.
    waitUntil(() -> list.getListAdapter().getCount() > 2);

    // London, then changing my mind
    tapRow(cities, R.id.Place_Switch_City_Select_City_ListView, cityRow(list, "London"));
    Activity checkin = openNext();
    // The check-in screen shows the name of the city that was picked.
    assertEquals("London", ((TextView) checkin.findViewById(R.id.Place_Checkin_Place_Name_TextView)).getText().toString());
    checkin.findViewById(R.id.Place_Checkin_Place_Cancel_Button).performClick();
    // Delivers the cancel result to the city list as the platform would.
    returnResult(cities, checkin);
    assertFalse(cities.isFinishing());
    // Nothing is started after a cancel, so the user stays on the city list.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

    tapRow(cities, R.id.Place_Switch_City_Select_City_ListView, cityRow(list, "Paris"));
    Activity paris = openNext();
    assertTrue(paris instanceof PlaceCheckinActivity);
    paris.findViewById(R.id.Place_Checkin_Place_Checkin_Button).performClick();
    // the check-in screen closes itself after showing the reward
    waitUntil(paris::isFinishing);
    // The city list reacts only when this result is handed back to it.
    returnResult(cities, paris);

    // A completed check-in closes the city list and starts the city's page.
    assertTrue(cities.isFinishing());
    Activity page = openNext();
    assertTrue(page instanceof PlaceShowActivity);
    assertEquals("Paris", ((TextView) page.findViewById(R.id.Place_Show_Place_Name_TextView)).getText().toString());
    // The check-in also saved Paris as the current place.
    assertEquals("Paris", PlaceTO.getPlaceFromPreference().getPlaceName());
  }

  /** The row of the city list that shows the city's name. */
  static int cityRow(FullHeightListView list, String city)
  {
    // Scans every row and reads child 2i, skipping the dividers; it returns the first row whose
    // name matches.
    for (int i = 0; i < list.getListAdapter().getCount(); i++) {
      TextView name = list.getChildAt(2 * i).findViewById(R.id.Adapter_Group_Table_Intent_Name_TextView);
      if (city.equals(name.getText().toString())) {
        return i;
      }
    }
    // Fails the test when the city is not listed, instead of returning a row that does not exist.
    throw new AssertionError(city + " is not listed");
  }
}
