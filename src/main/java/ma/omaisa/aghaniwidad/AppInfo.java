package ma.omaisa.aghaniwidad;

import android.content.Context;

/**
 * The app's name and accent colour, as the screens put them in share texts and tints.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The app's label; the screen's cached colour does not change the name. */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's accent colour, or -1 when the theme has none. */
    public static int getAccentColor(Context context) {
        int color = ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
        return color != 0 ? color : -1;
    }
}
