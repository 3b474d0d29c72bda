/*
 * Checks the stream tab's filter button, which opens StreamFilterActivity on the following segment
 * and PlaceStreamFilterActivity on the nearby segment. Each filter screen is opened for a result,
 * and that result is handed back to the tab, which then reloads its list. Done applies the chosen
 * category, while the left button leaves the list as it was.
 */
package com.draveno.stream;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.draveno.R;
import com.draveno.activity.stream.PlaceStreamFilterActivity;
import com.draveno.activity.stream.StreamFilterActivity;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.to.PlaceTO;
import com.draveno.widget.FullHeightListView;

import org.junit.Test;

/** The stream filter and the nearby stream filter of the stream tab. */
public class StreamFilterTest extends StreamsTestCase
{
  static String text(ListView list, int position)
  {
    // Text of the stream post at the given adapter position.
    return ((StreamCTO) rows(list).getItem(position)).getText();
  }

  @Test
  public void filterListsOneCategoryAndCancelLeavesTheList() throws Exception
  {
    String name = uniqueName("fay");
    signUp(name);
    actAs(name);
    postStatus("plain one", (byte) 1);
    // Type 4 marks the one post that the category filter should keep.
    postStatus("2-for-1 coffee until 5pm", (byte) 4);
    postStatus("plain two", (byte) 1);
    UserHomeStreamActivity tab = openStreamTab(name);
    ListView list = streamList(tab);
    tapSegment(tab, R.id.List_Stream_User_Home_Stream_SegmentedControlView, 0);
    // Unfiltered, the following segment lists all three posts.
    waitForRows(list, 3);

    // A one-element holder filled with the intent the filter screen was started by, which
    // returnResult needs in order to answer it.
    Intent[] started = new Intent[1];
    tab.findViewById(R.id.List_Stream_User_Home_Stream_Filter_Button).performClick();
    Activity filter = openNextForResult(started);
    assertEquals(StreamFilterActivity.class, filter.getClass());
    // Category row 4 keeps only the type-4 post.
    tapRow((FullHeightListView) filter.findViewById(R.id.Stream_Filter_Stream_Category_ListView), 4);
    filter.findViewById(R.id.Stream_Filter_Done_Button).performClick();
    returnResult(tab, started[0], filter);
    // Waits because the list reloads only after the result arrives.
    waitUntil(() -> rows(list).getCount() == 1 && "2-for-1 coffee until 5pm".equals(text(list, 0)));

    tab.findViewById(R.id.List_Stream_User_Home_Stream_Filter_Button).performClick();
    filter = openNextForResult(started);
    tapRow((FullHeightListView) filter.findViewById(R.id.Stream_Filter_Stream_Category_ListView), 1);
    // Row 1 is tapped but then abandoned with the left button, so no new category is applied.
    filter.findViewById(R.id.Stream_Filter_Left_Button).performClick();
    returnResult(tab, started[0], filter);
    // Checked without waiting: the list still holds the one row of the earlier filter.
    assertEquals(1, rows(list).getCount());
    assertEquals("2-for-1 coffee until 5pm", text(list, 0));
  }

  @Test
  public void nearbyFilterSetsCategoryAndRadius() throws Exception
  {
    String name = uniqueName("gus");
    signUp(name);
    actAs(name);
    PlaceTO place = checkInAtNewPlace(uniqueName("Pier "));
    postStatusAt("deal at the pier", (byte) 4, place);
    postStatusAt("hello from the pier", (byte) 1, place);
    UserHomeStreamActivity tab = openStreamTab(name);
    ListView list = streamList(tab);

    // Segment 2 lists posts near the place checked into, and both posts were made there.
    tapSegment(tab, R.id.List_Stream_User_Home_Stream_SegmentedControlView, 2);
    waitForRows(list, 2);
    // The nearby segment relabels the category control with radius texts, and the first button
    // carries the exact-place one.
    assertEquals(tab.getString(R.string.Place_Nearby_Radius_Category_Exact_0m),
        ((Button) ((android.view.ViewGroup) tab.findViewById(R.id.List_Stream_User_Home_Stream_Category_SegmentedControlView)).getChildAt(0)).getText().toString());

    Intent[] started = new Intent[1];
    tab.findViewById(R.id.List_Stream_User_Home_Stream_Filter_Button).performClick();
    Activity filter = openNextForResult(started);
    assertEquals(PlaceStreamFilterActivity.class, filter.getClass());
    // Category row 4 again keeps only the deal post, now among the nearby posts.
    tapRow((FullHeightListView) filter.findViewById(R.id.Place_Stream_Filter_Stream_Category_ListView), 4);
    ((Spinner) filter.findViewById(R.id.Place_Stream_Filter_Nearby_Radius_Spinner)).setSelection(5);
    // Lets the spinner's selection be delivered before Done is pressed.
    idle();
    filter.findViewById(R.id.Place_Stream_Filter_Done_Button).performClick();
    returnResult(tab, started[0], filter);
    // Only the deal at the pier remains.
    waitUntil(() -> rows(list).getCount() == 1 && "deal at the pier".equals(text(list, 0)));
    // Radius 6 (city) has the category control's 4th button.
    assertEquals(3, ((com.draveno.widget.SegmentedControlView) tab.findViewById(R.id.List_Stream_User_Home_Stream_Category_SegmentedControlView)).getSelectedIndex());
  }
}
