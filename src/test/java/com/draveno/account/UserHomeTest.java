/*
 * Covers the me tab. After a seeded check-in at Tokyo, it shows the user's name, a place line and
 * a single map pin, and each row of its action list starts its own screen. Started screens are
 * only read off the queue with nextStarted and never opened, so the me tab stays current for the
 * next row. The second test disables every location provider and expects the locate-me row to show
 * a dialog instead of starting a screen.
 */
package com.draveno.account;

import static com.draveno.account.Screens.checkInAt;
import static com.draveno.account.Screens.nextStarted;
import static com.draveno.account.Screens.row;
import static com.draveno.account.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.activity.account.UpdateUserProfileActivity;
import com.draveno.activity.album.UserAlbumListActivity;
import com.draveno.activity.map.MapSearchPlaceActivity;
import com.draveno.activity.place.PlaceAddPlaceActivity;
import com.draveno.activity.place.PlaceNearbyStreamUserActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.place.PlaceSwitchCityActivity;
import com.draveno.activity.status.UserStatusCategoryActivity;
import com.draveno.activity.user.UserHomeActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.map.PinItemizedOverlay;
import com.draveno.widget.FullHeightListView;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The home dashboard ("me" tab). */
public class UserHomeTest extends AppTestCase
{
  @Test
  public void theMeTabShowsTheUserAndTheLastCheckinAndItsRowsOpenTheirScreens() throws Exception
  {
    String name = uniqueName("fay");
    signUp(name);
    checkInAt(name, "Tokyo");

    UserHomeActivity me = (UserHomeActivity) logIn(name).getCurrentActivity();
    // The profile loads from the server, so the name is polled before the place line and map are
    // read.
    waitUntil(() -> name.equals(text(me, R.id.User_Home_User_Name_TextView)));
    assertTrue(text(me, R.id.User_Home_Meta_Text_TextView).startsWith("@ Tokyo"));
    MapView map = (MapView) me.findViewById(R.id.User_Home_Map_MapView);
    assertEquals(1, map.getOverlays().size());
    // The pin's latitude is compared in millionths of a degree, with a delta of 1.
    assertEquals(35676200, ((PinItemizedOverlay) map.getOverlays().get(0)).getCenter().getLatitudeE6(), 1);

    FullHeightListView rows = (FullHeightListView) me.findViewById(R.id.User_Home_Interaction_ListView);
    // Each pair is a row label's string id and the screen class that row must start. Rows are
    // found by their text, so their order in the list does not matter.
    Object[][] screens = {
        {R.string.Intent_Post_Status_Action, UserStatusCategoryActivity.class},
        {R.string.Intent_View_Album_Action, UserAlbumListActivity.class},
        {R.string.Intent_View_Nearby_Stream_User_Place, PlaceNearbyStreamUserActivity.class},
        {R.string.Intent_Add_Place, PlaceAddPlaceActivity.class},
        {R.string.Intent_Search_Place_Action, MapSearchPlaceActivity.class},
        {R.string.Intent_Switch_City_Action, PlaceSwitchCityActivity.class},
        {R.string.Intent_View_Place_Action, PlaceShowActivity.class},
        {R.string.Intent_Edit_Profile_Action, UpdateUserProfileActivity.class},
    };
    for (Object[] screen : screens) {
      row(rows, me.getString((Integer) screen[0])).performClick();
      // nextStarted removes the intent from the queue, so each assertion sees only the screen
      // started by this tap.
      assertEquals(((Class<?>) screen[1]).getName(), nextStarted());
    }
    me.findViewById(R.id.User_Home_User_Avatar_ImageView).performClick();
    assertEquals(UserShowActivity.class.getName(), nextStarted());
  }

  @Test
  public void locateMeWithNoLocationProviderSaysSo() throws Exception
  {
    String name = uniqueName("gil");
    signUp(name);
    UserHomeActivity me = (UserHomeActivity) logIn(name).getCurrentActivity();
    LocationManager locations = (LocationManager) me.getSystemService(Context.LOCATION_SERVICE);
    for (String provider : locations.getAllProviders()) {
      // Every provider is disabled, so the app has nothing to locate with.
      shadowOf(locations).setProviderEnabled(provider, false);
    }

    row((FullHeightListView) me.findViewById(R.id.User_Home_Interaction_ListView), me.getString(R.string.Intent_Locate_Me_Action)).performClick();
    idle();

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(me.getString(R.string.LOCATION_PROVIDER_NOT_AVAILABLE), shadowOf(dialog).getMessage().toString());
    // No screen may be started when no provider is available.
    assertEquals(null, nextStarted());
  }
}
