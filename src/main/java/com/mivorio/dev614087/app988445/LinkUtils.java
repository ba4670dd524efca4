/*
 * Builds and starts intents for links. createIntent picks the action by scheme, openAppLink maps
 * the uri's host to an activity class in this package by reflection, and openUrl hands a URL to
 * whichever app views it.
 */
package com.mivorio.dev614087.app988445;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in this app's screens or in other apps.
 */
public final class LinkUtils {
    private LinkUtils() {
    }

    /**
     * An intent that sends a message for sms: and smsto: links and views any other link.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme))
            return new Intent(Intent.ACTION_SENDTO, uri);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen that a mivorio://ScreenName link names. The query parameter AutoPlayTrack
     * becomes the screen's AutoPlayTrack extra; for the web screen the path is the page to show.
     * Returns false when there is no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        try {
            Class<?> screen = Class.forName(LinkUtils.class.getPackage().getName() + "." + uri.getHost());
            if (!Activity.class.isAssignableFrom(screen))
                return false;
            Intent intent = new Intent(activity, screen);
            String autoPlayTrack = uri.getQueryParameter("AutoPlayTrack");
            if (autoPlayTrack != null)
                intent.putExtra("AutoPlayTrack", Integer.parseInt(autoPlayTrack));
            if (screen == Website746791.class)
                intent.putExtra("com.mivorio.dev614087.app988445.NAVIGATION_PAGE", uri.getPath());
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | NumberFormatException | ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Views the URL in another app.
     */
    public static void openUrl(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
