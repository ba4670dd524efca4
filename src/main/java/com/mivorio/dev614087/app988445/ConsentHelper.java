/*
 * Reports ad consent as a constant and keeps or reads no state.
 */
package com.mivorio.dev614087.app988445;

/**
 * The user's consent to personalised ads. The app asks for none, so it has none.
 */
public final class ConsentHelper {
    private ConsentHelper() {
    }

    public static boolean hasPersonalizedConsent() {
        return false;
    }
}
