/*
 * Repeats a task on the main looper every 500 ms for as long as running is true; start and stop
 * must be called on the main thread, because running is a plain field.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop(); the screens use it
 * to blink the current time while paused.
 */
public class Blinker {
    private static final long INTERVAL_MILLISECONDS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running = false;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // stop clears running and removes the queued tick, so a tick already under way runs
            // its task but schedules no more.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLISECONDS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starts the ticks; does nothing while they already run.
     */
    public void start() {
        if (!running) {
            running = true;
            // post runs the first tick on a later loop pass, not inside start.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
