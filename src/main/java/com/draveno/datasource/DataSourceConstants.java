package com.draveno.datasource;

/**
 * List-handling modes shared by the adapters. The refresh values match CategoryArrayAdapter's own
 * constants.
 */
public class DataSourceConstants {

    // Refresh mode - How the current content list is merged with newly refreshed data
    public static final int REFRESH_MODE_REPLACE        = 0;
    public static final int REFRESH_MODE_ADD_TO_TOP     = 1;
    public static final int REFRESH_MODE_ADD_TO_BOTTOM  = 2;

    // Cleanup list mode
    public static final int CLEANUP_LIST_MODE_REMOVE_TOP    = 1;
    public static final int CLEANUP_LIST_MODE_REMOVE_BOTTOM = 2;
}
