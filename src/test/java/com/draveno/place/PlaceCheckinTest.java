/*
 * Tests checking in at a known place from that place's page. Two check-ins are seeded, and the
 * library is saved as the current place, so that the bakery is not current to begin with. The
 * bakery's page is opened from the check-ins list, and its interaction row leads to the check-in
 * screen. The first check-in there makes the bakery current. A second one at the same place is
 * refused with the duplicate-check-in toast.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.draveno.R;
import com.draveno.activity.place.PlaceCheckinActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.PlaceTO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Check in at a known place from its page; a second check-in there shows its message. */
public class PlaceCheckinTest extends PlaceTestCase
{
  @Test
  public void checkinHereMakesThePlaceCurrentAndASecondOneIsRefused() throws Exception
  {
    String name = uniqueName("pca");
    signUp(name);
    HomeTabActivity home = logIn(name);
    double lat = freshLatitude();
    PlaceTO bakery = checkinAt("Bakery " + name, lat, 50.0);
    // 0.01 degrees is about 1.1 km north; saving the library as current means the later check-in
    // visibly changes the current place.
    PlaceTO.savePlaceToPreference(checkinAt("Library " + name, lat + 0.01, 50.0));

    // rows: the latest check-in first
    PlaceShowActivity show = openCheckedInPlace(home, 2, 1);
    // The third interaction row opens the check-in screen for this place.
    tapRow(show, R.id.Place_Show_Interaction_ListView, 2);
    Activity checkin = openNext();
    assertTrue(checkin instanceof PlaceCheckinActivity);
    assertEquals("Bakery " + name, PlaceShowTest.text(checkin, R.id.Place_Checkin_Place_Name_TextView));

    checkin.findViewById(R.id.Place_Checkin_Place_Checkin_Button).performClick();
    // The current check-in puid changes to the bakery's once the server accepts the check-in.
    waitUntil(() -> bakery.getPuid().equals(PlaceTO.getCurrentCheckinPuid()));

    checkin.findViewById(R.id.Place_Checkin_Place_Checkin_Button).performClick();
    // The refusal shows up as a toast only after the click has been handled, so the test idles
    // before reading it.
    idle();
    assertEquals(checkin.getString(R.string.Place_Checkin_Activity_Error_Duplicate_Checkin_Same_Place), ShadowToast.getTextOfLatestToast());
  }
}
