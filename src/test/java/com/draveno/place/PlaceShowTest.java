/*
 * Tests that a place page shows the place's name, its address, its pin, its mayor, its stream and
 * its action rows. Two check-ins and two posts are seeded at one place. The page is then opened
 * from the place tab, and the test waits for both the stream and the mayor list to fill. The list
 * child counts include the dividers, so n rows appear as 2n - 1 children. The static text helper
 * is also used by other tests in this package.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.PlaceTO;
import com.draveno.widget.FullHeightListView;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Test;

/** A place page shows the place, its pin, its mayor, the posts there and the action rows. */
public class PlaceShowTest extends PlaceTestCase
{
  @Test
  public void placePageShowsNameAddressPinMayorPostsAndRows() throws Exception
  {
    String name = uniqueName("psa");
    signUp(name);
    HomeTabActivity home = logIn(name);
    double lat = freshLatitude();
    PlaceTO place = checkinAt("Green Park " + name, lat, 40.0);
    // A second check-in with the same name and point; the test expects it to land on the same
    // place, since one row opens below and four stream items appear.
    checkinAt("Green Park " + name, lat, 40.0);
    postAt(place, "Lovely lawn");
    postAt(place, "Picnic at noon");

    PlaceShowActivity show = openCheckedInPlace(home, 1, 0);

    FullHeightListView posts = show.findViewById(R.id.Place_Show_Place_Stream_ListView);
    ListView mayors = show.findViewById(R.id.Place_Show_Mayor_ListView);
    // The stream and the mayor list load separately, so the test waits for both.
    waitUntil(() -> posts.getListAdapter().getCount() == 4 && mayors.getAdapter().getCount() == 1);
    assertEquals("Green Park " + name, text(show, R.id.Place_Show_Place_Name_TextView));
    assertEquals("Green Park " + name + " Street", text(show, R.id.Place_Show_Place_Address_TextView));
    // The user with both check-ins is the only mayor.
    assertEquals(name, rowText(mayors, 0, R.id.Adapter_Mayor_Name_TextView));
    assertEquals(android.view.View.VISIBLE, show.findViewById(R.id.Place_Show_Mayor_LinearLayout).getVisibility());
    // the two posts and the two check-ins at the place, each row drawn
    assertEquals(4 * 2 - 1, posts.getChildCount());

    MapView map = show.findViewById(R.id.Place_Show_Map_MapView);
    // The first overlay is the place's pin.
    ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(0);
    // the pin is put again once the place is fetched (populateMap runs for the passed and the fetched place)
    assertTrue(pins.size() >= 1);
    // The pin's centre is in millionths of a degree; the tolerance of 1 absorbs rounding, for
    // example -69.5 gives -69500000.
    assertEquals((int) Math.round(lat * 1e6), pins.getCenter().getLatitudeE6(), 1);
    // Five activity rows give 9 children, and three interaction rows give 5.
    assertEquals(5 * 2 - 1, ((FullHeightListView) show.findViewById(R.id.Place_Show_Place_Activity_ListView)).getChildCount());
    assertEquals(3 * 2 - 1, ((FullHeightListView) show.findViewById(R.id.Place_Show_Interaction_ListView)).getChildCount());
  }

  /**
   * Package-private static, so other place tests can read a TextView by id.
   */
  static String text(android.app.Activity activity, int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
