package ma.omaisa.aghaniwidad;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss"; zero is "0:00". */
    public static String format(int ms) {
        // Negative times show as 0:00. Minutes never roll into hours: 125000 ms is "2:05" and
        // 3725000 ms is "62:05". Locale.US keeps the digits ASCII.
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
