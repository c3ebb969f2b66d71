/*
 * Runnable that removes dialog 3 from the Audio549588 and shows R.string.unable_to_get_track_info
 * as a long toast.
 */
package ma.omaisa.aghaniwidad;

import android.widget.Toast;

final class Audio549588ErrorToast implements Runnable {

	final Audio549588 activity;
	
	Audio549588ErrorToast(Audio549588 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
