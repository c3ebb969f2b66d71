package ma.omaisa.aghaniwidad;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed package's version name, for the About screen.
 */
public final class AppVersion {
    private AppVersion() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
