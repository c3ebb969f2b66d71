// Stand-in for the ad service, which is not rebuilt here: it shows no ads.
package ma.omaisa.aghaniwidad;

/**
 * Starts the ad service once per process; with this stand-in there is nothing to start.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
    }
}
