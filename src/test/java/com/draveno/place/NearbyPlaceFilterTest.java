/*
 * Tests the filter screen started from the place tab's nearby list. openNearbyOfThreePlaces seeds
 * three check-ins on a latitude no other test uses and makes the shoe shop the current place, so
 * the nearby list is centred there with all three rows. openFilter then checks that the filter
 * button started the filter screen and opens it. Because the place tab's screen sits inside the
 * tab host, the filter's result is handed back with returnResult. The fields carry state between
 * these helpers and the tests, so openNearbyOfThreePlaces must run first.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.draveno.R;
import com.draveno.activity.place.HomePlaceActivity;
import com.draveno.activity.place.NearbyPlaceFilterActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.PlaceTO;
import com.draveno.widget.FullHeightListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The nearby filter changes the category and radius of the place tab's nearby list. */
public class NearbyPlaceFilterTest extends PlaceTestCase
{
  private HomeTabActivity mHome;
  private HomePlaceActivity mPlaces;
  private ListView mList;
  private String mName;

  /**
   * Shared state that openNearbyOfThreePlaces sets and the tests then read.
   */
  private void openNearbyOfThreePlaces() throws Exception
  {
    mName = uniqueName("nfa");
    signUp(mName);
    mHome = logIn(mName);
    double lat = freshLatitude();
    // Two places are category 1 and one is category 2; the food filter test expects only a
    // category 1 place to remain.
    checkinAt("Noodle House " + mName, lat, 30.0, (byte) 1);
    // 0.03 degrees of latitude is about 3.3 km north of Noodle House, so it lies outside a 1 km
    // radius.
    checkinAt("Far Noodles " + mName, lat + 0.03, 30.0, (byte) 1);
    // 0.001 degrees is about 110 m, which puts the shop close to Noodle House.
    PlaceTO current = checkinAt("Shoe Shop " + mName, lat + 0.001, 30.0, (byte) 2);
    PlaceTO.savePlaceToPreference(current);
    // Tab 3 is the place tab; its current activity is the nearby list screen.
    mHome.getTabHost().setCurrentTab(3);
    mPlaces = (HomePlaceActivity) mHome.getCurrentActivity();
    mList = mPlaces.findViewById(R.id.List_Place_Home_ListView);
    waitUntil(() -> rows(mList).getCount() == 3);
  }

  private Activity openFilter()
  {
    mPlaces.findViewById(R.id.List_Place_Home_Filter_Button).performClick();
    // peek leaves the recorded start in place, so openNext can still take it afterwards.
    Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    assertEquals(NearbyPlaceFilterActivity.class.getName(), request.getComponent().getClassName());
    return openNext();
  }

  @Test
  public void foodWithinOneKilometreListsOnlyTheNearFoodPlace() throws Exception
  {
    openNearbyOfThreePlaces();
    Activity filter = openFilter();

    // Rows: All, Street, Food, ...; each row is followed by a divider.
    ((FullHeightListView) filter.findViewById(R.id.Place_Nearby_Filter_Place_Category_ListView)).getChildAt(2 * 2).performClick();
    // Radius entries: unknown, exact, block, neighbor (1 km), ...
    ((Spinner) filter.findViewById(R.id.Place_Nearby_Filter_Nearby_Radius_Spinner)).setSelection(3);
    // Lets the spinner's selection be handled before Done reads it.
    idle();
    filter.findViewById(R.id.Place_Nearby_Filter_Done_Button).performClick();
    assertTrue(filter.isFinishing());
    // The filter's result reaches the place screen only through this helper.
    returnResult(mPlaces, filter);

    // Around the shop, Far Noodles at about 3.2 km falls outside 1 km and the shop itself is not
    // category 1, which leaves Noodle House as the single row.
    waitUntil(() -> rows(mList).getCount() == 1);
    assertEquals("Noodle House " + mName, rowText(mList, 0, R.id.Adapter_Place_Name_TextView));
  }

  @Test
  public void cancelLeavesTheListAsItWas() throws Exception
  {
    openNearbyOfThreePlaces();
    Activity filter = openFilter();
    ((FullHeightListView) filter.findViewById(R.id.Place_Nearby_Filter_Place_Category_ListView)).getChildAt(2 * 2).performClick();
    // The left button closes the filter without applying the category just clicked.
    filter.findViewById(R.id.Place_Nearby_Filter_Nearby_Place_Left_Button).performClick();
    assertTrue(filter.isFinishing());
    returnResult(mPlaces, filter);

    // No wait is needed here, because returnResult has already idled and the list should not
    // change.
    assertEquals(3, rows(mList).getCount());
  }
}
