/*
 * Covers three seldom-used screens: a map that pins stream items, the image source chooser and the
 * flip stream screen. The map test makes two check-ins, fetches them as stream items with
 * UserStreamTOA and passes them to the map screen. It taps the first pin, reads the popup
 * Robolectric records, and then reopens the screen with one place. The chooser test feeds back a
 * picked image and checks that the chooser returns it and finishes.
 */
package com.draveno.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.map.TestMapOverlayActivity;
import com.draveno.activity.status.PhotoChooseSourceActivity;
import com.draveno.activity.stream.UserHomeStreamFlip3DActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.map.MapUtils;
import com.draveno.map.StreamOverlay;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.UserStreamTOA;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The map overlay test screen, the image source chooser and the empty flip screen. */
public class StubScreensTest extends LegacyTestCase
{
  @Test
  public void theOverlayTestMapPinsEachPostAndATapShowsItsPopup() throws Exception
  {
    String me = uniqueName("tom");
    UserTO tom = signUp(me);
    actAs(me);
    // Both check-ins become posts in the self stream, which is why the map waits for two overlays.
    checkIn(uniqueName("Pier"), -150.2, -45.1);
    PlaceTO reef = checkIn(uniqueName("Reef"), -150.6, -45.4);
    ArrayList<StreamCTO> posts = UserStreamTOA.getLatestUserSelfStreamTimeList(tom.getUid(), null, (byte) 0, (byte) 0, 0, 20, 0);

    HomeTabActivity home = logIn(me);
    TestMapOverlayActivity.show(home, posts);
    Activity screen = openNext();
    MapView map = screen.findViewById(R.id.Test_MapOverlay_MapView);
    waitUntil(() -> map.getOverlays().size() == 2);

    StreamOverlay pin = (StreamOverlay) map.getOverlays().get(0);
    // The pin's geographic point is projected to screen pixels, and the tap is sent two pixels
    // above it.
    Point at = map.getProjection().toPixels(pin.getMapAnnotataion().getGeoPoint(), null);
    long now = SystemClock.uptimeMillis();
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 2, 0));
    map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y - 2, 0));
    // Runs queued main-thread work so the tap handler has shown the popup before it is read.
    idle();
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    // A check-in's popup names its user in the meta text.
    assertTrue(((TextView) popup.getContentView().findViewById(R.id.Stream_Meta_Text_TextView)).getText().toString().contains(me));

    // Opened with a place alone, the screen pins that place.
    TestMapOverlayActivity.show(home, reef);
    MapView placeMap = openNext().findViewById(R.id.Test_MapOverlay_MapView);
    // Opened with a place, the screen holds a single overlay.
    assertEquals(1, placeMap.getOverlays().size());
    GeoPoint pinned = ((ItemizedOverlay<?>) placeMap.getOverlays().get(0)).getCenter();
    GeoPoint place = MapUtils.getGeoPoint(reef.getLatitude(), reef.getLongitude());
    // Compared as integer microdegrees, so floating-point rounding of the place's coordinates
    // cannot cause a mismatch.
    assertEquals(place.getLatitudeE6(), pinned.getLatitudeE6());
    assertEquals(place.getLongitudeE6(), pinned.getLongitudeE6());
  }

  @Test
  public void theChooserHandsThePickedImageBackAndTheFlipScreenOpensEmpty() throws Exception
  {
    String me = uniqueName("cho");
    signUp(me);
    HomeTabActivity home = logIn(me);
    // The chooser's result is read from its own shadow below, so the request code is not checked.
    PhotoChooseSourceActivity.showForResult(home, 7);
    Activity chooser = openNext();

    chooser.findViewById(R.id.Photo_Choose_Source_SDCard_Button).performClick();
    // The SD card button starts a pick intent, which is recorded here instead of being run.
    Intent pick = shadowOf(chooser).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    Uri image = Uri.fromFile(ConversationTest.writePng());
    // Delivers an OK result holding the written PNG's file URI, as a picker app would.
    shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
    assertTrue(chooser.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    assertEquals(image, shadowOf(chooser).getResultIntent().getData());

    UserHomeStreamFlip3DActivity.show(home);
    Activity flip = openNext();
    // The flip screen is only checked to stay open rather than finish.
    assertFalse(flip.isFinishing());
  }
}
