/*
 * Checks that every main section can be reached from the tab screen's headers and from the options
 * menu of screens opened outside it. The user is signed up and checked in at Berlin through
 * Screens before logging in. menu() clicks an item and returns the tab screen that click starts.
 * The test then compares that screen's current tab with the expected section class.
 */
package com.draveno.account;

import static com.draveno.account.Screens.checkInAt;
import static com.draveno.account.Screens.row;
import static com.draveno.account.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.activity.place.HomePlaceActivity;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.user.UserHomeActivity;
import com.draveno.activity.user.UserHomePeopleActivity;
import com.draveno.widget.FullHeightListView;

import org.junit.Test;

/** Move between the main sections: tab headers and the Menu key. */
public class TabsTest extends AppTestCase
{
  @Test
  public void tabHeadersAndTheMenuOfDetailScreensOpenEachSection() throws Exception
  {
    String name = uniqueName("lou");
    signUp(name);
    checkInAt(name, "Berlin");
    HomeTabActivity home = logIn(name);

    Class<?>[] sections = {UserHomeActivity.class, UserHomeStreamActivity.class, UserHomePeopleActivity.class, HomePlaceActivity.class};
    // Walking from the last tab back to index 0 leaves the me tab current for the steps below.
    for (int i = sections.length - 1; i >= 0; i--) {
      home.getTabWidget().getChildTabViewAt(i).performClick();
      idle();
      assertEquals(sections[i], home.getCurrentActivity().getClass());
    }

    // Menu on a plain screen (the city list) and on a map screen (the check-in page).
    UserHomeActivity me = (UserHomeActivity) home.getCurrentActivity();
    // The profile loads from the server, so the name is polled before the switch-city row is used.
    waitUntil(() -> name.equals(text(me, R.id.User_Home_User_Name_TextView)));
    row((FullHeightListView) me.findViewById(R.id.User_Home_Interaction_ListView), me.getString(R.string.Intent_Switch_City_Action)).performClick();
    Activity city = openNext();
    assertEquals(HomePlaceActivity.class, menu(city, R.id.menu_tab_place).getCurrentActivity().getClass());

    FullHeightListView cities = (FullHeightListView) city.findViewById(R.id.Place_Switch_City_Select_City_ListView);
    // Rows load asynchronously, and Rome must be bound before it is tapped.
    waitUntil(() -> row(cities, "Rome") != null);
    row(cities, "Rome").performClick();
    Activity checkin = openNext();
    assertEquals(UserHomeStreamActivity.class, menu(checkin, R.id.menu_tab_stream).getCurrentActivity().getClass());
    assertEquals(UserHomePeopleActivity.class, menu(checkin, R.id.menu_tab_people).getCurrentActivity().getClass());
    // The "me" item asks for index 0, which the tab screen treats as its default tab.
    assertEquals(UserHomeActivity.class, menu(checkin, R.id.menu_tab_home).getCurrentActivity().getClass());
  }

  /** Picks the item from the screen's options menu and opens the tab screen it starts. */
  static HomeTabActivity menu(Activity screen, int item)
  {
    // Clicks the item as if it were chosen from the options menu. openNext then opens the screen
    // that click started, and the cast fails unless that screen is a HomeTabActivity.
    shadowOf(screen).clickMenuItem(item);
    return (HomeTabActivity) openNext();
  }
}
