package ma.omaisa.aghaniwidad;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {
    /**
     * Holds only static lookups and is never instantiated.
     */
    private PodcastPreferences() {
    }

    /** Every screen of this app streams, so the player type is always STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
