/*
 * Checks following from the newer profile screen, where row 1 of the interaction list sends a
 * follow. The first test has one user follow two others. It expects the people list's segment 0 to
 * show them newest first. A second tap on a profile loaded before the follow must be refused by
 * the server. The second test checks that following oneself is refused.
 */
package com.draveno.people;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.user.UserHomePeopleActivity;
import com.draveno.activity.user.UserShowActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Follow a user from the profile (action row 1). */
public class FollowUserTest extends PeopleTestCase
{
  @Test
  public void followingTwoUsersListsThemAndFollowingAgainIsRefused() throws Exception
  {
    String ann = uniqueName("ann"), bob = uniqueName("bob"), cal = uniqueName("cal");
    signUp(ann);
    signUp(bob);
    signUp(cal);
    // All taps and lists below act as ann.
    UserHomePeopleActivity people = openPeople(ann);

    UserShowActivity bobShow = openProfile(people, bob);
    // The first profile is kept open so it can be tapped again later with its data from before the
    // follow.
    tapRow(bobShow, R.id.User_Show_Interaction_ListView, 1);
    tapRow(openProfile(people, cal), R.id.User_Show_Interaction_ListView, 1);

    ListView list = people.findViewById(R.id.List_User_Home_People_ListView);
    select(people, R.id.List_User_Home_People_SegmentedControlView, 0);
    // The people list reloads asynchronously, so the test waits for exactly two rows.
    waitUntil(() -> rows(list).getCount() == 2);
    // Cal was followed last, so the list puts cal before bob.
    assertEquals(Arrays.asList(cal, bob), userNames(list));

    // Bob's page was loaded before the follow, so the server is the one that says no.
    tapRow(bobShow, R.id.User_Show_Interaction_ListView, 1);
    String exists = bobShow.getString(R.string.UserShowActivity_Follow_User_Followship_Exist);
    waitUntil(() -> exists.equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void followingOneselfIsRefused() throws Exception
  {
    String dee = uniqueName("dee");
    signUp(dee);

    UserShowActivity show = openProfile(openPeople(dee), dee);
    tapRow(show, R.id.User_Show_Interaction_ListView, 1);

    // The refusal is checked without waiting, so it must be shown within the tap itself.
    assertEquals(show.getString(R.string.UserShowActivity_Follow_User_Follow_Self), ShadowToast.getTextOfLatestToast());
  }
}
