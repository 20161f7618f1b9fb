package com.music.sharrymannsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval ms on the main thread while running. The caller starts it by
 * posting tick and setting running; stop() ends it.
 */
public class TitleBlinker {

    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500;

    /** Runs the task, then posts itself again while running. */
    public final Runnable tick;

    public TitleBlinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // running is read after the task, so a task that calls stop() ends the loop
                // without a further post.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        // Removing the pending tick and clearing running together stop both the queued run and any
        // repost.
        handler.removeCallbacks(tick);
        running = false;
    }
}
