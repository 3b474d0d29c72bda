/*
 * Fills a fresh user's list past one page and checks that the first load shows 20 items and the
 * "load more" footer fetches the rest. Albums come newest first, while an album's photos come in
 * the order they were added. After the last page, the album list's footer text is empty.
 */
package com.draveno.album;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.album.AlbumPhotoListHomeActivity;
import com.draveno.activity.album.UserAlbumListActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.to.AlbumTO;

import org.junit.Test;

/** The "load more" footers of the album and photo lists fetch the next page from the last row on. */
public class PagingTest extends AlbumTestCase
{
  @Test
  public void loadMoreBringsMyOlderAlbumsAndThenHides() throws Exception
  {
    String name = uniqueName("pag");
    signUp(name);
    HomeTabActivity home = logIn(name);
    // 21 albums make a full first page of 20 plus one left for the next page.
    for (int i = 1; i <= 21; i++) {
      createAlbum("Album " + i);
    }

    UserAlbumListActivity albums = openMyAlbums(home);
    ListView list = (ListView) albums.findViewById(R.id.User_Album_List_Album_ListView);
    // The first page holds 20 albums, and row 0 is the newest one, "Album 21".
    waitUntil(() -> rows(list).getCount() == 20);
    assertEquals("Album 21", albumName(list, 0));
    assertEquals(albums.getString(R.string.List_Load_More_TextView_Text_Load_More), footerText(list));

    footer(list).performClick();
    // After the footer click the list grows to 21, and the oldest album, "Album 1", is last at
    // index 20.
    waitUntil(() -> rows(list).getCount() == 21);
    assertEquals("Album 1", albumName(list, 20));
    // An empty footer text is what the test checks once no more albums remain.
    assertEquals("", footerText(list));
  }

  @Test
  public void loadMoreBringsTheAlbumsLaterPhotos() throws Exception
  {
    String name = uniqueName("pap");
    signUp(name);
    HomeTabActivity home = logIn(name);
    AlbumTO album = createAlbum("Big album");
    for (int i = 1; i <= 21; i++) {
      // All 21 photos share one place; only their order in the grid is checked.
      addPhoto(album, "Photo " + i, MADRID);
    }

    AlbumPhotoListHomeActivity photos = openMyAlbum(home, 0);
    GridView grid = (GridView) photos.findViewById(R.id.List_Album_Photo_List_Photo_GridView);
    waitUntil(() -> grid.getAdapter().getCount() == 20);
    // The grid lists photos oldest first, so index 0 is "Photo 1".
    assertEquals("Photo 1", ((StreamCTO) grid.getAdapter().getItem(0)).getText());

    ((ViewGroup) photos.findViewById(R.id.List_Album_Photo_List_Photo_GridView_Load_More_LinearLayout)).getChildAt(0).performClick();
    // The next page appends the 21st photo at index 20.
    waitUntil(() -> grid.getAdapter().getCount() == 21);
    assertEquals("Photo 21", ((StreamCTO) grid.getAdapter().getItem(20)).getText());
  }


  private static String albumName(ListView list, int position)
  {
    // Reads the album's name from the adapter's UserAlbumCTO at the position.
    return ((UserAlbumCTO) rows(list).getItem(position)).getAlbumTO().getAlbumName();
  }
}
