/*
 * Repeats the given tick on the main looper until stopped. start posts loop once, and loop runs
 * the tick and then reposts itself, so only one chain is ever queued.
 */
package com.mivorio.dev27966.app211336;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposted after the tick has run, so the 500 ms spacing is measured from the end of
            // one tick to the start of the next.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starting a running timer changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes 500 ms after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
