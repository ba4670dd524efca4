/*
 * Abstract base for ad helpers: subclasses decide whether ads are enabled, which ad type they use,
 * and how to place an ad in a given view or container.
 */
package com.mivorio.dev614087.app988445;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the helpers that show an ad inside a screen's views.
 */
public abstract class ViewAdHelperBase {
    protected abstract boolean showInView(Activity activity, View view);

    /**
     * Shows an ad in the group at the placement with the given ordinal; false when none shows.
     */
    public abstract boolean showInContainer(Activity activity, ViewGroup group, int placement);

    protected abstract boolean isEnabled();

    protected abstract int getAdType();
}
