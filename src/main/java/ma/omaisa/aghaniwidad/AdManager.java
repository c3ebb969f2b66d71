// Stand-in for the ad service, which is not rebuilt here: it shows no ads.
package ma.omaisa.aghaniwidad;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Starts the ad service once per process; with this stand-in there is nothing to start.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
    }

    /** The ad slot stays empty, so it is collapsed rather than left as a blank strip. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Called when a screen comes back; there are no ads to refresh. */
    public static void refresh() {
    }
}
