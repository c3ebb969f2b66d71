/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying track info is
 * unavailable.
 */
package ma.omaisa.aghaniwidad;

import android.widget.Toast;

final class Audio549592ErrorToast implements Runnable {
    final Audio549592 activity;

    Audio549592ErrorToast(Audio549592 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
