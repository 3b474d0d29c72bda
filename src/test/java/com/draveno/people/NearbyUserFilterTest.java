/*
 * Drives the people tab's nearby list through the filter screen and checks which users it holds
 * afterwards. openNearby seeds four users around a fresh latitude and opens Ann's people tab on
 * the nearby segment. filter runs the filter screen round trip and feeds its result back to that
 * tab by hand. Each test must call openNearby first, because filter reads mPeople and the
 * assertions read mList.
 */
package com.draveno.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.draveno.R;
import com.draveno.activity.user.NearbyUserFilterActivity;
import com.draveno.activity.user.UserHomePeopleActivity;
import com.draveno.widget.SegmentedControlView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The nearby-user filter changes the people tab's nearby list. */
public class NearbyUserFilterTest extends PeopleTestCase
{
  /**
   * Set by openNearby and shared by filter and the tests; JUnit makes a new instance per test, so
   * these never carry over between tests.
   */
  private UserHomePeopleActivity mPeople;
  private ListView mList;
  private String mAnn, mBob, mCal, mDee;

  /** Ann and Bob at a pier, Cal 330 m and Dee 5.5 km away; Ann's people tab on its nearby list (1 km). */
  private void openNearby() throws Exception
  {
    mAnn = uniqueName("ann");
    mBob = uniqueName("bob");
    mCal = uniqueName("cal");
    mDee = uniqueName("dee");
    for (String name : new String[] {mAnn, mBob, mCal, mDee}) {
      signUp(name);
    }
    double lat = freshLatitude();
    // Check-ins run from Dee to Ann, and the nearby list shows the latest check-in first, which
    // gives the expected order Ann, Bob, Cal; Dee is left out by the default radius.
    checkin(mDee, "Farm " + mAnn, lat + 0.05, 30);
    checkin(mCal, "Kiosk " + mAnn, lat + 0.003, 30);
    checkin(mBob, "Pier " + mAnn, lat, 30);
    checkin(mAnn, "Pier " + mAnn, lat, 30);
    mPeople = openPeople(mAnn);
    mList = mPeople.findViewById(R.id.List_User_Home_People_ListView);
    // Segment 2 is the nearby list; it loads after the click, hence the wait for three rows.
    select(mPeople, R.id.List_User_Home_People_SegmentedControlView, 2);
    waitUntil(() -> rows(mList).getCount() == 3);
    assertEquals(Arrays.asList(mAnn, mBob, mCal), userNames(mList));
  }

  /**
   * Taps Filter, picks the radius entry at position and taps Done; hands the result to the people
   * screen, as the home tabs (an ActivityGroup) do for the tab that asked.
   */
  private void filter(int position)
  {
    mPeople.findViewById(R.id.List_User_Home_Filter_Button).performClick();
    // peek rather than get leaves the intent queued, so openNext can still start the filter screen
    // from it.
    Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    assertEquals(NearbyUserFilterActivity.class.getName(), request.getComponent().getClassName());
    Activity filter = openNext();
    ((Spinner) filter.findViewById(R.id.User_Nearby_Filter_Nearby_Radius_Spinner)).setSelection(position);
    idle();
    filter.findViewById(R.id.User_Nearby_Filter_Done_Button).performClick();
    assertTrue(filter.isFinishing());
    // The result code and data are read from the finished filter screen; the idle after it lets
    // the reload that the result starts run.
    shadowOf(mPeople).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    idle();
  }

  @Test
  public void aCityRadiusAddsTheUserFiveKilometresAway() throws Exception
  {
    openNearby();

    // Radius entries: unknown, exact, block, neighbor (1 km), district, city (10 km), ...
    filter(5);

    // Position 5 is the city entry, so Dee at about 5.5 km comes in as a fourth row, last as the
    // earliest check-in, and the radius control moves to index 3.
    waitUntil(() -> rows(mList).getCount() == 4);
    assertEquals(Arrays.asList(mAnn, mBob, mCal, mDee), userNames(mList));
    assertEquals(3, ((SegmentedControlView) mPeople.findViewById(R.id.List_User_Home_People_Radius_SegmentedControlView)).getSelectedIndex());
  }

  @Test
  public void anUnknownRadiusLeavesTheListAsItWas() throws Exception
  {
    openNearby();

    // Position 0 is the unknown entry.
    filter(0);

    // There is no wait here: nothing should reload, so the list and the radius index 2 are read
    // right after the filter's idle.
    assertEquals(Arrays.asList(mAnn, mBob, mCal), userNames(mList));
    assertEquals(2, ((SegmentedControlView) mPeople.findViewById(R.id.List_User_Home_People_Radius_SegmentedControlView)).getSelectedIndex());
  }
}
