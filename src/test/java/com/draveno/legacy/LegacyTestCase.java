/*
 * Seeds data for the legacy screen tests by calling the app's client-side TOA classes directly, as
 * whichever user the test last set. The status, follow and check-in helpers build the request
 * objects the screens would build. They return the created record's id or place, read from each
 * call's result map. waitForRows lets a test block until an asynchronously filled list has enough
 * real rows.
 */
package com.draveno.legacy;

import android.widget.ListView;

import com.draveno.AppTestCase;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserFollowUserNotificationMethodCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.to.FollowingUserTO;
import com.draveno.to.NotificationMethodTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.UserActivityTOA;
import com.draveno.toa.UserFollowerTOA;
import com.draveno.toa.UserStatusTOA;

/** Seeds the legacy screens' data through the app's own calls, as one user or another. */
public abstract class LegacyTestCase extends AppTestCase
{

  /** Posts a text status as the current user; returns its sid. */
  public static long postStatus(String text) throws Exception
  {
    // A reply target of 0 marks the status as a fresh post rather than a reply.
    return postReply(text, 0);
  }

  /** Posts a text status as the current user in reply to another (0: none); returns its sid. */
  public static long postReply(String text, long toSid) throws Exception
  {
    UserStatusCTO status = new UserStatusCTO();
    status.setText(text);
    status.setToStatusId(toSid);
    // The created status comes back in the result map under this key; its sid is what callers use
    // to reply to it or favorite it.
    return ((StreamCTO) UserStatusTOA.createUserStatus(status).get("InfoDic_Key_WAO_USER_STATUS_CTO")).getSid();
  }

  /** Makes the current user follow another, as the follow screen asks the server to. */
  public static void follow(int uid) throws Exception
  {
    // All four flags zero means no notification. The same object is passed for all three
    // notification slots.
    NotificationMethodTO none = new NotificationMethodTO((byte) 0, (byte) 0, (byte) 0, (byte) 0);
    UserFollowerTOA.createUserFollowship(new UserFollowUserNotificationMethodCTO(
        new FollowingUserTO(0, (byte) 1, uid, 0, (byte) 1, (byte) 0, "android", 0), none, none, none), null);
  }

  /** Checks the current user in at a named place at these coordinates (made on first use); returns it. */
  public static PlaceTO checkIn(String placeName, double longitude, double latitude) throws Exception
  {
    // The street is derived from the name, so "Cafe" gives "Cafe Street 1". Longitude comes before
    // latitude, and every other field is left null.
    PlaceTO place = new PlaceTO(longitude, latitude, placeName + " Street 1", placeName, null, null, null, null, null, null, null);
    return ((CheckinActivityCTO) UserActivityTOA.checkinActivity(place).get("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO")).getPlaceTO();
  }

  /** Waits until the list shows at least count rows of its adapter (footers not counted). */
  public static void waitForRows(final ListView list, final int count)
  {
    // The adapter is null until the screen sets it, so that is checked first. Footer rows are
    // subtracted: an adapter count of 3 with one footer counts as 2 rows.
    waitUntil(() -> list.getAdapter() != null
        && list.getAdapter().getCount() - ((ListView) list).getFooterViewsCount() >= count);
  }
}
