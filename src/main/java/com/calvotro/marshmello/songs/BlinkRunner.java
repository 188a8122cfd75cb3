package com.calvotro.marshmello.songs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at once and then every half second, from start() until stop();
 * the screens blink the current time with it while playback is paused.
 */
final class BlinkRunner {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkRunner(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts blinking; a second start while blinking restarts it rather than doubling it. */
    void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
