/*
 * Repeats a caller's task on the main thread every half second between start() and stop(). The
 * task re-posts itself through a handler bound to the main looper, so start and stop may be called
 * from any thread while the task always runs on the main one.
 */
package com.lantavel.drake.bestsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread over and over, every BLINK_INTERVAL_MS, from start() until
 * stop(). The screens use it to blink the current time while playback is paused; the task itself
 * flips the view.
 */
public class BlinkController {
    private static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posting again after the task runs keeps the chain going; stop() breaks it by
            // removing the pending post.
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task now and then every interval. Starting again while running restarts the
     * cycle, so there is never more than one.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /** No further run of the task happens after this. */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
