package ma.omaisa.aghaniwidad;

import android.content.Context;
import android.content.res.Resources;

import hotchemi.android.rate.AppRate;

/**
 * Keeps static handles on the application context and resources, valid only after onCreate has
 * run.
 */
public class AndromoApplication extends AirBopApplication {
    private static Resources mResources;
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    /**
     * A true opt-in to "do not track" turns analytics off; otherwise it is enabled with the app
     * context.
     */
    static void updateAnalytics(boolean dntOptIn) {
        if (dntOptIn) {
            AnalyticsConsent.disable();
            return;
        }
        AnalyticsConsent.enable(sContext);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before any class from a secondary dex is loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mResources = getResources();
        sContext = getApplicationContext();
        AdManager.initialize();
        // Stores the install date on the first launch and adds one to the launch count on every
        // process start, not on every activity launch.
        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(0)
                .setRemindInterval(1)
                .setMessage(R.string.rate_popup_text)
                .monitor();
    }
}
