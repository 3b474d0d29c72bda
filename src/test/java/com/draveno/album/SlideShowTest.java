/*
 * Opens the slide show from a three-photo album by tapping the third grid cell. The test checks
 * that the gallery and the ViewSwitcher start at that photo and follow a new gallery selection. It
 * then taps the photo to bring up the zoom controls, zooms up to the limit, rates the photo and
 * opens its comments. After each change of selection or layout, frame() runs so the switcher's
 * shown view is current before it is read.
 */
package com.draveno.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;

import com.draveno.R;
import com.draveno.activity.album.AlbumPhotoGallerySlideShowActivity;
import com.draveno.activity.album.AlbumPhotoListHomeActivity;
import com.draveno.activity.status.PhotoStatusShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.AlbumTO;
import com.draveno.widget.OpinionsView;
import com.draveno.widget.PinchImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Watch an album slide show, zoom and rate a photo. */
public class SlideShowTest extends AlbumTestCase
{
  @Test
  public void theSlideShowStartsAtTheTappedPhotoZoomsAndRates() throws Exception
  {
    String name = uniqueName("sli");
    signUp(name);
    HomeTabActivity home = logIn(name);
    AlbumTO album = createAlbum("Trips 2011");
    addPhoto(album, "Beach", TIMES_SQUARE);
    addPhoto(album, "Tower", PARIS);
    addPhoto(album, "Park", LONDON);
    AlbumPhotoListHomeActivity photos = openMyAlbum(home, 0);
    GridView grid = (GridView) photos.findViewById(R.id.List_Album_Photo_List_Photo_GridView);
    waitUntil(() -> grid.getAdapter().getCount() == 3);

    // Position 2 is the third photo, "Park"; the view argument is null and the id equals the
    // position.
    grid.performItemClick(null, 2, 2);
    AlbumPhotoGallerySlideShowActivity show = (AlbumPhotoGallerySlideShowActivity) openNext();
    frame();
    Gallery gallery = (Gallery) show.findViewById(R.id.Album_Photo_Gallery_Slide_Show_Gallery);
    ViewSwitcher switcher = (ViewSwitcher) show.findViewById(R.id.Album_Photo_Gallery_Slide_Show_ViewSwitcher);
    // The gallery must select the tapped position, not the first photo.
    assertEquals(2, gallery.getSelectedItemPosition());
    assertEquals("Park", shownText(switcher));

    // setSelection does not by itself refresh the switcher in this test; the frame that follows
    // lets the selection change reach it before the text is read.
    gallery.setSelection(0);
    frame();
    assertEquals("Beach", shownText(switcher));

    // A tap on the photo hides the strip and shows the zoom controls; zoom in, and past the maximum.
    tap(show, 160, 240);
    // The zoom controls must become visible after the tap, which the helper confirms only after
    // the double-tap time has passed.
    ZoomControls zoom = (ZoomControls) show.findViewById(R.id.Album_Photo_Gallery_Slide_Show_ZoomControls);
    assertEquals(View.VISIBLE, zoom.getVisibility());
    PinchImageView image = (PinchImageView) switcher.getCurrentView().findViewById(R.id.Album_Photo_Gallery_Photo_View_PinchImageView);
    // The zoom-in button is a child of ZoomControls with a framework id, so its id is looked up by
    // name in the system resources.
    View zoomIn = zoom.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
    zoomIn.performClick();
    // One click takes the scale from 1.0 to 1.2.
    assertEquals(1.2f, image.getScale(), 0.01f);
    for (int i = 0; i < 20; i++) {
      zoomIn.performClick();
    }
    // 21 clicks in all must leave the scale at or below 4.0 but above 3.7, so the limit holds even
    // when the last step stops short of it.
    assertTrue(image.getScale() <= 4.0f && image.getScale() > 3.7f);

    OpinionsView opinions = (OpinionsView) switcher.getCurrentView().findViewById(R.id.Album_Photo_Gallery_Photo_View_Rating_OpinionsView);
    // Child 2 of the OpinionsView is the opinion this test rates.
    OpinionsView.OpinionView like = (OpinionsView.OpinionView) opinions.getChildAt(2);
    like.getImageView().performClick();
    // The count changes to "1" only after the rating call returns, so the test waits for it.
    waitUntil(() -> "1".equals(like.getStatisticsNoTextView().getText().toString()));

    // The screen gives the comment button the photo's position as its id.
    switcher.getCurrentView().findViewById(0).performClick();
    assertEquals(PhotoStatusShowActivity.class.getName(), nextIntent().getComponent().getClassName());
  }

  private static String shownText(ViewSwitcher switcher)
  {
    // Reads the text of the photo the ViewSwitcher currently shows.
    return ((TextView) switcher.getCurrentView().findViewById(R.id.Album_Photo_Gallery_Photo_View_Stream_Text_TextView)).getText().toString();
  }

  /** A single finger tap on the screen, confirmed once the double-tap time has passed. */
  private static void tap(Activity activity, float x, float y)
  {
    // DOWN and UP go to the same point 50 ms apart, a short press.
    long now = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    // The looper then runs past the double-tap timeout plus 50 ms (350 ms with the common 300 ms
    // timeout), so a pending single tap is confirmed rather than kept waiting for a second one.
    ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);
  }
}
