/*
 * Static helpers that read values from a context's theme. The colour lookups share getColor, which
 * reads one attribute through obtainStyledAttributes and always recycles the array; each caller
 * supplies its own fallback for an attribute without a colour. getAppTheme asks the package
 * manager for the theme declared for the context's own class. It is therefore useful only for an
 * activity registered in the manifest, and otherwise it falls back to the application theme.
 */
package com.mivorio.dev614087.app988445;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes and colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute points to, or 0.
     */
    public static int resolveResourceId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references, so an attribute that points at another
        // attribute still yields the final resource id.
        if (ctx.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * A context themed with the given style.
     */
    public static Context obtainStyle(Context ctx, int styleRes) {
        return new ContextThemeWrapper(ctx, styleRes);
    }

    /**
     * The themed context's primary text colour, or black.
     */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The themed context's secondary text colour, used for inactive controls, or fallback.
     */
    public static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour value of a theme attribute, or 0.
     */
    public static int resolveColor(Context ctx, int attr) {
        return getColor(ctx, attr, 0);
    }

    /**
     * The theme resource of the activity, falling back to the application's; 0 if unknown.
     */
    public static int getAppTheme(Context ctx) {
        try {
            // An unregistered class throws NameNotFoundException and falls through to the
            // application theme, as does an activity with no theme of its own.
            int theme = ctx.getPackageManager().getActivityInfo(
                    new ComponentName(ctx, ctx.getClass()), 0).getThemeResource();
            if (theme != 0)
                return theme;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ctx.getApplicationInfo().theme;
    }

    private static int getColor(Context ctx, int attr, int fallback) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });
        try {
            ColorStateList colors = a.getColorStateList(0);
            // A state list and a plain colour both come back as a ColorStateList; the colour of
            // its default state is returned.
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            a.recycle();
        }
    }
}
