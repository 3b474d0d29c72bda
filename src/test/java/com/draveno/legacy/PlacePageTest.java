/*
 * Drives the older place screen against the test server. Two users check in at one place, then a
 * third logs in and opens it. The test checks the name and check-in count, simulates a map tap,
 * and follows the nearby button into a tab screen whose stream and people tabs each need two rows.
 * Setup runs through the base class helpers, and each launched screen is taken with openNext, so
 * the calls must keep this order.
 */
package com.draveno.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.place.PlaceNearbyUsersActivity;
import com.draveno.activity.place.PlaceStreamActivity;
import com.draveno.activity.place.V1_PlaceShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.tab.PlaceNearbyStreamUserTabActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserCTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The older place page and its stream and people tabs. */
public class PlacePageTest extends LegacyTestCase
{
  @Test
  public void theOldPlacePageShowsThePlaceItsPostsAndItsPeople() throws Exception
  {
    UserTO ann = signUp(uniqueName("ann"));
    UserTO bob = signUp(uniqueName("bob"));
    String viewer = uniqueName("val");
    signUp(viewer);
    String placeName = uniqueName("Cafe");
    // actAs switches whose session the following server calls use. Ann and bob therefore each own
    // one check-in at the same name and coordinates, which is why the count below is 2.
    actAs(ann.getUserName());
    PlaceTO place = checkIn(placeName, 13.4050, 52.5200);
    actAs(bob.getUserName());
    checkIn(placeName, 13.4050, 52.5200);

    HomeTabActivity home = logIn(viewer);
    V1_PlaceShowActivity.show(home, place.getPuid());
    Activity page = openNext();
    TextView name = page.findViewById(R.string.place_show_Place_Name_TextView);
    // The page fills its name in asynchronously, so waiting on it lets the statistics load before
    // the count is read.
    waitUntil(() -> placeName.equals(name.getText().toString()));
    assertEquals("2", UserProfileTest.text(page, R.string.place_show_Statistics_Checkin_No_TextView));

    // A tap on the small map, down, a little move and up, opens the full map once.
    View map = page.findViewById(R.string.place_show_Map_View_MapVIew);
    long now = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 6, 6, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 6, 6, 0));
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    // Only one launch is expected. The null check below catches a second start from the down or
    // move event.
    assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
    assertNull(app.getNextStartedActivity());

    page.findViewById(R.string.place_show_View_Nearby_Place_Stream_Button).performClick();
    PlaceNearbyStreamUserTabActivity tabs = (PlaceNearbyStreamUserTabActivity) openNext();
    ListView stream = ((PlaceStreamActivity) tabs.getCurrentActivity()).findViewById(R.id.List_Place_Nearby_Stream_Stream_ListView);
    waitForRows(stream, 2);
    // Bob checked in after ann, and his post is expected at the top of the stream.
    assertEquals(bob.getUid(), ((StreamCTO) stream.getItemAtPosition(0)).getUserTO().getUid());

    tabs.getTabHost().setCurrentTab(PlaceNearbyStreamUserTabActivity.TAB_INDEX_PLACE_NEARBY_CHECKIN_USERS);
    ListView people = ((PlaceNearbyUsersActivity) tabs.getCurrentActivity()).findViewById(R.id.List_Place_Nearby_User_ListView);
    waitForRows(people, 2);
    Set<String> names = new HashSet<>();
    // The people tab's order is not asserted, so names are compared as a set.
    for (int i = 0; i < 2; i++) {
      names.add(((UserCTO) people.getItemAtPosition(i)).getUserTO().getUserName());
    }
    assertEquals(UserProfileTest.names(ann, bob), names);
  }
}
