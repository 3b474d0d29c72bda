/*
 * Walks the add place form, opened from the me tab's action row 4, through its three validation
 * toasts to the check-in create screen, then checks the stored current place. ShadowToast keeps
 * only the latest toast, so each toast is checked right after the click that should raise it. The
 * geocoder miss is reported later than the click, so that toast is waited for. On the create
 * screen a check-in before the pin moves is refused; after dragCentrePin the check-in saves the
 * place, which is read back through PlaceTO.
 */
package com.draveno.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.draveno.R;
import com.draveno.activity.place.PlaceAddPlaceActivity;
import com.draveno.activity.place.PlaceCheckinCreateActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.to.PlaceTO;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Add a place by its address, move its pin and check in there; an empty name or street, or an address the geocoder can't find, shows its message. */
public class AddPlaceTest extends PlaceTestCase
{
  @Test
  public void addPlaceByAddressThenMovePinAndCheckIn() throws Exception
  {
    String name = uniqueName("apa");
    signUp(name);
    HomeTabActivity home = logIn(name);
    tapRow(home.getCurrentActivity(), R.id.User_Home_Interaction_ListView, 4);
    Activity add = openNext();
    assertTrue(add instanceof PlaceAddPlaceActivity);

    // With both fields empty, the empty name toast is the one shown.
    add.findViewById(R.id.Place_Add_Place_Add_Button).performClick();
    assertEquals(add.getString(R.string.Place_Add_Place_Error_Empty_Place_Name), ShadowToast.getTextOfLatestToast());
    ((EditText) add.findViewById(R.id.Place_Add_Place_Place_Name_EditText)).setText("Blue Cafe " + name);
    // With the name set but no street, the street toast comes next.
    add.findViewById(R.id.Place_Add_Place_Add_Button).performClick();
    assertEquals(add.getString(R.string.Place_Add_Place_Error_Empty_Street), ShadowToast.getTextOfLatestToast());
    // an address the geocoder can't find, with no stored fix
    ((EditText) add.findViewById(R.id.Place_Add_Place_Street_EditText)).setText("1 Zzyzx Qwerty Lane");
    add.findViewById(R.id.Place_Add_Place_Add_Button).performClick();
    String notFound = add.getString(R.string.Place_Add_Place_Error_Address_Not_Found);
    waitUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));

    ((EditText) add.findViewById(R.id.Place_Add_Place_Street_EditText)).setText("100 Main St");
    ((EditText) add.findViewById(R.id.Place_Add_Place_City_EditText)).setText("Springfield");
    // A findable address goes straight on to the create screen, which carries the typed name.
    add.findViewById(R.id.Place_Add_Place_Add_Button).performClick();
    Activity create = openNext();
    assertTrue(create instanceof PlaceCheckinCreateActivity);
    assertEquals("Blue Cafe " + name, ((EditText) create.findViewById(R.id.Place_Checkin_Create_Place_Name_EditText)).getText().toString());
    ((Spinner) create.findViewById(R.id.Place_Checkin_Create_Place_Category_Spinner)).setSelection(2);
    idle();

    create.findViewById(R.id.Place_Checkin_Create_Place_Checkin_Button).performClick();
    assertEquals(create.getString(R.string.Place_Checkin_Create_Place_Error_Coordinate_NOT_Changed), ShadowToast.getTextOfLatestToast());

    MapView map = create.findViewById(R.id.Place_Checkin_Create_Place_Current_Place_MapView);
    // The pin overlay is added asynchronously; a drag before it exists would have nothing to move.
    waitUntil(() -> !map.getOverlays().isEmpty());
    // Moves the centre pin so that the coordinate differs from the geocoded one.
    dragCentrePin(map, 40, 30);
    create.findViewById(R.id.Place_Checkin_Create_Place_Checkin_Button).performClick();
    // The current check-in puid becomes non-null only once the check-in has finished.
    waitUntil(() -> PlaceTO.getCurrentCheckinPuid() != null);

    PlaceTO current = PlaceTO.getPlaceFromPreference();
    assertEquals("Blue Cafe " + name, current.getPlaceName());
    // the geocoded point of Main St, Springfield, moved by the drag
    assertEquals(39.80, current.getLatitude(), 0.1);
    assertNotEquals(39.8017, current.getLatitude(), 0.00001);
  }
}
