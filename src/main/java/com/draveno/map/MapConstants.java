/*
 * Integer codes for the two overlay kinds, numbered 1 and 2, and for the four touch phases,
 * numbered 1 to 4.
 */
package com.draveno.map;

public class MapConstants {
  // Code Constants
  public static final int PLACE_OVERLAY_TYPE_ID_DRAGGABLE_OVERLAY = 1;
  public static final int PLACE_OVERLAY_TYPE_ID_NON_DRAGGABLE_OVERLAY = 2;

  // Touch_Phase_Type
  public static final int Touch_Phase_Type_TOUCH_BEGINE = 1;
  public static final int Touch_Phase_Type_TOUCH_MOVED = 2;
  public static final int Touch_Phase_Type_TOUCH_END = 3;
  public static final int Touch_Phase_Type_TOUCH_CANCEL = 4;

}
