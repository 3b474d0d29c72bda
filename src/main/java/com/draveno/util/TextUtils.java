/*
 * Decorates stream text for display. The linkify methods add clickable spans to a TextView, with
 * @names pointing at the user URL scheme and #tags at the search scheme. The build*MetaText
 * methods assemble an entry's meta line from place, relative time and source; each clears the
 * caller's StringBuilder first, so one buffer can be reused.
 */
package com.draveno.util;

import android.text.util.Linkify;
import android.text.util.Linkify.MatchFilter;
import android.text.util.Linkify.TransformFilter;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.draveno.R;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
    private static final String TAG = "com.foobar.util.TextUtils";

    private static final String TWITTA_SEARCH_URL = "twitta://search/";

    private static final String TWITTA_USER_URL = "twitta://users/";

    private static final Pattern NAME_MATCHER = Pattern.compile("\\b\\w+\\b");

    private static final MatchFilter NAME_MATCHER_MATCH_FILTER = new MatchFilter() {
        @Override
        public final boolean acceptMatch(CharSequence s, int start, /*not used*/int end) {

            if (start == 0) {
                return false;
            }

            if (start > 1 && !Character.isWhitespace(s.charAt(start - 2))) {
                return false;
            }

            return s.charAt(start - 1) == '@';
        }
    };

    private static final Pattern TAG_MATCHER = Pattern.compile("\\b\\w+\\b");

    /**
     * Same rule as the name filter, with '#' as the required prefix, so "#fun" at the start of the
     * text or after a space is accepted.
     */
    private static final MatchFilter TAG_MATCHER_MATCH_FILTER = new MatchFilter() {
        @Override
        public final boolean acceptMatch(CharSequence s, int start, /*not used*/int end) {

            if (start == 0) {
                return false;
            }

            if (start > 1 && !Character.isWhitespace(s.charAt(start - 2))) {
                return false;
            }

            return s.charAt(start - 1) == '#';
        }
    };

    /**
     * Prefixes the matched word with %23, the percent-encoded '#', so the search URL carries the
     * hash sign without it being read as a URI fragment.
     */
    private static final TransformFilter TAG_MATCHER_TRANSFORM_FILTER = new TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, final String url) {
            return "%23" + url;
        }
    };

    public static void linkifyUsers(TextView view) {
        Linkify.addLinks(view, NAME_MATCHER, TWITTA_USER_URL, NAME_MATCHER_MATCH_FILTER, null);
    }

    public static void linkifyTags(TextView view) {
        Linkify
                .addLinks(view, TAG_MATCHER, TWITTA_SEARCH_URL, TAG_MATCHER_MATCH_FILTER,
                        TAG_MATCHER_TRANSFORM_FILTER);
    }

    public static void linkifyText(TextView tv, String textToLinkify) {
        if (tv == null || StringUtils.isNullOrEmpty(textToLinkify)) {
            return;
        }

        // Setting the text as SPANNABLE lets Linkify attach URL spans in place. A null view or
        // empty text returns before the view's text is changed.
        tv.setText(textToLinkify, BufferType.SPANNABLE);
        Linkify.addLinks(tv, Linkify.WEB_URLS);
    }

    /**
     * Produces "<relative time> from <from>"; with a null createdAt the relative part is empty, so
     * the result starts with the space.
     */
    public static String buildStreamMetaText(StringBuilder buffer, Date createdAt, String from) {
        buffer.setLength(0);

        buffer.append(DateUtils.getRelativeDate(createdAt));
        buffer.append(" ").append("from ");
        buffer.append(from);
        return buffer.toString();
    }

    public static String buildStreamMetaText(StringBuilder buffer, String place, Date createdAt, String source) {
        buffer.setLength(0);
        if (!StringUtils.isNullOrEmpty(place)) {
            buffer.append("@").append(place);
        }
        else {
            buffer.append("@").append(
                    StringUtils.getLocalizedString(R.string.Stream_Place_Anonymous_Text));
        }

        // date
        buffer.append(" - ");
        buffer.append(DateUtils.getRelativeDate(createdAt));

        buffer.append(" ");
        if (!StringUtils.isNullOrEmpty(source)) {
            // source
            buffer.append(StringUtils.getLocalizedString(R.string.Stream_Source_From_Text));
            buffer.append(" ").append(source);
        }
        return buffer.toString();
    }

    /**
     * Like the stream variant, but prefixed with "<userName> <checkin text>" when a name is given,
     * so without a name the result begins with " @". The from-text and source are appended even
     * when source is empty.
     */
    public static String buildCheckinMetaText(StringBuilder buffer, String userName, String place, Date createdAt, String source) {
        buffer.setLength(0);

        // user check in
        if (!StringUtils.isNullOrEmpty(userName)) {
            buffer.append(userName).append(" ").append(
                    StringUtils.getLocalizedString(R.string.Stream_Checkin_Action_Text));
        }

        if (!StringUtils.isNullOrEmpty(place)) {
            buffer.append(" @").append(place);
        }
        else {
            buffer.append(" @").append(
                    StringUtils.getLocalizedString(R.string.Stream_Place_Anonymous_Text));
        }

        // date
        buffer.append(" - ");
        buffer.append(DateUtils.getRelativeDate(createdAt));

        // source
        buffer.append(" ");
        buffer.append(StringUtils.getLocalizedString(R.string.Stream_Source_From_Text));
        buffer.append(" ").append(source);
        return buffer.toString();
    }

    public static String buildUserMetaText(StringBuilder buffer, String place, long  checkinAt) {
        buffer.setLength(0);

        // Only null selects the localized not-available text; an empty place yields a bare "@". A
        // checkinAt of zero or less leaves the time part empty.
        if (place != null) {
            buffer.append("@").append(place);
        }
        else {
            buffer.append("@").append(
                    StringUtils.getLocalizedString(R.string.i18n_Place_Default_Place_Not_Available));
        }

        // date
        buffer.append(" - ");
        buffer.append(DateUtils.getRelativeDate(checkinAt));

        return buffer.toString();
    }
}
