/*
 * Builds links for other apps: a tel: link from a number, and a web link with a lower-case scheme
 * that falls back to http.
 */
package com.mivorio.dev614087.app988445;

import android.net.Uri;

/**
 * Builds the links that the web screen hands to other apps. The tag names the caller.
 */
public final class UriRewriter {
    private UriRewriter() {
    }

    /**
     * A tel: link to the number.
     */
    public static Uri fromString(String number, int tag) {
        return Uri.fromParts("tel", number, null);
    }

    public static Uri rewrite(Uri uri, int tag) {
        return uri;
    }

    /**
     * The link with a lower-case scheme, http when it has none.
     */
    public static Uri normalize(Uri uri) {
        if (uri.getScheme() == null)
            uri = Uri.parse("http://" + uri.toString());
        return uri.normalizeScheme();
    }
}
