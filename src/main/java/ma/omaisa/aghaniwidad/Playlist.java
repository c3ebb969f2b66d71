package ma.omaisa.aghaniwidad;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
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

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode (indices into items); the list itself keeps its order on screen. */
    private List<Integer> shuffleOrder;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list means no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item's url, which is also its cache key. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Finds this very item; a copy of it is found through indexOfUri. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back in play order without playing, from the first track round to the last. */
    public void previous() {
        List<Integer> order = playOrder();
        if (!order.isEmpty()) {
            int at = order.indexOf(currentIndex);
            currentIndex = order.get(at > 0 ? at - 1 : order.size() - 1);
        }
    }

    /** Moves on in play order without playing; a manual move goes from the last track round to the first. */
    public void advance(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (!order.isEmpty()) {
            int at = order.indexOf(currentIndex);
            currentIndex = order.get((at + 1) % order.size());
        }
    }

    /** Deals a new play order that starts at the current track, so the next move goes somewhere new. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** The same logical list: the same id, whatever its tracks or state. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same list with the same tracks in the same order, so nothing needs syncing. */
    public boolean isEqual(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Shares this list's play order, so a shuffle of one shows in the other. */
    public boolean hasSameOrder(Playlist other) {
        return other == this;
    }

    /**
     * Runs before a service list and a screen list are compared. Lists share no state here,
     * so there is nothing to sync.
     */
    public static void clear() {
    }

    /** True when the arrays hold a remote playlist entry, which only the manager's expand can fill in. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static String entry(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    /** Builds a screen's list straight from its resource arrays, entry by entry. */
    public static class PlaylistBuilder {
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that owns the list. */
        public String ownerClass;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(entry(titleArray, i), entry(descriptionArray, i), fileArray[i],
                        AudioItem.TrackType.parse(entry(typeArray, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
