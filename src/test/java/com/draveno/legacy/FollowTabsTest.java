/*
 * Checks the older follower/following tab screen against seeded data. Two fans follow the user,
 * and the user follows two others. The test then opens the tab screen for that user as the user.
 * It compares each tab's first two rows as sets, so row order is not part of the check. It then
 * clicks the first follower row and expects the opened profile to show that row's user name.
 */
package com.draveno.legacy;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.tab.UserFollowerFollowingTabActivity;
import com.draveno.activity.user.FollowingUsersActivity;
import com.draveno.activity.user.UserFollowersActivity;
import com.draveno.cto.UserCTO;
import com.draveno.to.UserTO;

import org.junit.Test;

/** The older followers and following tabs, and a follower's row opening the older profile. */
public class FollowTabsTest extends LegacyTestCase
{
  @Test
  public void theTabsListFollowersAndFollowingsAndARowOpensTheProfile() throws Exception
  {
    String me = uniqueName("meg");
    UserTO meg = signUp(me);
    UserTO fan1 = signUp(uniqueName("fan"));
    UserTO fan2 = signUp(uniqueName("fan"));
    UserTO star1 = signUp(uniqueName("star"));
    UserTO star2 = signUp(uniqueName("star"));
    // Each follow is sent as the user most recently set by actAs, so the switches must come before
    // the follows they belong to.
    actAs(fan1.getUserName());
    follow(meg.getUid());
    actAs(fan2.getUserName());
    follow(meg.getUid());
    actAs(me);
    follow(star1.getUid());
    follow(star2.getUid());

    HomeTabActivity home = logIn(me);
    UserFollowerFollowingTabActivity.show(home, meg.getUid());
    UserFollowerFollowingTabActivity tabs = (UserFollowerFollowingTabActivity) openNext();

    // The followers activity is the tab shown when the screen opens, so it is current before any
    // tab is selected.
    UserFollowersActivity followers = (UserFollowersActivity) tabs.getCurrentActivity();
    assertEquals(UserProfileTest.names(fan1, fan2), UserProfileTest.names(followers, 2));
    tabs.getTabHost().setCurrentTab(1);
    FollowingUsersActivity following = (FollowingUsersActivity) tabs.getCurrentActivity();
    assertEquals(UserProfileTest.names(star1, star2), UserProfileTest.names(following, 2));

    // Switching back makes the followers activity current again before its list is clicked.
    tabs.getTabHost().setCurrentTab(0);
    ListView list = followers.findViewById(R.id.List_User_Follower_ListView);
    // The row's user is read before the click, so the name expected on the profile comes from the
    // same row that opens it.
    UserCTO first = (UserCTO) list.getItemAtPosition(0);
    list.performItemClick(list.getChildAt(0), 0, 0);
    Activity profile = openNext();
    assertEquals(first.getUserTO().getUserName(), UserProfileTest.text(profile, R.string.user_show_User_Name_TextView));
  }
}
