/*
 * Tests the "more" screen reached from the stream tab. Its segmented control switches one list
 * among the user's own posts, favorited statuses and albums. openMore opens the stream tab, taps
 * segment 3 and takes the next screen, and list returns the shared ListView that each segment
 * refills. Because one list is reused, each wait checks both the row count and the row type, so it
 * cannot pass on the previous segment's rows.
 */
package com.draveno.stream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.album.AlbumPhotoListHomeActivity;
import com.draveno.activity.stream.UserHomeSelfStreamActivity;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.cto.FavoriteStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.to.AlbumTO;
import com.draveno.toa.AlbumTOA;
import com.draveno.toa.UserActivityTOA;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A user's own posts, favorite statuses and albums, from the stream tab's "more" segment. */
public class SelfStreamTest extends StreamsTestCase
{
  static UserHomeSelfStreamActivity openMore(String name)
  {
    UserHomeStreamActivity tab = openStreamTab(name);
    // Segment 3 of the stream tab launches the separate self-stream screen, which openNext then
    // returns.
    tapSegment(tab, R.id.List_Stream_User_Home_Stream_SegmentedControlView, 3);
    return (UserHomeSelfStreamActivity) openNext();
  }

  static ListView list(UserHomeSelfStreamActivity self)
  {
    return (ListView) self.findViewById(R.id.List_Stream_User_Home_Self_Stream_ListView);
  }

  @Test
  public void postsFavoritesAndAlbumsAreListed() throws Exception
  {
    String bob = uniqueName("bob");
    signUp(bob);
    actAs(bob);
    long hello = postStatus("Hello from bob", (byte) 1).getSid();
    long lunch = postStatus("Lunch time", (byte) 1).getSid();
    String ann = uniqueName("ann");
    signUp(ann);
    actAs(ann);
    postStatus("ann one", (byte) 1);
    postStatus("ann two", (byte) 1);
    // Ann favorites both of bob's posts, so her favorites segment shows another user's statuses.
    UserActivityTOA.createFavoriteStatusActivity(hello, null, 0, null);
    UserActivityTOA.createFavoriteStatusActivity(lunch, null, 0, null);
    // Two albums are created as ann, and the later one, Food, is expected first.
    for (String albumName : new String[] { "Trips", "Food" }) {
      AlbumTO album = new AlbumTO();
      album.setAlbumName(albumName);
      AlbumTOA.createUserAlbum(album, null);
    }

    UserHomeSelfStreamActivity self = openMore(ann);
    ListView list = list(self);
    waitForRows(list, 2);
    assertEquals("ann two", ((StreamCTO) rows(list).getItem(0)).getText());
    assertEquals("ann one", ((StreamCTO) rows(list).getItem(1)).getText());

    tapSegment(self, R.id.List_Stream_User_Home_Self_Stream_SegmentedControlView, 1);
    waitUntil(() -> rows(list).getCount() == 2 && rows(list).getItem(0) instanceof FavoriteStatusCTO);
    assertEquals("Lunch time", ((FavoriteStatusCTO) rows(list).getItem(0)).getStreamCTO().getText());
    assertEquals("Hello from bob", ((FavoriteStatusCTO) rows(list).getItem(1)).getStreamCTO().getText());
    // Renders row 0 through the adapter to check that the view itself shows the wrapped status's
    // text, not only the model.
    assertEquals("Lunch time", ((TextView) rows(list).getView(0, null, list).findViewById(R.id.Stream_Text_TextView)).getText().toString());

    tapSegment(self, R.id.List_Stream_User_Home_Self_Stream_SegmentedControlView, 2);
    waitUntil(() -> rows(list).getCount() == 2 && rows(list).getItem(0) instanceof UserAlbumCTO);
    assertEquals("Food", ((UserAlbumCTO) rows(list).getItem(0)).getAlbumTO().getAlbumName());
    // Tapping the second album row queues the album photo screen, which is read from the queue
    // rather than opened.
    tapRow(list, 1);
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(AlbumPhotoListHomeActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void loadMoreOnTheFavoritesTabAddsTheOlderFavorites() throws Exception
  {
    String name = uniqueName("di");
    signUp(name);
    actAs(name);
    // Twenty-two favorites give a first page of twenty, then two more from load more, with the
    // oldest, kept 1, last at index 21.
    for (int i = 1; i <= 22; i++) {
      UserActivityTOA.createFavoriteStatusActivity(postStatus("kept " + i, (byte) 1).getSid(), null, 0, null);
    }
    UserHomeSelfStreamActivity self = openMore(name);
    ListView list = list(self);
    tapSegment(self, R.id.List_Stream_User_Home_Self_Stream_SegmentedControlView, 1);
    waitUntil(() -> rows(list).getCount() == 20 && rows(list).getItem(0) instanceof FavoriteStatusCTO);
    footer(list).performClick();
    waitUntil(() -> rows(list).getCount() == 22);
    assertEquals("kept 1", ((FavoriteStatusCTO) rows(list).getItem(21)).getStreamCTO().getText());
  }

  @Test
  public void noFavoritesSaysSo() throws Exception
  {
    String name = uniqueName("cy");
    signUp(name);
    UserHomeSelfStreamActivity self = openMore(name);
    ListView list = list(self);
    tapSegment(self, R.id.List_Stream_User_Home_Self_Stream_SegmentedControlView, 1);
    // With nothing to list, the footer shows the no-favorites message in place of rows.
    waitUntil(() -> footerText(list).equals(self.getString(R.string.UserHomeSelfStream_no_favorite_stream)));
  }
}
