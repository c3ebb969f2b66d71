package ma.omaisa.aghaniwidad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second until stopped; the screens blink the elapsed
 * time with it while playback is paused.
 */
public final class BlinkTimer {
    /**
     * Half a second is both the delay before the first tick and the gap after each tick.
     */
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        this.loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // The loop posts itself again after every tick, so ticks are spaced by the
                // interval plus the time a tick takes.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starting again while running restarts the cycle, so ticks never double up. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
