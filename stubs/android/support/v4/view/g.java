// Stand-in for the support library's obfuscated menu-item helper `g` (MenuItemCompat): it swaps
// the refresh item's icon for a spinning progress view and back.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /** Starts the progress view: the item shows the app's refresh_progress layout. */
    public static void b(MenuItem item) {
        item.setActionView(ma.omaisa.aghaniwidad.R.layout.refresh_progress);
    }

    /** Stops it: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
