/*
 * Exercises the older streams tab in three scenarios. The first reads its follow, self and public
 * tabs and opens a conversation. The second recovers load more after the server is unreachable,
 * and the third launches stream screens without a login. The failure test points HttpHelper at a
 * stopped server through a system property. It restores the shared server in a finally block so
 * later requests reach it again.
 */
package com.draveno.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draveno.R;
import com.draveno.activity.status.UserStatusResponseStreamActivity;
import com.draveno.activity.stream.UserFollowStreamActivity;
import com.draveno.activity.stream.UserPublicStreamActivity;
import com.draveno.activity.stream.UserSelfStreamActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.tab.UserStreamsTabActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.service.HttpHelper;
import com.draveno.stubserver.StubServer;
import com.draveno.widget.ProgressIndicatorView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The older streams tab, its follow, self and public streams, and a row opening its conversation. */
public class StreamsTabTest extends LegacyTestCase
{
  @Test
  public void theStreamsTabListsFollowedOwnAndPublicPostsAndOpensOne() throws Exception
  {
    String friend = uniqueName("fay");
    String me = uniqueName("max");
    signUp(friend);
    signUp(me);
    // The friend's ten posts plus the viewer's two give the public stream at least ten. That is
    // enough for the load-more footer checked later.
    actAs(friend);
    postStatus("friend one");
    for (int i = 2; i <= 10; i++) {
      postStatus("friend " + i);
    }
    actAs(me);
    postStatus("mine one");
    postStatus("mine two");

    HomeTabActivity home = logIn(me);
    UserStreamsTabActivity.show(home);
    UserStreamsTabActivity tabs = (UserStreamsTabActivity) openNext();

    UserFollowStreamActivity follow = (UserFollowStreamActivity) tabs.getCurrentActivity();
    ListView followList = follow.findViewById(R.id.List_User_Follow_Stream_Stream_ListView);
    waitForRows(followList, 2);
    // The viewer's newest own post heads the follow stream.
    assertEquals("mine two", ((StreamCTO) followList.getItemAtPosition(0)).getText());

    tabs.getTabHost().setCurrentTab(UserStreamsTabActivity.TAB_INDEX_STREAM_USER_SELF_STREAM);
    UserSelfStreamActivity self = (UserSelfStreamActivity) tabs.getCurrentActivity();
    ListView selfList = self.findViewById(R.id.List_User_Self_Stream_Stream_ListView);
    waitForRows(selfList, 2);
    // Position 1 is the older of the viewer's two posts.
    assertEquals("mine one", ((StreamCTO) selfList.getItemAtPosition(1)).getText());

    tabs.getTabHost().setCurrentTab(UserStreamsTabActivity.TAB_INDEX_STREAM_USER_PUBLIC_STREAM);
    UserPublicStreamActivity pub = (UserPublicStreamActivity) tabs.getCurrentActivity();
    ListView publicList = pub.findViewById(R.id.List_User_Public_Stream_Stream_ListView);
    waitForRows(publicList, 3);
    // A first page of ten or more offers "load more".
    assertEquals(View.VISIBLE, footer(publicList).getVisibility());

    // The click goes through the list's item listener at position 0, opening the conversation for
    // that row's post.
    followList.performItemClick(followList.getChildAt(0), 0, 0);
    UserStatusResponseStreamActivity conversation = (UserStatusResponseStreamActivity) openNext();
    assertTrue(conversation.findViewById(R.string.user_status_resposne_stream_list_Status_Text_TextView) != null);
  }

  @Test
  public void afterANetworkFailureAndASuccessLoadMoreShowsItsProgressAgain() throws Exception
  {
    String me = uniqueName("ned");
    signUp(me);
    actAs(me);
    // Forty-five posts load in three steps: twenty at first, forty after one load more, forty-five
    // after the next.
    for (int i = 1; i <= 45; i++) {
      postStatus("post " + i);
    }
    HomeTabActivity home = logIn(me);
    UserStreamsTabActivity.show(home);
    UserFollowStreamActivity follow = (UserFollowStreamActivity) ((UserStreamsTabActivity) openNext()).getCurrentActivity();
    ListView list = follow.findViewById(R.id.List_User_Follow_Stream_Stream_ListView);
    waitForRows(list, 20);

    // Starting and at once stopping a server on port 0 gives a base URL that nothing listens on,
    // so the load-more request fails.
    StubServer down = StubServer.start(0);
    down.stop();
    System.setProperty(HttpHelper.SERVER_PROPERTY, down.getBaseUrl());
    try {
      footer(list).performClick();
      // two retries a second apart, then the error dialog
      waitUntil(() -> ShadowDialog.getLatestDialog() != null);
    } finally {
      // Restoring in finally means a timed-out wait does not leave every later request failing.
      System.setProperty(HttpHelper.SERVER_PROPERTY, sServer.getBaseUrl());
    }
    // The same footer must still work after the error dialog; it brings the list to forty rows.
    footer(list).performClick();
    waitForRows(list, 40);
    footer(list).performClick();
    ViewGroup root = follow.findViewById(R.id.List_User_Follow_Stream_Root_RelativeLayout);
    // While the last page loads, a progress indicator is the root layout's last child. It is
    // checked before the wait so it is seen while the request is in flight.
    assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ProgressIndicatorView);
    waitForRows(list, 45);
  }

  @Test
  public void withoutALoginTheStreamScreensOnlyHandOnToTheLoginScreen()
  {
    // Created from an empty Intent with no login, each screen is already finishing after create
    // and has no list view.
    Activity follow = Robolectric.buildActivity(UserFollowStreamActivity.class, new Intent()).create().get();
    assertTrue(follow.isFinishing());
    assertNull(follow.findViewById(R.id.List_User_Follow_Stream_Stream_ListView));
    Activity conversation = Robolectric.buildActivity(UserStatusResponseStreamActivity.class, new Intent()).create().get();
    assertTrue(conversation.isFinishing());
    assertNull(conversation.findViewById(R.string.user_status_resposne_stream_list_Stream_ListView));
  }
}
