/*
 * Opens a user's profile from the people tab and reads its parts straight from the views: the
 * name, the latest status, the meta line, the map overlays, the statistics and property lists, and
 * the paged post stream with its load more row. The first test seeds one check-in and five posts
 * before opening the profile. The second opens a user with nothing, to reach the no-stream text.
 */
package com.draveno.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.widget.FullHeightListView;
import com.google.android.maps.MapView;

import org.junit.Test;

/** A user's profile: latest status, statistics rows, properties, map pin and paged posts. */
public class UserShowTest extends PeopleTestCase
{
  /**
   * Reads the text of the TextView with that id under view.
   */
  private static String text(View view, int id)
  {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /**
   * Counts adapter items rather than drawn children, so divider children don't affect it.
   */
  private static int count(UserShowActivity show, int listId)
  {
    return ((FullHeightListView) show.findViewById(listId)).getListAdapter().getCount();
  }

  @Test
  public void aProfileShowsTheUserAndPagesThroughThePosts() throws Exception
  {
    String ann = uniqueName("ann"), bob = uniqueName("bob");
    signUp(ann);
    signUp(bob);
    // The check-in comes before the posts, so it is the oldest stream item and only arrives with
    // the second page.
    checkin(bob, "Harbour " + bob, freshLatitude(), 30);
    for (int i = 1; i <= 5; i++) {
      post(bob, "post " + i + " of " + bob);
    }

    UserShowActivity show = openProfile(openPeople(ann), bob);

    assertEquals(bob, text(show.getWindow().getDecorView(), R.id.User_Show_User_Name_TextView));
    // The posts are made in order 1 to 5, so post 5 is the latest status.
    assertEquals("post 5 of " + bob, text(show.getWindow().getDecorView(), R.id.User_Show_Status_TextView));
    assertTrue(text(show.getWindow().getDecorView(), R.id.User_Show_Meta_Text_TextView).startsWith("@ Harbour " + bob));
    assertEquals(1, ((MapView) show.findViewById(R.id.User_Show_Map_MapView)).getOverlays().size());
    FullHeightListView stats = show.findViewById(R.id.User_Show_User_Activity_ListView);
    assertEquals(8, stats.getListAdapter().getCount());
    // Child 4 is statistics row 2, since rows and dividers alternate; Ann doesn't follow Bob, so
    // the count is 0.
    assertEquals("Followers (0)", text(stats.getChildAt(2 * 2), R.id.Adapter_Group_Table_Intent_Name_TextView));
    FullHeightListView properties = show.findViewById(R.id.User_Show_User_Property_ListView);
    assertEquals(3, properties.getListAdapter().getCount());
    assertEquals("Full name :", text(properties.getChildAt(0), R.id.Adapter_Group_Table_Property_Name_TextView));

    // Five posts make a full first page; "load more" brings the check-in before them.
    waitUntil(() -> count(show, R.id.User_Show_Self_Stream_ListView) == 5);
    ViewGroup loadMore = show.findViewById(R.id.User_Show_Self_Stream_Load_More_LinearLayout);
    // The load more text is the first child of the layout's second child.
    assertEquals("Load more", ((TextView) ((ViewGroup) loadMore.getChildAt(1)).getChildAt(0)).getText().toString());
    loadMore.getChildAt(1).performClick();
    // The second page brings only the check-in, fewer than a full page, so the load more layout is
    // hidden.
    waitUntil(() -> count(show, R.id.User_Show_Self_Stream_ListView) == 6);
    assertEquals(View.GONE, loadMore.getVisibility());
  }

  @Test
  public void aUserWithoutPostsIsShownAsSuch() throws Exception
  {
    String cy = uniqueName("cy"), dot = uniqueName("dot");
    signUp(cy);
    signUp(dot);

    UserShowActivity show = openProfile(openPeople(cy), dot);
    ViewGroup root = show.findViewById(R.id.User_Show_Root_RelativeLayout);
    // The stream is read only once the root holds two children.
    waitUntil(() -> root.getChildCount() == 2);

    assertEquals(0, count(show, R.id.User_Show_Self_Stream_ListView));
    ViewGroup loadMore = show.findViewById(R.id.User_Show_Self_Stream_Load_More_LinearLayout);
    // With no posts, the load more row carries the no-stream text instead of "Load more".
    assertEquals(show.getString(R.string.UserShowActivity_Self_Stream_No_Stream_Text),
        ((TextView) ((ViewGroup) loadMore.getChildAt(1)).getChildAt(0)).getText().toString());
  }
}
