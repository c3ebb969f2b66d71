package ma.omaisa.aghaniwidad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the player screens: it sets the screen's layout through the setContentView() hook,
 * sets up the toolbar with an Up arrow to the parent screen, and once the views exist hands the
 * screen the toolbar theme's colours and tells it that ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, named by getParentClassNamesArray(), is part of the app. */
    public static class ActivityChecker {
        /** The theme name is the style the parent is shown in; any declared parent is reachable. */
        public boolean isReachable(Activity activity, String themeName) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                boolean up = isParentReachable();
                actionBar.setDisplayHomeAsUpEnabled(up);
                actionBar.setHomeButtonEnabled(up);
            }
        }
        // Posted, so the subclass has found its views by the time the colours and ads arrive.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    deliverToolbarSwatch();
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The toolbar's background (colorPrimary) and the toolbar theme's text colour; -1 = none. */
    private void deliverToolbarSwatch() {
        int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int foreground = -1;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            foreground = ThemeUtils.getContrastColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
        }
        onToolbarSwatchReady(background != 0 ? background : -1, foreground);
    }

    /** The first parent class name that is an activity of this app, or null. */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return Class.forName(name);
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                // Not in this app: try the next name.
            }
        }
        return null;
    }

    /** Sets the screen's layout; onCreate calls it before the toolbar is looked up. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(resId));
        } else {
            setTitle(resId);
        }
    }

    /** Ends the screen's own onCreateOptionsMenu; the flag (always false here) adds nothing. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The Up arrow returns to the parent screen, reusing it when it is still in the task. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Colours from the toolbar theme once the views exist; -1 stands for a colour not found. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Ads may load now; the screens then fill their ad slot. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True: the base colours the status bar from the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();
}
