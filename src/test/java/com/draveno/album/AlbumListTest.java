/*
 * Covers my album list: albums show newest first with a create button, a row opens its photos, a
 * failed load offers a retry, and the create screen refuses an empty name and then an empty
 * category before adding an album that lists first. Album rows are read from the adapter through
 * rows(list) and UserAlbumCTO. The create screen is opened from its own intent, so returnResult
 * can answer the list with that intent.
 */
package com.draveno.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.draveno.R;
import com.draveno.activity.album.AlbumPhotoListHomeActivity;
import com.draveno.activity.album.UserAlbumCreateActivity;
import com.draveno.activity.album.UserAlbumListActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.map.PinItemizedOverlay;
import com.draveno.service.HttpHelper;
import com.draveno.stubserver.StubServer;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Browse my albums, create an album. */
public class AlbumListTest extends AlbumTestCase
{
  @Test
  public void myAlbumsListNewestFirstAndARowOpensItsPhotos() throws Exception
  {
    String name = uniqueName("alb");
    signUp(name);
    HomeTabActivity home = logIn(name);
    createAlbum("Trips 2011");
    createAlbum("Pets");

    UserAlbumListActivity albums = openMyAlbums(home);
    ListView list = (ListView) albums.findViewById(R.id.User_Album_List_Album_ListView);
    // Loading is asynchronous, so both albums must be in the adapter before their order is
    // checked.
    waitUntil(() -> rows(list).getCount() == 2);

    assertEquals("Pets", albumName(list, 0));
    assertEquals("Trips 2011", albumName(list, 1));
    assertEquals(View.VISIBLE, albums.findViewById(R.id.User_Album_List_Create_New_Button).getVisibility());
    // Position 1 is the older album, Trips 2011.
    list.performItemClick(null, 1, 1);
    assertEquals(AlbumPhotoListHomeActivity.class, openNext().getClass());
  }

  @Test
  public void aNetworkFailureOffersTryAgainWhichLoadsTheAlbums() throws Exception
  {
    String name = uniqueName("ald");
    signUp(name);
    HomeTabActivity home = logIn(name);
    createAlbum("Pets");
    // Starting a stub server on port 0 and stopping it at once gives a base URL where nothing
    // answers, so the album request fails with an I/O error.
    StubServer down = StubServer.start(0);
    down.stop();
    System.setProperty(HttpHelper.SERVER_PROPERTY, down.getBaseUrl());
    UserAlbumListActivity albums;
    try {
      albums = openMyAlbums(home);
      waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    } finally {
      // The property is restored in finally, so the retry and later tests reach the working server
      // even if the wait fails.
      System.setProperty(HttpHelper.SERVER_PROPERTY, sServer.getBaseUrl());
    }
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(albums.getString(R.string.Error_Network_Connection_IO_Exception), shadowOf(dialog).getMessage().toString());

    // The positive button retries, and with the working server back the single album loads.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ListView list = (ListView) albums.findViewById(R.id.User_Album_List_Album_ListView);
    waitUntil(() -> rows(list).getCount() == 1);
    assertEquals("Pets", albumName(list, 0));
  }

  @Test
  public void aNewAlbumListsFirstAndEmptyNameOrCategoryShowTheirMessages() throws Exception
  {
    String name = checkedInUser("alc", ROME);
    UserAlbumListActivity albums = openMyAlbums(logIn(name));
    ListView list = (ListView) albums.findViewById(R.id.User_Album_List_Album_ListView);
    // A new user has no albums, so the list's footer shows the no-album text once loading ends.
    waitUntil(() -> albums.getString(R.string.User_Album_List_Error_No_Album_Text).equals(footerText(list)));

    create(albums, "Trips 2011", "Summer", 3);

    albums.findViewById(R.id.User_Album_List_Create_New_Button).performClick();
    Intent started = nextIntent();
    UserAlbumCreateActivity create = (UserAlbumCreateActivity) open(started);
    MapView map = (MapView) create.findViewById(R.id.Album_Create_Current_Place_MapView);
    // The user was checked in at ROME, and the create screen shows a visible map whose first
    // overlay is a pin.
    assertEquals(View.VISIBLE, map.getVisibility());
    assertTrue(map.getOverlays().get(0) instanceof PinItemizedOverlay);
    create.findViewById(R.id.Album_Create_Create_Button).performClick();
    // Refusals come in order: with neither field set, the name message shows; once a name is
    // typed, the category message shows.
    assertEquals(create.getString(R.string.Album_Create_Error_Empty_Album_Name_Text), ShadowToast.getTextOfLatestToast());
    ((EditText) create.findViewById(R.id.Album_Create_Album_Name_EditText)).setText("Pets");
    create.findViewById(R.id.Album_Create_Create_Button).performClick();
    assertEquals(create.getString(R.string.Album_Create_Error_Empty_Category_Text), ShadowToast.getTextOfLatestToast());
    pickCategory(create, 1);
    create.findViewById(R.id.Album_Create_Create_Button).performClick();
    waitUntil(create::isFinishing);
    returnResult(albums, started, create);

    assertEquals(2, rows(list).getCount());
    assertEquals("Pets", albumName(list, 0));
    assertEquals("Trips 2011", albumName(list, 1));
    // The older album at position 1 keeps the caption it was created with.
    assertEquals("Summer", ((UserAlbumCTO) rows(list).getItem(1)).getAlbumTO().getCaption());
  }

  private static void create(UserAlbumListActivity albums, String name, String caption, int category)
  {
    albums.findViewById(R.id.User_Album_List_Create_New_Button).performClick();
    Intent started = nextIntent();
    UserAlbumCreateActivity create = (UserAlbumCreateActivity) open(started);
    ((EditText) create.findViewById(R.id.Album_Create_Album_Name_EditText)).setText(name);
    ((EditText) create.findViewById(R.id.Album_Create_Album_Caption_EditText)).setText(caption);
    pickCategory(create, category);
    create.findViewById(R.id.Album_Create_Create_Button).performClick();
    // Its result goes back to the list only after the create screen is finishing.
    waitUntil(create::isFinishing);
    returnResult(albums, started, create);
  }

  private static void pickCategory(UserAlbumCreateActivity create, int position)
  {
    ((Spinner) create.findViewById(R.id.Album_Create_Photo_Category_Spinner)).setSelection(position);
    // Idling delivers the selection to the spinner's listener before the create button is clicked.
    idle();
  }

  private static String albumName(ListView list, int position)
  {
    return ((UserAlbumCTO) rows(list).getItem(position)).getAlbumTO().getAlbumName();
  }
}
