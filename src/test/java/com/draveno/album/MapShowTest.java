/*
 * Each test builds data for a fresh user through the app's calls, opens a list screen and switches
 * it to its map activity. It then waits for the overlays and taps one pin to check its popup and
 * the screen its callout opens. Four kinds of pins are covered: album photos, the stream, the
 * user's check-in places and people. A pin is found by walking mapView.getOverlays() and matching
 * on the data its overlay holds, then tapped with tapMap at its annotation's GeoPoint. frame()
 * runs before the first tap so the map has its size and its projection gives real pixels.
 */
package com.draveno.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draveno.R;
import com.draveno.activity.album.AlbumPhotoGallerySlideShowActivity;
import com.draveno.activity.album.AlbumPhotoListHomeActivity;
import com.draveno.activity.map.MapPhotoShowActivity;
import com.draveno.activity.map.MapPlaceShowActivity;
import com.draveno.activity.map.MapUserShowActivity;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.activity.map.MapStreamShowActivity;
import com.draveno.activity.status.PhotoStatusShowActivity;
import com.draveno.activity.status.UserStatusShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.UserStatusCTO;
import com.draveno.map.PhotoOverlay;
import com.draveno.map.StreamOverlay;
import com.draveno.map.UserOverlay;
import com.draveno.map.UserPlaceOverlay;
import com.draveno.people.PeopleTestCase;
import com.draveno.to.AlbumTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.UserActivityTOA;
import com.draveno.toa.UserStatusTOA;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.Test;

/** See the current list on a map: pins, their popups and the callouts. */
public class MapShowTest extends AlbumTestCase
{
  @Test
  public void albumPhotosShowAsPinsWhosePopupsOpenThePhoto() throws Exception
  {
    String name = uniqueName("map");
    signUp(name);
    HomeTabActivity home = logIn(name);
    AlbumTO album = createAlbum("Trips 2011");
    // The two photos stand at different places, and the map later expects exactly one overlay for
    // each.
    addPhoto(album, "Beach", TIMES_SQUARE);
    addPhoto(album, "Tower", PARIS);
    AlbumPhotoListHomeActivity photos = openMyAlbum(home, 0);
    GridView grid = (GridView) photos.findViewById(R.id.List_Album_Photo_List_Photo_GridView);
    // Both photos must be in the grid before the segment switch, so that the map is built from the
    // full list.
    waitUntil(() -> grid.getAdapter().getCount() == 2);
    // Segment 2 of the photo list's SegmentedControlView is the one expected to start
    // MapPhotoShowActivity.
    tapSegment(photos, R.id.List_Album_Photo_List_Home_SegmentedControlView, 2);
    MapPhotoShowActivity map = (MapPhotoShowActivity) openNext();
    MapView mapView = (MapView) map.findViewById(R.id.Map_Photo_Show_MapView);
    // Exactly 2, because the album is new and holds only the two photos added above.
    waitUntil(() -> mapView.getOverlays().size() == 2);
    frame();

    // A tap beside the pins opens nothing.
    tapMap(mapView, mapView.getProjection().fromPixels(5, 5));
    // Null means either no popup appeared or the last one was dismissed; a tap at pixel (5, 5),
    // away from both pins, must give neither.
    assertNull(shownPopup());

    PhotoOverlay tower = (PhotoOverlay) pinOf(mapView, "Tower");
    // getMapAnnotataion is the overlay's own method name; its GeoPoint is the pin's anchor, and
    // tapMap touches just above it.
    tapMap(mapView, tower.getMapAnnotataion().getGeoPoint());
    PopupWindow popup = shownPopup();
    assertNotNull(popup);
    assertEquals("Tower", ((TextView) popup.getContentView().findViewById(R.id.Stream_Text_TextView)).getText().toString());

    // Tapping the photo in the popup must open the slide show at this photo, which the switcher's
    // current text confirms below.
    popup.getContentView().findViewById(R.id.Stream_Photo_ImageView).performClick();
    AlbumPhotoGallerySlideShowActivity show = (AlbumPhotoGallerySlideShowActivity) openNext();
    // A frame lets the slide show lay out and fill its ViewSwitcher before the current view is
    // read.
    frame();
    ViewSwitcher switcher = (ViewSwitcher) show.findViewById(R.id.Album_Photo_Gallery_Slide_Show_ViewSwitcher);
    assertEquals("Tower", ((TextView) switcher.getCurrentView().findViewById(R.id.Album_Photo_Gallery_Photo_View_Stream_Text_TextView)).getText().toString());
    // The right callout button must start PhotoStatusShowActivity and also finish the map screen,
    // as the last assertion checks.
    popup.getContentView().findViewById(R.id.Popup_Window_Right_Callout_Button).performClick();
    assertEquals(PhotoStatusShowActivity.class.getName(), nextIntent().getComponent().getClassName());
    assertTrue(map.isFinishing());
  }

  @Test
  public void theStreamShowsAsPinsWhoseCalloutOpensTheStatus() throws Exception
  {
    String name = uniqueName("mas");
    signUp(name);
    HomeTabActivity home = logIn(name);
    // Both statuses are posted before any screen opens, so the stream's first load already
    // contains them.
    postStatus("Tea by the palace", BEIJING);
    postStatus("Dumplings by the river", SHANGHAI);

    // Tab 1 is the stream tab.
    home.getTabHost().setCurrentTab(1);
    Activity streams = home.getCurrentActivity();
    ListView list = (ListView) streams.findViewById(R.id.List_Stream_User_Home_Stream_ListView);
    // rows(list) is checked for null because the adapter may not be set yet; "at least 2" allows
    // other items in the stream.
    waitUntil(() -> rows(list) != null && rows(list).getCount() >= 2);
    streams.findViewById(R.id.List_Stream_User_Home_Stream_MapView_Button).performClick();
    MapStreamShowActivity map = (MapStreamShowActivity) openNext();
    MapView mapView = (MapView) map.findViewById(R.id.Map_Stream_Show_MapView);
    // At least 2 rather than exactly, since other items in the stream also get pins.
    waitUntil(() -> mapView.getOverlays().size() >= 2);
    frame();

    StreamOverlay river = null;
    // The loop keeps the last matching overlay; if none matches, river stays null and the
    // assertion below throws NullPointerException.
    for (Overlay overlay : mapView.getOverlays()) {
      // The instanceof check skips overlays of other types on this map.
      if (overlay instanceof StreamOverlay && "Dumplings by the river".equals(((StreamOverlay) overlay).getStreamCTO().getText())) {
        river = (StreamOverlay) overlay;
      }
    }
    // The pin's coordinate must match the status's own place to within 0.01 degrees of latitude.
    assertEquals(river.getStreamCTO().getPlaceTO().getLatitude(), river.getMapAnnotataion().getCoordinate().getLatitude(), 0.01);
    tapMap(mapView, river.getMapAnnotataion().getGeoPoint());
    PopupWindow popup = shownPopup();
    assertEquals("Dumplings by the river", ((TextView) popup.getContentView().findViewById(R.id.Stream_Text_TextView)).getText().toString());
    popup.getContentView().findViewById(R.id.Popup_Window_Right_Callout_Button).performClick();
    assertEquals(UserStatusShowActivity.class.getName(), nextIntent().getComponent().getClassName());
  }

  @Test
  public void myCheckinPlacesShowAsPinsWhoseCalloutOpensThePlace() throws Exception
  {
    String name = uniqueName("map");
    signUp(name);
    HomeTabActivity home = logIn(name);
    // The check-ins are made through the app's call as the logged-in user, before the places tab
    // loads.
    UserActivityTOA.checkinActivity(new PlaceTO(SAN_FRANCISCO));
    UserActivityTOA.checkinActivity(new PlaceTO(LOS_ANGELES));

    // Tab 3 is the places tab; segment 1 of its control switches the list to this user's check-in
    // places.
    home.getTabHost().setCurrentTab(3);
    Activity places = home.getCurrentActivity();
    tapSegment(places, R.id.List_Place_Home_SegmentedControlView, 1);
    ListView list = (ListView) places.findViewById(R.id.List_Place_Home_ListView);
    // Exactly 2, one row for each check-in above.
    waitUntil(() -> rows(list) != null && rows(list).getCount() == 2);
    places.findViewById(R.id.List_Place_Home_MapView_Button).performClick();
    MapPlaceShowActivity map = (MapPlaceShowActivity) openNext();
    MapView mapView = (MapView) map.findViewById(R.id.Map_Place_Show_MapView);
    waitUntil(() -> mapView.getOverlays().size() == 2);
    frame();

    UserPlaceOverlay pin = null;
    for (Overlay overlay : mapView.getOverlays()) {
      // Every overlay is cast to UserPlaceOverlay without a type check, so this map must hold only
      // place pins.
      if (SAN_FRANCISCO.equals(((UserPlaceOverlay) overlay).getPlaceCTO().getPlaceTO().getPuid())) {
        pin = (UserPlaceOverlay) overlay;
      }
    }
    tapMap(mapView, pin.getMapAnnotataion().getGeoPoint());
    PopupWindow popup = shownPopup();
    // The popup must show the name of the place behind SAN_FRANCISCO, which the assertion expects
    // to be "San Francisco".
    assertEquals("San Francisco", ((TextView) popup.getContentView().findViewById(R.id.Popup_Window_Place_Name_TextView)).getText().toString());
    popup.getContentView().findViewById(R.id.Popup_Window_Right_Callout_Button).performClick();
    Intent place = nextIntent();
    assertEquals(PlaceShowActivity.class.getName(), place.getComponent().getClassName());
  }

  @Test
  public void peopleShowAsPinsWhoseCalloutOpensTheUser() throws Exception
  {
    // The two other users check in at TOKYO and SEOUL before the viewer signs up, so both are
    // there when the people list loads.
    String tokyo = checkedInUser("tok", TOKYO);
    checkedInUser("seo", SEOUL);
    String name = uniqueName("map");
    signUp(name);
    HomeTabActivity home = PeopleTestCase.openPeopleTab(name);
    Activity people = home.getCurrentActivity();
    ListView list = (ListView) people.findViewById(R.id.List_User_Home_People_ListView);
    // At least 3 rows are awaited, more than the two users made here.
    waitUntil(() -> rows(list) != null && rows(list).getCount() >= 3);
    people.findViewById(R.id.List_User_Home_People_MapView_Button).performClick();
    MapUserShowActivity map = (MapUserShowActivity) openNext();
    MapView mapView = (MapView) map.findViewById(R.id.Map_User_Show_MapView);
    waitUntil(() -> mapView.getOverlays().size() >= 2);
    frame();

    UserOverlay pin = null;
    for (Overlay overlay : mapView.getOverlays()) {
      // As with the place pins, every overlay is cast to UserOverlay, so this map must hold only
      // user pins.
      if (tokyo.equals(((UserOverlay) overlay).getUserCTO().getUserTO().getUserName())) {
        pin = (UserOverlay) overlay;
      }
    }
    // The pin stands at the user's own place, not at that of a neighbour in the list.
    assertEquals(pin.getUserCTO().getPlaceTO().getLatitude(), pin.getMapAnnotataion().getCoordinate().getLatitude(), 0.01);
    tapMap(mapView, pin.getMapAnnotataion().getGeoPoint());
    PopupWindow popup = shownPopup();
    assertEquals(tokyo, ((TextView) popup.getContentView().findViewById(R.id.Popup_Window_User_Name_TextView)).getText().toString());
    popup.getContentView().findViewById(R.id.Popup_Window_Right_Callout_Button).performClick();
    assertEquals(UserShowActivity.class.getName(), nextIntent().getComponent().getClassName());
    // The callout must also finish the map screen after starting UserShowActivity.
    assertTrue(map.isFinishing());
  }

  /** Posts a status at the place through the app's own call. */
  private static void postStatus(String text, String pid) throws Exception
  {
    UserStatusCTO status = new UserStatusCTO();
    status.setText(text);
    status.setPlaceTO(new PlaceTO(pid));
    // The call's result must hold a status under "InfoDic_Key_WAO_USER_STATUS_CTO"; if it does
    // not, the test fails here rather than later on the map.
    assertNotNull(UserStatusTOA.createUserStatus(status).get("InfoDic_Key_WAO_USER_STATUS_CTO"));
  }

  /**
   * Returns the first PhotoOverlay whose stream text equals the text, and throws AssertionError
   * when none does; the loops in the other tests keep the last match instead.
   */
  private static Overlay pinOf(MapView mapView, String text)
  {
    for (Overlay overlay : mapView.getOverlays()) {
      if (overlay instanceof PhotoOverlay && text.equals(((PhotoOverlay) overlay).getStreamCTO().getText())) {
        return overlay;
      }
    }
    throw new AssertionError("no pin of " + text);
  }
}
