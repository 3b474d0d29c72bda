/*
 * Keeps bitmaps in memory by string key behind soft references, so the garbage collector may
 * reclaim them under memory pressure; the map is synchronized for concurrent put and get.
 */
package com.draveno.service;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageMemCache
{

  // ------------------------------------------------------------------------ Instance Variables

  private static final String TAG = "com.foobar.service.ImageMemCache";


  private Map<String, SoftReference<Bitmap>> mCache =
      Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

  /**
   * Save bitmaps to the cache
   */
  public void put(String key, Bitmap bitmap)
  {
    mCache.put(key, new SoftReference<Bitmap>(bitmap));
  }


  /**
   * Retrieve bitmaps from the cache
   * return null if no valid bitmap 
   */
  public Bitmap get(String key)
  {

    Bitmap bitmap = null;
    SoftReference<Bitmap> ref = mCache.get(key);
    if (ref != null) {
      // Null both when the key was never stored and when the collector has cleared the bitmap;
      // cleared entries stay in the map until cleanup.
      bitmap = ref.get();
    }

    return bitmap;
  }

  public void cleanup()
  {
    mCache.clear();

  }

}
