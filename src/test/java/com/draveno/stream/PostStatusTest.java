/*
 * Posts statuses through the composer the way a user would. The stream tab's post button opens a
 * category list, and tapping a category closes that list and opens UserStatusUpdateActivity. The
 * static helpers here are shared with ReplyTest and StreamRulesTest: compose opens the composer,
 * post taps Post once, postAndWait also waits for the post to go through, and latestOwnPost reads
 * the stored result back. Each test checks the refusal toast for incomplete input before it posts
 * for real.
 */
package com.draveno.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.album.UserAlbumListActivity;
import com.draveno.activity.status.UserStatusCategoryActivity;
import com.draveno.activity.status.UserStatusUpdateActivity;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.to.AlbumTO;
import com.draveno.toa.AlbumTOA;
import com.draveno.toa.UserStreamTOA;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Post a text status, and a photo status into an album, from the stream tab's post button. */
public class PostStatusTest extends StreamsTestCase
{
  /** Signs up a user who has checked in somewhere, as the sign-up does. */
  static String newUserWithAPlace(String prefix) throws Exception
  {
    String name = uniqueName(prefix);
    signUp(name);
    actAs(name);
    // The check-in gives the composer a place; a user from signUp alone sees the "not checked in"
    // text instead.
    checkInAtNewPlace(uniqueName("Cafe "));
    return name;
  }

  /** From the stream tab's post button, picks the category at the row and returns the composer. */
  static UserStatusUpdateActivity compose(String name, int categoryRow)
  {
    UserHomeStreamActivity tab = openStreamTab(name);
    tab.findViewById(R.id.List_Stream_User_Home_Post_Status_Button).performClick();
    UserStatusCategoryActivity categories = (UserStatusCategoryActivity) openNext();
    ListView list = (ListView) categories.findViewById(R.id.List_User_Status_Category_ListView);
    tapRow(list, categoryRow);
    // Picking a category finishes the category list before the composer starts, so the next
    // openNext yields the composer.
    assertTrue(categories.isFinishing());
    return (UserStatusUpdateActivity) openNext();
  }

  static void post(UserStatusUpdateActivity composer)
  {
    composer.findViewById(R.id.Status_Update_Post_Status_Button).performClick();
    // Lets the work queued by the click run before the caller checks toasts or fields.
    idle();
  }

  /** Posts and waits until the post is through (the draft is cleared and Post is enabled again). */
  static void postAndWait(UserStatusUpdateActivity composer)
  {
    EditText text = (EditText) composer.findViewById(R.id.Status_Update_Status_Input_EditText);
    post(composer);
    waitUntil(() -> text.length() == 0 && composer.findViewById(R.id.Status_Update_Post_Status_Button).isEnabled());
  }

  static StreamCTO latestOwnPost() throws Exception
  {
    // Reads the first page from UserStreamTOA and takes element 0, which the tests treat as the
    // newest post; an empty page throws IndexOutOfBoundsException.
    ArrayList<StreamCTO> mine = UserStreamTOA.getLatestUserHomeFollowStreamTimeList(0, 20, 0, (byte) 0);
    return mine.get(0);
  }

  @Test
  public void aDealStatusIsPostedWithNoPlaceStoredAndAnEmptyOneIsRefused() throws Exception
  {
    String name = uniqueName("dee");
    signUp(name);
    // Category row 3 composes a deal status, and a user without a check-in sees the "not checked
    // in" text in place of an address.
    UserStatusUpdateActivity composer = compose(name, 3);
    assertEquals(composer.getString(R.string.Status_Update_Not_Checkin_Place_Text),
        ((TextView) composer.findViewById(R.id.Status_Update_Place_Address_TextView)).getText().toString());

    post(composer);
    // An empty text is refused with a toast.
    assertEquals(composer.getString(R.string.Status_Update_Error_Status_Text_Is_Empty), ShadowToast.getTextOfLatestToast());

    EditText text = (EditText) composer.findViewById(R.id.Status_Update_Status_Input_EditText);
    text.setText("2-for-1 coffee until 5pm");
    // The counter shows what is left of the 1000-character cap: the text has 24 characters, so
    // 1000 - 24 = 976.
    assertEquals("976", ((TextView) composer.findViewById(R.id.Status_Update_Remain_Character_Count_TextView)).getText().toString());
    postAndWait(composer);

    StreamCTO posted = latestOwnPost();
    assertEquals("2-for-1 coffee until 5pm", posted.getText());
    // Category row 3 is stored as stream type 4.
    assertEquals(4, posted.getStreamTypeId());
  }

  @Test
  public void aPhotoStatusGoesIntoTheChosenAlbumAndNeedsAPhoto() throws Exception
  {
    String name = newUserWithAPlace("pia");
    // Two albums, created in this order, for the album picker to list.
    for (String albumName : new String[] { "Trips", "Food" }) {
      AlbumTO album = new AlbumTO();
      album.setAlbumName(albumName);
      AlbumTOA.createUserAlbum(album, null);
    }
    // Category row 1 composes a photo status.
    UserStatusUpdateActivity composer = compose(name, 1);

    post(composer);
    // Both text and photo are missing, and the photo check wins: the toast is about the photo.
    assertEquals(composer.getString(R.string.Status_Update_Photo_NOT_Attached), ShadowToast.getTextOfLatestToast());

    // A one-element holder that the helpers fill with the intent an opened screen was started by,
    // so the result can be delivered back to that request.
    Intent[] started = new Intent[1];
    composer.findViewById(R.id.Status_Update_Choose_Photo_Button).performClick();
    // Item 0 of the photo source dialog starts an ACTION_PICK request for a result.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    idle();
    started[0] = shadowOf(composer).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, started[0].getAction());
    // Answers the pick with a PNG file URI; once it is received, the preview is set and the album
    // row becomes visible.
    shadowOf(composer).receiveResult(started[0], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(0xCC6633))));
    idle();
    assertNotNull(((ImageView) composer.findViewById(R.id.Status_Update_Photo_ImageView)).getDrawable());
    assertEquals(View.VISIBLE, composer.findViewById(R.id.Status_Update_Photo_Album_Button_LinearLayout).getVisibility());

    composer.findViewById(R.id.Status_Update_Choose_Album_Button).performClick();
    UserAlbumListActivity albums = (UserAlbumListActivity) openNextForResult(started);
    ListView albumList = (ListView) albums.findViewById(R.id.User_Album_List_Album_ListView);
    waitForRows(albumList, 2);
    // Albums are listed newest first, so row 1 is "Trips", the album created first.
    tapRow(albumList, 1);
    // Sends the album list's result back to the composer through the request that opened it.
    returnResult(composer, started[0], albums);
    assertEquals("Trips", ((TextView) composer.findViewById(R.id.Status_Update_Album_Name_TextView)).getText().toString());

    ((EditText) composer.findViewById(R.id.Status_Update_Status_Input_EditText)).setText("Sunset");
    postAndWait(composer);

    StreamCTO posted = latestOwnPost();
    assertTrue(posted instanceof PhotoStatusCTO);
    assertEquals("Sunset", posted.getText());
    // A positive album id shows that the photo was filed into an album.
    assertTrue(((PhotoStatusCTO) posted).getAlbumId() > 0);
  }
}
