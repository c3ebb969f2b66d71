package ma.omaisa.aghaniwidad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the cache may store and fetch tracks now; reads the application context, so it needs
 * no caller context.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /** A download needs a connected network. */
    public static boolean isOnline() {
        ConnectivityManager manager = connectivity();
        // A missing manager counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Cached files live in external storage, which must be mounted writable. */
    public static boolean isStorageAvailable() {
        // Read-only media does not count as available.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads start by themselves only on a connected network that is not metered. */
    public static boolean isAutoDownloadAllowed() {
        // Because of &&, the metered check runs only after isOnline() has found a connected
        // network.
        return isOnline() && !connectivity().isActiveNetworkMetered();
    }

    /** Null before the application has started or where the system has no such service. */
    private static ConnectivityManager connectivity() {
        Context context = AndromoApplication.getContext();
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
