/*
 * Runs playlist work (loading from a file, expanding with tracks from resource string arrays, and
 * saving) one intent at a time on the IntentService worker thread, and reports each outcome as a
 * local broadcast. Every step records a PlaylistStatus both in the volatile field and in
 * SharedPreferences, so the static helpers can read the status from other components. The loaded
 * or expanded playlist is kept in a static field, which EXPAND and SAVE then read, so a LOAD must
 * succeed before either of them has a playlist to work on. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, which flags the running loader or expander and stops the
 * service.
 */
package ma.omaisa.aghaniwidad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * A helper {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 * </p>
 *
 */
public class Audio549591_PlaylistManager extends IntentService {

    /**
     * getActionPrefix returns this; every ACTION_ and ACTION_BROADCAST_ string starts with it, but
     * the EXTRA_ keys do not.
     */
    private static final String ACTION_PREFIX = "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.";

    private static final String ACTION_LOAD = "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_ERROR =
            "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "ma.omaisa.aghaniwidad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "ma.omaisa.aghaniwidad.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "ma.omaisa.aghaniwidad.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "ma.omaisa.aghaniwidad.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "ma.omaisa.aghaniwidad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "ma.omaisa.aghaniwidad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "ma.omaisa.aghaniwidad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "ma.omaisa.aghaniwidad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_KEY = "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000, the age limit used when a LOAD intent has no
     * max-age extra.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * In-memory copy of the status that is also persisted by setStatus; broadcastError and the
     * not-loaded broadcast read it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any single service instance and is read by getCurrentPlaylist from
     * other classes.
     */
    private static Playlist currentPlaylist;


    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Set on the worker thread and flagged as cancelled from onStartCommand or onDestroy;
     * savePlaylist also stores its save loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast goes through it, so only receivers in this process get
     * them.
     */
    private LocalBroadcastManager broadcaster;

    public Audio549591_PlaylistManager() {
        super("Audio549591_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio549591_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
        // onHandleIntent would default to ONE_DAY.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Taken before load runs, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader is cancelled or has failed, null is returned and the status
                // stays whatever the caller set (LOADING).
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // A negative age, which means a timestamp later than now, is treated as stale
                    // just like an old one. For example, with maxAgeMillis 86400000 and a
                    // timestamp 172800000 ms old, age > max, so the result is STALE and null.
                    if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist i_playlist, String i_filename) {

        // A null or empty filename, or no playlist, is reported as ERROR_SAVING before any loader
        // is created.
        if (i_playlist == null || i_filename == null || "".equals(i_filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(i_filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(i_playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, i_filename);
            setStatus(PlaylistStatus.SAVED);

            Intent saveIntent = new Intent();
            saveIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, i_filename);
            broadcaster.sendBroadcast(saveIntent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(i_filename, null);
        }
    }

    private void broadcastError(String i_filename, String i_playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent so receivers can tell which failure happened; callers set it
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (i_filename != null) {
            intent.putExtra(EXTRA_FILENAME, i_filename);
        }

        if (i_playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, i_playlist_id);
        }

        broadcaster.sendBroadcast(intent);
    }

    static PlaylistStatus getStatus(ContextWrapper i_context_wrapper) {
        PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = i_context_wrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            playlist_status = PlaylistStatus.valueOf(
                preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return playlist_status;
    }

    private void setStatus(PlaylistStatus i_playlist_status) {
        status = i_playlist_status;
        SharedPreferences preferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, i_playlist_status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist i_playlist) {
        currentPlaylist = i_playlist;
    }

    static boolean isExpanding(ContextWrapper i_context_wrapper) {
        return getStatus(i_context_wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper i_context_wrapper) {
        PlaylistStatus playlist_status = getStatus(i_context_wrapper);

        return (
            playlist_status == PlaylistStatus.LOADING ||
            playlist_status == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper i_context_wrapper) {
        PlaylistStatus playlist_status = getStatus(i_context_wrapper);

        return (
                playlist_status == PlaylistStatus.SAVING ||
                playlist_status == PlaylistStatus.EXPANDING
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running during SAVING is the one savePlaylist made, so it is not marked
        // cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives a one-day age limit.
            long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, max_age_millisecs);

            // Cancellation is checked after loading returns. The expander check also covers an
            // expander left over from an earlier EXPAND intent.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING if
            // the loader failed without an exception.
            if (playlist == null) {
                Intent playlist_not_loaded_intent = new Intent();
                playlist_not_loaded_intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                playlist_not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                playlist_not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
                playlist_not_loaded_intent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(playlist_not_loaded_intent);
                return;
            }

            if (playlist != null) {
                Intent playlist_loaded_intent = new Intent();
                playlist_loaded_intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                playlist_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist
                // gets this playlist.
                currentPlaylist = playlist;
                playlist_loaded_intent.putExtra(EXTRA_FILENAME, filename);
                playlist_loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(playlist_loaded_intent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlistToBeExpanded = currentPlaylist;

            if (playlistToBeExpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlist_id = playlistToBeExpanded.id;

            // A missing resource-id extra gives 0, which getStringArray cannot resolve, so callers
            // supply all four.
            int res_id_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int res_id_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int res_id_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int res_id_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty filename disables saving. A null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            // The cancel flag from onStartCommand is checked before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToBeExpanded.id);
                return;
            } else if (playlistToBeExpanded != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // The expander takes the id and title, then copies the remaining metadata from
                    // the current playlist, so the expanded playlist keeps them.
                    expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id,
                        playlistToBeExpanded.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(res_id_files);
                        String[] titles = resources.getStringArray(res_id_titles);
                        String[] descriptions = resources.getStringArray(res_id_descriptions);
                        String[] track_types = resources.getStringArray(res_id_track_types);
                        expander.description = playlistToBeExpanded.description;
                        expander.imageName = playlistToBeExpanded.imageName;
                        expander.author = playlistToBeExpanded.author;
                        expander.version = playlistToBeExpanded.version;
                        playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                    }
                }
            }

            // Catches a cancel that arrived while addTracks or build was running; the id saved
            // earlier identifies the playlist in the error.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
            }

            if (playlist != null) {
                Intent playlist_expanded_intent = new Intent();
                playlist_expanded_intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                playlist_expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the loaded one, so a later SAVE writes the
                // expanded version.
                currentPlaylist = playlist;
                playlist_expanded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(playlist_expanded_intent);
            }

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
            } else if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no LOAD has succeeded, currentPlaylist is null and savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(
                currentPlaylist,
                intent.getStringExtra(EXTRA_FILENAME)
            );
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, even while another
        // intent is being handled on the worker thread. That is why cancel is handled here and not
        // in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
