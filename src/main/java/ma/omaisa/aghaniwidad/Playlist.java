package ma.omaisa.aghaniwidad;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with its current index, its modes and the metadata its manager saves.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    /** The asset sub-folder of bundled tracks; null or "" = none. */
    public String folder;
    public String description;
    public String author;
    public String imageName;
    public String category;
    public String info;
    public String version;
    public String baseDir;
    public String sourceFolder;
    public long cacheTime;
    public int position;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    int currentIndex = -1;

    public int size() {
        return items.size();
    }
}
