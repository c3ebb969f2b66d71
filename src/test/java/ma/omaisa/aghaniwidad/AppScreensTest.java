/*
 * Robolectric tests for app start-up and the two screens reachable from the home list. Each test
 * drives real activities through their lifecycle and checks stored preferences, view texts,
 * visibility, started intents and attached fragments. The first test resets the rate library's
 * static instance and its preference file, so its launch counts begin at zero no matter which test
 * ran before it.
 */
package ma.omaisa.aghaniwidad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The runner builds the Android classes in the JVM and gives each test a fresh application object.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    @Test
    public void applicationStartCountsLaunchesAndKeepsInstallDate() throws Exception {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        // The file name and the keys read below are the ones the rate library writes; the test
        // reads them straight from this file.
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // The rate library keeps the first application it is given, and the host makes a new one
        // for each test: start this one afresh.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // commit rather than apply, so the file is empty before onCreate reads it.
        prefs.edit().clear().commit();
        app.onCreate();
        long installDate = prefs.getLong("android_rate_install_date", 0);
        // A non-zero date shows that the first start stored one.
        assertNotEquals(0, installDate);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        // A second start on the same application must keep the stored date and raise the count
        // from 1 to 2.
        app.onCreate();
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void aboutScreenShowsAppFactsAndUpClosesIt() {
        // The analytics flag is set before the activity is built because the notice's visibility
        // is decided when the screen is set up: false gives VISIBLE here and true gives GONE
        // below.
        AndromoApplication.updateAnalytics(false);
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Aghani Widad", about.getActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright 2019", text(about, R.id.copyright));
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        for (int id : new int[]{R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }
        // The Up arrow has no id, so it is found as the toolbar's first ImageButton child.
        upButton((ViewGroup) about.findViewById(R.id.toolbar)).performClick();
        assertTrue(about.isFinishing());

        AndromoApplication.updateAnalytics(true);
        // A new activity is built because the notice's visibility is only decided during setup.
        about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void homeListsScreensAndOpensTheOneTapped() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.home_list);
        assertEquals("About", list.getAdapter().getItem(0));
        assertEquals("Settings", list.getAdapter().getItem(1));
        // The arguments are the row view (none is needed here), the position and the id, so
        // position 0 opens About.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), next.getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so this call yields the intent for
        // the second tap and not the About one again.
        list.performItemClick(null, 1, 1);
        next = shadowOf(home).getNextStartedActivity();
        // Building from the intent with no saved state makes onCreate add the preferences
        // fragment.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertTrue(settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof AndromoPreferencesFragment);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first ImageButton child and fails the test when the toolbar has none.
     */
    private static View upButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no Up arrow");
    }
}
