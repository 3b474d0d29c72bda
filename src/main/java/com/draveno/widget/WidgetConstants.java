/*
 * Shared fixed sizes: the default tab height and the list load-more row height.
 */
package com.draveno.widget;

public class WidgetConstants {
    public static final int TAB_DEFAULT_HEIGHT = 45;

    public static final int ListView_LOAD_MORE_HEIGHT = 35;
}
