/*
 * Int constants for ad networks; 0 means no network.
 */
package com.mivorio.dev614087.app988445;

/**
 * The ad networks that the ad helpers report.
 */
public final class AdNetworkType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdNetworkType() {
    }
}
