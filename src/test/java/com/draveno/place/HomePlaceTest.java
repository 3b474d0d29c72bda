/*
 * Seeds two check-ins near a fresh latitude, saves the second as the current place and opens the
 * place tab (tab 3) to read its nearby, check-in and mayorship segments; a row tap must then start
 * the place page for the right puid. The second test checks the favorites segment's empty message.
 * The names helpers turn both the expected names and the list's rows into sets, so the nearby
 * check ignores row order.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.place.HomePlaceActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.PlaceTO;
import com.draveno.widget.SegmentedControlView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The place tab lists nearby places, my check-ins, favorites and mayorships. */
public class HomePlaceTest extends PlaceTestCase
{
  @Test
  public void placeTabListsNearbyPlacesAndMyCheckinsAndOpensAPlace() throws Exception
  {
    String name = uniqueName("pia");
    signUp(name);
    HomeTabActivity home = logIn(name);
    double lat = freshLatitude();
    checkinAt("Blue Cafe " + name, lat, 20.0);
    PlaceTO current = checkinAt("Red Bar " + name, lat + 0.001, 20.0);
    // The later check-in is saved as the current place before the tab opens.
    PlaceTO.savePlaceToPreference(current);

    home.getTabHost().setCurrentTab(3);
    HomePlaceActivity places = (HomePlaceActivity) home.getCurrentActivity();
    ListView list = places.findViewById(R.id.List_Place_Home_ListView);
    // The two places are 0.001 degrees of latitude apart, about 111 m, so both count as nearby.
    waitUntil(() -> rows(list).getCount() == 2);
    assertEquals(names("Blue Cafe " + name, "Red Bar " + name), names(list));

    ((SegmentedControlView) places.findViewById(R.id.List_Place_Home_SegmentedControlView)).getChildAt(1).performClick();
    // Segment 1 is my check-ins; the "@" in row 0's meta text tells its rows apart from the nearby
    // rows that are still shown.
    waitUntil(() -> rows(list).getCount() == 2 && rowText(list, 0, R.id.Adapter_Place_Meta_Text_TextView).contains("@"));
    // Latest check-in first, so Red Bar.
    assertEquals("Red Bar " + name, rowText(list, 0, R.id.Adapter_Place_Name_TextView));
    // I am the mayor of both places.
    ((SegmentedControlView) places.findViewById(R.id.List_Place_Home_SegmentedControlView)).getChildAt(3).performClick();
    // Two mayorships make two rows; only the count is checked.
    waitUntil(() -> rows(list).getCount() == 2);

    ((SegmentedControlView) places.findViewById(R.id.List_Place_Home_SegmentedControlView)).getChildAt(1).performClick();
    // The tap on row 0 must start the page for Red Bar, carrying its puid in the Puid extra.
    list.performItemClick(list.getChildAt(0), 0, 0);
    Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PlaceShowActivity.class.getName(), show.getComponent().getClassName());
    assertEquals(current.getPuid(), show.getStringExtra("Puid"));
  }

  @Test
  public void noFavoritePlacesShowsItsMessage() throws Exception
  {
    String name = uniqueName("pib");
    signUp(name);
    HomeTabActivity home = logIn(name);

    home.getTabHost().setCurrentTab(3);
    HomePlaceActivity places = (HomePlaceActivity) home.getCurrentActivity();
    ((SegmentedControlView) places.findViewById(R.id.List_Place_Home_SegmentedControlView)).getChildAt(2).performClick();
    ListView list = places.findViewById(R.id.List_Place_Home_ListView);
    String none = places.getString(R.string.HomePlaceAcitivty_no_favorite_place);
    // The footer text is compared on each poll until the message has loaded.
    waitUntil(() -> footerText(list).equals(none));
    assertEquals(0, rows(list).getCount());
  }


  /**
   * Duplicate names collapse and order is dropped.
   */
  static Set<String> names(String... names)
  {
    return new HashSet<>(java.util.Arrays.asList(names));
  }

  /**
   * Collects the names of the rows currently in the adapter, in no order.
   */
  static Set<String> names(ListView list)
  {
    Set<String> out = new HashSet<>();
    for (int i = 0; i < rows(list).getCount(); i++) {
      out.add(rowText(list, i, R.id.Adapter_Place_Name_TextView));
    }
    return out;
  }
}
