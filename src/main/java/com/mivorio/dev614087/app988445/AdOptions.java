/*
 * Holds the Placement enum that tells ad helpers where an ad goes.
 */
package com.mivorio.dev614087.app988445;

/**
 * Options of an ad request.
 */
public final class AdOptions {
    private AdOptions() {
    }

    /**
     * Where on a screen an ad goes.
     */
    public enum Placement {
        CONTENT
    }
}
