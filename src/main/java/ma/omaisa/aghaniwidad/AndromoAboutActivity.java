package ma.omaisa.aghaniwidad;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar mToolBar;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Without the flag for drawing system bar backgrounds, the status bar colour set next
            // is not applied.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // setContentView must run before the findViewById calls below, or they return null and
        // every block that follows is skipped.
        setContentView(R.layout.about_layout);
        this.mToolBar = (Toolbar) findViewById(R.id.toolbar);
        if (this.mToolBar != null) {
            // After this, getSupportActionBar returns the toolbar's bar. Without a toolbar it
            // falls back to whatever the theme provides, which may be null, and the check below
            // covers that case.
            setSupportActionBar(this.mToolBar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The app name is passed as the format argument of the about_dialog_title resource.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        TextView textView = (TextView) findViewById(R.id.app_version);
        if (textView != null) {
            // Html.fromHtml renders any markup in the version string resource as styled text.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
        }
        textView = (TextView) findViewById(R.id.app_developer);
        if (textView != null) {
            // The bold tag in the argument only renders as bold because of Html.fromHtml.
            // Visibility is set explicitly rather than relying on the value in the layout.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            textView.setVisibility(View.VISIBLE);
        }
        textView = (TextView) findViewById(R.id.build_version);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }
        textView = (TextView) findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_copyright, "2019"));
        }
        View view = findViewById(R.id.analytics_notice);
        if (view != null) {
            // The notice shows only while analytics consent is on.
            view.setVisibility(AnalyticsConsent.isEnabled() ? View.VISIBLE : View.GONE);
        }
        view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        // The remaining branded sections and the custom text are hidden.
        view = findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // android.R.id.home is the up arrow enabled above. After finishing, the item still goes to
        // super, and super's result is returned.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }
}
