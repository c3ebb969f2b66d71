package ma.omaisa.aghaniwidad;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
    /**
     * -1 means there is no current track. setCurrentIndex keeps the value either -1 or a valid
     * index.
     */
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
        // -1 never counts as current, even though currentIndex holds -1 when there is no track.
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
            // Compares identity, not content.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first item that
            // has no url.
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
            // With no current track, indexOf gives -1 and the move lands on the last track in play
            // order.
            int at = order.indexOf(currentIndex);
            currentIndex = order.get(at > 0 ? at - 1 : order.size() - 1);
        }
    }

    /** Moves on in play order without playing; a manual move goes from the last track round to the first. */
    public void advance(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (!order.isEmpty()) {
            int at = order.indexOf(currentIndex);
            // From no current track (-1) this lands on the first track. From the last of 4, (3 +
            // 1) % 4 wraps to 0.
            currentIndex = order.get((at + 1) % order.size());
        }
    }

    /** Deals a new play order that starts at the current track, so the next move goes somewhere new. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // With no current track, every index is shuffled and none is pinned to the front.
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

    /** The current track is the last in play order, after which a list that does not repeat ends. */
    public boolean isLastInPlayOrder() {
        List<Integer> order = playOrder();
        // An empty list has no last track. With no current track this is false.
        return !order.isEmpty() && order.get(order.size() - 1) == currentIndex;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is dealt on first use and dealt again whenever its size no longer matches
            // the list.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt on each call, so it always covers every item.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** The same logical list: the same id, whatever its tracks or state. */
    public boolean matches(Playlist other) {
        // Two lists with null ids match each other.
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
        // Only the same object shares an order. Two builds of one list each keep their own
        // shuffle.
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
        // Only entries present in both arrays are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static String entry(String[] array, int index) {
        // A shorter or null array yields null for the entries it lacks, so the title, description
        // and type arrays may be shorter than the file array.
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
            // The file array alone sets the number of items.
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(entry(titleArray, i), entry(descriptionArray, i), fileArray[i],
                        AudioItem.TrackType.parse(entry(typeArray, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The builder's path becomes the list id that matches() compares.
            playlist.id = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Builds a screen's full list on the manager's thread: each remote playlist entry is fetched
     * and replaced by the tracks it lists. It carries the metadata of the list it replaces.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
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
        public int currentIndex = -1;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the loop conditions. The
         * synchronized methods keep a check and its write together.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** A remote playlist that can't be fetched fails the whole expand, so build() gives null. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // If cancel() came first, the state stays CANCELLED and the loop below does not run.
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            try {
                // Cancel is checked before each entry. A remote list being fetched stops at its
                // next line.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entry(types, i));
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        fetchTracks(files[i], entry(descriptions, i));
                    } else {
                        items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                    }
                }
                // After a cancel in the loop the state stays CANCELLED, so build() gives null.
                moveTo(PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                // One remote list that fails fails the whole expand. The tracks gathered so far
                // are not built.
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** Reads an .m3u list: "#EXTINF:seconds,title" names the entry on the next line. */
        private void fetchTracks(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while ((line = in.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma, so "#EXTINF:215,Artist -
                        // Song" gives "Artist - Song". Without a comma, indexOf gives -1 and the
                        // whole line becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String trackUrl = new URL(new URL(url), line).toString();
                        if (TextUtils.isEmpty(title)) {
                            // An untitled entry is named after the last segment of its URL path.
                            title = trackUrl.substring(trackUrl.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(title, description, trackUrl, AudioItem.TrackType.FILE));
                        // A title applies only to the one entry that follows it.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Null when the expand was cancelled or failed. */
        public Playlist build() {
            if (state != PlaylistLoader.LoaderState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageName = imageName;
            playlist.category = category;
            playlist.info = info;
            playlist.version = version;
            playlist.baseDir = baseDir;
            playlist.sourceFolder = sourceFolder;
            playlist.cacheTime = cacheTime;
            playlist.position = position;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // Set after the items are added. Before that every index is invalid and would become
            // -1.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        /** A cancel stays: the work in progress stops at its next entry or line. */
        private synchronized void moveTo(PlaylistLoader.LoaderState next) {
            // CANCELLED is final, so later moves are dropped.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public synchronized boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public synchronized boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /** Writes a list as JSON in the app's private files with the time it was saved, and reads it back. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Another thread cancels a load by writing CANCELLED here. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist toSave) {
            this.playlist = toSave;
        }

        /** A missing file throws FileNotFoundException; unreadable content throws IOException. */
        public void load(Context context, String file) throws IOException {
            // A load that was already cancelled stays CANCELLED.
            moveTo(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(file), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        // A cancelled load returns without throwing and leaves the list unset, so
                        // createPlaylist gives null.
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // The timestamp and playlist keys are required. If either is missing, getLong or
                // getJSONObject throws JSONException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + file, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes a side file first, so a failed save leaves the last good file in place. */
        public void save(Context context, String file) throws IOException {
            moveTo(LoaderState.RUNNING);
            File target = context.getFileStreamPath(file);
            // The side file sits beside the target, so the rename stays in one directory.
            File temp = context.getFileStreamPath(file + ".tmp");
            try {
                JSONObject json = new JSONObject();
                // Read back by load() as the time of this save.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                    out.write(json.toString());
                }
                // The rename replaces the target in one step, so a reader sees either the old list
                // or the new one, never half of one.
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot replace " + target);
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The list that load() read; null before a load has succeeded. */
        public Playlist createPlaylist(Context context) {
            // After a successful save this also returns the saved list, because save sets DONE.
            return state == LoaderState.DONE ? playlist : null;
        }

        private synchronized void moveTo(LoaderState next) {
            // A cancel already seen here is kept.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are left out.
            // optString(key, null) then reads them back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageName", playlist.imageName);
            json.put("category", playlist.category);
            json.put("info", playlist.info);
            json.put("version", playlist.version);
            json.put("baseDir", playlist.baseDir);
            json.put("sourceFolder", playlist.sourceFolder);
            json.put("cacheTime", playlist.cacheTime);
            json.put("position", playlist.position);
            // Enums are stored by name. Renaming a constant makes older files fail to load.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playerState", playlist.playerState.name());
            // Stored as is. fromJson checks it against the loaded items.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("url", item.url);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageName = json.optString("imageName", null);
            playlist.category = json.optString("category", null);
            playlist.info = json.optString("info", null);
            playlist.version = json.optString("version", null);
            playlist.baseDir = json.optString("baseDir", null);
            playlist.sourceFolder = json.optString("sourceFolder", null);
            // A missing cacheTime or position reads as 0.
            playlist.cacheTime = json.optLong("cacheTime");
            playlist.position = json.optInt("position");
            // The modes and player state are required. A missing one throws JSONException, which
            // load() turns into IOException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                        entry.optString("url", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            // Applied after the items are loaded, so an index outside the list becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
