/*
 * Tests the older status conversation. The first test sets up an author, a check-in and two
 * replies, then checks the status text, the reply order, the author's page and both reply tabs of
 * the reply screen. The second test posts a photo reply through the update screen, with a PNG from
 * writePng handed back as the gallery's result. It waits on the server list for that reply, then
 * reopens the conversation to check the row order. The legacy screens' views are found with
 * R.string constants as their ids.
 */
package com.draveno.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.status.PhotoStatusUpdateActivity;
import com.draveno.activity.status.UserStatusResponseStreamActivity;
import com.draveno.activity.status.UserStatusUpdateActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.tab.UserStatusUpdateTabActivity;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.UserStatusTOA;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;

/** The older status conversation, its reply tabs and the photo reply. */
public class ConversationTest extends LegacyTestCase
{
  @Test
  public void aConversationShowsTheStatusAndItsRepliesAndOpensTheReplyTabs() throws Exception
  {
    String author = uniqueName("ada");
    String replier = uniqueName("ray");
    signUp(author);
    signUp(replier);
    actAs(author);
    // The check-in's PlaceTO is kept so that it can be stored as the current place before the
    // conversation opens.
    PlaceTO home0 = checkIn(uniqueName("Harbour"), -151.1, -44.2);
    long sid = postStatus("what a day");
    // The replies are posted as the second user, so the conversation holds responses from someone
    // other than the author.
    actAs(replier);
    postReply("first reply", sid);
    postReply("second reply", sid);

    HomeTabActivity home = logIn(author);
    // The status screen starts at the user's current place, as the app keeps it after a check-in.
    PlaceTO.savePlaceToPreference(home0);
    UserStatusResponseStreamActivity.show(home, sid);
    Activity conversation = openNext();

    TextView text = conversation.findViewById(R.string.user_status_resposne_stream_list_Status_Text_TextView);
    waitUntil(() -> "what a day".equals(text.getText().toString()));
    assertEquals(author, ((TextView) conversation.findViewById(R.string.user_status_resposne_stream_list_User_Name_TextView)).getText().toString());
    ListView replies = conversation.findViewById(R.string.user_status_resposne_stream_list_Stream_ListView);
    // The replies come newest first: "second reply" at position 0 and "first reply" at position 1.
    waitForRows(replies, 2);
    assertEquals("second reply", ((StreamCTO) replies.getItemAtPosition(0)).getText());
    assertEquals("first reply", ((StreamCTO) replies.getItemAtPosition(1)).getText());

    // With the replies' avatar loader polling, the app's other tasks still run: the author's page loads.
    conversation.findViewById(R.string.user_status_resposne_stream_list_View_User_Button).performClick();
    Activity profile = openNext();
    TextView name = profile.findViewById(R.string.user_show_User_Name_TextView);
    waitUntil(() -> author.equals(name.getText().toString()));

    conversation.findViewById(R.string.user_status_resposne_stream_list_Status_Reply_Button).performClick();
    UserStatusUpdateTabActivity tabs = (UserStatusUpdateTabActivity) openNext();
    Intent statusTab = tabs.getCurrentActivity().getIntent();
    // The status tab's intent must carry the status id under the response extra; 0 is the default
    // when the extra is missing.
    assertEquals(sid, statusTab.getLongExtra(UserStatusUpdateActivity.INTENT_EXTRA_RESPONSE_TO_SID, 0));
    // Tab 1 is the photo tab, whose intent must carry the same id under its own extra.
    tabs.getTabHost().setCurrentTab(1);
    assertEquals(sid, tabs.getCurrentActivity().getIntent().getLongExtra(PhotoStatusUpdateActivity.INTENT_EXTRA_RESPONSE_TO_SID, 0));
  }

  @Test
  public void aPhotoReplyIsPostedToTheStatusAndShownInTheConversation() throws Exception
  {
    String author = uniqueName("pia");
    signUp(author);
    actAs(author);
    long sid = postStatus("look here");
    postReply("a text reply", sid);

    HomeTabActivity home = logIn(author);
    PhotoStatusUpdateActivity.show(home, sid, 0, author);
    Activity photo = openNext();

    photo.findViewById(R.string.photo_status_update_choose_photo_Button).performClick();
    // The pick request is read from the photo activity's own shadow rather than the application's
    // queue.
    Intent pick = shadowOf(photo).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // receiveResult returns RESULT_OK with a file Uri of a fresh PNG, as a gallery pick would.
    shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writePng())));
    ((EditText) photo.findViewById(R.string.photo_status_update_status_EditText)).setText("my photo reply");
    photo.findViewById(R.string.photo_status_update_submit_Button).performClick();

    // The post is checked on the server's list, not on screen; any exception counts as "not yet"
    // so the wait goes on.
    waitUntil(() -> {
      try {
        List<StreamCTO> replies = UserStatusTOA.getLatestStatusResponseStreamTimeList(sid, 0, 20, 0);
        // Two responses are expected, the photo reply and the earlier text reply, with the photo
        // reply first as a PhotoStatusCTO.
        return replies.size() == 2 && replies.get(0) instanceof PhotoStatusCTO
            && "my photo reply".equals(replies.get(0).getText());
      } catch (Exception e) {
        return false;
      }
    });

    // the conversation again, now with the photo reply above the text one
    UserStatusResponseStreamActivity.show(home, sid);
    ListView replies = openNext().findViewById(R.string.user_status_resposne_stream_list_Stream_ListView);
    waitForRows(replies, 2);
    // Rows are built with getView from the adapter rather than read from laid-out children, so the
    // check does not depend on layout.
    assertEquals("my photo reply", ((TextView) rows(replies).getView(0, null, replies).findViewById(R.id.Stream_Text_TextView)).getText().toString());
    assertEquals("a text reply", ((TextView) rows(replies).getView(1, null, replies).findViewById(R.id.Stream_Text_TextView)).getText().toString());
  }

  /**
   * Writes an 8 by 8 PNG through Android's Bitmap.compress into a temp file;
   * AlbumTestCase.writeImage does the same with java.awt in the cache dir.
   */
  static File writePng() throws Exception
  {
    File file = File.createTempFile("legacy", ".png");
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3366cc);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }
}
