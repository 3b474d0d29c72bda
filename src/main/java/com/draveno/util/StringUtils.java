/*
 * Static text helpers shared by the other layers: resource lookup, null or empty tests, entity
 * decoding through HtmlUtils, photo size URLs through WAOUtils, and hex output. None of them keeps
 * state.
 */
package com.draveno.util;

import com.draveno.servicelocator.ContextSL;
import com.draveno.wao.WAOUtils;

public class StringUtils {
    private static final String TAG = "com.foobar.util.StringUtils";

    /**
     * Indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Reads the string resource through the process-wide context that MyApplication sets.
     */
    public static String getLocalizedString(int resId) {
        return ContextSL.getInstance().getContext().getString(resId);
    }

    /**
     * Takes any CharSequence, so a StringBuilder can be tested as well as a String.
     */
    public static boolean isNullOrEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * Unescapes the HTML entities of a text field from server JSON. Null gives null.
     */
    public static String decodeString(String s) {
        return HtmlUtils.unEscapeHTML(s);
    }

    /**
     * Swaps the "_t." size marker for the given size ("t", "s", "m", "n" or "l"). A null url gives
     * null, and any other size gives the url unchanged.
     */
    public static String getImageURL(String url, String size) {
        if (url == null) {
            return null;
        }

        // "t", null and any unrecognized size all keep id 1.
        byte sizeId = 1;
        if ("s".equals(size)) {
            sizeId = 2;
        } else if ("m".equals(size)) {
            sizeId = 3;
        } else if ("n".equals(size)) {
            sizeId = 4;
        } else if ("l".equals(size)) {
            sizeId = 5;
        }
        return WAOUtils.getPhotoURL(url, sizeId);
    }

    /**
     * Null-safe equalsIgnoreCase: false whenever a is null.
     */
    public static boolean equalIgnoreCase(String a, String b) {
        // A null b also gives false, so true needs both values non-null and equal ignoring case.
        return a != null && a.equalsIgnoreCase(b);
    }

    /**
     * Lowercase hex, two characters per byte.
     */
    public static String convertToHex(byte[] data) {
        // Each byte yields exactly two characters; an empty array gives "".
        StringBuilder buffer = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask removes the sign extension of >>: byte 0xFF is -1, shifts to -1 and masks
            // to 15, so it prints "ff".
            buffer.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            buffer.append(HEX_DIGITS[b & 0x0f]);
        }
        return buffer.toString();
    }
}
