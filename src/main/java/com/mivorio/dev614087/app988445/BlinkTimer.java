/*
 * Drives a repeating callback: start posts the loop once, and each run calls tick and then posts
 * itself again PERIOD milliseconds later. stop clears the flag and removes any pending post, which
 * ends the chain.
 */
package com.mivorio.dev614087.app988445;

import android.os.Handler;

/**
 * Runs a tick on the main thread every half second until stopped. start is idempotent, so calling
 * it again while running never stacks a second schedule, and it may be called again after stop.
 */
public class BlinkTimer {

    private static final long PERIOD = 500L;

    private final Handler handler = new Handler();
    private final Runnable tick;
    /**
     * Guards start so that only one chain of posts exists at a time.
     */
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public final void run() {
            tick.run();
            handler.postDelayed(this, PERIOD);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public final void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public final void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
