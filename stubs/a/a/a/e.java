// Stand-in for the rate-prompt library's preference store, which no registry serves.
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {
    private e() {
    }

    public static SharedPreferences.Editor a(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
    }

    public static int c(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0);
    }
}
