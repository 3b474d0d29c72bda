/*
 * Builds self-contained HTML pages from plain text and decodes entities back into text.
 * makeHtmlFromText splits the text at each URL match, escapes the plain pieces through appendText
 * and wraps each URL with makeHTMLLink, so both paths go through escapeHTML. unEscapeHTML walks
 * the string once and asks decodeEntity about each span from an ampersand to the next semicolon.
 */
package com.draveno.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML snippets and documents for WebView.loadData, and entity unescaping.
 */
public class HtmlUtils {
    private static final String TAG = "com.foobar.util.HtmlUtils";

    /**
     * An http or https URL runs up to the first character that cannot be part of a URL, so a URL
     * written directly against other text (for example CJK characters) ends there.
     */
    private static final Pattern WEB_URL_PATTERN = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#@!$&'*+,;=%]+");

    /**
     * Declares UTF-8 so the non-ASCII text of the generated page is read in that encoding.
     */
    private static final String HTML_HEAD = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head>";

    public static String makeHtmlFromText(String text) {
        return makeHtmlFromText(text, 0);
    }

    /**
     * Escapes the text, turns every http/https URL into a link and line breaks into br tags. A
     * fontSize above 0 sets the body font size in pixels.
     */
    public static String makeHtmlFromText(String text, int fontSize) {
        StringBuilder html = new StringBuilder(HTML_HEAD);
        if (fontSize > 0) {
            html.append("<body style=\"font-size:").append(fontSize).append("px\">");
        } else {
            html.append("<body>");
        }

        if (text != null) {
            Matcher matcher = WEB_URL_PATTERN.matcher(text);
            int start = 0;
            while (matcher.find()) {
                appendText(html, text.substring(start, matcher.start()));
                html.append(makeHTMLLink(matcher.group(), matcher.group()));
                start = matcher.end();
            }
            // Appends the text after the last URL, or the whole text when there is no URL.
            appendText(html, text.substring(start));
        }

        html.append("</body></html>");
        return html.toString();
    }

    public static String makeHTMLLink(String linkText, String url) {
        // Both parts are escaped, so an & in a query string becomes &amp; inside the href, which
        // the browser reads back as &.
        return "<a href=\"" + escapeHTML(url) + "\">" + escapeHTML(linkText) + "</a>";
    }

    /**
     * Decodes the entities &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; &amp;nbsp; and
     * numeric ones (&amp;#39; &amp;#x27;). Unknown entities stay as written. Null gives null.
     */
    public static String unEscapeHTML(String s) {
        // Text without an ampersand has nothing to decode and is returned as the same object.
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }

        StringBuilder result = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Only an ampersand starts an entity; indexOf from i cannot return i there, so end > i
            // just means a semicolon follows.
            int end = (c == '&') ? s.indexOf(';', i) : -1;
            String decoded = (end > i) ? decodeEntity(s.substring(i + 1, end)) : null;
            if (decoded != null) {
                result.append(decoded);
                // Resumes after the semicolon, so each span is decoded once: "&amp;lt;" gives
                // "&lt;", not "<".
                i = end + 1;
            } else {
                // An unknown entity, or an ampersand with no later semicolon, is copied one
                // character at a time, so "&foo;" stays unchanged.
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    private static String decodeEntity(String entity) {
        if ("lt".equals(entity)) {
            return "<";
        } else if ("gt".equals(entity)) {
            return ">";
        } else if ("amp".equals(entity)) {
            return "&";
        } else if ("quot".equals(entity)) {
            return "\"";
        } else if ("apos".equals(entity)) {
            return "'";
        } else if ("nbsp".equals(entity)) {
            return "\u00a0";
        } else if (entity.startsWith("#") && entity.length() > 1) {
            // "#" alone fails the length check above and falls through to null.
            try {
                // "#x27" is parsed as hex 0x27 = 39 and "#39" as decimal 39, both giving an
                // apostrophe; a code point above 0xFFFF becomes a surrogate pair.
                int codePoint = (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
                        ? Integer.parseInt(entity.substring(2), 16)
                        : Integer.parseInt(entity.substring(1));
                return new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                // NumberFormatException is an IllegalArgumentException, so this covers bad digits
                // such as "#x" as well as values like "#-5" that Character.toChars rejects.
                return null;
            }
        }
        return null;
    }

    private static void appendText(StringBuilder html, String text) {
        // Escapes first so the inserted br tags are not escaped. "\r\n" is replaced before "\n" so
        // a CRLF gives one br, not a br plus a stray carriage return.
        html.append(escapeHTML(text).replace("\r\n", "<br/>").replace("\n", "<br/>"));
    }

    private static String escapeHTML(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first; otherwise the entities added by the later replacements
        // would be escaped again into &amp;lt; and the like.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
