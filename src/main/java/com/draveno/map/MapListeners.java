/*
 * Declares a nested callback interface whose single method, onTap, takes no arguments.
 */
package com.draveno.map;

public class MapListeners {
  public static interface onTapOverlayListener {
    public void onTap();
  }
}
