package ma.omaisa.aghaniwidad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service the player screens bind to and drive with intents.
 */
public class AudioService extends Service {
    /** The names are the wire format of the STATE extra and of Playlist.playerState. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static AudioService running;
    private static Playlist handedOver;

    private Playlist playlist;

    /** A manager's fresh load (maybe null): the running service takes it, or the next one to start. */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        handedOver = loaded;
        if (running != null && loaded != null) {
            running.setPlaylist(loaded);
        }
    }

    /**
     * A manager expanded the list that looked like {@code before}; the expanded one is its current
     * playlist, which the screen hands over. A running service without a list takes {@code before}
     * meanwhile, as does the next one to start; a list it already plays is left alone.
     */
    static synchronized void onPlaylistExpanded(Playlist before) {
        handedOver = before;
        if (running != null && running.getPlaylist() == null) {
            running.setPlaylist(before);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (AudioService.class) {
            running = this;
            if (handedOver != null) {
                playlist = handedOver;
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            if (running == this) {
                running = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }
}
