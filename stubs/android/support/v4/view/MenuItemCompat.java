// Stand-in for the support library's MenuItemCompat: the refresh item shows a spinning progress
// view while the screens load, and its icon again after.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
    /** The item shows the given layout in place of its icon. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    /** The item shows the given view in place of its icon; null shows the icon again. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
