/*
 * Removes dialog 3 from the owner activity and shows a long toast saying the track information
 * could not be fetched.
 */
package ma.omaisa.aghaniwidad;

import android.widget.Toast;

final class Audio549586ErrorToast implements Runnable {
    final Audio549586 owner;

    Audio549586ErrorToast(final Audio549586 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
