/*
 * Stand-in for the Google Mobile Ads AdRequest, which can't be had here: only the members that
 * AdMobInterstitialHelper calls.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private AdRequest() {
    }

    /**
     * Both adders ignore their arguments, whereas the real Builder keeps them.
     */
    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
