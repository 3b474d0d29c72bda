/*
 * Pins down rules that several stream screens rely on. Rows must bind long text, reply targets and
 * counts correctly, and a category page must end in the right place. The composer must save a
 * draft, cap its text, confirm a cancel and drop a removed photo. Rows are built by calling the
 * adapter's getView directly, so each check sees exactly what the adapter binds for one post, and
 * composer lifecycle methods are called through ReflectionHelpers.
 */
package com.draveno.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.status.UserStatusUpdateActivity;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.fao.PreferenceFAO;
import com.draveno.toa.UserActivityTOA;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The rules the stream and status jobs rest on: row binding, the end of a stream, the composer's draft, cap and cancel. */
public class StreamRulesTest extends StreamsTestCase
{
  static View row(ListView list, long sid)
  {
    // Builds a fresh row view, with no recycled view, for the post with that sid; position must
    // find the sid in the adapter.
    return rows(list).getView(position(list, sid), null, list);
  }

  static String text(View row, int id)
  {
    // Text of the TextView with the given id inside a row.
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void rowsCutLongTextAndShowRepliesAndCounts() throws Exception
  {
    String bob = uniqueName("bob");
    signUp(bob);
    actAs(bob);
    StringBuilder longText = new StringBuilder();
    // Appends ten characters at a time up to 160, enough to cut both 159 and 158 from.
    while (longText.length() < 159) {
      longText.append("abcdefghij");
    }
    // At 159 characters this post is one over the longest text a row shows whole.
    long cut = postStatus(longText.substring(0, 159), (byte) 1).getSid();
    long whole = postStatus(longText.substring(0, 158), (byte) 1).getSid();
    long hello = postStatus("Hello", (byte) 1).getSid();
    String ann = uniqueName("ann");
    signUp(ann);
    actAs(ann);
    long hi = reply(hello, "Hi bob").getSid();
    // Records one opinion by ann on hello, which hello's row then shows as its like count.
    UserActivityTOA.createOpinionActivity((short) 254, hello, (byte) 21, 0, (byte) 0, null);

    UserHomeStreamActivity tab = openStreamTab(ann);
    ListView list = streamList(tab);
    tapSegment(tab, R.id.List_Stream_User_Home_Stream_SegmentedControlView, 1);
    // Waits until the longest post is listed before building rows.
    waitUntil(() -> position(list, cut) >= 0);

    // Text over 158 characters is cut to its first 150, followed by two spaces and the "more"
    // label.
    assertEquals(longText.substring(0, 150) + "  " + tab.getString(R.string.Stream_More_Text), text(row(list, cut), R.id.Stream_Text_TextView));
    // At 158 characters the text is shown whole.
    assertEquals(longText.substring(0, 158), text(row(list, whole), R.id.Stream_Text_TextView));

    View reply = row(list, hi);
    // A reply row names the action and the author of the status it answers.
    assertEquals(tab.getString(R.string.Stream_Reply_To_Status_Action_Text), text(reply, R.id.Stream_Action_TextView));
    assertEquals(bob, text(reply, R.id.Stream_To_User_Name_TextView));
    // Reply rows hide the comment count.
    assertEquals(View.GONE, reply.findViewById(R.id.Stream_Comment_No_TextView).getVisibility());

    View status = row(list, hello);
    // A plain status has no addressee, so this field is empty.
    assertEquals("", text(status, R.id.Stream_To_User_Name_TextView));
    // The single reply counts as a comment, and the opinion counts as a like whose count is made
    // visible.
    assertEquals("1", text(status, R.id.Stream_Comment_No_TextView));
    assertEquals("1", text(status, R.id.Stream_Like_No_TextView));
    assertEquals(View.VISIBLE, status.findViewById(R.id.Stream_Like_No_TextView).getVisibility());
  }

  @Test
  public void aFirstPageOfThirteenEndsTheStreamAndFourteenOffersMore() throws Exception
  {
    String name = uniqueName("ida");
    signUp(name);
    actAs(name);
    // Fourteen type-1 posts and thirteen type-3 posts make 27 in all, so the unfiltered first page
    // stops at 20.
    for (int i = 0; i < 14; i++) {
      postStatus("status " + i, (byte) 1);
    }
    for (int i = 0; i < 13; i++) {
      postStatus("news " + i, (byte) 3);
    }
    UserHomeStreamActivity tab = openStreamTab(name);
    ListView list = streamList(tab);
    tapSegment(tab, R.id.List_Stream_User_Home_Stream_SegmentedControlView, 0);
    waitForRows(list, 20);

    // Category button 1 lists only the fourteen type-1 posts.
    tapSegment(tab, R.id.List_Stream_User_Home_Stream_Category_SegmentedControlView, 1);
    waitUntil(() -> rows(list).getCount() == 14);
    // With fourteen rows, the footer still offers more.
    assertEquals(tab.getString(R.string.List_Load_More_TextView_Text_Load_More), footerText(list));

    tapSegment(tab, R.id.List_Stream_User_Home_Stream_Category_SegmentedControlView, 3);
    // Category button 3 lists the thirteen type-3 posts, newest first; checking the top text
    // confirms the list has reloaded for this category.
    waitUntil(() -> rows(list).getCount() == 13 && "news 12".equals(((com.draveno.cto.StreamCTO) rows(list).getItem(0)).getText()));
    // Thirteen rows end the stream, so the footer is empty.
    assertEquals("", footerText(list));
  }

  @Test
  public void theComposerKeepsADraftCapsTheTextAndAsksBeforeCancelling() throws Exception
  {
    String name = PostStatusTest.newUserWithAPlace("kai");
    // Category row 0 is enough here, because only the text field and buttons are exercised.
    UserStatusUpdateActivity composer = PostStatusTest.compose(name, 0);
    EditText text = (EditText) composer.findViewById(R.id.Status_Update_Status_Input_EditText);

    text.setText("half a thought");
    // onPause stores the draft, so clearing the field and then calling onResume must bring it
    // back.
    ReflectionHelpers.callInstanceMethod(composer, "onPause");
    text.setText("");
    ReflectionHelpers.callInstanceMethod(composer, "onResume");
    assertEquals("half a thought", text.getText().toString());

    StringBuilder tooLong = new StringBuilder();
    // 1200 characters, 200 over the cap.
    while (tooLong.length() < 1200) {
      tooLong.append("0123456789");
    }
    text.setText(tooLong);
    // The field keeps only the first 1000 characters, leaving 0 to type.
    assertEquals(1000, text.length());
    assertEquals("0", ((TextView) composer.findViewById(R.id.Status_Update_Remain_Character_Count_TextView)).getText().toString());

    // The left button asks for confirmation before discarding the draft.
    composer.findViewById(R.id.Status_Update_Left_Button).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(composer.getString(R.string.User_Status_Update_Popup_Cancel_Text), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(composer.isFinishing());
    // Confirming the cancel clears the saved draft to an empty string, so the next composer starts
    // blank.
    assertEquals("", PreferenceFAO.getString("Status_Update_Incomplete_Content_Text", null));
  }

  @Test
  public void removingThePhotoHidesThePreviewAndTheAlbumRow() throws Exception
  {
    String name = PostStatusTest.newUserWithAPlace("lou");
    UserStatusUpdateActivity composer = PostStatusTest.compose(name, 1);
    composer.findViewById(R.id.Status_Update_Choose_Photo_Button).performClick();
    // Item 1 of the photo source dialog also starts a request for a result, which is answered
    // below with a PNG.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
    idle();
    Intent pick = shadowOf(composer).getNextStartedActivityForResult().intent;
    shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(0x33CC66))));
    idle();
    assertEquals(View.VISIBLE, composer.findViewById(R.id.Status_Update_Photo_Album_Button_LinearLayout).getVisibility());

    // Tapping the preview opens a dialog whose item 2 removes the photo.
    composer.findViewById(R.id.Status_Update_Photo_ImageView).performClick();
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
    idle();
    assertEquals(View.GONE, composer.findViewById(R.id.Status_Update_Photo_Album_Button_LinearLayout).getVisibility());
    Drawable preview = ((ImageView) composer.findViewById(R.id.Status_Update_Photo_ImageView)).getDrawable();
    // Either no drawable or a drawable without a bitmap means that no preview is left.
    assertTrue(preview == null || ((BitmapDrawable) preview).getBitmap() == null);
    PostStatusTest.post(composer);
    // With the photo removed, Post is refused as if no photo had been attached.
    assertEquals(composer.getString(R.string.Status_Update_Photo_NOT_Attached), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
  }
}
