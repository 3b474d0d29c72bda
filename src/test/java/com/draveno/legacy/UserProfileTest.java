/*
 * Checks the older user profile opened by uid from a third user's view. The subject has two
 * followers and two followings, a latest status and one check-in. The test checks the name, the
 * status and the follow button text. It then follows the place, followers and following buttons to
 * their screens. Last, it follows the subject and expects the viewer's following list to hold just
 * the subject. A second test covers the follow screen when it has no followed user id. The static
 * helpers are shared with FollowTabsTest.
 */
package com.draveno.legacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.place.V1_PlaceShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.user.FollowUserCreateActivity;
import com.draveno.activity.user.FollowingUsersActivity;
import com.draveno.activity.user.UserFollowersActivity;
import com.draveno.activity.user.V1_UserShowActivity;
import com.draveno.cto.UserCTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The older user profile opened by uid, the user's place, its followers and followings, and following the user. */
public class UserProfileTest extends LegacyTestCase
{
  @Test
  public void theOldProfileShowsTheUserAndPlaceListsFollowersAndFollowingsAndFollows() throws Exception
  {
    String subject = uniqueName("sue");
    UserTO sue = signUp(subject);
    UserTO fan1 = signUp(uniqueName("fan"));
    UserTO fan2 = signUp(uniqueName("fan"));
    UserTO star1 = signUp(uniqueName("star"));
    UserTO star2 = signUp(uniqueName("star"));
    String viewer = uniqueName("vic");
    signUp(viewer);
    actAs(fan1.getUserName());
    follow(sue.getUid());
    actAs(fan2.getUserName());
    follow(sue.getUid());
    actAs(subject);
    follow(star1.getUid());
    follow(star2.getUid());
    postStatus("hello from sue");
    // The check-in gives the profile a place, which the place button opens.
    PlaceTO pier = checkIn(uniqueName("Pier"), -150.3, -41.7);

    HomeTabActivity home = logIn(viewer);
    V1_UserShowActivity.show(home, sue.getUid());
    Activity profile = openNext();
    TextView name = profile.findViewById(R.string.user_show_User_Name_TextView);
    // The profile loads after opening, so the name is awaited before other fields are read.
    waitUntil(() -> subject.equals(name.getText().toString()));
    assertEquals("hello from sue", text(profile, R.string.user_show_Current_Status_Text_TextView));
    // The viewer does not yet follow the subject, so the button offers to follow.
    assertEquals("Follow this User", text(profile, R.string.user_show_Friendship_Button));

    profile.findViewById(R.string.user_show_View_Place_Button).performClick();
    // The place screen's intent is only inspected here, not opened, so the following openNext
    // calls see the followers screen next.
    Intent place = shadowOf(profile).getNextStartedActivity();
    assertEquals(V1_PlaceShowActivity.class.getName(), place.getComponent().getClassName());
    // The place id is passed as a string extra under "puid".
    assertEquals(pier.getPuid(), place.getStringExtra("puid"));

    profile.findViewById(R.string.user_show_View_Followers_Button).performClick();
    assertEquals(names(fan1, fan2), names((UserFollowersActivity) openNext(), 2));

    profile.findViewById(R.string.user_show_View_Following_Users_Button).performClick();
    assertEquals(names(star1, star2), names((FollowingUsersActivity) openNext(), 2));

    profile.findViewById(R.string.user_show_Friendship_Button).performClick();
    FollowUserCreateActivity followScreen = (FollowUserCreateActivity) openNext();
    followScreen.findViewById(R.string.followship_user_follow_user_create_Submit_Button).performClick();
    FollowingUsersActivity mine = (FollowingUsersActivity) openNext();
    // The viewer followed nobody before, so the list after submitting holds exactly the subject.
    assertEquals(names(sue), names(mine, 1));
  }

  @Test
  public void followingWithoutAUserIdSaysSoAndSendsNothing() throws Exception
  {
    String me = uniqueName("nia");
    signUp(me);
    HomeTabActivity home = logIn(me);
    // A made-up name stands where the screen expects the user to follow, so no followed uid can be
    // found.
    FollowUserCreateActivity.show(home, uniqueName("nobody"));
    Activity followScreen = openNext();

    followScreen.findViewById(R.string.followship_user_follow_user_create_Submit_Button).performClick();
    idle();

    // The screen reports the missing uid itself and starts no other screen.
    assertEquals("FollowedUid not exist", text(followScreen, R.string.followship_user_follow_user_create_Information_TextView));
    assertEquals(null, org.robolectric.Shadows.shadowOf(followScreen).getNextStartedActivity());
  }

  static String text(Activity activity, int id)
  {
    // Fails with a ClassCastException if the id's view is not a TextView.
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static Set<String> names(UserTO... users)
  {
    // Set form lets list contents be compared without regard to row order.
    Set<String> names = new HashSet<>();
    for (UserTO user : users) {
      names.add(user.getUserName());
    }
    return names;
  }

  static Set<String> names(Activity screen, int count)
  {
    // Followers and following screens both use this list id, so one helper reads either. Only the
    // first count rows are read, after waiting for them to load.
    ListView list = screen.findViewById(R.id.List_User_Follower_ListView);
    waitForRows(list, count);
    Set<String> names = new HashSet<>();
    for (int i = 0; i < count; i++) {
      names.add(((UserCTO) list.getItemAtPosition(i)).getUserTO().getUserName());
    }
    return names;
  }
}
