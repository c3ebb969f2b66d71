/*
 * Loads, expands and saves one playlist on the service's worker thread, persists each stage's
 * status in private shared preferences and reports outcomes as local broadcasts. onHandleIntent
 * dispatches on the intent action. Load reads a file through Playlist.PlaylistLoader. Expand
 * rebuilds the current playlist with tracks from string-array resources through
 * Playlist.PlaylistExpander. Save writes the current playlist through a loader. The static
 * currentPlaylist is shared with other classes through its accessors and is replaced when a load
 * or expand succeeds. Cancel intents are acted on in onStartCommand, on the main thread, so they
 * can flag the loader or expander that is currently running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio549584_PlaylistManager extends IntentService {
    /**
     * Prefix of every broadcast action sent here: .ERROR, .PLAYLIST_SAVED, .PLAYLIST_LOADED,
     * .PLAYLIST_NOT_LOADED and .PLAYLIST_EXPANDED.
     */
    private final static String BROADCAST_PREFIX = "ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast";
    /**
     * Name of the shared preferences file that holds the STATUS key; getActionPrefix also returns
     * it, followed by a dot.
     */
    private final static String PREFERENCES_NAME = "ma.omaisa.aghaniwidad.Audio549584.PlaylistManager";
    private final static String ACTION_PREFIX    = "ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.action";
    private final static String ACTION_LOAD      = ACTION_PREFIX + ".LOAD";
    private final static String ACTION_SAVE      = ACTION_PREFIX + ".SAVE";
    private final static String ACTION_EXPAND    = ACTION_PREFIX + ".EXPAND";
    private final static String ACTION_CANCEL    = ACTION_PREFIX + ".CANCEL";
    private final static String PREFS_STATUS     = "STATUS";

    private final static String EXTRA_PREFIX                = "ma.omaisa.aghaniwidad.PlaylistManager.extra";
    private final static String EXTRA_FILENAME              = EXTRA_PREFIX + ".FILENAME";
    /**
     * A positive value makes loadPlaylist reject files older than this many milliseconds; 0 turns
     * the check off.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS                = EXTRA_PREFIX + ".STATUS";
    private final static String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + ".PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + ".FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + ".TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    
    /**
     * In-memory copy of the last status set, mirrored to preferences by setStatus; error and
     * not-loaded broadcasts read it to report which stage failed.
     */
    private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives this service instance, which stops once its queue drains, and so the
     * static accessors can reach it.
     */
    private static Playlist   currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * public constructor
     */
    public Audio549584_PlaylistManager() {
        super(Audio549584_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that loads a playlist from a file asynchronously.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio549584_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }
    
    /**
     * Returns the built playlist, or null when the loader was cancelled or failed, the file is
     * stale, or it is missing or unreadable; each of the last three sets its own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured against the
                // start of the load.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if(!(loader.isCancelled() || loader.hasFailed())) {
                    final long fileAge = now - loader.timestamp;

                    // Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
                    // fileAge exceeds maxAge and the result is STALE with no playlist. A timestamp
                    // in the future gives a negative age and also counts as stale.
                    if((maxAgeInMillis > 0L) && ((fileAge > maxAgeInMillis) || (fileAge < 0L))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }
            } catch(@SuppressWarnings("unused") final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so components outside the service can query it, giving UNKNOWN
     * when no status was ever stored; valueOf throws if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The ERROR broadcast carries the current status name; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PREFIX + ".ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);

    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * ok stays false for a null playlist, a null or empty filename, or an IOException from save;
     * each of these ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;

        if((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so that onDestroy, seeing status SAVING, leaves this loader
            // running instead of cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    ok = true;

                    final Intent intent = new Intent();

                    intent.setAction(BROADCAST_PREFIX + ".PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intent);


                } catch(final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns getStatus from any context sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio549584_PlaylistManager.currentPlaylist;
    }

    /**
     * The static queries below read the persisted status, so they work without a reference to the
     * running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager; onCreate runs before any onHandleIntent call,
        // so it is set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress; the expander is
        // cancelled whenever it is running or pending.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            // create a playlist from a file
            if(ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports it for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is absent;
                // createLoadIntent sets 0.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if(filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Cancellation outranks the result. The expander is checked too because the
                    // field can hold one left from an earlier expand in this instance.
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        final Playlist p = playlist;

                        if(p != null) {
                            final Intent i = new Intent();

                            i.setAction(BROADCAST_PREFIX + ".PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcaster.sendBroadcast(i);
                        }

                    } else {
                        final Intent i = new Intent();

                        i.setAction(BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING if the loader failed without throwing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    // A missing or empty filename is reported as a loading error without touching
                    // the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                // expand playlist
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from the current playlist, so a load or setCurrentPlaylist must
                // come first.
                final Playlist oldPlaylist = currentPlaylist;

                if(oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist p = null;
                    final String oldPlaylistId = (oldPlaylist != null ? oldPlaylist.id : null);

                    // Each id defaults to 0; getStringArray throws Resources.NotFoundException for
                    // an id that does not exist, so callers need to supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; with the flag set it reaches
                    // savePlaylist, which rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(saveToFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // When a cancel arrived beforehand, nothing is built and the error names the
                    // old playlist's id.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;

                    } else if(oldPlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The new expander keeps the old id and title and copies the other
                            // metadata, then adds the tracks from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                            if(expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);

                                expander.description = oldPlaylist.description;
                                expander.category = oldPlaylist.category;
                                expander.author = oldPlaylist.author;
                                expander.imageName = oldPlaylist.imageName;

                                p = expander.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during the build wins over a built playlist.
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        
                    } else if(p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService is told, then the current playlist is replaced and
                        // broadcast, then the new playlist is saved if requested.
                        AudioService.onPlaylistExpanded(p);

                        if(p != null) {
                            final Intent i = new Intent();

                            i.setAction(BROADCAST_PREFIX + ".PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = p;

                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcaster.sendBroadcast(i);
                        }

                        if(saveAfterExpanding) {
                            savePlaylist(p, saveToFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }

                // save a playlist to a file
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                // cancelling is handled in onStartCommand
            } else if(ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, so a cancel reaches the running
     * loader or expander. stopSelf ends the service, whose onDestroy also cancels pending work;
     * the cancel intent is still passed to super.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
