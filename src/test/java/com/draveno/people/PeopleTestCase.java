/*
 * Shared steps for the people tests, built on AppTestCase. Static seeders switch the acting user
 * with actAs and then call the app's TOA methods directly; other helpers log in and open the
 * people tab or a profile, and readers pull names, meta text and users out of a list's row
 * adapter. Seeding has to happen before the screen that shows the data is opened, because screens
 * load when they open or when a segment is clicked. Each UI move ends with idle, so queued work
 * runs before the caller asserts. sAreaCount is static, so every test gets a different latitude.
 */
package com.draveno.people;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.user.UserHomeActivity;
import com.draveno.activity.user.UserHomePeopleActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.UserCTO;
import com.draveno.cto.UserFollowPlaceNotificationMethodCTO;
import com.draveno.cto.UserFollowUserNotificationMethodCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.to.FollowingPlaceTO;
import com.draveno.to.FollowingUserTO;
import com.draveno.to.NotificationMethodTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.UserActivityTOA;
import com.draveno.toa.UserFollowerTOA;
import com.draveno.toa.UserStatusTOA;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.SegmentedControlView;

import java.util.ArrayList;
import java.util.List;

/** Steps of the people tests: seed data through the app's own calls, moves on the people screens, rows read through their adapters. */
public abstract class PeopleTestCase extends AppTestCase
{
  /**
   * Counts the areas handed out; this code never resets it, so each call to freshLatitude gives a
   * new area.
   */
  private static int sAreaCount;


  /**
   * Makes userName follow followedUserName through the app's own call; the followed user is named
   * only by the second argument, with a blank FollowingUserTO and null notification methods.
   */
  public static void follow(String userName, String followedUserName) throws Exception
  {
    actAs(userName);
    UserFollowerTOA.createUserFollowship(new UserFollowUserNotificationMethodCTO(new FollowingUserTO(), null, null, null), followedUserName);
  }

  /**
   * Posts a status as userName; a profile's latest status and its post stream come from these.
   */
  public static void post(String userName, String text) throws Exception
  {
    actAs(userName);
    UserStatusCTO status = new UserStatusCTO();
    status.setText(text);
    UserStatusTOA.createUserStatus(status);
  }

  /** A latitude of an empty area that no other test uses, so that nearby lists hold only this test's check-ins. */
  public static double freshLatitude()
  {
    // Areas sit half a degree apart, starting at 60.5: the first call gives 60.5 and the third
    // 61.5. Half a degree of latitude is about 55 km, far beyond the 10 km city radius, and the
    // tests add at most 0.05 to an area's latitude.
    return 60 + (++sAreaCount) * 0.5;
  }

  /** Checks the user in at the place of that name and point (made on the first check-in); returns the place. */
  public static PlaceTO checkin(String userName, String placeName, double latitude, double longitude) throws Exception
  {
    actAs(userName);
    PlaceTO place = new PlaceTO();
    place.setPlaceName(placeName);
    place.setLatitude(latitude);
    place.setLongitude(longitude);
    // The check-in answer is a map; the check-in CTO under this key carries the stored place,
    // whose puid later steps use.
    return ((CheckinActivityCTO) UserActivityTOA.checkinActivity(place).get("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO")).getPlaceTO();
  }

  public static void favorite(String userName, PlaceTO place) throws Exception
  {
    actAs(userName);
    // Only the place's puid is filled in; three empty notification methods go with it.
    FollowingPlaceTO followed = new FollowingPlaceTO(place.getPuid(), 0, (byte) 0, 0, null, (byte) 0, 0, null);
    PlaceTOA.createPlaceFollowship(new UserFollowPlaceNotificationMethodCTO(followed,
        new NotificationMethodTO(), new NotificationMethodTO(), new NotificationMethodTO()));
  }

  /**
   * Logs in, waits until the me tab has loaded the user (which stores the current place), and
   * opens the people tab; returns the home tabs, which start the tab's screens for it.
   */
  public static HomeTabActivity openPeopleTab(String userName)
  {
    HomeTabActivity home = logIn(userName);
    UserHomeActivity me = (UserHomeActivity) home.getCurrentActivity();
    waitUntil(() -> userName.equals(((TextView) me.findViewById(R.id.User_Home_User_Name_TextView)).getText().toString()));
    // Index 2 is the people tab; the home tabs start its screen, which getCurrentActivity then
    // returns.
    home.getTabHost().setCurrentTab(2);
    return home;
  }

  public static UserHomePeopleActivity openPeople(String userName)
  {
    return (UserHomePeopleActivity) openPeopleTab(userName).getCurrentActivity();
  }

  /** On the people tab's public list, taps the user's row and opens the profile it starts. */
  public static UserShowActivity openProfile(UserHomePeopleActivity people, String userName)
  {
    ListView list = people.findViewById(R.id.List_User_Home_People_ListView);
    // The public list loads asynchronously, so the user's row may not be there at first.
    waitUntil(() -> userNames(list).contains(userName));
    tapRow(list, userNames(list).indexOf(userName));
    // openNext starts the UserShowActivity whose intent the row tap queued.
    return (UserShowActivity) openNext();
  }

  /**
   * Taps the row at position of a profile's row list (rows and dividers take turns), once shown:
   * a profile opened without the whole user builds its rows when the user has loaded.
   */
  public static void tapRow(Activity screen, int fullHeightListId, int position)
  {
    FullHeightListView rows = screen.findViewById(fullHeightListId);
    // Row n is child 2n, because a divider follows each row; for row 6 the wait holds until there
    // are more than 12 children, so that child 12 exists.
    waitUntil(() -> rows.getChildCount() > 2 * position);
    rows.getChildAt(2 * position).performClick();
    idle();
  }

  /**
   * Clicks the segment's button child directly, then idles so that the segment's reload starts
   * before the caller waits on it.
   */
  public static void select(Activity screen, int segmentedControlId, int button)
  {
    ((SegmentedControlView) screen.findViewById(segmentedControlId)).getChildAt(button).performClick();
    idle();
  }


  /** The names of a user list's rows, as the rows show them. */
  public static List<String> userNames(ListView list)
  {
    List<String> names = new ArrayList<>();
    // rows(list) is read on every turn, and getView with no recycled view builds a fresh row for
    // each position, so the names reflect the adapter as it is now.
    for (int i = 0; i < rows(list).getCount(); i++) {
      View row = rows(list).getView(i, null, list);
      names.add(((TextView) row.findViewById(R.id.Adapter_User_Name_TextView)).getText().toString());
    }
    return names;
  }

  public static String rowMeta(ListView list, int position)
  {
    View row = rows(list).getView(position, null, list);
    return ((TextView) row.findViewById(R.id.Adapter_User_Meta_Text_TextView)).getText().toString();
  }

  /** Taps the row at position, as a finger on the drawn row does. */
  public static void tapRow(ListView list, int position)
  {
    // Passes the freshly built row, with the position also as its id, so a listener that reads the
    // view, position or id sees this row.
    list.performItemClick(rows(list).getView(position, null, list), position, position);
    idle();
  }


  public static UserCTO userOf(ListView list, int position)
  {
    // The cast holds only for lists whose adapter items are UserCTO objects.
    return (UserCTO) rows(list).getItem(position);
  }
}
