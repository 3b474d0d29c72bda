/*
 * Checks how opinions and favorites on statuses, photos and places are recorded. One user posts,
 * and a second user opens the post from the public stream and taps an opinion icon or an
 * interaction row. Each result is checked on screen and again in what UserStreamTOA or PlaceTOA
 * returns. The favorites test reads its favorites back through the self stream that segment 3 of
 * the tab opens.
 */
package com.draveno.stream;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.place.PlaceShowActivity;
import com.draveno.activity.status.PhotoStatusShowActivity;
import com.draveno.activity.status.UserStatusShowActivity;
import com.draveno.activity.stream.UserHomeSelfStreamActivity;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.cto.FavoriteStatusCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.PlaceTOA;
import com.draveno.toa.UserStreamTOA;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.OpinionsView;

import org.junit.Test;

/** Opinions on a status, a photo and a place; favorite a status, which then lists among the favorites. */
public class OpinionFavoriteTest extends StreamsTestCase
{
  /**
   * Returns the opinion entry at the given child index of the OpinionsView with that id, so the id
   * passed must belong to an OpinionsView on that screen.
   */
  static OpinionsView.OpinionView opinion(android.app.Activity screen, int id, int index)
  {
    return (OpinionsView.OpinionView) ((OpinionsView) screen.findViewById(id)).getChildAt(index);
  }

  @Test
  public void aLikeCountsOnceAndLocksTheOtherOpinions() throws Exception
  {
    String bob = uniqueName("bob");
    signUp(bob);
    actAs(bob);
    long hello = postStatus("Hello", (byte) 1).getSid();
    long sunset = postPhoto("Sunset").getSid();
    String ann = uniqueName("ann");
    signUp(ann);

    UserHomeStreamActivity tab = openStreamTab(ann);
    UserStatusShowActivity status = (UserStatusShowActivity) openFromPublicStream(tab, hello);
    int opinions = R.id.User_Status_Show_Rating_OpinionsView;
    // Child 2 is the entry whose count the stored status reports as likeNo.
    touch(opinion(status, opinions, 2).getImageView());
    // The count text starts empty and reads "1" once the opinion is recorded.
    waitUntil(() -> "1".equals(opinion(status, opinions, 2).getStatisticsNoTextView().getText().toString()));
    // The icons lock after the first pick: a second tap on "cool" sends nothing.
    touch(opinion(status, opinions, 3).getImageView());
    // An untapped entry keeps an empty count text, not "0".
    assertEquals("", opinion(status, opinions, 3).getStatisticsNoTextView().getText().toString());
    // The stored status confirms that only the like was counted.
    UserStatusCTO stored = (UserStatusCTO) UserStreamTOA.getStream(hello, (byte) 1);
    assertEquals(1, stored.getLikeNo());
    assertEquals(0, stored.getCoolNo());

    PhotoStatusShowActivity photo = (PhotoStatusShowActivity) openFromPublicStream(tab, sunset);
    touch(opinion(photo, R.id.Photo_Status_Show_Rating_OpinionsView, 4).getImageView());
    waitUntil(() -> "1".equals(opinion(photo, R.id.Photo_Status_Show_Rating_OpinionsView, 4).getStatisticsNoTextView().getText().toString()));
  }

  @Test
  public void anOpinionOnThePlaceOfAStatusCountsForThePlace() throws Exception
  {
    String bob = uniqueName("bob");
    signUp(bob);
    actAs(bob);
    PlaceTO pier = checkInAtNewPlace(uniqueName("Pier "));
    long hello = postStatusAt("Hello from the pier", (byte) 1, pier).getSid();
    String ann = uniqueName("ann");
    signUp(ann);

    UserStatusShowActivity status = (UserStatusShowActivity) openFromPublicStream(ann, hello);
    // Row 3 of the status's interaction list opens the page of the place the status was posted at.
    tapRow((FullHeightListView) status.findViewById(R.id.User_Status_Show_Interaction_ListView), 3);
    PlaceShowActivity place = (PlaceShowActivity) openNext();
    touch(opinion(place, R.id.Place_Show_Rating_OpinionsView, 4).getImageView());
    waitUntil(() -> "1".equals(opinion(place, R.id.Place_Show_Rating_OpinionsView, 4).getStatisticsNoTextView().getText().toString()));
    // The entry at index 4 on a place page is counted as the place's awesomeNo.
    assertEquals(1, PlaceTOA.getPlace(pier.getPuid()).getPlaceTO().getAwesomeNo());
  }

  @Test
  public void aFavoritedStatusListsAmongTheFavorites() throws Exception
  {
    String bob = uniqueName("bob");
    signUp(bob);
    actAs(bob);
    long hello = postStatus("Hello", (byte) 1).getSid();
    long lunch = postStatus("Lunch time", (byte) 1).getSid();
    String ann = uniqueName("ann");
    signUp(ann);

    UserHomeStreamActivity tab = openStreamTab(ann);
    for (long sid : new long[] { hello, lunch }) {
      UserStatusShowActivity status = (UserStatusShowActivity) openFromPublicStream(tab, sid);
      // Waits for the status to finish loading before tapping, and again afterwards, so that one
      // favorite completes before the next status opens.
      waitUntil(() -> !isLoading(status, R.id.User_Status_Show_Root_RelativeLayout));
      // Row 1 of the interaction list favorites the status.
      tapRow((FullHeightListView) status.findViewById(R.id.User_Status_Show_Interaction_ListView), 1);
      waitUntil(() -> !isLoading(status, R.id.User_Status_Show_Root_RelativeLayout));
    }

    // Segment 3 opens the self stream, where segment 1 lists favorites.
    tapSegment(tab, R.id.List_Stream_User_Home_Stream_SegmentedControlView, 3);
    UserHomeSelfStreamActivity self = (UserHomeSelfStreamActivity) openNext();
    ListView list = (ListView) self.findViewById(R.id.List_Stream_User_Home_Self_Stream_ListView);
    tapSegment(self, R.id.List_Stream_User_Home_Self_Stream_SegmentedControlView, 1);
    waitUntil(() -> rows(list).getCount() == 2 && rows(list).getItem(0) instanceof FavoriteStatusCTO);
    // The status favorited last, "Lunch time", is listed first.
    assertEquals(lunch, ((FavoriteStatusCTO) rows(list).getItem(0)).getStreamCTO().getSid());
    assertEquals(hello, ((FavoriteStatusCTO) rows(list).getItem(1)).getStreamCTO().getSid());
  }
}
