/*
 * Three users check in at one museum, which the first of them creates, and the place page's
 * visitor and favoriter lists are then read back. asUser runs a seeding lambda as the named user,
 * and the one-slot array lets later lambdas and steps reuse the place it creates. The last user
 * checks in and favorites while logged in, so he is the latest entry in both lists.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.place.PlaceCheckinUserFavoriterActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.PlaceTO;
import com.draveno.widget.SegmentedControlView;

import org.junit.Test;

/** Who checked in at a place, and who saved it as a favorite. */
public class CheckinUserFavoriterTest extends PlaceTestCase
{
  @Test
  public void placeListsItsVisitorsAndItsFavoriters() throws Exception
  {
    String first = uniqueName("cua");
    String second = uniqueName("cub");
    String name = uniqueName("cuc");
    double lat = freshLatitude();
    // The place is kept in a one-element array, because a lambda can't assign a local variable.
    PlaceTO[] museum = new PlaceTO[1];
    asUser(first, () -> museum[0] = checkinAt("Museum " + first, lat, 80.0));
    asUser(second, () -> {
      checkinAt(museum[0]);
      favoriteThrough(museum[0], "Best museum");
    });
    // The third user signs up only after the others have seeded their visits.
    signUp(name);
    HomeTabActivity home = logIn(name);
    checkinAt(museum[0]);
    favoriteThrough(museum[0], "Rainy days");

    PlaceShowActivity page = openCheckedInPlace(home, 1, 0);
    // Row 3 of the place's activity list opens the visitor and favoriter screen.
    tapRow(page, R.id.Place_Show_Place_Activity_ListView, 3);
    Activity people = openNext();
    assertTrue(people instanceof PlaceCheckinUserFavoriterActivity);
    ListView list = people.findViewById(R.id.List_Place_Checkin_Favorite_User_Stream_ListView);
    // the latest visitor first
    waitUntil(() -> rows(list).getCount() == 3);
    assertEquals(name, rowText(list, 0, R.id.Adapter_User_Name_TextView));
    // There are three visitors, latest first: name, then second, then first.
    assertEquals(first, rowText(list, 2, R.id.Adapter_User_Name_TextView));

    ((SegmentedControlView) people.findViewById(R.id.List_Place_Checkin_Favorite_User_SegmentedControlView)).getChildAt(1).performClick();
    // Segment 1 lists the favoriters; first never favorited the museum, so only name and second
    // appear, latest first.
    waitUntil(() -> rows(list).getCount() == 2);
    assertEquals(name, rowText(list, 0, R.id.Adapter_User_Name_TextView));
    assertEquals(second, rowText(list, 1, R.id.Adapter_User_Name_TextView));
  }
}
