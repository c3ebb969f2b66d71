/*
 * Runs playlist load, expand and save requests on the IntentService worker thread. Each phase is
 * recorded as a PlaylistStatus, both in a volatile field and in private shared preferences, so
 * other components can query it through getStatus and the isLoading, isSaving and isExpanding
 * helpers. A load reads a file through a PlaylistLoader and accepts it only if its timestamp is
 * within the requested age; the result is published in the static currentPlaylist. An expand
 * builds a new playlist from that current one plus string-array resources and may then save it,
 * with outcomes reported as local broadcasts. A CANCEL intent is acted on in onStartCommand on the
 * main thread, so it can flag work already running.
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

public class Audio549586_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME = "ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds; onHandleIntent defaults it to one day when absent, and a value of zero or less
	 * turns the age check off.
	 */
	static final String EXTRA_MAX_AGE  = "ma.omaisa.aghaniwidad.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "ma.omaisa.aghaniwidad.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "ma.omaisa.aghaniwidad.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "ma.omaisa.aghaniwidad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "ma.omaisa.aghaniwidad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String  EXTRA_SAVE_AFTER_EXPANDING = "ma.omaisa.aghaniwidad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries a PlaylistStatus name in error and not-loaded broadcasts.
	 */
	static final String EXTRA_STATUS = "ma.omaisa.aghaniwidad.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "ma.omaisa.aghaniwidad.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The status is kept in this preferences file, under PREF_STATUS as the enum name, so static
	 * queries can read it without a service instance.
	 */
	static final String PREFERENCES_NAME = "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	static final String   BROADCAST_ERROR = "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.ERROR";
	static final String   BROADCAST_PLAYLIST_LOADED = "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String   BROADCAST_PLAYLIST_NOT_LOADED = "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String   BROADCAST_PLAYLIST_EXPANDED = "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String   BROADCAST_PLAYLIST_SAVED = "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Static so it outlives service instances; a successful load or expand replaces it, SAVE reads
	 * it, and setCurrentPlaylist sets it directly.
	 */
	private static Playlist currentPlaylist;
	
	public Audio549586_PlaylistManager() {
		super("Audio549586_PlaylistManager");
	}

	/**
	 * Puts an explicit max age of 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio549586_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L); // 0 for no max age
		return intent;
	}
	
	public static String getPrefix() {
		return "ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing is stored; otherwise the stored name, such as "LOADING", is
	 * turned back into its enum value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String storedStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(storedStatus);
			}
		}
		return status;
	}

	/**
	 * Always sends the current status name; filename and id are added only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the calling thread, so a getStatus made right afterwards sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist or null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the
	 * loader ends cancelled or failed, it returns null and leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			// Taken before the load, so the age does not include the time spent reading.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			
			long age = now - loader.timestamp;
			// Example: with maxage 86400000 and a file stamped two hours earlier, the age is
			// 7200000 and the file is accepted. A timestamp later than now gives a negative age
			// and counts as stale unless maxage is 0 or less.
			if (maxage <= 0 || (age >= 0 && age <= maxage)) {
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				playlist = null;
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException so a missing file
			// gets its own status.
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException. Success sets SAVED, broadcasts the filename and returns
	 * early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL can reach this loader, although onDestroy
			// spares it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent is handled, and every result path
		// broadcasts through it.
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, a running loader is left alone; otherwise a running or pending loader or
		// expander is cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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
			// Applies only to LOAD intents without the extra; createLoadIntent always puts 0.
			long maxage = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // default to 1 day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxage);
			// Checked after the load and also against an expander from an earlier EXPAND on this
			// instance. A cancel wins over a successful load: the playlist is dropped and
			// CANCELLED_LOADING overwrites FRESH.
			if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success; a failed load keeps the previous playlist.
					Audio549586_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is the status left by loadPlaylist, such as STALE or NOT_FOUND, so
				// receivers can tell why nothing loaded.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever is current, so a successful LOAD or a setCurrentPlaylist call must
			// come first.
			Playlist playlistToExpand = Audio549586_PlaylistManager.currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			String id = playlistToExpand.id;
			// Each extra names a string-array resource; the four arrays go to addTracks in this
			// order.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			boolean save = false;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The save flag is read only when the filename is not the empty string; savePlaylist
			// also rejects a null filename.
			if (!"".equals(filename))
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistToExpand.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field so a cancel can reach it; baseDir, sourceFolder,
					// category and cacheTime are copied from the current playlist.
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
						expander.baseDir = playlistToExpand.baseDir;
						expander.sourceFolder = playlistToExpand.sourceFolder;
						expander.category = playlistToExpand.category;
						expander.cacheTime = playlistToExpand.cacheTime;
						playlist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
					}
				}
			}
			// A cancel that arrives during addTracks or build discards the result.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, id);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Order after success: EXPANDED, notify AudioService, replace currentPlaylist,
				// broadcast the id, then the optional save moves the status on to SAVED or
				// ERROR_SAVING.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio549586_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds when this intent is handled.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audio549586_PlaylistManager.currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, even while the worker is
			// busy. super.onStartCommand still queues this intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
