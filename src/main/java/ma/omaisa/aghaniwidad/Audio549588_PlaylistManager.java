/*
 * A background intent service that loads, expands and saves one shared playlist, handling one
 * request at a time on its worker thread and reporting each outcome as a local broadcast.
 * onHandleIntent dispatches on the intent action: loading goes through loadPlaylist, expanding
 * builds a new playlist from four string-array resources, and saving goes through savePlaylist.
 * Every step records a PlaylistStatus both in the volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is* helpers. Cancel
 * requests are seen in onStartCommand on the main thread and flag the running loader or expander.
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

public class Audio549588_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which runs before any intent is handled, and used for every broadcast this
     * service sends.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the loaded or expanded playlist outlives each service instance; EXPAND and SAVE
     * act on whatever it holds, so a LOAD or setCurrentPlaylist call has to come first.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; broadcastError copies its name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept as a field so onStartCommand and onDestroy, which run on the main thread, can reach the
     * loader the worker thread is using and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class, so once a CANCEL arrives, later LOAD and EXPAND
     * requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Audio549588_PlaylistManager() {
        super("Audio549588_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAge is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent load = new Intent(ACTION_LOAD, null, context, Audio549588_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return load;
    }

    /**
     * Reads the value last written by setStatus from the same private preferences file and falls
     * back to UNKNOWN when nothing has been stored yet; valueOf throws if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
          context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);

        if (sharedPreferences != null)
            if (sharedPreferences.contains(PLAYLIST_MANAGER_STATUS))
                statusValue =
                  PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_MANAGER_STATUS,
                    PlaylistStatus.UNKNOWN.name()));

        return statusValue;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread for each start request before the intent is queued for the worker,
     * so a CANCEL takes effect while an earlier LOAD or EXPAND is still running.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled = true;

                // The loader is cancelled by setting its state directly; loadPlaylist and
                // onHandleIntent later see this through isCancelled.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // While a save is in progress its loader is left to finish; otherwise only a loader that
        // is still running or pending is cancelled.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null)
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so the three actions never overlap
     * within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the file may be up to one day old; createLoadIntent always
                // passes 0, which disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);

                // A missing or empty filename fails before any file access; a null filename also
                // leaves the filename extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                //Check if the loading was cancelled
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null &&
                  expander.isCancelled()))) {

                    // Cancellation wins over the result: even a playlist that finished loading is
                    // dropped, and currentPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                // A null result leaves the status set by loadPlaylist: NOT_FOUND, STALE,
                // ERROR_LOADING, or still LOADING when the loader reported a failure.
                if (playlist == null) {

                    Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_NOTLOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);

                } else {
                    //Inform others that the playlist has been loaded

                    if (playlist != null) {

                        Intent loadedIntent = new Intent();

                        loadedIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        //Important: update the static variable
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        // Only the id travels in the broadcast; receivers get the playlist itself
                        // through getCurrentPlaylist.
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                //Expand the current playlist
                Playlist newPlaylist = null;
                // Snapshot of the static playlist; the expansion and the reported id both come
                // from this reference.
                Playlist expandedPlaylist = currentPlaylist;

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                String playlistID = expandedPlaylist.id;

                // Resource IDs of the string arrays used to expand the playlist
                int filesResIdentifier = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResIdentifier = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResIdentifier = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResIdentifier = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a filename other than the empty string; a null filename still
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(expandedFilename)) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //Check if the expanding was interrupted
                if (cancelled) {

                    // The flag is checked only once, before any resources are read; a cancel
                    // arriving later is caught through the expander below.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, expandedPlaylist.id);
                    return;
                } else if (expandedPlaylist != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        // A fresh expander keyed by the current id and title; the metadata copied
                        // below keeps author, description and info on the built playlist.
                        expander = new Playlist.PlaylistExpander(expandedPlaylist.id,
                          expandedPlaylist.title);

                        if (expander != null) {

                            // All four arrays are read up front and handed together to addTracks.
                            String[] files = resources.getStringArray(filesResIdentifier);
                            String[] titles = resources.getStringArray(titleResIdentifier);
                            String[] descriptions = resources.getStringArray(descResIdentifier);
                            String[] trackTypes = resources.getStringArray(trackTypesResIdentifier);

                            expander.title = expandedPlaylist.title;
                            expander.author = expandedPlaylist.author;
                            expander.description = expandedPlaylist.description;
                            expander.info = expandedPlaylist.info;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // An expander cancelled from onStartCommand during addTracks or build causes the
                // new playlist to be discarded.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistID);
                    return;
                }

                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistID);
                } else {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the new playlist before the broadcast goes out
                    // and before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {

                        Intent expandedIntent = new Intent();

                        expandedIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        //Important: update the static variable
                        currentPlaylist = newPlaylist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // savePlaylist overwrites the status with SAVING and then SAVED or
                    // ERROR_SAVING, so EXPANDED stays in the preferences only briefly.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, expandedFilename);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                //Save the current playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist ends in ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;

                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                //Note: the service will be stopped in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the loader succeeded and the file is fresh enough, and sets
     * FRESH in that case. Other paths return null with a status that explains why, except a failed
     * or cancelled loader, which leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist newPlaylist = null;
        try {

            loader = new Playlist.PlaylistLoader();

            if (loader != null) {

                // now is taken before load, so the time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return newPlaylist;
                }

                long age = now - loader.timestamp;

                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds maxAge and the result is STALE. A negative age, meaning a timestamp
                // later than now, is STALE as well.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {

                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                newPlaylist = loader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService learns of the playlist here, before the caller checks for
                // cancellation.
                AudioService.onPlaylistLoaded(newPlaylist);

                return newPlaylist;
            }

        } catch (FileNotFoundException fileNFEx) {

            // Caught before IOException because FileNotFoundException is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ioEx) {
            ioEx.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * Writes through a new loader built from the playlist; this replaces the loader field, which
     * onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {

        if (playlistToSave == null ||
          filename == null ||
          "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlistToSave);

        if (loader != null)
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();

                savedIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
    }

    /**
     * Every error broadcast carries the current status name, so callers set the status first;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {

        Intent errorIntent = new Intent();

        errorIntent.setAction(PLAYLIST_MANAGER_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously on the calling thread, so readStatus in other components sees
     * the new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;

        SharedPreferences sharedPreferences =
          getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {

                editor.putString(PLAYLIST_MANAGER_STATUS, newStatus.name());

                editor.commit();
            }
        }
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper context) {

        PlaylistStatus statusValue = readStatus(context);

        return statusValue == PlaylistStatus.LOADING ||
          statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {

        PlaylistStatus statusValue = readStatus(context);

        return statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        PlaylistStatus statusValue = readStatus(context);

        return statusValue == PlaylistStatus.SAVING ||
          statusValue == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default maximum age for a LOAD request without the
     * extra.
     */
    private static final long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String ACTION_PREFIX = "ma.omaisa.aghaniwidad.Audio549588." +
      "PlaylistManager.";

    /**
     * Extras use a shorter prefix than actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "ma.omaisa.aghaniwidad.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file name is ACTION_PREFIX without its trailing dot; readStatus and
     * setStatus must both use this name.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES =
      ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));

    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    static final String PLAYLIST_MANAGER_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String PLAYLIST_MANAGER_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String PLAYLIST_MANAGER_PLAYLIST_NOTLOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String PLAYLIST_MANAGER_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
}
