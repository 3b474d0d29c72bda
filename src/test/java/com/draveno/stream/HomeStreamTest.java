/*
 * Drives the home stream tab through helpers inherited from StreamsTestCase. Each test signs a
 * user up, posts as that user, opens the tab, taps segments and reads the list adapter and its
 * footer. The footer text shows whether more pages remain or why the stream is empty.
 */
package com.draveno.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;

import org.junit.Test;

/** The home stream tab, its sources, its "load more" footer and its category segments. */
public class HomeStreamTest extends StreamsTestCase
{
  @Test
  public void followingStreamPagesOnLoadMoreAndFiltersPhotos() throws Exception
  {
    String name = uniqueName("sam");
    signUp(name);
    actAs(name);
    postPhoto("photo one");
    postPhoto("photo two");
    // With the two photos posted first, the stream holds 24 posts, more than the 20 rows of a
    // first page.
    for (int i = 0; i < 22; i++) {
      postStatus("note " + i, (byte) 1);
    }
    UserHomeStreamActivity tab = openStreamTab(name);
    ListView list = streamList(tab);

    tapSegment(tab, R.id.List_Stream_User_Home_Stream_SegmentedControlView, 0);
    waitForRows(list, 20);
    assertEquals(20, rows(list).getCount());
    // Newest first, so the last note posted, "note 21", tops the page.
    assertEquals("note 21", ((StreamCTO) rows(list).getItem(0)).getText());
    assertEquals(tab.getString(R.string.List_Load_More_TextView_Text_Load_More), footerText(list));

    footer(list).performClick();
    // Load more appends the remaining four, 20 + 4 = 24, ending with the oldest post, "photo one",
    // at index 23.
    waitForRows(list, 24);
    assertEquals("photo one", ((StreamCTO) rows(list).getItem(23)).getText());
    // An empty footer marks the end of the stream.
    assertEquals("", footerText(list));

    // Category button 2 keeps only photo statuses, newest first.
    tapSegment(tab, R.id.List_Stream_User_Home_Stream_Category_SegmentedControlView, 2);
    waitUntil(() -> rows(list).getCount() == 2);
    ListAdapter photos = rows(list);
    assertTrue(photos.getItem(0) instanceof PhotoStatusCTO);
    assertEquals("photo two", ((StreamCTO) photos.getItem(0)).getText());
  }

  @Test
  public void anEmptyFollowingStreamSaysSo() throws Exception
  {
    String name = uniqueName("eve");
    signUp(name);
    UserHomeStreamActivity tab = openStreamTab(name);
    ListView list = streamList(tab);

    tapSegment(tab, R.id.List_Stream_User_Home_Stream_SegmentedControlView, 0);
    // Waits for any footer text, because the empty message only appears once loading finishes.
    waitUntil(() -> footerText(list).length() > 0);
    assertEquals(tab.getString(R.string.UserHomeStream_no_follow_stream), footerText(list));
  }
}
