package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis while running. Audio253522 starts and
 * stops it through its fields; the task reposts itself while running is set.
 */
class ProgressTicker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    long intervalMillis = 500;

    ProgressTicker(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running)
                    handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
