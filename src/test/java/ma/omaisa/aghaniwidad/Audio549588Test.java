package ma.omaisa.aghaniwidad;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the Audio549588 player screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio549588Test extends ArrayPlayerScreenJobs<Audio549588> {
    public Audio549588Test() {
        // Runs every job of ArrayPlayerScreenJobs on this screen and its descriptions array.
        super(Audio549588.class, R.array.Audio549588_track_descriptions);
    }
}
