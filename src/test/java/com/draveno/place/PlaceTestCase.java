/*
 * Helpers for the place tests, built on AppTestCase. They create data through the app's own TOA
 * calls rather than the screens: check-ins, posts, favorites, and actions taken as another user.
 * They also drive screens the way a user would: opening a checked-in place, tapping rows of lists
 * that have dividers, dragging a map pin, and handing a finished screen's result back to its
 * caller. freshLatitude gives each test its own empty area, so counts in the nearby lists include
 * only that test's places. Most screen helpers idle or wait so that the asynchronous work finishes
 * before callers assert.
 */
package com.draveno.place;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.activity.place.HomePlaceActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.UserFollowPlaceNotificationMethodCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.to.FollowingPlaceTO;
import com.draveno.to.NotificationMethodTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.TOAException;
import com.draveno.toa.UserActivityTOA;
import com.draveno.toa.UserStatusTOA;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.SegmentedControlView;
import com.google.android.maps.MapView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Helpers of the place tests: check-ins made through the app's own call, and list rows read through their adapters. */
public abstract class PlaceTestCase extends AppTestCase
{
  /**
   * Counts the areas handed out during this run; because it is static, every test class that uses
   * it gets a different band.
   */
  private static int sAreaCount;

  /** A latitude of an empty area that no other test uses, so that nearby lists hold only this test's places. */
  public static double freshLatitude()
  {
    // The first call returns -69.5 and the second -69.0. Bands 0.5 degrees apart, about 55 km, lie
    // beyond the 10 km city radius.
    return -70 + (++sAreaCount) * 0.5;
  }

  /** Checks the logged-in user in at a new place of that name and point (as the create-place screen sends it); returns the place. */
  public static PlaceTO checkinAt(String name, double latitude, double longitude) throws TOAException
  {
    // Category 1 is the default for places that need no particular category.
    return checkinAt(name, latitude, longitude, (byte) 1);
  }

  /** A check-in at a known place, as the check-in screen sends it (by its puid). */
  public static void checkinAt(PlaceTO place) throws TOAException
  {
    // The place is sent with only the puid set, so the check-in refers to the existing place
    // instead of creating one.
    PlaceTO known = new PlaceTO();
    known.setPuid(place.getPuid());
    UserActivityTOA.checkinActivity(known);
  }

  /** The same, at a place of that category. */
  public static PlaceTO checkinAt(String name, double latitude, double longitude, byte categoryId) throws TOAException
  {
    PlaceTO place = new PlaceTO();
    place.setPlaceName(name);
    // The address is derived from the name; for example "Green Park x" becomes "Green Park x
    // Street", which PlaceShowTest checks.
    place.setAddress(name + " Street");
    place.setLatitude(latitude);
    place.setLongitude(longitude);
    place.setPlaceCategoryId(categoryId);
    // The call returns a map; the check-in result is stored under this key, and its place carries
    // the puid the server assigned.
    return ((CheckinActivityCTO) UserActivityTOA.checkinActivity(place).get("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO")).getPlaceTO();
  }

  /** What another user does before the test's user logs in. */
  public interface Seed
  {
    /**
     * Declared to throw Exception so that a seed can make TOA calls directly.
     */
    void run() throws Exception;
  }

  /**
   * Signs the user up and does the seed through the app's own calls as that user (the
   * credentials set on the app's authenticated helper, as its login does).
   */
  public static void asUser(String name, Seed seed) throws Exception
  {
    // actAs switches the credentials to name, so the caller must log its own user in after the
    // seed.
    signUp(name);
    actAs(name);
    seed.run();
  }

  /** Saves the place as a favorite of the logged-in user, as the place page's favorite row sends it. */
  public static void favoriteThrough(PlaceTO place, String favoriteName) throws TOAException
  {
    // Only the puid and favoriteName come from the arguments; the remaining fields are fixed
    // values.
    FollowingPlaceTO following = new FollowingPlaceTO(place.getPuid(), 0, (byte) 0, 0, favoriteName, (byte) 0, 0, "android");
    PlaceTOA.createPlaceFollowship(new UserFollowPlaceNotificationMethodCTO(following, new NotificationMethodTO(), new NotificationMethodTO(), new NotificationMethodTO()));
  }

  /** Posts a status at the place through the app's own call. */
  public static void postAt(PlaceTO place, String text) throws TOAException
  {
    UserStatusCTO status = new UserStatusCTO();
    status.setText(text);
    status.setStreamTypeId((byte) 1);
    status.setPlaceTO(place);
    // The status is tied to the place through setPlaceTO, so it shows up in that place's stream.
    UserStatusTOA.createUserStatus(status);
  }

  /** Opens the place tab, its check-ins segment, and the place page of the row at position. */
  public static PlaceShowActivity openCheckedInPlace(HomeTabActivity home, int count, int position)
  {
    // Tab 3 is the place tab; segment 1 of its control shows the user's checked-in places.
    home.getTabHost().setCurrentTab(3);
    HomePlaceActivity places = (HomePlaceActivity) home.getCurrentActivity();
    ((SegmentedControlView) places.findViewById(R.id.List_Place_Home_SegmentedControlView)).getChildAt(1).performClick();
    ListView list = places.findViewById(R.id.List_Place_Home_ListView);
    // count has to match exactly, otherwise the wait does not succeed.
    waitUntil(() -> rows(list).getCount() == count);
    // No row view is passed, and the id is 0; only the position selects the place.
    list.performItemClick(null, position, 0);
    return (PlaceShowActivity) openNext();
  }

  /** Taps the row at position of a FullHeightListView (its rows are separated by dividers). */
  public static void tapRow(Activity activity, int listId, int position)
  {
    ((FullHeightListView) activity.findViewById(listId)).getChildAt(2 * position).performClick();
    // Lets the click's handlers and any screen starts finish before the caller continues.
    idle();
  }

  /**
   * Drags the pin that sits at the centre of the map by (dx, dy) pixels, after the map has drawn
   * its overlays (the draggable pin learns its place on screen when drawn).
   */
  public static void dragCentrePin(MapView map, int dx, int dy)
  {
    // The pin learns its screen position only when it is drawn. Math.max keeps the bitmap at least
    // 1 by 1, because a map that has not been laid out has width and height 0.
    map.draw(new Canvas(Bitmap.createBitmap(Math.max(1, map.getWidth()), Math.max(1, map.getHeight()), Bitmap.Config.ARGB_8888)));
    // On a 320 by 480 map the touch lands at (160, 237), just above the centre.
    float x = map.getWidth() / 2;
    float y = map.getHeight() / 2 - 3;
    // Down, move and up share one time base and are 50 ms apart, so they form a single drag.
    long time = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    idle();
  }

  /**
   * Hands the result that a finished screen set back to the screen that started it for result, as
   * the platform does: to a tab's screen through its parent, under the tab screen's embedded id
   * (Robolectric records no target for such a start).
   */
  public static void returnResult(Activity caller, Activity finished)
  {
    // Taking the recorded start gives the request code that the caller used.
    ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
    ShadowActivity result = shadowOf(finished);
    // A screen with no parent receives the result directly through its shadow.
    if (caller.getParent() == null) {
      shadowOf(caller).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
    } else {
      // The parent routes the result to its embedded child by the child's mEmbeddedID, as the
      // platform does for tab screens; the final string fills the method's last parameter.
      ReflectionHelpers.callInstanceMethod(caller.getParent(), "dispatchActivityResult",
          ClassParameter.from(String.class, ReflectionHelpers.getField(caller, "mEmbeddedID")),
          ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, result.getResultCode()),
          ClassParameter.from(Intent.class, result.getResultIntent()), ClassParameter.from(String.class, "test"));
    }
    // Lets the caller's result handling run, for example reloading a list.
    idle();
  }


  /** The text of a view of the row at position, as the adapter draws it. */
  public static String rowText(ListView list, int position, int viewId)
  {
    // A null convertView makes the adapter build a fresh row, so the text can be read whether or
    // not the row is on screen.
    View row = rows(list).getView(position, null, list);
    return ((TextView) row.findViewById(viewId)).getText().toString();
  }
}
