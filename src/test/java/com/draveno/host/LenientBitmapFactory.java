/*
 * Wraps Robolectric's stream decoding so that any RuntimeException becomes a null Bitmap, the
 * platform's own result for data it cannot decode.
 */
package com.draveno.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Host fix: like the platform, decoding unreadable image data (such as a
 * cached photo file that an image-loader thread is still writing) gives null, where Robolectric's
 * legacy decoder throws.
 */
@Implements(BitmapFactory.class)
public class LenientBitmapFactory extends ShadowBitmapFactory
{
  @Implementation
  protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts)
  {
    try {
      // Only this three-argument decodeStream is replaced; other BitmapFactory decode methods keep
      // the parent shadow's behaviour.
      return ShadowBitmapFactory.decodeStream(is, outPadding, opts);
    } catch (RuntimeException e) {
      // Every RuntimeException maps to null, so callers see the same result for unreadable and
      // partly written files.
      return null;
    }
  }
}
