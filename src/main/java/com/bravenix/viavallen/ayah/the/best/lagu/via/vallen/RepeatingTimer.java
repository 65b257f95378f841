/*
 * Runs a self-repeating Runnable on the main looper. start() schedules the first tick half a
 * second out, each tick runs the task and then schedules the next, and stop() removes the pending
 * tick.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread between start() and stop(). */
public class RepeatingTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    RepeatingTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // The flag keeps a second start() from posting a second, parallel chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
