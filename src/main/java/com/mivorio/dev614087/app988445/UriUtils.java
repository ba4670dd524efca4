/*
 * Static checks and readers for the web screen's links: which links open the app's own screens,
 * which the web view loads itself, a link's phone number, and readable or shortened text.
 */
package com.mivorio.dev614087.app988445;

import android.net.Uri;

/**
 * Reads links for the web screen.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /**
     * True for a link to a screen of this app (mivorio:).
     */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * The link as a user reads it.
     */
    public static String describe(Uri uri) {
        // Percent escapes are decoded, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    /**
     * The number of a tel: link.
     */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /**
     * True for a link that the web view loads itself: no scheme, or file, about, data, javascript
     * or content.
     */
    public static boolean isLocal(Uri uri) {
        String scheme = uri.getScheme();
        // Scheme comparison is exact, so an upper-case "FILE" scheme is not counted as local.
        return scheme == null || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme)
                || "javascript".equals(scheme) || "content".equals(scheme);
    }

    /**
     * The text cut to 40 characters and an ellipsis.
     */
    public static String shorten(String text) {
        if (text.length() <= 40)
            return text;
        // A 41-character text becomes its first 40 characters plus one ellipsis character, 41 in
        // all.
        return text.substring(0, 40) + "\u2026";
    }
}
