/*
 * Static helpers for Robolectric tests of the stream screens, of two kinds. Seeding helpers build
 * a CTO or PlaceTO and pass it to the app's UserStatusTOA or UserActivityTOA call. Each one then
 * reads the created object out of the returned map by a fixed key. postPhoto first writes a 16 by
 * 16 PNG through png, chunk and writeInt. Screen helpers switch tabs, tap segments, rows and
 * views, and find rows by status id, calling idle() after each action and waitUntil before reading
 * lists. A test seeds data first, then calls openStreamTab, which logs in, and only then taps.
 */
package com.draveno.stream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.activity.stream.UserHomeStreamActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.cto.CheckinActivityCTO;
import com.draveno.cto.PhotoStatusCTO;
import com.draveno.cto.StreamCTO;
import com.draveno.cto.UserStatusCTO;
import com.draveno.to.PlaceTO;
import com.draveno.toa.UserActivityTOA;
import com.draveno.toa.UserStatusTOA;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.ProgressIndicatorView;
import com.draveno.widget.SegmentedControlView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Moves and seed data that the stream and status tests share. */
public abstract class StreamsTestCase extends AppTestCase
{

  /** Posts a text status of the stream type as the current user, through the app's own call. */
  public static StreamCTO postStatus(String text, byte streamTypeId) throws Exception
  {
    UserStatusCTO status = new UserStatusCTO();
    status.setText(text);
    status.setStreamTypeId(streamTypeId);
    // The created status is pulled from the map by a fixed key and cast; if nothing is stored
    // under that key, this returns null rather than failing here.
    return (StreamCTO) UserStatusTOA.createUserStatus(status).get("InfoDic_Key_WAO_USER_STATUS_CTO");
  }

  /** Posts a photo status as the current user, through the app's own call. */
  public static StreamCTO postPhoto(String text) throws Exception
  {
    return postPhoto(text, 0);
  }

  /** Posts a photo status into the album (0: none) as the current user. */
  public static StreamCTO postPhoto(String text, int albumId) throws Exception
  {
    PhotoStatusCTO photo = new PhotoStatusCTO();
    photo.setAlbumId(albumId);
    photo.setText(text);
    // The stream type is always 2 here, whatever the test wants; postStatus takes it from the
    // caller instead.
    photo.setStreamTypeId((byte) 2);
    return (StreamCTO) UserStatusTOA.createPhotoStatus(photo, png(0x3366CC)).get("InfoDic_Key_WAO_PHOTO_STATUS_CTO");
  }

  /** Checks the current user in at a new place of that name at a spot of its own; returns the place. */
  public static PlaceTO checkInAtNewPlace(String name) throws Exception
  {
    PlaceTO place = new PlaceTO();
    place.setPlaceName(name);
    // nanoTime() % 1000 lies in -999..999, so the latitude stays between about -40 and -20; a time
    // ending in 437 gives -30 - 4.37 = -34.37.
    place.setLatitude(-30 - (System.nanoTime() % 1000) / 100.0);
    // sPlaceCount is static and never reset, so each place made in the same JVM lies half a degree
    // east of the last: the first gives -140.0, the third -139.0, and two places never share a
    // spot.
    place.setLongitude(-140 + (sPlaceCount++) * 0.5);
    place.setAddress(name + " Road");
    return ((CheckinActivityCTO) UserActivityTOA.checkinActivity(place).get("InfoDic_Key_WAO_CHECKIN_ACTIVITY_CTO")).getPlaceTO();
  }

  private static int sPlaceCount;

  /** Posts a text status of the stream type at the place as the current user. */
  public static StreamCTO postStatusAt(String text, byte streamTypeId, PlaceTO place) throws Exception
  {
    UserStatusCTO status = new UserStatusCTO();
    status.setText(text);
    status.setStreamTypeId(streamTypeId);
    status.setPlaceTO(place);
    return (StreamCTO) UserStatusTOA.createUserStatus(status).get("InfoDic_Key_WAO_USER_STATUS_CTO");
  }

  /** A small one-colour PNG file, as a picked image. */
  public static File png(int rgb) throws Exception
  {
    int w = 16, h = 16;
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    // Raw image data: each of the 16 rows is filter byte 0 followed by 16 RGB triples, 16 * (1 +
    // 48) = 784 bytes. write(int) keeps only the low 8 bits, so 0x3366CC yields 0x33, 0x66, 0xCC.
    for (int y = 0; y < h; y++) {
      raw.write(0);
      for (int x = 0; x < w; x++) {
        raw.write(rgb >> 16);
        raw.write(rgb >> 8);
        raw.write(rgb);
      }
    }
    Deflater deflater = new Deflater();
    deflater.setInput(raw.toByteArray());
    deflater.finish();
    byte[] buf = new byte[4096];
    // 784 input bytes cannot deflate to anything near 4096, so after finish() one deflate call
    // returns the whole zlib stream and n is its length.
    int n = deflater.deflate(buf);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
    // IHDR data: width and height as 4-byte big-endian values (so w and h must stay below 256),
    // then bit depth 8, colour type 2 (RGB), and compression, filter and interlace 0.
    chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
    byte[] idat = new byte[n];
    System.arraycopy(buf, 0, idat, 0, n);
    chunk(png, "IDAT", idat);
    chunk(png, "IEND", new byte[0]);
    File file = File.createTempFile("pick", ".png");
    file.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(png.toByteArray());
    }
    return file;
  }

  /**
   * Writes one PNG chunk: the data length (type not counted), the 4-byte type, the data, then a
   * CRC32 over type and data together; IEND thus is length 0, type, CRC.
   */
  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(type.getBytes("US-ASCII"));
    body.write(data);
    CRC32 crc = new CRC32();
    crc.update(body.toByteArray());
    writeInt(out, data.length);
    out.write(body.toByteArray());
    writeInt(out, (int) crc.getValue());
  }

  /**
   * Writes v big-endian; each write keeps only the low byte of its shift, so 13 becomes 00 00 00
   * 0D and the int-cast CRC passes through unchanged.
   */
  private static void writeInt(ByteArrayOutputStream out, int v)
  {
    out.write(v >>> 24);
    out.write(v >>> 16);
    out.write(v >>> 8);
    out.write(v);
  }

  /** Opens the stream tab (tab 1) of the home tabs. */
  public static UserHomeStreamActivity streamTab(HomeTabActivity home)
  {
    // Index 1 must be the stream tab; if another activity is current after idle(), the cast below
    // throws ClassCastException.
    home.getTabHost().setCurrentTab(1);
    idle();
    return (UserHomeStreamActivity) home.getCurrentActivity();
  }

  /** Logs in, lets the "me" tab load (it picks the stream tab's first source and stores the place), opens the stream tab. */
  public static UserHomeStreamActivity openStreamTab(String name)
  {
    HomeTabActivity home = logIn(name);
    // Reads the name view of the activity current right after login, so it has to run before the
    // tab switch; any shown text ends the wait.
    waitUntil(() -> ((TextView) home.getCurrentActivity().findViewById(R.id.User_Home_User_Name_TextView)).getText().length() > 0);
    return streamTab(home);
  }

  /** Taps a button of a segmented control. */
  public static void tapSegment(Activity screen, int id, int index)
  {
    ((SegmentedControlView) screen.findViewById(id)).getChildAt(index).performClick();
    idle();
  }

  /** Waits for the screen that the app starts for a result, and opens it; started gets the intent. */
  public static Activity openNextForResult(Intent[] started)
  {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    waitUntil(() -> app.peekNextStartedActivity() != null);
    // peekNextStartedActivity, unlike getNextStartedActivity, leaves the intent queued; started
    // needs at least one slot to receive it.
    started[0] = app.peekNextStartedActivity();
    return openNext();
  }


  /**
   * Logs in, opens the public segment of the stream tab, taps the row of the status with the sid
   * and returns the screen it opens.
   */
  public static Activity openFromPublicStream(String name, long sid)
  {
    return openFromPublicStream(openStreamTab(name), sid);
  }

  /** On the stream tab, opens the public segment, taps the row of the status with the sid and returns the screen it opens. */
  public static Activity openFromPublicStream(UserHomeStreamActivity tab, long sid)
  {
    ListView list = streamList(tab);
    tapSegment(tab, R.id.List_Stream_User_Home_Stream_SegmentedControlView, 1);
    // Waits until the status is among the public rows, then looks its position up again, since the
    // wait does not keep it.
    waitUntil(() -> position(list, sid) >= 0);
    tapRow(list, position(list, sid));
    return openNext();
  }

  /** The row of the status with the sid in a stream list, or -1. */
  public static int position(ListView list, long sid)
  {
    ListAdapter rows = rows(list);
    // A list with no adapter yet gives -1; every row must be a StreamCTO or the cast throws, and
    // with duplicates the first row wins.
    for (int i = 0; rows != null && i < rows.getCount(); i++) {
      if (((StreamCTO) rows.getItem(i)).getSid() == sid) {
        return i;
      }
    }
    return -1;
  }

  /** Replies to the status as the current user, through the app's own call. */
  public static StreamCTO reply(long sid, String text) throws Exception
  {
    UserStatusCTO status = new UserStatusCTO();
    status.setText(text);
    // Unlike postStatus, no stream type is set; the reply is tied to its target by toStatusId and
    // intent type 22.
    status.setToStatusId(sid);
    status.setIntentTypeId((short) 22);
    return (StreamCTO) UserStatusTOA.createUserStatus(status).get("InfoDic_Key_WAO_USER_STATUS_CTO");
  }

  /** Taps a view with the finger (a touch down and up), so a view that is not clickable ignores it. */
  public static void touch(View view)
  {
    // Both events share the same down time, so the view sees one gesture; the up comes 50 ms later
    // at the same point (1, 1), so no movement is seen.
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    idle();
  }

  /** Whether the screen shows its progress indicator (ProgressIndicatorView) in the root layout, that is, a request is running. */
  public static boolean isLoading(Activity screen, int rootId)
  {
    ViewGroup root = (ViewGroup) screen.findViewById(rootId);
    // Only direct children of the root are checked, so a deeper indicator is missed; rootId must
    // name a ViewGroup or the cast throws.
    for (int i = 0; i < root.getChildCount(); i++) {
      if (root.getChildAt(i) instanceof ProgressIndicatorView) {
        return true;
      }
    }
    return false;
  }

  /** The stream list of the stream tab. */
  public static ListView streamList(Activity tab)
  {
    return (ListView) tab.findViewById(R.id.List_Stream_User_Home_Stream_ListView);
  }


  /** Waits until the list's own adapter holds at least count rows. */
  public static void waitForRows(ListView list, int count)
  {
    // The adapter check comes first, so even a count of 0 waits until an adapter is set.
    waitUntil(() -> list.getAdapter() != null && rows(list).getCount() >= count);
  }



  /** Taps a list row as the user does. */
  public static void tapRow(ListView list, int position)
  {
    // A fresh row view is built with a null convertView instead of the one on screen, and position
    // is passed as both position and row id.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    idle();
  }

  /** Taps the row of a FullHeightListView at the position. */
  public static void tapRow(FullHeightListView list, int position)
  {
    // Matches the position tag stored on each child, not child order; untagged children never
    // match, only the first match is clicked, and none fails the test.
    for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      if (Integer.valueOf(position).equals(child.getTag(R.id.FullHeightListView_Child_View_Tag_Key_Position))) {
        child.performClick();
        idle();
        return;
      }
    }
    throw new AssertionError("no row " + position);
  }
}
