/*
 * Checks the people tab's segments against users seeded through the app's own calls: the public
 * list at login, the following list after two follows, the nearby list around a fresh latitude,
 * the followers segment's empty message, and paging of a followed list. Each test makes its own
 * unique names, so other tests' data does not show up in the lists it reads. A waitUntil follows
 * every segment click, because each segment loads asynchronously.
 */
package com.draveno.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.user.UserHomePeopleActivity;
import com.draveno.activity.user.UserShowActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The people tab: following, followers, nearby and public users. */
public class PeopleTabTest extends PeopleTestCase
{
  @Test
  public void thePeopleTabListsPublicFollowingAndNearbyUsersAndOpensAProfile() throws Exception
  {
    String ann = uniqueName("ann"), bob = uniqueName("bob"), cal = uniqueName("cal");
    signUp(ann);
    signUp(bob);
    signUp(cal);
    double lat = freshLatitude();
    checkin(ann, "Pier " + ann, lat, 30);
    checkin(bob, "Pier " + ann, lat, 30);
    checkin(cal, "Kiosk " + ann, lat + 0.003, 30);

    UserHomePeopleActivity people = openPeople(ann);
    ListView list = people.findViewById(R.id.List_User_Home_People_ListView);
    // Following nobody at login, the tab opens on the public users, newest first.
    waitUntil(() -> rows(list).getCount() >= 3);
    // Cal signed up last, so he leads; subList(0, 3) tolerates older public users from other tests
    // after him.
    assertEquals(Arrays.asList(cal, bob, ann), userNames(list).subList(0, 3));

    // The follows are made after the tab opened; selecting segment 0 reloads it, and the list
    // shows the last followed user first.
    follow(ann, bob);
    follow(ann, cal);
    select(people, R.id.List_User_Home_People_SegmentedControlView, 0);
    waitUntil(() -> rows(list).getCount() == 2);
    assertEquals(Arrays.asList(cal, bob), userNames(list));

    // Nearby orders by latest check-in, so Cal, who checked in last, comes first even though he is
    // farthest away.
    select(people, R.id.List_User_Home_People_SegmentedControlView, 2);
    waitUntil(() -> rows(list).getCount() == 3);
    assertEquals(Arrays.asList(cal, bob, ann), userNames(list));
    // Row 1 is Bob; his meta line names the place of his check-in.
    assertTrue(rowMeta(list, 1).contains("Pier " + ann));

    // Row 0 is Cal; the tap starts the profile with the row user's id under "UserID".
    tapRow(list, 0);
    Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(UserShowActivity.class.getName(), show.getComponent().getClassName());
    // The id is compared with the UserCTO that the adapter holds for that row.
    assertEquals(userOf(list, 0).getUid(), show.getIntExtra("UserID", 0));
  }

  @Test
  public void aUserWithoutFollowersIsToldSo() throws Exception
  {
    String dee = uniqueName("dee");
    signUp(dee);
    UserHomePeopleActivity people = openPeople(dee);
    ListView list = people.findViewById(R.id.List_User_Home_People_ListView);

    // Segment 1 is the followers list; a new user has none, so the footer shows the message over
    // zero rows.
    select(people, R.id.List_User_Home_People_SegmentedControlView, 1);
    String none = people.getString(R.string.UserHomePeopleAcitivty_no_followers);
    waitUntil(() -> none.equals(footerText(list)));
    assertEquals(0, rows(list).getCount());
  }

  @Test
  public void aFullPageOfFollowedUsersOffersTheNextPage() throws Exception
  {
    String eve = uniqueName("eve");
    signUp(eve);
    // Twenty-one followed users is one more than the 20 rows of the first load, so the load more
    // footer shows and the second page holds exactly one user.
    for (int i = 0; i < 21; i++) {
      String name = uniqueName("u" + i + "x");
      signUp(name);
      follow(eve, name);
    }
    UserHomePeopleActivity people = openPeople(eve);
    ListView list = people.findViewById(R.id.List_User_Home_People_ListView);
    waitUntil(() -> rows(list).getCount() == 20);
    assertEquals(people.getString(R.string.List_Load_More_TextView_Text_Load_More), footerText(list));

    // The adapter counts the footer after the rows, so its last position gives the footer view,
    // which is checked again after the click.
    View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    footer.performClick();
    waitUntil(() -> rows(list).getCount() == 21);
    // u0x was followed first, so with the latest follow first it is the one left for the second
    // page.
    assertTrue(userNames(list).get(20).startsWith("u0x"));
    // A short page is the last one: the footer goes.
    assertEquals(View.GONE, footer.getVisibility());
  }
}
