/*
 * Tests three rules the place screens rely on. First, the radius buttons of the nearby list show
 * only the places within each radius of the current place. Second, the check-ins list shows 20
 * rows, and its footer loads the remaining ones once and then hides. Third, the add-place screen
 * uses the GPS fix instead of the geocoded address point only when the fix is within 1 km. Each
 * test signs up its own user, and the first two place their check-ins on a fresh latitude.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.place.HomePlaceActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.PlaceTO;
import com.draveno.widget.SegmentedControlView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the place jobs rest on: the radius buttons, paging of the place lists, and the GPS fix that wins over a geocoded point. */
public class PlaceRulesTest extends PlaceTestCase
{
  @Test
  public void radiusButtonsNarrowAndWidenTheNearbyList() throws Exception
  {
    String name = uniqueName("pra");
    signUp(name);
    HomeTabActivity home = logIn(name);
    double lat = freshLatitude();
    // Distances north of Here are about 150 m, 800 m and 3 km, because a degree of latitude is
    // about 111 km.
    PlaceTO here = checkinAt("Here " + name, lat, 100.0);
    checkinAt("Close " + name, lat + 0.00135, 100.0);
    checkinAt("Near " + name, lat + 0.0072, 100.0);
    checkinAt("Town " + name, lat + 0.027, 100.0);
    PlaceTO.savePlaceToPreference(here);

    home.getTabHost().setCurrentTab(3);
    HomePlaceActivity places = (HomePlaceActivity) home.getCurrentActivity();
    ListView list = places.findViewById(R.id.List_Place_Home_ListView);
    SegmentedControlView radius = places.findViewById(R.id.List_Place_Home_Category_SegmentedControlView);
    // city (10 km) is the first radius
    waitUntil(() -> rows(list).getCount() == 4);
    // 0 m, 200 m, 1 km
    radius.getChildAt(0).performClick();
    // At 0 m only Here remains; 200 m adds Close, 1 km adds Near, and the widest radius brings
    // back Town.
    waitUntil(() -> rows(list).getCount() == 1);
    radius.getChildAt(1).performClick();
    waitUntil(() -> rows(list).getCount() == 2);
    radius.getChildAt(2).performClick();
    waitUntil(() -> rows(list).getCount() == 3);
    radius.getChildAt(3).performClick();
    waitUntil(() -> rows(list).getCount() == 4);
  }

  @Test
  public void loadMoreAppendsTheOlderCheckinsOnceAndThenHidesItself() throws Exception
  {
    String name = uniqueName("prb");
    signUp(name);
    HomeTabActivity home = logIn(name);
    double lat = freshLatitude();
    // 25 check-ins are created oldest first, so Stop 24 is the latest.
    for (int i = 0; i < 25; i++) {
      checkinAt("Stop " + i + " " + name, lat + i * 0.001, 110.0);
    }

    home.getTabHost().setCurrentTab(3);
    HomePlaceActivity places = (HomePlaceActivity) home.getCurrentActivity();
    ((SegmentedControlView) places.findViewById(R.id.List_Place_Home_SegmentedControlView)).getChildAt(1).performClick();
    ListView list = places.findViewById(R.id.List_Place_Home_ListView);
    // The first page holds 20 rows, with the latest first.
    waitUntil(() -> rows(list).getCount() == 20);
    assertEquals("Stop 24 " + name, rowText(list, 0, R.id.Adapter_Place_Name_TextView));
    // The last adapter position is the load-more footer, not a place row.
    View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    assertEquals(View.VISIBLE, footer.getVisibility());

    footer.performClick();
    // The footer loads the five older check-ins, so row 24 becomes Stop 0.
    waitUntil(() -> rows(list).getCount() == 25);
    assertEquals("Stop 0 " + name, rowText(list, 24, R.id.Adapter_Place_Name_TextView));
    // With nothing left to load, the footer hides itself.
    assertEquals(View.GONE, footer.getVisibility());
  }

  @Test
  public void aGeocodedPlaceTakesMyGpsFixOnlyWhenItIsWithinOneKilometre() throws Exception
  {
    String name = uniqueName("prc");
    signUp(name);
    HomeTabActivity home = logIn(name);

    // Main St, Springfield is at 39.8017, -89.6437; a fix 450 m away
    PlaceTO.saveGPSCoordinate(-89.6400, 39.8050);
    // saveGPSCoordinate takes the longitude first. A fix about 450 m away is close enough, so the
    // place takes the fix's latitude.
    assertEquals(39.8050, addPlace(home, "Corner Shop " + name).getLatitude(), 0.0001);
    // a fix 5 km away
    PlaceTO.saveGPSCoordinate(-89.6437, 39.8467);
    // This fix is 0.045 degrees north, about 5 km away, so the geocoded latitude 39.8017 is kept.
    assertEquals(39.8017, addPlace(home, "Bike Shop " + name).getLatitude(), 0.0001);
  }

  /** Adds the place at 100 Main St, Springfield on the add-place screen; returns the place the create screen gets. */
  private static PlaceTO addPlace(HomeTabActivity home, String placeName)
  {
    // The fifth home interaction row opens the add-place screen.
    tapRow(home.getCurrentActivity(), R.id.User_Home_Interaction_ListView, 4);
    Activity add = openNext();
    ((EditText) add.findViewById(R.id.Place_Add_Place_Place_Name_EditText)).setText(placeName);
    ((EditText) add.findViewById(R.id.Place_Add_Place_Street_EditText)).setText("100 Main St");
    ((EditText) add.findViewById(R.id.Place_Add_Place_City_EditText)).setText("Springfield");
    add.findViewById(R.id.Place_Add_Place_Add_Button).performClick();
    // Geocoding finishes asynchronously, and the create screen starts only after it does.
    waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    Intent create = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(5, create.getIntExtra("DataSourceTypeId", 0));
    // The place that the create screen receives carries the latitude the rule chose.
    return create.getParcelableExtra("PlaceTO");
  }
}
