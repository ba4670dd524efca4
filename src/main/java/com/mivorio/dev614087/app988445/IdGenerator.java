/*
 * Returns 1, 2, 3 and so on from an atomic counter, so two threads that call at the same moment
 * get different values.
 */
package com.mivorio.dev614087.app988445;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in this process.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
