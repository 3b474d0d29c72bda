/*
 * Map overlay that keeps its items in its own list and exposes them to ItemizedOverlay through
 * createItem and size. Every change to the list is followed by populate(), which makes the base
 * class read all items again. Items must therefore be added or removed through addOverlay and
 * clear, not through the list directly.
 */
package com.draveno.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Shows one pin marker, bottom centre on the point, for each added OverlayItem.
 */
public class PinItemizedOverlay extends ItemizedOverlay<OverlayItem> {
  private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

  public PinItemizedOverlay( final Drawable defaultMarker ) {
    super( boundCenterBottom( defaultMarker ) );
  }

  /**
   * The context is not needed for drawing; taps on a pin are not handled.
   */
  public PinItemizedOverlay( final Drawable defaultMarker, final Context context ) {
    this( defaultMarker );
  }

  /**
   * Adds the item and repopulates, so getCenter() covers it right away.
   */
  public void addOverlay( final OverlayItem item ) {
    mOverlays.add( item );
    populate();
  }

  public void clear() {
    mOverlays.clear();
    // Repopulates after clearing so the base class drops the items it already read.
    populate();
  }

  @Override
  protected OverlayItem createItem( final int i ) {
    // populate() calls this with i from 0 to size() - 1, so the list order is the item order.
    return mOverlays.get( i );
  }

  @Override
  public int size() {
    return mOverlays.size();
  }
}
