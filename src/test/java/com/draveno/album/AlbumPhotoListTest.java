/*
 * Covers an album's photos in the three views chosen by a segmented control: a grid at segment 0,
 * a list at segment 1 and a separate map screen at segment 2. Photos are seeded with addPhoto at
 * three places before the album is opened. An empty album instead shows a footer message and
 * starts no map screen.
 */
package com.draveno.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.album.AlbumPhotoListHomeActivity;
import com.draveno.activity.map.MapPhotoShowActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.to.AlbumTO;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Browse an album's photos as grid, list and map. */
public class AlbumPhotoListTest extends AlbumTestCase
{
  @Test
  public void anAlbumsPhotosShowAsGridListAndMap() throws Exception
  {
    String name = uniqueName("pho");
    signUp(name);
    HomeTabActivity home = logIn(name);
    AlbumTO album = createAlbum("Trips 2011");
    addPhoto(album, "Beach", TIMES_SQUARE);
    addPhoto(album, "Tower", PARIS);
    addPhoto(album, "Park", LONDON);

    AlbumPhotoListHomeActivity photos = openMyAlbum(home, 0);
    GridView grid = (GridView) photos.findViewById(R.id.List_Album_Photo_List_Photo_GridView);
    waitUntil(() -> grid.getAdapter().getCount() == 3);
    assertEquals("Beach", ((StreamCTO) grid.getAdapter().getItem(0)).getText());
    assertEquals("Park", ((StreamCTO) grid.getAdapter().getItem(2)).getText());

    // Segment 1 hides the grid's layout and shows the list, which holds the same three photos.
    tapSegment(photos, R.id.List_Album_Photo_List_Home_SegmentedControlView, 1);
    ListView list = (ListView) photos.findViewById(R.id.List_Album_Photo_List_Photo_ListView);
    assertEquals(View.VISIBLE, list.getVisibility());
    assertEquals(View.GONE, photos.findViewById(R.id.List_Album_Photo_List_Photo_GridView_LinearLayout).getVisibility());
    assertEquals(3, rows(list).getCount());

    tapSegment(photos, R.id.List_Album_Photo_List_Home_SegmentedControlView, 2);
    // Segment 2 starts the map screen, which loads its overlays asynchronously; three photos at
    // three places must give three overlays.
    MapPhotoShowActivity map = (MapPhotoShowActivity) openNext();
    MapView mapView = (MapView) map.findViewById(R.id.Map_Photo_Show_MapView);
    waitUntil(() -> mapView.getOverlays().size() == 3);
  }

  @Test
  public void anEmptyAlbumSaysSoAndOpensNoMap() throws Exception
  {
    String name = uniqueName("phe");
    signUp(name);
    HomeTabActivity home = logIn(name);
    createAlbum("Empty");

    AlbumPhotoListHomeActivity photos = openMyAlbum(home, 0);
    ListView list = (ListView) photos.findViewById(R.id.List_Album_Photo_List_Photo_ListView);
    // An empty album shows the no-photo text in the list's footer.
    waitUntil(() -> photos.getString(R.string.AlbumPhotoListHomeActivity_Error_No_Photo_Text).equals(footerText(list)));

    tapSegment(photos, R.id.List_Album_Photo_List_Home_SegmentedControlView, 2);
    // With no photos, the map segment starts nothing, so the started-activity queue stays empty.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
