/*
 * Tests the screen around a place, reached from the first activity row of a place page. A friend
 * is seeded first through asUser: they check in at a kiosk about 110 m from the test user's
 * square. After that, the test user logs in, checks in at the square and posts twice there. The
 * screen's segments are then checked in order: the stream shows all four items, the users segment
 * lists both people and opens a profile, and the places segment lists both places and opens the
 * kiosk's page with its puid.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.place.PlaceNearbyStreamUserActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.to.PlaceTO;
import com.draveno.widget.SegmentedControlView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Around a place: the posts, the users checked in and the places nearby. */
public class NearbyStreamUserTest extends PlaceTestCase
{
  @Test
  public void aroundAPlaceListsPostsUsersAndPlaces() throws Exception
  {
    String friend = uniqueName("nsb");
    String name = uniqueName("nsa");
    double lat = freshLatitude();
    // A one-element array lets the lambda below store the friend's place.
    PlaceTO[] kiosk = new PlaceTO[1];
    // The seed has to run before the test user logs in, because asUser leaves the friend's
    // credentials in place.
    asUser(friend, () -> kiosk[0] = checkinAt("Kiosk " + friend, lat + 0.001, 70.0));
    signUp(name);
    HomeTabActivity home = logIn(name);
    PlaceTO square = checkinAt("Square " + name, lat, 70.0);
    postAt(square, "Market day");
    postAt(square, "Music tonight");

    // The user has one checked-in place, so the place list is expected to hold exactly one row,
    // and row 0 is opened.
    PlaceShowActivity page = openCheckedInPlace(home, 1, 0);
    tapRow(page, R.id.Place_Show_Place_Activity_ListView, 0);
    Activity around = openNext();
    assertTrue(around instanceof PlaceNearbyStreamUserActivity);
    ListView list = around.findViewById(R.id.List_Place_Nearby_Stream_User_Stream_ListView);
    // my two posts, my check-in and the friend's check-in 110 m away
    waitUntil(() -> rows(list).getCount() == 4);

    SegmentedControlView sources = around.findViewById(R.id.List_Place_Nearby_Stream_User_SegmentedControlView);
    // Segment 1 is the users segment; it lists both users checked in nearby.
    sources.getChildAt(1).performClick();
    waitUntil(() -> rows(list).getCount() == 2);
    Set<String> users = new HashSet<>();
    for (int i = 0; i < 2; i++) {
      users.add(rowText(list, i, R.id.Adapter_User_Name_TextView));
    }
    assertEquals(new HashSet<>(java.util.Arrays.asList(name, friend)), users);
    // The row order is not fixed, so the friend's row is found by its name.
    int friendRow = rowText(list, 0, R.id.Adapter_User_Name_TextView).equals(friend) ? 0 : 1;
    list.performItemClick(null, friendRow, friendRow);
    // get consumes the recorded start, so the next read sees only the later start.
    Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(UserShowActivity.class.getName(), profile.getComponent().getClassName());

    // Segment 2 lists the nearby places, which are the square and the kiosk.
    sources.getChildAt(2).performClick();
    waitUntil(() -> rows(list).getCount() == 2);
    int kioskRow = rowText(list, 0, R.id.Adapter_Place_Name_TextView).startsWith("Kiosk") ? 0 : 1;
    list.performItemClick(null, kioskRow, kioskRow);
    Intent place = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PlaceShowActivity.class.getName(), place.getComponent().getClassName());
    // The place page is opened for the kiosk, identified by its puid in the "Puid" extra.
    assertEquals(kiosk[0].getPuid(), place.getStringExtra("Puid"));
  }
}
