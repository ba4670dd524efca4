/*
 * Resolves the app's display name from a string resource id, or from the package manager's label
 * when the id is 0.
 */
package com.mivorio.dev614087.app988445;

import android.content.Context;

/**
 * The app's name.
 */
public final class AppNames {
    private AppNames() {
    }

    /**
     * The string resource of the app's label, or 0.
     */
    public static int getNameId(Context ctx) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return ctx.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the app's label when id is 0.
     */
    public static String getName(Context ctx, int id) {
        if (id != 0)
            return ctx.getString(id);
        return ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
    }
}
