/*
 * Checks five of the older one-list screens against data built on the test server. Liz checks in
 * at two places, follows both and favorites twenty-two of her posts, and a second user follows the
 * first place. Each screen is opened from the home tab with its static show call. Its rows are
 * read through placeNames or a direct loop once waitForRows sees enough of them.
 */
package com.draveno.legacy;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.place.CheckinPlacesActivity;
import com.draveno.activity.place.FavoritingPlaceActivity;
import com.draveno.activity.place.NearbyPlaceActivity;
import com.draveno.activity.place.PlaceFavoriteUserActivity;
import com.draveno.activity.stream.UserFavoriteStreamActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.PlaceCTO;
import com.draveno.cto.FavoriteStatusCTO;
import com.draveno.cto.UserCTO;
import com.draveno.cto.UserFollowPlaceNotificationMethodCTO;
import com.draveno.to.FollowingPlaceTO;
import com.draveno.to.NotificationMethodTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.UserActivityTOA;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The older single-list screens: check-in places, favorite places, nearby places, a place's fans, favorite posts. */
public class SingleListsTest extends LegacyTestCase
{
  @Test
  public void eachOldListShowsItsItems() throws Exception
  {
    String me = uniqueName("liz");
    UserTO liz = signUp(me);
    UserTO fan = signUp(uniqueName("fan"));
    String bakery = uniqueName("Bakery");
    String museum = uniqueName("Museum");
    actAs(me);
    // The places lie a few ten-thousandths of a degree apart. The nearby search below uses a point
    // between them (100.5005 between 100.5001 and 100.5009, -33.3002 between -33.3001 and
    // -33.3004), so both are returned.
    PlaceTO first = checkIn(bakery, 100.5001, -33.3001);
    PlaceTO second = checkIn(museum, 100.5009, -33.3004);
    favorite(first);
    favorite(second);
    // With the two favorites made after them, these twenty give twenty-two. That is more than the
    // first page holds, so load more has an older page to fetch.
    for (int i = 1; i <= 20; i++) {
      UserActivityTOA.createFavoriteStatusActivity(postStatus("kept " + i), null, 0, null);
    }
    long one = postStatus("worth keeping");
    long two = postStatus("also worth keeping");
    UserActivityTOA.createFavoriteStatusActivity(one, null, 0, null);
    UserActivityTOA.createFavoriteStatusActivity(two, null, 0, null);
    actAs(fan.getUserName());
    // The fan follows only the first place, so that place's fan list holds exactly liz and the
    // fan.
    favorite(first);

    HomeTabActivity home = logIn(me);
    CheckinPlacesActivity.show(home, liz.getUid());
    assertEquals(set(bakery, museum), placeNames(openNext(), R.id.List_Place_Checkin_Places_ListView, 2));
    FavoritingPlaceActivity.show(home, liz.getUid());
    // The favorite-places screen reuses the check-in screen's list id.
    assertEquals(set(bakery, museum), placeNames(openNext(), R.id.List_Place_Checkin_Places_ListView, 2));
    NearbyPlaceActivity.show(home, 100.5005, -33.3002);
    Set<String> nearby = placeNames(openNext(), R.id.List_Place_Nearby_Place_ListView, 2);
    assertEquals(set(bakery, museum), nearby);

    PlaceFavoriteUserActivity.show(home, first.getPuid());
    ListView fans = openNext().findViewById(R.id.List_Place_Follower_ListView);
    waitForRows(fans, 2);
    Set<String> names = new HashSet<>();
    for (int i = 0; i < 2; i++) {
      names.add(((UserCTO) fans.getItemAtPosition(i)).getUserTO().getUserName());
    }
    assertEquals(set(me, fan.getUserName()), names);

    UserFavoriteStreamActivity.show(home, liz.getUid());
    ListView favorites = openNext().findViewById(R.id.List_User_Favorite_Stream_Stream_ListView);
    waitForRows(favorites, 2);
    // The newest favorite comes first, so the later "also worth keeping" heads the list.
    assertEquals("also worth keeping", ((FavoriteStatusCTO) favorites.getItemAtPosition(0)).getStreamCTO().getText());
    assertEquals("worth keeping", ((FavoriteStatusCTO) favorites.getItemAtPosition(1)).getStreamCTO().getText());
    // "load more" adds the older page: the two first kept posts, the oldest last.
    footer(favorites).performClick();
    waitForRows(favorites, 22);
    assertEquals("kept 1", ((FavoriteStatusCTO) favorites.getItemAtPosition(21)).getStreamCTO().getText());
  }

  /**
   * Follows the place as the current actAs user. The record carries the place id and the platform
   * string, with zeros elsewhere and empty notification methods.
   */
  static void favorite(PlaceTO place) throws Exception
  {
    PlaceTOA.createPlaceFollowship(new UserFollowPlaceNotificationMethodCTO(
        new FollowingPlaceTO(place.getPuid(), 0, (byte) 0, 0, null, (byte) 0, 0, "android"),
        new NotificationMethodTO(), new NotificationMethodTO(), new NotificationMethodTO()));
  }

  /**
   * Builds an order-free set for comparison; duplicate names collapse into one.
   */
  static Set<String> set(String... names)
  {
    return new HashSet<>(java.util.Arrays.asList(names));
  }

  /** The place names of the first rows of a place list, once that many have loaded. */
  static Set<String> placeNames(Activity screen, int listId, int count)
  {
    ListView list = screen.findViewById(listId);
    // Footer views sit after the data rows in the list's adapter and hold no PlaceCTO. Subtracting
    // them keeps the cast below from failing.
    waitForRows(list, count);
    Set<String> names = new HashSet<>();
    for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
      names.add(((PlaceCTO) list.getItemAtPosition(i)).getPlaceTO().getPlaceName());
    }
    return names;
  }
}
