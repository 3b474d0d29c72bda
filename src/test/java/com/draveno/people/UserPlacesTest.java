/*
 * Opens another user's profile from the people tab, taps statistics row 6 and checks the place
 * screen it starts: its check-in, favorite and mayor segments, the place intent that a row tap
 * starts, and the empty message for a user without check-ins. All places are seeded through
 * PeopleTestCase before any screen opens, so each list loads with its final data. Ann only views;
 * the checks concern Bob and Fay.
 */
package com.draveno.people;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.place.CheckinFavoritePlaceActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.to.PlaceTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A user's check-in, favorite and mayor places, from the profile's statistics rows 4 to 6. */
public class UserPlacesTest extends PeopleTestCase
{
  /**
   * Works like userNames, but reads the place adapter's name view, rebuilding each row through
   * getView.
   */
  private static List<String> placeNames(ListView list)
  {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < rows(list).getCount(); i++) {
      View row = rows(list).getView(i, null, list);
      names.add(((TextView) row.findViewById(R.id.Adapter_Place_Name_TextView)).getText().toString());
    }
    return names;
  }

  @Test
  public void theCheckinRowListsTheUsersPlacesAndTheSegmentsHisFavoritesAndMayorships() throws Exception
  {
    String ann = uniqueName("ann"), bob = uniqueName("bob"), cal = uniqueName("cal");
    signUp(ann);
    signUp(bob);
    signUp(cal);
    double lat = freshLatitude();
    // Cal checks in first, so Cafe and Park exist before Bob favorites them; they become Bob's
    // favorites without being his check-ins.
    PlaceTO cafe = checkin(cal, "Cafe " + bob, lat, 31);
    PlaceTO park = checkin(cal, "Park " + bob, lat, 32);
    checkin(bob, "Gym " + bob, lat, 33);
    PlaceTO pool = checkin(bob, "Pool " + bob, lat, 34);
    favorite(bob, cafe);
    favorite(bob, park);

    UserShowActivity show = openProfile(openPeople(ann), bob);
    // Row 6 of the statistics list opens the check-in places screen.
    tapRow(show, R.id.User_Show_User_Activity_ListView, 6);
    CheckinFavoritePlaceActivity places = (CheckinFavoritePlaceActivity) openNext();
    ListView list = places.findViewById(R.id.List_Place_Checkin_Favorite_ListView);
    waitUntil(() -> rows(list).getCount() == 2);
    // Latest check-in first: Pool, then Gym. Cal's places are absent because Bob never checked in
    // there.
    assertEquals(Arrays.asList("Pool " + bob, "Gym " + bob), placeNames(list));

    select(places, R.id.List_Place_Checkin_Favorite_SegmentedControlView, 1);
    waitUntil(() -> rows(list).getCount() == 2);
    // Segment 1 shows the favorites, latest first: Park was favorited after Cafe.
    assertEquals(Arrays.asList("Park " + bob, "Cafe " + bob), placeNames(list));

    // Segment 2 shows the mayorships: Bob is the only visitor of Gym and Pool, and they come in
    // the same order as his check-ins.
    select(places, R.id.List_Place_Checkin_Favorite_SegmentedControlView, 2);
    waitUntil(() -> rows(list).getCount() == 2);
    assertEquals(Arrays.asList("Pool " + bob, "Gym " + bob), placeNames(list));

    tapRow(list, 0);
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PlaceShowActivity.class.getName(), next.getComponent().getClassName());
    // Row 0 is Pool, so the Puid extra must equal the puid that its check-in returned.
    assertEquals(pool.getPuid(), next.getStringExtra("Puid"));
  }

  @Test
  public void aUserWithoutCheckinsIsShownAsSuch() throws Exception
  {
    String eve = uniqueName("eve"), fay = uniqueName("fay");
    signUp(eve);
    signUp(fay);

    UserShowActivity show = openProfile(openPeople(eve), fay);
    tapRow(show, R.id.User_Show_User_Activity_ListView, 6);
    CheckinFavoritePlaceActivity places = (CheckinFavoritePlaceActivity) openNext();
    ListView list = places.findViewById(R.id.List_Place_Checkin_Favorite_ListView);

    // Fay never checked in, so the first segment's footer shows the no-check-in text and the list
    // stays empty.
    String none = places.getString(R.string.HomePlaceAcitivty_no_checkin_place);
    waitUntil(() -> none.equals(footerText(list)));
    assertEquals(0, rows(list).getCount());
  }
}
