package com.cydevia.lagujudika;

import android.os.Handler;

/**
 * Runs an action at a fixed interval while running; the owner posts task to start it.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable task;

    Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                // The owner sets running before posting task; stop() clears it, so a run already
                // queued does nothing and posts no more.
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
