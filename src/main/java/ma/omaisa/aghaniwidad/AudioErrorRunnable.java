package ma.omaisa.aghaniwidad;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {
    final Audio549584 this$0;

    AudioErrorRunnable(Audio549584 owner) {
        this.this$0 = owner;
    }

    /**
     * Closes the loading dialog and reports the failure; no info dialog is shown.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
