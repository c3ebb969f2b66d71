/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying the track information
 * could not be fetched.
 */
package ma.omaisa.aghaniwidad;

import android.widget.Toast;

final class Audio549591ErrorToast implements Runnable {
    final Audio549591 outer;

    Audio549591ErrorToast(final Audio549591 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
