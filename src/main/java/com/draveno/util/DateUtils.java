/*
 * Formats and parses timestamps for display: parseDateTime reads stream API date text,
 * getFormatedBirthDay renders a birthday, and getRelativeDate turns a creation time into a
 * localized seconds, minutes or hours "ago" phrase, falling back to an absolute date after a day.
 * The formatters are shared static instances.
 */
package com.draveno.util;

import android.util.Log;

import com.draveno.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * <code>TAG</code> Default logging tag.
     */
    private static final String TAG = "com.foobar.util.DateUtils";

    /**
     * These formatters use the default time zone. The display formatters use the default
     * locale; the stream and search API formatters use English day and month names.
     */
    public static final DateFormat AGO_FULL_DATE_FORMATTER = new SimpleDateFormat("h:mm a MMM d");
    public static final DateFormat AGO_SIMPLE_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final DateFormat BIRTHDAY_DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy");
    public static final DateFormat STREAM_DATE_FORMATTER = new SimpleDateFormat("E MMM d HH:mm:ss Z yyyy", Locale.US);
    public static final DateFormat TWITTER_SEARCH_API_DATE_FORMATTER = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * Parses text in the pattern of STREAM_DATE_FORMATTER. Text that does not match is logged as a
     * warning and yields null, so callers must handle a null Date.
     */
    public static final Date parseDateTime(String dateString) {
        Date date = null;
        try {
            date = STREAM_DATE_FORMATTER.parse(dateString);
        }
        catch (ParseException e) {
            Log.w(TAG, "Could not parse stream date string: " + dateString);
        }

        return date;
    }

    /**
     * Wall-clock time in milliseconds; UserStreamTOA compares sinceTime against it.
     */
    public static long getCurrentTimeMills() {
        return System.currentTimeMillis();
    }

    /**
     * Treats birthday as epoch milliseconds and renders it as MM/dd/yyyy in the default time zone,
     * so the same value can show a different day on devices set to other zones.
     */
    public static String getFormatedBirthDay(long birthday) {
        Date nowDate = new Date(birthday);
        return BIRTHDAY_DATE_FORMATTER.format(nowDate);

    }

    /**
     * A null Date gives an empty string, matching the long overload's result for times of zero or
     * less.
     */
    public static String getRelativeDate(Date date) {
        return date == null ? "" : getRelativeDate(date.getTime());
    }

    /**
     * Buckets the age by truncating division: under 60 s prints the seconds, under 2 minutes the
     * "about 1 minute" phrase, under an hour the minutes, under 2 hours "about 1 hour", under 24
     * hours the hours, and otherwise the absolute yyyy-MM-dd HH:mm date. For example, 150 s
     * becomes 2 minutes, and 7199 s becomes 119 minutes, then 1 hour.
     */
    public static String getRelativeDate(long createdAt) {
        String relativeDate = "";
        if (createdAt <= 0) {
            return relativeDate;
        }

        long now = System.currentTimeMillis();

        final StringBuilder sb = new StringBuilder();

        long delta = (now - createdAt) / 1000; // seconds.

        // A createdAt later than now is clamped so it reads as 0 seconds ago rather than a
        // negative count.
        if (delta < 0) {
            delta = 0;
        }

        if (delta < 60) {
            sb.append(delta).append(" ").append(StringUtils.getLocalizedString(R.string.Date_Seconds_Ago));
            relativeDate = sb.toString();
        }
        else {
            delta = delta / 60; // minutes
            if (delta <= 1) {
                sb.append(StringUtils.getLocalizedString(R.string.Date_About)).append(" ").append(
                        StringUtils.getLocalizedString(R.string.Date_1_Minute_Ago));
                relativeDate = sb.toString();
            }
            else if (delta < 60) {
                sb.append(StringUtils.getLocalizedString(R.string.Date_About)).append(" ").append(delta).append(" ").append(
                        StringUtils.getLocalizedString(R.string.Date_Minutes_Ago));
                relativeDate = sb.toString();
            }
            else {
                delta = delta / 60; // hours
                if (delta <= 1) {
                    sb.append(StringUtils.getLocalizedString(R.string.Date_About)).append(" ").append(
                            StringUtils.getLocalizedString(R.string.Date_1_Hour_Ago));
                    relativeDate = sb.toString();
                }
                else if (delta < 24) {
                    sb.append(StringUtils.getLocalizedString(R.string.Date_About)).append(" ").append(delta).append(" ").append(
                            StringUtils.getLocalizedString(R.string.Date_Hours_Ago));
                    relativeDate = sb.toString();
                }
                else {
                    relativeDate = (AGO_SIMPLE_DATE_FORMATTER.format(new Date(
                            createdAt)));
                }
            }
        }

        return relativeDate;
    }
}
