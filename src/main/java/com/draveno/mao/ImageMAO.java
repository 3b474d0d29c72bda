/*
 * Keeps Bitmaps in the memory cache that MemCacheSL returns for the name "Image_MemCache", keyed
 * by image URL. Every call looks up the locator afresh, so the class holds no state of its own.
 * get and put log a ServiceLocatorException and rethrow it as MAOException, while cleanup only
 * logs it and returns normally.
 */
package com.draveno.mao;

import android.graphics.Bitmap;
import android.util.Log;

import com.draveno.servicelocator.MemCacheSL;
import com.draveno.servicelocator.ServiceLocatorException;

public class ImageMAO {

  private static final String TAG = "com.foobar" + ".mao.ImageMAO";

  public static Bitmap get( final String imageURL ) throws MAOException {

    try {
      final MemCacheSL lMemCacheSL = MemCacheSL.getInstance();

      return (Bitmap) lMemCacheSL.getMemCache( "Image_MemCache" ).get( imageURL );

    } catch ( final ServiceLocatorException se ) {

      Log.e( TAG, "Could not fetch image from Memory for: " + imageURL, se );
      // The ServiceLocatorException is chained as the cause, so the logged and rethrown traces
      // both lead back to the locator failure.
      throw new MAOException( "Got an ServiceLocatorException:" + se.getMessage(), se );
    }

  }

  public static void put( final String imageURL, final Bitmap image ) throws MAOException {
    try {
      final MemCacheSL lMemCacheSL = MemCacheSL.getInstance();

      lMemCacheSL.getMemCache( "Image_MemCache" ).put( imageURL, (Bitmap) image );

    } catch ( final ServiceLocatorException se ) {

      Log.e( TAG, "Could not put image to Memory for: " + imageURL, se );
      // The URL and the locator message are joined with no separator between them.
      throw new MAOException( "Got an ServiceLocatorException, Could not put image to Memory for: " + imageURL + se.getMessage(), se );
    }
  }

  public static void cleanup() {

    try {

      final MemCacheSL lMemCacheSL = MemCacheSL.getInstance();
      lMemCacheSL.getMemCache( "Image_MemCache" ).cleanup();

    } catch ( final ServiceLocatorException se ) {
      Log.e( TAG, "Could not clean image from Memory for: ", se );
    }

  }
}
