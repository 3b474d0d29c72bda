/*
 * Opens single status pages from the stream and checks what they show. For a text status that is
 * the author name, the comment list and its empty state. For a photo status it is the full-size
 * viewer, its zoom controls and its album button. The photo test posts one photo into an album and
 * one into none, and checks the album button for each.
 */
package com.draveno.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.R;
import com.draveno.activity.album.AlbumPhotoListHomeActivity;
import com.draveno.activity.album.PhotoViewerActivity;
import com.draveno.activity.status.PhotoStatusShowActivity;
import com.draveno.activity.status.UserStatusShowActivity;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.cto.StreamCTO;
import com.draveno.datasource.StreamArrayAdatper;
import com.draveno.cto.UserAlbumCTO;
import com.draveno.to.AlbumTO;
import com.draveno.toa.AlbumTOA;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.PinchImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A text status with its comments; a photo status and its photo full size. */
public class StatusShowTest extends StreamsTestCase
{
  static FullHeightListView comments(Activity status, int id)
  {
    // Casts the view with the given id; used for both the comment list and the interaction list.
    return (FullHeightListView) status.findViewById(id);
  }

  static String loadMoreText(Activity status, int id)
  {
    // Reads the TextView under view id 1 inside the given load-more layout, which is where the
    // empty-comments message appears.
    return ((TextView) status.findViewById(id).findViewById(1)).getText().toString();
  }

  @Test
  public void aStatusShowsItsAuthorAndComments() throws Exception
  {
    String bob = uniqueName("bob");
    signUp(bob);
    String ann = uniqueName("ann");
    signUp(ann);
    // The order matters: bob posts, ann replies, then bob replies, so newest first gives "Hi ann"
    // then "Hi bob".
    actAs(bob);
    long hello = postStatus("Hello", (byte) 1).getSid();
    actAs(ann);
    reply(hello, "Hi bob");
    actAs(bob);
    reply(hello, "Hi ann");

    // ann opens bob's status, so the page names bob as the author.
    UserStatusShowActivity status = (UserStatusShowActivity) openFromPublicStream(ann, hello);
    assertEquals(bob, ((TextView) status.findViewById(R.id.User_Status_Show_User_Name_TextView)).getText().toString());
    FullHeightListView list = comments(status, R.id.User_Status_Show_Comments_Stream_ListView);
    waitUntil(() -> list.getSize() == 2);
    assertEquals("Hi ann", ((StreamCTO) list.getListAdapter().getItem(0)).getText());
    assertEquals("Hi bob", ((StreamCTO) list.getListAdapter().getItem(1)).getText());
    // A text status offers 5 interaction rows; other tests use rows 0, 1 and 3.
    assertEquals(5, comments(status, R.id.User_Status_Show_Interaction_ListView).getSize());
  }

  @Test
  public void aStatusWithoutCommentsSaysSo() throws Exception
  {
    String bob = uniqueName("bob");
    signUp(bob);
    actAs(bob);
    long quiet = postStatus("Anyone there?", (byte) 1).getSid();

    UserStatusShowActivity status = (UserStatusShowActivity) openFromPublicStream(bob, quiet);
    // Waits until loading ends so that the empty state being checked is final.
    waitUntil(() -> !isLoading(status, R.id.User_Status_Show_Root_RelativeLayout));
    // With no comments, the load-more layout stays visible to carry the empty message.
    assertEquals(View.VISIBLE, status.findViewById(R.id.User_Status_Show_Comments_Stream_Load_More_LinearLayout).getVisibility());
    assertEquals(0, comments(status, R.id.User_Status_Show_Comments_Stream_ListView).getSize());
    assertEquals(status.getString(R.string.UserStatusShowActivity_Status_Comment_No_Comment_Text),
        loadMoreText(status, R.id.User_Status_Show_Comments_Stream_Load_More_LinearLayout));
  }

  @Test
  public void aPhotoOpensFullSizeZoomsAndLeadsToItsAlbum() throws Exception
  {
    String bob = uniqueName("bob");
    signUp(bob);
    actAs(bob);
    AlbumTO trips = new AlbumTO();
    trips.setAlbumName("Trips");
    // createUserAlbum returns a map in which the new album's CTO sits under this key; the CTO
    // gives the album id.
    int albumId = ((UserAlbumCTO) AlbumTOA.createUserAlbum(trips, null).get("InfoDic_Key_WAO_USER_ALBUM_CTO")).getAid();
    // "Sunset" goes into the album and "Dawn" into none.
    long sunset = postPhoto("Sunset", albumId).getSid();
    long dawn = postPhoto("Dawn").getSid();

    UserHomeStreamActivity tab = openStreamTab(bob);
    PhotoStatusShowActivity photo = (PhotoStatusShowActivity) openFromPublicStream(tab, sunset);
    assertEquals("Sunset", ((TextView) photo.findViewById(R.id.Photo_Status_Show_Status_TextView)).getText().toString());
    // Tapping the photo on the status page opens the full-size viewer.
    PhotoViewerActivity viewer = viewPhoto(photo);
    PinchImageView image = (PinchImageView) viewer.findViewById(R.id.Photo_Viewer_Photo_View_PinchImageView);
    float before = image.getScale();
    ((ViewGroup) viewer.findViewById(R.id.Photo_Viewer_ZoomControls)).getChildAt(1).performClick();
    // Child 1 of the zoom controls zooms in, so the scale grows.
    assertTrue(image.getScale() > before);
    viewer.findViewById(R.id.Photo_Viewer_Album_Button).performClick();
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // For a photo in an album, the album button opens that album's photo list.
    assertEquals(AlbumPhotoListHomeActivity.class.getName(), next.getComponent().getClassName());

    // A photo in no album, opened from its thumbnail in the stream: the album button is hidden and opens nothing.
    ListView list = streamList(tab);
    ((StreamArrayAdatper.ViewHolder) rows(list).getView(position(list, dawn), null, list).getTag()).photoImageView.performClick();
    viewer = (PhotoViewerActivity) openNext();
    assertEquals(View.GONE, viewer.findViewById(R.id.Photo_Viewer_Album_Button).getVisibility());
    viewer.findViewById(R.id.Photo_Viewer_Album_Button).performClick();
    // getNextStartedActivity removes each intent it returns, so after the earlier read a null here
    // concerns only this click.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  static PhotoViewerActivity viewPhoto(PhotoStatusShowActivity photo)
  {
    // Tapping the photo on a photo status page leads to PhotoViewerActivity; the thumbnail in a
    // stream row is the other way in.
    photo.findViewById(R.id.Photo_Status_Show_Photo_ImageView).performClick();
    return (PhotoViewerActivity) openNext();
  }
}
