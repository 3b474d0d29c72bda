/*
 * Tests the map search screen, which is opened from the sixth row of the home interaction list.
 * The user types an address, and the results must appear both as map overlays and as list rows.
 * The first test switches to the list segment and picks the Eiffel Tower row. It then follows the
 * check-in create screen through renaming the place, choosing a category, dragging the pin and
 * checking in, and ends by reading the current place that was saved to preferences. The second
 * test checks that a query with no match shows its toast and leaves the earlier rows unchanged.
 * Both tests call openSearch first, because it creates the user and the logged-in session.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.draveno.R;
import com.draveno.activity.map.MapSearchPlaceActivity;
import com.draveno.activity.place.PlaceCheckinCreateActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.PlaceTO;
import com.draveno.widget.SegmentedControlView;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Search an address on the map, pick a result in the list and check in there. */
public class MapSearchPlaceTest extends PlaceTestCase
{
  /**
   * Uses a fresh user for each test, so earlier check-ins cannot change the results; any screen
   * other than the search screen fails the assertion here.
   */
  private Activity openSearch(String name) throws Exception
  {
    signUp(name);
    HomeTabActivity home = logIn(name);
    // Position 5 is the sixth row; tapRow clicks child 10 because a divider follows each row.
    tapRow(home.getCurrentActivity(), R.id.User_Home_Interaction_ListView, 5);
    Activity search = openNext();
    assertTrue(search instanceof MapSearchPlaceActivity);
    return search;
  }

  /**
   * Results arrive asynchronously after the click, so callers follow this with waitUntil rather
   * than reading the list at once.
   */
  private static void search(Activity search, String query)
  {
    ((EditText) search.findViewById(R.id.Place_Search_Place_Input_EditText)).setText(query);
    search.findViewById(R.id.Place_Search_Place_Search_Button).performClick();
  }

  @Test
  public void searchShowsPinsAndListAndAPickedResultIsCheckedIn() throws Exception
  {
    String name = uniqueName("msa");
    Activity search = openSearch(name);
    ListView list = search.findViewById(R.id.Place_Search_Place_Place_ListView);
    MapView map = search.findViewById(R.id.Place_Search_Place_Place_MapView);

    search(search, "Paris");
    // Paris, the Eiffel Tower in Paris, and the Pariser Platz in Berlin
    waitUntil(() -> rows(list).getCount() == 3 && map.getOverlays().size() == 3);
    assertEquals("Paris, France", rowText(list, 0, R.id.Adapter_Place_Search_Place_Address_TextView));
    // Only the first row's text is fixed, so the loop scans from row 0 for the row whose address
    // starts with "Eiffel Tower"; with three rows, tower ends as 1 or 2.
    int tower = 0;
    while (!rowText(list, tower, R.id.Adapter_Place_Search_Place_Address_TextView).startsWith("Eiffel Tower")) {
      tower++;
    }

    ((SegmentedControlView) search.findViewById(R.id.Place_Search_Place_SegmentedControlView)).getChildAt(2).performClick();
    // The third segment must leave the list visible, so that the item click below is one a user
    // could make.
    assertEquals(View.VISIBLE, list.getVisibility());
    // Passes a freshly built row view, with both the position and the id set to tower.
    list.performItemClick(list.getAdapter().getView(tower, null, list), tower, tower);
    Activity create = openNext();
    assertTrue(create instanceof PlaceCheckinCreateActivity);
    EditText placeName = create.findViewById(R.id.Place_Checkin_Create_Place_Name_EditText);
    // The create screen fills in "Paris" as the name even for the Eiffel Tower row; the test
    // depends on that prefill.
    assertEquals("Paris", placeName.getText().toString());

    placeName.setText("Tower picnic " + name);
    ((Spinner) create.findViewById(R.id.Place_Checkin_Create_Place_Category_Spinner)).setSelection(4);
    // Lets the spinner's selection be handled before the map is examined.
    idle();
    MapView pin = create.findViewById(R.id.Place_Checkin_Create_Place_Current_Place_MapView);
    // dragCentrePin needs the draggable pin overlay to exist, so the test waits for it first.
    waitUntil(() -> !pin.getOverlays().isEmpty());
    // A 10 px drag moves the point only slightly, which keeps the longitude within the 0.01
    // tolerance of the tower checked below.
    dragCentrePin(pin, 10, 10);
    create.findViewById(R.id.Place_Checkin_Create_Place_Checkin_Button).performClick();
    // The check-in finishes asynchronously; a current check-in puid appears once it has been
    // saved.
    waitUntil(() -> PlaceTO.getCurrentCheckinPuid() != null);

    // The current place is read back from preferences, which is where the check-in stored it.
    PlaceTO current = PlaceTO.getPlaceFromPreference();
    assertEquals("Tower picnic " + name, current.getPlaceName());
    // at the Eiffel Tower (2.2945 E), not at the centre of Paris (2.3522 E)
    assertEquals(2.2945, current.getLongitude(), 0.01);
  }

  @Test
  public void noMatchShowsItsMessageAndLeavesTheResultsAsTheyWere() throws Exception
  {
    Activity search = openSearch(uniqueName("msb"));
    ListView list = search.findViewById(R.id.Place_Search_Place_Place_ListView);
    search(search, "Paris");
    waitUntil(() -> rows(list).getCount() == 3);

    search(search, "Atlantis Boulevard");
    waitUntil(() -> search.getString(R.string.Map_Search_Query_Address_Not_Found).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(3, rows(list).getCount());
    assertEquals("Paris, France", rowText(list, 0, R.id.Adapter_Place_Search_Place_Address_TextView));
  }
}
