package ma.omaisa.aghaniwidad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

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
        final a.a.a.a_2 rateConfig = a.a.a.a_2.a(this);
        rateConfig.c = 1;
        rateConfig.d = 0;
        rateConfig.e_3 = 1;
        rateConfig.b_3.g_3 = R.string.rate_popup_text;
        // An install date of 0 means none was ever stored, so this launch is treated as the first.
        boolean isFirstLaunch = rateConfig.a_5.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0) == 0;
        if (isFirstLaunch) {
            final SharedPreferences.Editor edit = a.a.a.e.a(rateConfig.a_5);
            edit.putLong("android_rate_install_date", new Date().getTime());
            edit.apply();
        }

        // Adds one to the launch count on every process start, not on every activity launch.
        int launchTimes = a.a.a.e.c(rateConfig.a_5) + 1;
        SharedPreferences.Editor edit = a.a.a.e.a(rateConfig.a_5);
        edit.putInt("android_rate_launch_times", launchTimes);
        edit.apply();
    }
}
