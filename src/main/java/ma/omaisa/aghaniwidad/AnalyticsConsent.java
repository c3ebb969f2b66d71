package ma.omaisa.aghaniwidad;

import android.content.Context;

/**
 * Whether the user lets analytics run; the About screen shows its notice only while it is on.
 */
public final class AnalyticsConsent {
    private static volatile boolean enabled;

    private AnalyticsConsent() {
    }

    public static void enable(Context context) {
        enabled = context != null;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
