/*
 * Covers two ways of writing to someone: replying from a status's interaction list, and writing to
 * a user from the profile reached through their avatar in the stream. Both tests reuse
 * PostStatusTest's composer helpers. They read the result back from the status's comment list or
 * from latestOwnPost.
 */
package com.draveno.stream;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.status.UserStatusShowActivity;
import com.draveno.activity.status.UserStatusUpdateActivity;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.activity.user.UserShowActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.widget.FullHeightListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Reply to a status; write a status to a user from the user's profile. */
public class ReplyTest extends StreamsTestCase
{
  @Test
  public void aReplyIsListedUnderTheStatusAndAnEmptyOneIsRefused() throws Exception
  {
    String bob = uniqueName("bob");
    signUp(bob);
    actAs(bob);
    long hello = postStatus("Hello", (byte) 1).getSid();
    // newUserWithAPlace also makes ann the acting user, so the reply below is ann's.
    String ann = PostStatusTest.newUserWithAPlace("ann");
    reply(hello, "Hi bob");

    UserHomeStreamActivity tab = openStreamTab(ann);
    UserStatusShowActivity status = (UserStatusShowActivity) openFromPublicStream(tab, hello);
    // Row 0 of the interaction list opens the composer as a reply to this status.
    tapRow((FullHeightListView) status.findViewById(R.id.User_Status_Show_Interaction_ListView), 0);
    UserStatusUpdateActivity composer = (UserStatusUpdateActivity) openNext();

    PostStatusTest.post(composer);
    // An empty reply is refused with the same toast as an empty status.
    assertEquals(composer.getString(R.string.Status_Update_Error_Status_Text_Is_Empty), ShadowToast.getTextOfLatestToast());
    ((EditText) composer.findViewById(R.id.Status_Update_Status_Input_EditText)).setText("Nice spot!");
    PostStatusTest.postAndWait(composer);

    // Reopens the status so that its comment list loads again, now with the new reply.
    status = (UserStatusShowActivity) openFromPublicStream(tab, hello);
    FullHeightListView comments = (FullHeightListView) status.findViewById(R.id.User_Status_Show_Comments_Stream_ListView);
    waitUntil(() -> comments.getSize() == 2);
    // Comments are listed newest first, so the reply just posted comes before "Hi bob".
    UserStatusCTO nice = (UserStatusCTO) comments.getListAdapter().getItem(0);
    assertEquals("Nice spot!", nice.getText());
    // The stored reply points back at the status it answers.
    assertEquals(hello, nice.getToStatusId());
    assertEquals("Hi bob", ((StreamCTO) comments.getListAdapter().getItem(1)).getText());
  }

  @Test
  public void aStatusIsWrittenToTheUserWhoseAvatarWasTapped() throws Exception
  {
    String bob = uniqueName("bob");
    signUp(bob);
    actAs(bob);
    long hello = postStatus("Hello", (byte) 1).getSid();
    // A second post by bob supplies bob's uid to compare against later.
    int bobUid = ((UserStatusCTO) postStatus("Bye", (byte) 1)).getUserTO().getUid();
    String ann = PostStatusTest.newUserWithAPlace("ann");

    UserHomeStreamActivity tab = openStreamTab(ann);
    ListView list = streamList(tab);
    // Segment 1 is the list in which ann sees bob's posts.
    tapSegment(tab, R.id.List_Stream_User_Home_Stream_SegmentedControlView, 1);
    waitUntil(() -> position(list, hello) >= 0);
    // Builds the row view for bob's status and takes the ViewHolder from its tag to reach the
    // avatar.
    StreamArrayAdatper.ViewHolder row = (StreamArrayAdatper.ViewHolder) rows(list).getView(position(list, hello), null, list).getTag();
    row.avatarImageView.performClick();
    UserShowActivity profile = (UserShowActivity) openNext();
    // Row 0 of the profile's interaction list opens the composer addressed to that user.
    tapRow((FullHeightListView) profile.findViewById(R.id.User_Show_Interaction_ListView), 0);
    UserStatusUpdateActivity composer = (UserStatusUpdateActivity) openNext();
    ((EditText) composer.findViewById(R.id.Status_Update_Status_Input_EditText)).setText("See you at 8");
    PostStatusTest.postAndWait(composer);

    UserStatusCTO sent = (UserStatusCTO) PostStatusTest.latestOwnPost();
    assertEquals("See you at 8", sent.getText());
    assertEquals(bobUid, sent.getToUid());
    assertEquals(23, sent.getIntentTypeId());
  }
}
