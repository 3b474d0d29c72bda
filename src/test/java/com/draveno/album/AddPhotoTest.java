/*
 * Covers adding a photo from an album's photo screen. The add button opens the composer, which
 * refuses to post until a photo is picked, can take its album from a picker screen, and on posting
 * puts the new photo first in the album grid. Screens that answer a caller are opened with
 * open(nextIntent()), so the same intent can later go back through returnResult once the screen is
 * finishing. On another user's album, reached through the people tab, the user's activity rows and
 * the album list, the add button is hidden.
 */
package com.draveno.album;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.album.AlbumPhotoListHomeActivity;
import com.draveno.activity.album.UserAlbumListActivity;
import com.draveno.activity.status.UserStatusUpdateActivity;
import com.draveno.activity.stream.UserHomeSelfStreamActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserCTO;
import com.draveno.people.PeopleTestCase;
import com.draveno.to.AlbumTO;
import com.draveno.widget.FullHeightListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Add a photo to one of my albums; on someone else's album there is no add button. */
public class AddPhotoTest extends AlbumTestCase
{
  @Test
  public void aPhotoAddedToMyAlbumListsFirst() throws Exception
  {
    // The composer starts at the user's place, here the one of a first check-in.
    String name = checkedInUser("add", BERLIN);
    HomeTabActivity home = logIn(name);
    AlbumTO album = createAlbum("Trips 2011");
    // The album already holds one photo, so the one posted below must come before it.
    addPhoto(album, "Tower", PARIS);
    AlbumPhotoListHomeActivity photos = openMyAlbum(home, 0);
    GridView grid = (GridView) photos.findViewById(R.id.List_Album_Photo_List_Photo_GridView);
    waitUntil(() -> grid.getAdapter().getCount() == 1);

    View add = photos.findViewById(R.id.List_Album_Photo_List_Home_Add_New_Photo_Button);
    assertEquals(View.VISIBLE, add.getVisibility());
    add.performClick();
    // The intent is kept because returnResult needs the request that started the composer.
    Intent started = nextIntent();
    UserStatusUpdateActivity compose = (UserStatusUpdateActivity) open(started);

    // Posting before a photo is picked shows its message.
    compose.findViewById(R.id.Status_Update_Post_Status_Button).performClick();
    assertEquals(compose.getString(R.string.Status_Update_Photo_NOT_Attached), ShadowToast.getTextOfLatestToast());

    compose.findViewById(R.id.Status_Update_Choose_Photo_Button).performClick();
    // The latest dialog is the photo-source chooser, and its first item starts an ACTION_PICK
    // intent.
    AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
    source.getListView().performItemClick(null, 0, 0);
    Intent pick = nextIntent();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // The picker itself is never run. Instead the composer receives an OK result whose data is a
    // file URI of a freshly written image.
    shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writeImage("beach"))));
    ((EditText) compose.findViewById(R.id.Status_Update_Status_Input_EditText)).setText("Beach café");
    compose.findViewById(R.id.Status_Update_Post_Status_Button).performClick();
    waitUntil(compose::isFinishing);
    returnResult(photos, started, compose);

    assertEquals(2, grid.getAdapter().getCount());
    assertEquals("Beach café", ((StreamCTO) grid.getAdapter().getItem(0)).getText());
    assertEquals("Tower", ((StreamCTO) grid.getAdapter().getItem(1)).getText());
  }

  @Test
  public void someoneElsesAlbumHasNoAddButton() throws Exception
  {
    String owner = uniqueName("own");
    signUp(owner);
    // The album is created while acting as the owner, so it belongs to someone other than the
    // visitor signed up next.
    actAs(owner);
    createAlbum("Her trips");
    String name = uniqueName("vis");
    signUp(name);
    HomeTabActivity home = PeopleTestCase.openPeopleTab(name);
    Activity people = home.getCurrentActivity();
    ListView list = (ListView) people.findViewById(R.id.List_User_Home_People_ListView);
    // rows(list) can be null before the adapter is set, so that is checked before the owner is
    // searched for.
    waitUntil(() -> rows(list) != null && indexOf(list, owner) >= 0);
    clickRow(list, indexOf(list, owner));
    UserShowActivity user = (UserShowActivity) openNext();
    FullHeightListView activities = (FullHeightListView) user.findViewById(R.id.User_Show_User_Activity_ListView);
    // The user's activity row at index 1 is tapped, and it must open the owner's album list.
    waitUntil(() -> activities.getChildCount() > 1);
    tapRow(activities, 1);
    UserHomeSelfStreamActivity albums = (UserHomeSelfStreamActivity) openNext();
    ListView albumList = (ListView) albums.findViewById(R.id.List_Stream_User_Home_Self_Stream_ListView);
    waitUntil(() -> rows(albumList) != null && rows(albumList).getCount() == 1);
    clickRow(albumList, 0);
    AlbumPhotoListHomeActivity photos = (AlbumPhotoListHomeActivity) openNext();

    assertEquals(View.GONE, photos.findViewById(R.id.List_Album_Photo_List_Home_Add_New_Photo_Button).getVisibility());
  }

  @Test
  public void theAlbumPickerHandsTheTappedAlbumToTheComposer() throws Exception
  {
    String name = checkedInUser("pic", BERLIN);
    HomeTabActivity home = logIn(name);
    createAlbum("Trips 2011");
    createAlbum("Pets");
    // Albums list newest first, so position 1 is Trips 2011 while the picker's position 0 below is
    // Pets. The final label therefore shows the picked album, not the one the photo screen was
    // opened on.
    AlbumPhotoListHomeActivity photos = openMyAlbum(home, 1);
    photos.findViewById(R.id.List_Album_Photo_List_Home_Add_New_Photo_Button).performClick();
    UserStatusUpdateActivity compose = (UserStatusUpdateActivity) open(nextIntent());
    compose.findViewById(R.id.Status_Update_Choose_Photo_Button).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    shadowOf(compose).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writeImage("pet"))));

    compose.findViewById(R.id.Status_Update_Choose_Album_Button).performClick();
    Intent started = nextIntent();
    UserAlbumListActivity picker = (UserAlbumListActivity) open(started);
    assertEquals(picker.getString(R.string.User_Album_List_Cancel_Add_Photo_Button_Text),
        ((TextView) picker.findViewById(R.id.User_Album_List_Cancel_Button)).getText().toString());
    ListView list = (ListView) picker.findViewById(R.id.User_Album_List_Album_ListView);
    waitUntil(() -> rows(list).getCount() == 2);
    list.performItemClick(null, 0, 0);
    returnResult(compose, started, picker);

    assertEquals("Pets", ((TextView) compose.findViewById(R.id.Status_Update_Album_Name_TextView)).getText().toString());
  }

  private static int indexOf(ListView list, String userName)
  {
    // A linear search over the adapter rows. It gives -1 when the user is absent, which keeps the
    // caller's wait polling.
    for (int i = 0; i < rows(list).getCount(); i++) {
      if (userName.equals(((UserCTO) rows(list).getItem(i)).getUserTO().getUserName())) {
        return i;
      }
    }
    return -1;
  }
}
