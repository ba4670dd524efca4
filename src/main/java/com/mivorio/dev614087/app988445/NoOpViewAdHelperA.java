/*
 * Disabled view ad helper of network type NONE. showInView and showInContainer both return false
 * without using the activity, view or container, so no ad is placed.
 */
package com.mivorio.dev614087.app988445;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpViewAdHelperA extends ViewAdHelperBase {
    @Override
    protected final boolean showInView(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean showInContainer(Activity activity, ViewGroup group, int placement) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdNetworkType.NONE;
    }
}
