/*
 * The holder class creates the single instance on first use; the constructor is private.
 */
package com.mivorio.dev614087.app988445;

public final class Singleton {
    private Singleton() {
    }

    static final class InstanceHolder {
        public static final Singleton instance = new Singleton();
    }
}
