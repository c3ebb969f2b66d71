/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the inline expand step or savePlaylist. Each step records its progress
 * with setStatus, which writes both a field and a private SharedPreferences file, so the static
 * helpers such as getStatus and isLoading can read it from other components. A loaded or expanded
 * playlist is kept in the static currentPlaylist, and expand and save work on it, so they need a
 * prior load or setCurrentPlaylist call. Cancel requests are caught early in onStartCommand, which
 * flags the loader and expander that the worker checks.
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
 * An {@link IntentService} subclass for background operations that are
 * related to playlists such as loading, expanding and saving them.
 */
public class Audio549592_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "ma.omaisa.aghaniwidad";
    /**
     * Appended to the package prefix, this names the SharedPreferences file that holds the status
     * and also namespaces every action and broadcast string.
     */
    private static final String PREFERENCES_FILENAME_SUFFIX = ".Audio549592.PlaylistManager";
    //------------------------------------------------------------------------//
    // Actions/events supported by PlaylistManager
    private static final String ACTION_LOAD                            = PACKAGE_PREFIX + PREFERENCES_FILENAME_SUFFIX + ".action.LOAD";
    private static final String ACTION_EXPAND                          = PACKAGE_PREFIX + PREFERENCES_FILENAME_SUFFIX + ".action.EXPAND";
    private static final String ACTION_SAVE                            = PACKAGE_PREFIX + PREFERENCES_FILENAME_SUFFIX + ".action.SAVE";
    /**
     * Acted on in onStartCommand when the intent arrives, not when it reaches the worker queue.
     */
    private static final String ACTION_CANCEL                          = PACKAGE_PREFIX + PREFERENCES_FILENAME_SUFFIX + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED              = PACKAGE_PREFIX + PREFERENCES_FILENAME_SUFFIX + ".broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS so a receiver can tell why nothing was loaded, for example STALE versus
     * NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED          = PACKAGE_PREFIX + PREFERENCES_FILENAME_SUFFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED            = PACKAGE_PREFIX + PREFERENCES_FILENAME_SUFFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED               = PACKAGE_PREFIX + PREFERENCES_FILENAME_SUFFIX + ".broadcast.PLAYLIST_SAVED";
    /**
     * Sent for a missing filename, cancellation, expand failures and save failures, always with
     * the status current at that moment.
     */
    private static final String BROADCAST_ERROR                        = PACKAGE_PREFIX + PREFERENCES_FILENAME_SUFFIX + ".broadcast.ERROR";
    //------------------------------------------------------------------------//
    // Extra parameters that can be passed along with actions
    private static final String EXTRA_FILENAME                         = PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
    /**
     * Extras use the shorter ".PlaylistManager" namespace without the preferences suffix.
     */
    private static final String EXTRA_STATUS                           = PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";
    /**
     * Zero disables the age check; when the extra is absent onHandleIntent falls back to 86400000
     * ms, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS                = PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras are string-array resource ids; each reads as 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID                     = PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                    = PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID              = PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID               = PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING             = PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID                      = PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
    //------------------------------------------------------------------------//
    private static final String SHARED_PREF_TAG_STATUS                  = "STATUS";
    //------------------------------------------------------------------------//
    private LocalBroadcastManager broadcastManager;

    // Transient state of the operation currently handled by this service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Static so the playlist outlives a single service instance, which IntentService stops once
     * its queue is empty, and so other components can reach it through the accessors.
     */
    private static Playlist currentPlaylist = null;

    public Audio549592_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio549592_PlaylistManager");
    }

    //------------------------------------------------------------------------//

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this manager reach only receivers registered in the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates an intent that loads the playlist from the given file without any age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component starts this service, and the action selects the branch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio549592_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist applies the age check only when the limit is above zero, so 0L accepts a
        // file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // no age limit
        return intent;
    }

    public static String getPrefix() {
        // Yields "ma.omaisa.aghaniwidad.Audio549592.PlaylistManager." with a trailing dot.
        return PACKAGE_PREFIX + PREFERENCES_FILENAME_SUFFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        // commit writes synchronously, so the new status is already stored when this returns; it
        // runs on the worker thread, where blocking is acceptable.
        SharedPreferences sp = this.getSharedPreferences(PACKAGE_PREFIX+PREFERENCES_FILENAME_SUFFIX, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(SHARED_PREF_TAG_STATUS, new_status.name());
                e.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper cw) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus sv = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PACKAGE_PREFIX+PREFERENCES_FILENAME_SUFFIX, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SHARED_PREF_TAG_STATUS)) {
            sv = PlaylistStatus.valueOf(sp.getString(SHARED_PREF_TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return sv;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus sv = getStatus(cw);
        // An expansion also counts as loading for callers.
        return  (sv == PlaylistStatus.LOADING || sv == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus sv = getStatus(cw);
        return  (sv == PlaylistStatus.SAVING || sv == PlaylistStatus.EXPANDING);
    }

    private void broadcastError (String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells the receiver which failure occurred.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename fails at once, before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist pl = loadPlaylist(filename, maxAge);
            // Cancellation can arrive while the load blocks, so it is checked after it returns; an
            // expander left over from an earlier expand also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (pl != null) {
                Intent i = new Intent();
                if (pl != null) {
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = pl;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status set by loadPlaylist explains the failure.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = null;
            Playlist original = currentPlaylist;
            // Expansion needs a playlist from a previous load or setCurrentPlaylist.
            if (original==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String original_playlist_id = original.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true );

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            }
            else if (original != null) {
                Resources res = getResources();
                if (res != null) {
                    // Assigned to the field before the work starts so a cancel request in
                    // onStartCommand can reach it.
                    expander = new Playlist.PlaylistExpander(original.id, original.title);
                    if (expander != null) {
                        String[] arr_files = res.getStringArray(filesResId);
                        String[] arr_titles = res.getStringArray(titlesResId);
                        String[] arr_descr = res.getStringArray(descrResId);
                        String[] arr_types = res.getStringArray(typesResId);
                        // Playback state is copied so the expanded playlist resumes at the same
                        // track, modes and position.
                        expander.currentIndex = original.getCurrentIndex();
                        expander.repeatMode = original.repeatMode;
                        expander.shuffleMode  = original.shuffleMode;
                        expander.position = original.position;
                        pl = expander.addTracks(arr_files, arr_titles, arr_descr, arr_types).build();
                    }
                }
            }
            // A cancel can land during addTracks, so the result is dropped rather than published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original_playlist_id);
                return;
            }
            if (pl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told of the new playlist before the broadcast goes out.
                AudioService.onPlaylistExpanded(pl);
                if (pl != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = pl;
                    i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(i);
                }
                // Runs after the expanded broadcast, so the status then moves on to SAVED or
                // ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(pl, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, original_playlist_id);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static playlist; if none is set, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Loads the file, rejects it if too old, and otherwise builds a playlist and marks it FRESH;
     * null means no usable playlist.
     */
    private Playlist loadPlaylist (String filename, long max_age_millisecs) {
        Playlist pl = null;
        long age = 0;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long current_time = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null here without changing the status, which stays LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Example: a time of 100000000, a timestamp of 10000000 and a limit of 86400000
                // give an age of 90000000, above the limit, so the status becomes STALE; a
                // timestamp later than the current time gives a negative age and is also stale.
                age = current_time  - loader.timestamp;
                if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                pl = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified only after a playlist has been built and marked FRESH.
                AudioService.onPlaylistLoaded(pl);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Every path that does not return after a successful save falls through to the single error
     * report at the end.
     */
    private void savePlaylist (Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename))  {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field lets onStartCommand and onDestroy see the save in progress.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, whereas onHandleIntent receives it
        // only after queued work, so cancellation must act here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels anything still running.
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

}
