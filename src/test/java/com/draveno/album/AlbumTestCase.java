/*
 * Gives the album tests their shared steps. It creates albums, photos and check-ins through the
 * app's own calls, and it writes image files for them. It walks the UI from the home tabs to the
 * album screens, and it drives Robolectric's main looper and shadows to tap rows, segments and map
 * pins, then reads back popups and started intents. The navigation helpers stack: openMyAlbum
 * calls openMyAlbums, which calls tapMeRow, which calls tapRow. Each screen change is collected
 * with openNext. Tests pass the place-id constants to addPhoto and checkedInUser so that each
 * test's pins land at places of its own.
 */
package com.draveno.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.activity.album.AlbumPhotoListHomeActivity;
import com.draveno.activity.album.UserAlbumListActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.to.AlbumTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.AlbumTOA;
import com.draveno.toa.UserActivityTOA;
import com.draveno.toa.UserStatusTOA;
import com.draveno.widget.FullHeightListView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** Moves of the album jobs that several tests share. */
public abstract class AlbumTestCase extends AppTestCase
{
  /** On the "me" tab, once the user is loaded, taps the action row at the position. */
  public static void tapMeRow(HomeTabActivity home, int position)
  {
    // Switching to tab 0 first makes getCurrentActivity return the "me" activity rather than
    // whichever tab was showing.
    home.getTabHost().setCurrentTab(0);
    Activity me = home.getCurrentActivity();
    // The interaction list is tapped only after the user name TextView holds some text, which this
    // method takes as the sign that the user has loaded.
    waitUntil(() -> ((TextView) me.findViewById(R.id.User_Home_User_Name_TextView)).getText().length() > 0);
    tapRow((FullHeightListView) me.findViewById(R.id.User_Home_Interaction_ListView), position);
  }

  /** Taps the row of a FullHeightListView at the position. */
  public static void tapRow(FullHeightListView list, int position)
  {
    // Rows are matched by the position tag stored on each child under
    // FullHeightListView_Child_View_Tag_Key_Position, not by child index.
    for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      // Integer.valueOf boxes the position so that equals compares it with the tag as an Integer;
      // a null tag or a tag of another type never matches.
      if (Integer.valueOf(position).equals(child.getTag(R.id.FullHeightListView_Child_View_Tag_Key_Position))) {
        child.performClick();
        return;
      }
    }
    // Reached when no child carries the position, for example a position past the last row, so the
    // test fails here instead of clicking nothing.
    throw new AssertionError("no row " + position);
  }

  /** Opens "My albums" from the "me" tab. */
  public static UserAlbumListActivity openMyAlbums(HomeTabActivity home)
  {
    // Position 1 of the action list is the row that must start UserAlbumListActivity; the cast on
    // openNext's result throws ClassCastException if another screen opens.
    tapMeRow(home, 1);
    return (UserAlbumListActivity) openNext();
  }

  /** Waits for the next screen that the app starts and gives its intent, not yet opened. */
  public static Intent nextIntent()
  {
    // peekNextStartedActivity looks at the queue of started intents without removing anything, so
    // waiting consumes nothing; getNextStartedActivity then removes the intent, and a second call
    // returns the one after it.
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    waitUntil(() -> app.peekNextStartedActivity() != null);
    return app.getNextStartedActivity();
  }




  /** A small PNG image in a fresh file, as a device's gallery would hold. */
  public static File writeImage(String name) throws Exception
  {
    // The image is built with java.awt on the host JVM rather than with Android's Bitmap, and is 8
    // by 8 pixels with one pixel coloured.
    BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    image.setRGB(1, 1, 0x3366cc);
    // The nanoTime suffix gives every call its own file in the app's cache dir, so addPhoto's
    // repeated writeImage("photo") calls never overwrite one another.
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + System.nanoTime() + ".png");
    ImageIO.write(image, "png", file);
    return file;
  }

  /**
   * Seed places of the stand-in server (stubserver/places.txt). Tests put their items at places of
   * their own, so that pins of the items other tests left on the server stand elsewhere.
   */
  public static final String TIMES_SQUARE = "0e0296473f2c37eaa8f548bd7a29ccb6";
  /**
   * Each test keeps to its own places: MapShowTest uses TIMES_SQUARE and PARIS for photos, BEIJING
   * and SHANGHAI for statuses, SAN_FRANCISCO and LOS_ANGELES for check-ins, and TOKYO and SEOUL
   * for people.
   */
  public static final String PARIS = "2ba56d2f1463208c1744de5ef1026963";
  public static final String LONDON = "e9b5fcae86691ad0950b744cedbff0b4";
  public static final String BERLIN = "0ae9c86f4f10f472b4bf30bc9d14a72a";
  public static final String ROME = "5e223ffa7dbf8282e19b2f69a3e9ce4a";
  public static final String SAN_FRANCISCO = "597d9571e181c965b62d06f4fc327de8";
  public static final String LOS_ANGELES = "369117d282dcecda7fead19aafb41a61";
  public static final String TOKYO = "09b65cfe477e3fb3e68be176bc54eac2";
  public static final String SEOUL = "c1f244e304c2479eb5230af11dd7a4c3";
  public static final String MADRID = "91b5fef22166fb89142e83da405b6cdf";
  public static final String BEIJING = "f843a46e671d74768cab368be612cc66";
  public static final String SHANGHAI = "d2ec3355e89ea1dce0ac13b2fd140948";

  /** Posts a photo taken at the place into the album through the app's own call; gives the posted photo. */
  public static PhotoStatusCTO addPhoto(AlbumTO album, String text, String pid) throws Exception
  {
    // The photo carries only its text, the album's aid and a PlaceTO built from the place id; the
    // image file comes from writeImage.
    PhotoStatusCTO photo = new PhotoStatusCTO();
    photo.setText(text);
    photo.setAlbumId(album.getAid());
    photo.setPlaceTO(new PlaceTO(pid));
    // The posted photo is looked up in the call's result under "InfoDic_Key_WAO_PHOTO_STATUS_CTO"
    // and cast.
    return (PhotoStatusCTO) UserStatusTOA.createPhotoStatus(photo, writeImage("photo")).get("InfoDic_Key_WAO_PHOTO_STATUS_CTO");
  }

  /** Creates an album of the logged-in user through the app's own call. */
  public static AlbumTO createAlbum(String name) throws Exception
  {
    AlbumTO album = new AlbumTO();
    album.setAlbumName(name);
    // Every album made here gets category id 2.
    album.setCategoryId((byte) 2);
    // The AlbumTO is read back from the returned UserAlbumCTO rather than taken from the object
    // built above; that returned copy is the one whose getAid addPhoto uses.
    return ((UserAlbumCTO) AlbumTOA.createUserAlbum(album, null).get("InfoDic_Key_WAO_USER_ALBUM_CTO")).getAlbumTO();
  }

  /** Opens my albums and then the album at the row. */
  public static AlbumPhotoListHomeActivity openMyAlbum(HomeTabActivity home, int row)
  {
    UserAlbumListActivity albums = openMyAlbums(home);
    ListView list = (ListView) albums.findViewById(R.id.User_Album_List_Album_ListView);
    // Waiting for a count greater than row makes row a valid index; for example, row 0 needs at
    // least one album.
    waitUntil(() -> rows(list).getCount() > row);
    // The click passes a null view and uses the row as both position and id.
    list.performItemClick(null, row, row);
    return (AlbumPhotoListHomeActivity) openNext();
  }

  /** Taps the segment of a SegmentedControlView. */
  public static void tapSegment(Activity activity, int viewId, int index)
  {
    ((ViewGroup) activity.findViewById(viewId)).getChildAt(index).performClick();
    idle();
  }

  /** Lets a frame pass, so screens lay out, lists report their selection and maps get their size. */
  public static void frame()
  {
    // Advances the main looper's clock by 100 ms and runs every task due by then, including
    // delayed posts.
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
  }

  /** A finger tap on the map just above the point, where a pin's marker stands. */
  public static void tapMap(MapView mapView, GeoPoint point)
  {
    // toPixels uses the map's current projection, so the map needs its size first; the tests call
    // frame() before tapMap.
    Point pixel = mapView.getProjection().toPixels(point, null);
    long now = SystemClock.uptimeMillis();
    // The touch lands 5 px above the point: for a point at pixel (120, 300), DOWN and UP both go
    // to (120, 295). UP follows 50 ms after DOWN with the same down time, making one short press.
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.x, pixel.y - 5, 0));
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pixel.x, pixel.y - 5, 0));
    idle();
  }

  /** The popup window the screen showed last, if it still shows. */
  public static PopupWindow shownPopup()
  {
    // getLatestPopupWindow still returns a popup after it has been dismissed, so the isShowing
    // check makes a dismissed popup read as null.
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    return popup != null && popup.isShowing() ? popup : null;
  }

  /** Taps the list's row at the position, once the list has laid it out. */
  public static void clickRow(ListView list, int position)
  {
    // Running a frame first makes getFirstVisiblePosition and the child views match the current
    // layout.
    frame();
    // The child index is the position minus the first visible position; position 7 with row 5 at
    // the top is child 2. A row off screen gives a null view.
    list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
  }

  /** Signs up a user who checks in at the place, with the credentials a login would set; gives the name. */
  public static String checkedInUser(String prefix, String pid) throws Exception
  {
    String name = uniqueName(prefix);
    signUp(name);
    actAs(name);
    // The check-in runs after actAs, so it is made under the new user's credentials.
    UserActivityTOA.checkinActivity(new PlaceTO(pid));
    return name;
  }
}
