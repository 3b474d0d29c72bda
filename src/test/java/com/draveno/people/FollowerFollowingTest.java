/*
 * Checks the followers and following list opened from a profile's statistics rows. Here follow(a,
 * b) is used so that a follows b. Row 2 of bob's profile must list his followers, newest first.
 * Segment 0 must list those bob follows. Tapping a row must open that user's profile by uid. A
 * second test checks that row 3 for a user who follows nobody shows the empty footer and no rows.
 */
package com.draveno.people;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.user.UserFollowerFollowingUserActivity;
import com.draveno.activity.user.UserShowActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A user's followers and followings, from the profile's statistics rows 2 and 3. */
public class FollowerFollowingTest extends PeopleTestCase
{
  @Test
  public void theFollowersRowListsTheFollowersAndTheSegmentTheFollowedUsers() throws Exception
  {
    String ann = uniqueName("ann"), bob = uniqueName("bob"), cal = uniqueName("cal"), dee = uniqueName("dee");
    for (String name : new String[] {ann, bob, cal, dee}) {
      signUp(name);
    }
    // Cal then dee follow bob, and bob follows dee then ann. The newest-first lists below
    // therefore read dee, cal and ann, dee.
    follow(cal, bob);
    follow(dee, bob);
    follow(bob, dee);
    follow(bob, ann);

    UserShowActivity show = openProfile(openPeople(ann), bob);
    tapRow(show, R.id.User_Show_User_Activity_ListView, 2);
    UserFollowerFollowingUserActivity users = (UserFollowerFollowingUserActivity) openNext();
    ListView list = users.findViewById(R.id.List_User_Follower_Following_ListView);
    waitUntil(() -> rows(list).getCount() == 2);
    assertEquals(Arrays.asList(dee, cal), userNames(list));

    // Selecting segment 0 reloads the same list, so the test again waits for two rows.
    select(users, R.id.List_User_Follower_Following_SegmentedControlView, 0);
    waitUntil(() -> rows(list).getCount() == 2);
    assertEquals(Arrays.asList(ann, dee), userNames(list));

    tapRow(list, 1);
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(UserShowActivity.class.getName(), next.getComponent().getClassName());
    // The profile gets the row's uid as an int extra under "UserID"; 0 is the default when the
    // extra is missing.
    assertEquals(userOf(list, 1).getUid(), next.getIntExtra("UserID", 0));
  }

  @Test
  public void aUserWhoFollowsNobodyIsShownAsSuch() throws Exception
  {
    String eve = uniqueName("eve"), fay = uniqueName("fay");
    signUp(eve);
    signUp(fay);

    UserShowActivity show = openProfile(openPeople(eve), fay);
    // Row 3 opens the same screen on the following side, for a user who follows nobody.
    tapRow(show, R.id.User_Show_User_Activity_ListView, 3);
    UserFollowerFollowingUserActivity users = (UserFollowerFollowingUserActivity) openNext();
    ListView list = users.findViewById(R.id.List_User_Follower_Following_ListView);

    String none = users.getString(R.string.UserHomePeopleAcitivty_no_following_users);
    // The empty state is shown as footer text, and the adapter holds no rows.
    waitUntil(() -> none.equals(footerText(list)));
    assertEquals(0, rows(list).getCount());
  }
}
