/*
 * Favorites two checked-in places under custom names and checks the place tab's favorites segment.
 * The private favorite helper drives the place page's action row, the favorite screen and its
 * returned result. It then polls the server's followed place list until it reaches the expected
 * count, so the next step sees the favorite stored.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.place.FavoritePlaceActivity;
import com.draveno.activity.place.HomePlaceActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.toa.PlaceTOA;
import com.draveno.widget.SegmentedControlView;

import org.junit.Test;

/** Save places as favorites under my own names; they then list under the place tab's favorites. */
public class FavoritePlaceTest extends PlaceTestCase
{
  @Test
  public void favoritedPlacesListUnderFavoritesWithMyNames() throws Exception
  {
    String name = uniqueName("fpa");
    signUp(name);
    HomeTabActivity home = logIn(name);
    double lat = freshLatitude();
    // The second place lies 0.01 degrees north, a separate place in the same fresh area.
    checkinAt("Tower One " + name, lat, 60.0);
    checkinAt("Sports Hall " + name, lat + 0.01, 60.0);

    PlaceShowActivity office = openCheckedInPlace(home, 2, 1);
    favorite(office, "My office " + name, 1);
    HomePlaceActivity places = (HomePlaceActivity) home.getCurrentActivity();
    ListView list = places.findViewById(R.id.List_Place_Home_ListView);
    // The tap passes no row view, only position and id 0, and opens the other place.
    list.performItemClick(null, 0, 0);
    PlaceShowActivity gym = (PlaceShowActivity) openNext();
    favorite(gym, "Gym " + name, 2);

    ((SegmentedControlView) places.findViewById(R.id.List_Place_Home_SegmentedControlView)).getChildAt(2).performClick();
    waitUntil(() -> rows(list).getCount() == 2);
    // Favorites come latest first: Gym, then My office.
    assertEquals("Gym " + name, rowText(list, 0, R.id.Adapter_Place_Name_TextView));
    assertEquals("My office " + name, rowText(list, 1, R.id.Adapter_Place_Name_TextView));
  }

  /** Action row 1 of the place page, the name typed on the favorite screen, Done. */
  private static void favorite(PlaceShowActivity page, String favoriteName, int favorites)
  {
    tapRow(page, R.id.Place_Show_Interaction_ListView, 1);
    Activity favorite = openNext();
    assertTrue(favorite instanceof FavoritePlaceActivity);
    EditText text = favorite.findViewById(R.id.Place_Favorite_Create_Favorite_Place_Name_EditText);
    // the field starts with the place's own name
    assertEquals(((android.widget.TextView) page.findViewById(R.id.Place_Show_Place_Name_TextView)).getText().toString(), text.getText().toString());
    text.setText(favoriteName);
    favorite.findViewById(R.id.Place_Favorite_Create_Done_Button).performClick();
    // returnResult hands the favorite screen's result to the place page.
    returnResult(page, favorite);
    waitUntil(() -> {
      try {
        // Polls the followed place list until its size equals favorites: 1 after the office and 2
        // after the gym.
        return PlaceTOA.getLatestFollowingPlaceList(0, null, (byte) 0, 0, 20, 0).size() == favorites;
      } catch (Exception e) {
        // A checked exception can't leave the lambda, so it is wrapped to fail the test.
        throw new AssertionError(e);
      }
    });
  }
}
