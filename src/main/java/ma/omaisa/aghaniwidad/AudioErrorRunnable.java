/*
 * Closes the owner's track-info loading dialog and shows a long toast with the
 * unable-to-get-track-info message.
 */
package ma.omaisa.aghaniwidad;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {
    final Audio549584 owner;

    AudioErrorRunnable(Audio549584 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio549584.GETTING_TRACK_INFO_DGLG);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
