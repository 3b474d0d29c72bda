/*
 * Shared Robolectric steps for the account tests: reading a view's text, finding a list row by its
 * label, reading the next started screen, and seeding a check-in through the app's own HTTP calls.
 * The helpers keep no state of their own. nextStarted takes from the application's
 * started-activity queue, so each intent is seen only once.
 */
package com.draveno.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.cto.PlaceCTO;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.PlaceTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.UserActivityTOA;
import com.draveno.widget.FullHeightListView;

import org.robolectric.RuntimeEnvironment;

/** Steps the account tests share: reading screens, tapping rows, handing back results, seeding check-ins. */
final class Screens
{
  private Screens()
  {
  }

  static String text(Activity activity, int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The row of an action or choice list that shows the text, or null. */
  static View row(FullHeightListView list, String text)
  {
    // Only children that are currently laid out are scanned, so a row the adapter has not bound
    // yet gives null; callers poll with waitUntil until it appears.
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView name = (TextView) list.getChildAt(i).findViewById(R.id.Adapter_Group_Table_Intent_Name_TextView);
      if (name != null && text.equals(name.getText().toString())) {
        return list.getChildAt(i);
      }
    }
    return null;
  }

  /** The class name of the next screen the app started, taken off the queue without opening it. */
  static String nextStarted()
  {
    // Idling first lets posted clicks start their screen before the queue is read.
    AppTestCase.idle();
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    return next == null ? null : next.getComponent().getClassName();
  }

  /** Checks the user in at one of the server's famous cities through the app's own calls. */
  static PlaceTO checkInAt(String userName, String city) throws Exception
  {
    // Credentials are set first so the following calls carry this user and the shared test
    // password.
    WebHttpSL.getInstance().getHttpHelper("HttpHelper_Basic_Authenticated").setCredentials(userName, AppTestCase.PASSWORD);
    for (PlaceCTO c : PlaceTOA.getFamousCityList(null)) {
      if (city.equals(c.getPlaceTO().getPlaceName())) {
        UserActivityTOA.checkinActivity(c.getPlaceTO());
        return c.getPlaceTO();
      }
    }
    // A city that is not in the famous-city list fails the test.
    throw new AssertionError("no city " + city);
  }
}
