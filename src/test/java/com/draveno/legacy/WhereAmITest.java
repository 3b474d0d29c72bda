/*
 * Walks the location hub through its four actions using a simulated GPS fix: locating the user,
 * checking in there, posting a photo there and searching places by text. The GPS provider is
 * enabled on the shadow LocationManager before the hub opens, and each fix is pushed with
 * simulateLocation. The hub turns a fix into an address text, and the test waits for that text
 * before acting. Launched screens are read from the application's started-activity queue or opened
 * with openNext. The photo post is confirmed by polling the place stream on the server.
 */
package com.draveno.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.place.PlaceCheckinCreateActivity;
import com.draveno.activity.place.PlaceCurrentLocationActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.to.PlaceTO;
import com.draveno.to.UserTO;
import com.draveno.toa.PlaceTOA;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The "where am I" hub: locate me, check in there, post a photo there, and search a place. */
public class WhereAmITest extends LegacyTestCase
{
  @Test
  public void theHubLocatesMeChecksInPostsAPhotoThereAndSearchesPlaces() throws Exception
  {
    String me = uniqueName("wes");
    UserTO wes = signUp(me);
    HomeTabActivity home = logIn(me);
    LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
    // Enabled before the hub opens so its location request goes to a provider reported as on.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

    PlaceCurrentLocationActivity.show(home);
    Activity hub = openNext();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.8584);
    fix.setLongitude(2.2945);
    shadowOf(locations).simulateLocation(fix);
    TextView address = hub.findViewById(R.string.place_current_location_Current_Address_TextView);
    waitUntil(() -> address.getText().toString().startsWith("Eiffel Tower"));
    // On its first address the hub starts the check-in screen by itself. Robolectric only records
    // that intent, so the hub stays the screen under test.
    Intent checkinScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PlaceCheckinCreateActivity.class.getName(), checkinScreen.getComponent().getClassName());
    // Back from that screen, the hub locates again but does not reopen it.
    Instrumentation lifecycle = new Instrumentation();
    // Stop, restart and start mimic coming back from the launched screen without recreating the
    // hub, so its views keep their state.
    lifecycle.callActivityOnStop(hub);
    lifecycle.callActivityOnRestart(hub);
    lifecycle.callActivityOnStart(hub);
    // Clearing the text makes the wait below prove a fresh lookup rather than pass on the old
    // address.
    address.setText("");
    shadowOf(locations).simulateLocation(fix);
    waitUntil(() -> address.getText().toString().startsWith("Eiffel Tower"));
    // No second launch is queued for the repeated fix.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

    hub.findViewById(R.string.place_current_location_Checkin_Button).performClick();
    TextView checkedIn = hub.findViewById(R.string.place_current_location_Checkin_Place_TextView);
    waitUntil(() -> checkedIn.getText().toString().startsWith("you just checkin at: \nEiffel Tower"));

    hub.findViewById(R.string.place_current_location_Update_Photo_Button).performClick();
    Activity photo = openNext();
    photo.findViewById(R.string.photo_status_update_choose_photo_Button).performClick();
    // The choose button starts an image pick. Answering it with the written PNG attaches that file
    // to the post.
    shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(ConversationTest.writePng())));
    ((EditText) photo.findViewById(R.string.photo_status_update_status_EditText)).setText("at the tower");
    photo.findViewById(R.string.photo_status_update_submit_Button).performClick();
    // The photo is posted at the located place: it shows in the stream around the tower.
    PlaceTO tower = new PlaceTO(2.2945, 48.8584, null, null, null, null, null, null, null, null, null);
    // The post completes asynchronously, so the place stream is polled. An exception counts as not
    // yet, and only a photo post by wes with this text ends the wait.
    waitUntil(() -> {
      try {
        for (StreamCTO item : PlaceTOA.getLatestPlaceStreamTimeList(tower, (byte) 3, (byte) 0, (byte) 0, 0, 20, 0, 0)) {
          if (item instanceof PhotoStatusCTO && "at the tower".equals(item.getText()) && item.getUserTO().getUid() == wes.getUid()) {
            return true;
          }
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    });

    hub.findViewById(R.string.place_current_location_Search_Address_Button).performClick();
    Activity search = openNext();
    EditText box = search.findViewById(R.id.Search_Place_Input_EditText);
    // The user taps into the box; Robolectric's activity reports focus only as the test sets it.
    box.requestFocus();
    shadowOf(search).setCurrentFocus(box);
    box.setText("Paris");
    search.findViewById(R.id.Search_Place_Search_Button).performClick();
    ListView places = search.findViewById(R.id.Search_Place_List_Place_ListView);
    waitForRows(places, 2);
    // Taps the second result, position 1. Its place must reach the check-in screen as the PlaceTO
    // extra, named Paris.
    places.performItemClick(places.getChildAt(1), 1, 1);
    Intent chosen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PlaceCheckinCreateActivity.class.getName(), chosen.getComponent().getClassName());
    assertEquals("Paris", ((PlaceTO) chosen.getParcelableExtra("PlaceTO")).getPlaceName());
  }
}
