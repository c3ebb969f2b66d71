package ma.omaisa.aghaniwidad;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the Audio549586 player screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio549586Test extends ArrayPlayerScreenJobs<Audio549586> {
    public Audio549586Test() {
        // Runs every job of ArrayPlayerScreenJobs on this screen and its descriptions array.
        super(Audio549586.class, R.array.Audio549586_track_descriptions);
    }
}
