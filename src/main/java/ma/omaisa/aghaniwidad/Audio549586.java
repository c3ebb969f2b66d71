/*
 * Runs one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and turns play, pause, seek, shuffle and repeat requests into start intents for AudioService,
 * while it reads live state from the bound service. Playlist data comes either straight from
 * resource arrays or through Audio549586_PlaylistManager, whose LOAD, EXPAND and SAVE requests are
 * answered by local broadcasts that replace the playlist field and push it to the service. Service
 * state and positions arrive as local broadcasts and through a one-second updater that redraw the
 * control bar, and a blink timer flashes the time while paused. Context-menu actions open a track
 * info dialog, download through AudioCacheService, and set a track as ringtone, notification or
 * alarm sound after storage and write-settings permission flows. onStart sets up the receivers and
 * the service binding and onStop removes them, so most UI updates happen between those two calls.
 */
package ma.omaisa.aghaniwidad;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Also acts as the playlist adapter's row click and context-menu listener; rows report a slot
 * index, which is used directly as the playlist position.
 */
public class Audio549586 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemActionListener,
			   PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ActivityChecker sParentChecker = new AndromoActivity.ActivityChecker();
	private static boolean sFirstRun = true;

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playerConnection and null until that bind completes; almost every
	 * control path tests it before use, and onDestroy clears it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and audioCacheService are set only by cacheConnection; while audioCacheService is
	 * null, the download and delete actions start AudioCacheService with an intent instead.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so its loop stops at the next isCancelled check.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo or the tag callback and written
	 * into the dialog views by onPrepareDialog; all of them are saved and restored so an open
	 * dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; it is saved under
	 * GettingTrackInfo, so a recreated screen restarts the fetch from onPrepareDialog.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream URL whose metadata fetch failed as unreachable or malformed; a repeat request
	 * for that URL skips the network and shows only local info.
	 */
	volatile String lastBadTrackInfoUrl;

	/**
	 * Asks for track 0 to start once both a playlist and the service exist; onServiceConnected or
	 * refreshList consumes it and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Remembers a refresh spinner that was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows it when the item appears.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	private Playlist playlist;
	private AudioCacheController serviceBinding;

	/**
	 * -1 means not yet resolved; onCreate then fills it with the app accent color, which is also
	 * used when naming the app in share text.
	 */
	int themeColor = -1;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist slot of a request that
	 * waits on a permission or the settings screen; -1 in either means nothing is pending, and
	 * each flow resets both when it ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestSlot = -1;

	boolean showingTrackInfo;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once and reused by showToast, so repeated indicator taps update one message instead
	 * of creating new toasts.
	 */
	private Toast toast = null;

	/**
	 * Both are recomputed by applyThemeColors; accentColor tints the controls and the shuffle or
	 * repeat indicator when it is on, and activeColor, taken from ThemeUtils.getInactiveColor,
	 * tints the indicators when they are off.
	 */
	private int accentColor = -536870913;
	private int activeColor = -536870913;

	/**
	 * serviceBound is true only while connected; bindRequested covers the gap between bindService
	 * and onServiceConnected, so onStart does not bind twice and onStop unbinds even a connection
	 * that is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds and which
	 * actions onContextItemSelected accepts.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	// Blink the current time while playback is paused
	private boolean blinkVisible = false;
	/**
	 * Each tick sets the time view to the current blinkVisible value and then flips it, so
	 * starting from false the view goes hidden, shown, hidden and so on; stopBlinking stops the
	 * ticks and forces the view back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}

		}
	});

	/**
	 * Created on the activity's thread; used to defer dialog changes out of onPrepareDialog and
	 * out of the fetch callbacks.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	private int autoPlayTrackIndex = -1; // Save track to auto-play until service is ready

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
	 * action is removed; showRefreshProgress and hideRefreshProgress test it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * On connect it takes the service from the binder, redraws the controls, reconciles the
	 * activity and service playlists, and then honours any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceComponentName,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The redraw comes before the reconciliation below, so the controls first show the
			// service's state as it was when the connection opened.
			refreshPlayerUi();
			// A paused session on this playlist starts blinking again, since onStop stopped the
			// timer.
			if (audioService != null
					&& isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {

				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service didn't have a playlist; use Activity's
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service is given the activity's playlist with auto-play off, so nothing
					// starts until the user or an auto-play request asks.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					// When the service already holds a matching playlist, the activity adopts the
					// service's instance so both share one current index and player state, and the
					// adapter is pointed at the same instance.
					playlist = servicePlaylist;
					// Reset next track so that it is regenerated
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Satisfy a pending request to auto-play a track
				if (autoPlayTrackIndex >= 0) {
					// An index from the launching intent takes precedence over autoPlayPending;
					// each is cleared once it is honoured, so a later reconnect does not replay
					// it.
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Sync control state to playlist
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceComponentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect it stores the cache service and loads the shared cache file before selecting this
	 * screen's own cache file; on disconnect it clears the flag and serviceBinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceComponentName,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.loadCache("audio_cache.dat");

			audioCacheService.selectCache("Audio549586_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceComponentName) {
			cacheBound = false;
			serviceBinding = null;
		}
	};

	/**
	 * Builds the controls and the list, restores what onSaveInstanceState wrote, then either
	 * builds the playlist from resource arrays or leaves it to the playlist manager, depending on
	 * whether the list is expandable and whether the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio549586_activity_title);

		// The music control layout is loaded as a stub so that it can be dismissed
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// If inflation yields no view, the stub is hidden so the control area takes no space.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get references to the buttons and add click listeners
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Each control button found here routes its clicks to onClick, which tells them apart by
		// view id; a button missing from the layout is simply skipped.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so the RecyclerView may skip
		// re-measuring on item changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A value already set elsewhere is kept; only the -1 sentinel triggers the lookup.
		if (themeColor == -1) {
			themeColor = AppInfo.getAccentColor(this);
		}

		// Starts false, then takes the saved flag, or is forced true when a fetch was in progress,
		// so the playlist load below can avoid replacing a list while info is on screen.
		boolean isTrackInfoVisible = false;

		// Orientation change?
		if (savedInstanceState != null) {
			// Restore any track info being viewed
			isTrackInfoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isTrackInfoVisible;

			// The key must match the one written in onSaveInstanceState.
			lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as visible info, because onPrepareDialog for
			// dialog 3 will restart it.
			if (pendingTrackInfoItem != null) {
				isTrackInfoVisible = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restored status text goes to the title view at once, without waiting for the service
			// to connect.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Start playing a track?
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; a non-negative index is played once the service
			// connects or the list refreshes.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the playlist manager isn't loading in the background, load/show/expand the playlist as requested
		if (!Audio549586_PlaylistManager.isLoading(this)) {
			// Expandability is judged from the track type and file arrays. An expandable list is
			// loaded by the manager's LOAD request and gets a refresh action; otherwise the
			// playlist is built directly from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio549586_track_types,
					R.array.Audio549586_track_files);

			if (playlistExpandable) {
				// Makes onCreateOptionsMenu keep the refresh item for expandable lists.
				needRefreshAction = true;

				// Don't load latest file if showing the track info screen after an orientation change
				loadPlaylistIfStale(showingTrackInfo || isTrackInfoVisible ? 0L : 86400000L); // 24 hours
			}
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// Same path as in expandPlaylist, so both builders describe the same playlist.
				playlistBuilder.path = "Audio549586/playlist_992086_532887_549586";

				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
						.fromResources(this,
								R.array.Audio549586_track_files,
								R.array.Audio549586_track_titles,
								R.array.Audio549586_track_descriptions,
								R.array.Audio549586_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Modes come from the saved preferences, so a rebuilt list keeps the user's last
				// shuffle and repeat choice.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else {
			// Only a fresh start computes expandability here; after recreation both flags were
			// restored from the bundle, and the manager's broadcast will deliver the playlist.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio549586_track_types,
						R.array.Audio549586_track_files);
			}

			if (Audio549586_PlaylistManager.isExpanding(this)) {
				// An expand already running shows the spinner, or defers it until the menu exists.
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so colors come from the toolbar theme;
		// onToolbarSwatchReady later calls applyThemeColors again with a real swatch color.
		applyThemeColors(-1);
	}

	/**
	 * Starts the playlist manager with a LOAD request that carries the JSON file name and the
	 * caller's maximum age in milliseconds; PlaylistManagerReceiver handles the manager's LOADED
	 * and NOT_LOADED broadcasts.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent(
				"ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.action.LOAD",
				null,
				this,
				Audio549586_PlaylistManager.class);
		intent.putExtra(
			"ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME",
			"Audio549586_playlist.json");
		intent.putExtra(
				"ma.omaisa.aghaniwidad.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Sets accentColor from the given swatch color or, for -1, from the toolbar theme's contrast
	 * color, derives activeColor, then tints every control. Views missing from the layout are
	 * skipped one by one.
	 */
	private void applyThemeColors(int darkMutedColor) {
		// Set the colors for the player controls
		if (darkMutedColor == -1) {
			// No swatch color; use the theme default
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// If the toolbar theme attribute is absent, accentColor keeps its previous value,
			// which at first is the field default.
			if (themeResId != 0) {
				darkMutedColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeWrapper(this, themeResId));
				this.accentColor = darkMutedColor;
			}
		}
		else {
			this.accentColor = darkMutedColor;
		}

		// Derive the indicator color from the toolbar theme, falling back to the accent color
		activeColor = accentColor;
		// activeColor stays equal to accentColor unless the toolbar theme resolves, in which case
		// ThemeUtils.getInactiveColor derives it from the theme and the accent.
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeWrapper(this, themeResId), accentColor);
		}

		// Set the play button color
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// Play and pause get the same tint, since updatePlayPauseButtons keeps only one of
			// them visible at a time.
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the title color
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		// Set the current time color
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		// Set the prev/next button colors
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the shuffle/repeat indicator colors
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// Both indicators get the off color here; updateShuffleIndicator and
			// updateRepeatIndicator recolor them for the current mode.
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the total play time color
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * A vibrant color of -1 means the swatch has none, so the control bar background is left
	 * alone; the dark muted color is always passed on, where -1 again falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkMutedColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(darkMutedColor);
	}

	/**
	 * Request code 50 belongs to the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the saved ringtone request is
	 * replayed through checkPermissionAndSet; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Re-issue pending request, if any, that triggered the flow to enable write settings
				if (pendingRequestCode != -1 &&
					pendingRequestSlot != -1) {
					checkPermissionAndSet(pendingRequestCode, pendingRequestSlot);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestSlot = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types that checkPermissionAndSet uses as request
	 * codes; on a grant the saved slot is set as that kind of sound, and in every case the pending
	 * pair is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array, as delivered when the request is interrupted, counts as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestSlot, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestSlot, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestSlot, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset fields so that they're available for the next request
		pendingRequestCode = -1;
		pendingRequestSlot = -1;
	}

	/**
	 * Only expandable lists are revisited on restart: a finished expansion is expanded again,
	 * while a saved playlist is reloaded if it is older than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio549586_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens once per start; bindRequested blocks a second bind while the first is
		// still pending.
		if (!serviceBound &&
		    !bindRequested) {

			bindRequested = true;

			// Setup the AudioService
			Intent intent = new Intent(
					"ma.omaisa.aghaniwidad.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra(
					"ma.omaisa.aghaniwidad.extra.PLAYER_TYPE",
					0);
			bindService(
					intent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Listen for AudioService broadcasts
		if (audioServiceReceiver == null) {

			IntentFilter filter;

			// Each receiver is created only when null, and onStop unregisters and nulls it, so
			// every start registers exactly one of each.
			filter = new IntentFilter(
					"ma.omaisa.aghaniwidad.broadcast.STATE_CHANGED");
			filter.addAction("ma.omaisa.aghaniwidad.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ma.omaisa.aghaniwidad.broadcast.POSITION_CHANGED");
			filter.addAction("ma.omaisa.aghaniwidad.broadcast.TRACK_CHANGED");
			filter.addAction("ma.omaisa.aghaniwidad.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listen for SetRingtone service broadcasts
		if (setRingtoneReceiver == null) {

			IntentFilter filter;

			filter = new IntentFilter("ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ma.omaisa.aghaniwidad.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listen for PlaylistManager broadcasts
		if (playlistManagerReceiver == null) {

			IntentFilter filter;

			filter = new IntentFilter("ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs whether or not the bind has finished; with no service yet the controls show their
		// idle state until onServiceConnected redraws them.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters the receivers and
	 * drops cached views, so no callback touches the UI while the screen is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// A save already in progress is not started a second time.
		if (playlistExpandable &&
		    !Audio549586_PlaylistManager.isSaving(this)) {

			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop monitoring AudioService, also when its connection is still pending
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}

		// Stop listening for AudioService broadcasts
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for SetRingtoneService broadcasts
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Stop listening for PlaylistManager broadcasts
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these makes refreshPlayerUi look them up again; with seekBar null,
		// POSITION_CHANGED broadcasts and the progress updater change nothing.
		trackTitleView = null;
		seekBar = null;

		// A paused session blinks again when the service connects after the next start.
		stopBlinking();

		// The spinner is dropped together with the menu state; onCreateOptionsMenu only brings it
		// back when startProgressWhenActionReady is set.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so its result cannot reach a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Every key written here is read back in onCreate; the two must stay in step.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Written only while a fetch is running; its presence is what makes onCreate treat the
		// info as visible.
		if (pendingTrackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedState.putString("LastBad7Html", lastBadTrackInfoUrl);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog is up; otherwise nothing is written
		// and onCreate falls back to 0.
		if (showingTrackInfo &&
		    trackInfoView != null) {

			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);

		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and the playlist's current track are saved on every pause, so
		// refreshList can scroll back to the same row later.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549586_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent screens come from a string array resource of class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent check goes through the shared static checker with the "material" argument.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The content ad is loaded again into the same layout once the delayed ad load fires.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Shows share as an always-visible action when showShareAction is set, and keeps the refresh
	 * item only for expandable lists, holding a reference so the spinner can be placed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Configure the share button/menu options
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Add the refresh option only if the playlist can be refreshed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A spinner that was requested before this menu existed is shown now.
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the saved modes each time the menu opens, so changes
	 * made with the indicator buttons also show in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				int repeatItemId = R.id.repeat_mode_off;
				switch (mode){
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(repeatItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuItemHandled = false;

		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				menuItemHandled = true;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes from the menu are handled only when a playlist exists.
				if (playlist != null) {
					menuItemHandled = true;
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					menuItemHandled = true;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					menuItemHandled = true;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.refresh:
				// The list position is saved before the expansion replaces the playlist.
				savePlaybackState();
				expandPlaylist();

				// Analytics event details
				getEventAction();
				getActivityTitleForAnalytics();

				menuItemHandled = true;
				break;

			case R.id.share:
				{
					// Prefers the service's now-playing title when it is prepared, followed by the
					// stream URL for remote items; for example a title "Song" gives the
					// listening_to text for "Song". Without a prepared service it uses the
					// activity's current item, and with neither it names the app.
					String shareString = "";
					if (audioService != null && audioService.isPrepared()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							shareString = getString(R.string.listening_to, title);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (shareString.length() > 0) {
								shareString += " ";
							}
							shareString += currentItem.url;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareString = buildShareText(playlist.getCurrentItem());
					}
					if (shareString.length() == 0) {
						shareString = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
					}

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
					startActivity(sendIntent);
				}

				menuItemHandled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stop goes to the service as a start intent that carries the service's own
					// stop action.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				menuItemHandled = true;
				break;

			default:
				break;
		}

		// Unhandled items are passed to the base class, and its answer is returned.
		if (!menuItemHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Context entries carry the action in the group id and the playlist slot in the item id, as
	 * added by onCreateTrackContextMenu and by the adapter's menu listener; a slot of -1 means the
	 * entry is not one of these.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu identifiers
		int slot = item.getItemId();
		if (slot == -1) {
			return super.onContextItemSelected(item);
		}

		int type = item.getGroupId();
		switch (type) {
			// Track info
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(slot);
					if (audioItem != null) {

						audioItem.type.isLiveStream();

						// Always display a progress dialog
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Ringtone
			case 1:
				if (showRingtoneOption) {
					// The ringtone, notification and alarm cases share one flow: with
					// write-settings access the storage permission is checked next, otherwise the
					// settings screen is offered first, and both paths remember type and slot.
					if (canWriteSettings()) {
						checkPermissionAndSet(1, slot);
					}
					else {
						requestWriteSettingsPermission(1, slot);
					}
				}
				break;

			// Notification sound
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						checkPermissionAndSet(2, slot);
					}
					else {
						requestWriteSettingsPermission(2, slot);
					}
				}
				break;

			// Alarm sound
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						checkPermissionAndSet(3, slot);
					}
					else {
						requestWriteSettingsPermission(3, slot);
					}
				}
				break;

			// Share
			case 4:
				{
					if (showShareOption) {
						// Sends the track title and description
						Intent sendIntent = null;
						String shareString = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(slot);
							if (audioItem != null) {
								// Construct message to share
								shareString = buildShareText(audioItem);
								// The text is empty only when the item has neither a title nor a
								// URL; then the app name is shared instead.
								if (shareString.length() == 0) {
									shareString = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
								}

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
				}
				break;

			// Download and play
			case 11:
				// Download-and-play applies only to cacheable items that are not live streams.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(slot);
					if (audioItem != null &&
						audioItem.isCacheable() &&
						!audioItem.type.isLiveStream()) {

						// Each PendingIntent gets a fresh request code from IdGenerator, so one
						// made here does not match and reuse an earlier one with different extras.
						int playRequestCode = IdGenerator.nextId();
						Playlist playlist = this.playlist;
						String selectedTrack = audioItem.title;

						// Intent to start playback once the audio file is downloaded
						Intent selectToPlayIntent = new Intent(
								"ma.omaisa.aghaniwidad.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						selectToPlayIntent.putExtra(
								"ma.omaisa.aghaniwidad.extra.TRACK_INDEX",
								slot);
						selectToPlayIntent.putExtra(
								"ma.omaisa.aghaniwidad.extra.PLAYER_TYPE",
								0);
						if (playlist != null) {
							selectToPlayIntent.putExtra(
									"ma.omaisa.aghaniwidad.extra.PLAYLIST_ID",
									playlist.id);
						}
						selectToPlayIntent.putExtra(
								"ma.omaisa.aghaniwidad.extra.PLAYLIST_MANAGER_PREFIX",
								Audio549586_PlaylistManager.getPrefix());
						if (selectedTrack != null && !selectedTrack.isEmpty()) {
							selectToPlayIntent.putExtra(
									"ma.omaisa.aghaniwidad.extra.TITLE",
									selectedTrack);
						}

						// Intent that lets the service load the playlist
						Intent loadIntent = Audio549586_PlaylistManager.createLoadIntent(
								this,
								"Audio549586_playlist.json");
						// A second PendingIntent for the manager's load request travels inside the
						// play intent, so the service can load this playlist if it is not already
						// in memory.
						selectToPlayIntent.putExtra(
								"ma.omaisa.aghaniwidad.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent audioPlayPendingIntent = PendingIntent.getService(
								this,
								playRequestCode,
								selectToPlayIntent,
								0);

						// Without a play PendingIntent the download would have nothing to start
						// afterwards, so the action stops here with an error toast.
						if (audioPlayPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// Download/play the audio data
						if (audioCacheService != null) {
							// The bound service is called directly; otherwise a DOWNLOAD intent
							// carrying the URL, the auto-play flag and the play PendingIntent
							// starts the cache service.
							audioCacheService.download(audioItem.url, false, true, audioPlayPendingIntent);
						}
						else {
							// Call the service directly if it isn't bound
							Intent downloadIntent = new Intent(
									"ma.omaisa.aghaniwidad.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"ma.omaisa.aghaniwidad.extra.FROM_URI",
									audioItem.url);
							downloadIntent.putExtra(
									"ma.omaisa.aghaniwidad.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"ma.omaisa.aghaniwidad.extra.AUTOPLAY_INTENT",
									audioPlayPendingIntent);
							startService(downloadIntent);
						}

						// Analytics event details
						getEventAction();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Download
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(slot);
					if (audioItem != null &&
						audioItem.isCacheable() &&
						!audioItem.type.isLiveStream()) {

						// Same rules as download-and-play, but with auto-play off and no play
						// intent.
						if (audioCacheService != null) {
							// Download the audio data
							audioCacheService.downloadAudio(audioItem.url);
						}
						else {
							// Call the service directly if it isn't bound
							Intent downloadIntent = new Intent(
									"ma.omaisa.aghaniwidad.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"ma.omaisa.aghaniwidad.extra.FROM_URI",
									audioItem.url);
							downloadIntent.putExtra(
									"ma.omaisa.aghaniwidad.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancel download
			case 13:
				// Cancelling works only through the bound cache service; with it unbound nothing
				// happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(slot);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Play
			case 14:
			// Both group ids start playback at the chosen slot through playTrackAt.
			case 15:
				playTrackAt(slot);

				// Analytics event details
				getEventAction();
				getActivityTitleForAnalytics();
				break;

			// Pause
			case 16:

				// Pause and stop act only when the chosen slot is the current track of the
				// playlist the service is playing; other slots are ignored.
				if (audioService != null &&
					playlist != null) {

					// Only do this if the selected track is on the currently playing playlist!
					boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentSlot = isPlayingPlaylist && playlist.isCurrentIndex(slot);

					if (isCurrentSlot) {

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Stop
			case 17:

				if (audioService != null &&
					playlist != null) {

					// Only do this if the selected track is on the currently playing playlist!
					boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentSlot = isPlayingPlaylist && playlist.isCurrentIndex(slot);

					if (isCurrentSlot) {

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Play from start
			case 18:

				if (audioService != null &&
					playlist != null) {

					// Only do this if the selected track is on the currently playing playlist!
					boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentSlot = isPlayingPlaylist && playlist.isCurrentIndex(slot);
					boolean isRefreshNeeded = false;

					// For the current track the service also seeks to 0; for any other track only
					// the stored progress is reset, which needs the bound cache service. Either
					// way the list redraws to show the reset progress.
					if (isCurrentSlot) {

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(slot), 0);
						}
						isRefreshNeeded = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(slot), 0);
						isRefreshNeeded = true;
					}

					if (isRefreshNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Delete
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(slot);
					if (audioItem != null) {
						// Deletes the cached copy through the bound service, or through a DELETE
						// intent to the cache service when it is unbound.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.url);
						}
						else {
							Intent deleteIntent = new Intent(
									"ma.omaisa.aghaniwidad.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"ma.omaisa.aghaniwidad.extra.FROM_URI",
									audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds share text from an item's title, album, artist, year and URL and wraps it in the
	 * listening_to string; it returns "" for a null item or one with neither title nor URL.
	 */
	private String buildShareText(AudioItem item) {

		// Construct message to share
		String shareString = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null &&
				itemTitle.length() > 0) {

				// Add the album/artist/year information if any
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The details go into parentheses in album, artist, year order, skipping empty
				// ones: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)",
				// and artist "B" with year "1999" gives "Song (B, 1999)".
				if (hasAlbum ||
					hasArtist ||
					hasYear) {

					itemTitle += " (";

					if (hasAlbum) {
						itemTitle += album;
						if (hasArtist) {
							itemTitle += ", " + artist;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasArtist) {
						itemTitle += artist;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasYear) {
						itemTitle += year;
					}

					itemTitle += ")";
				}

				// Remote items add their URL after a space, e.g. "Song (A, 1999) " followed by the
				// URL.
				if (item.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.url;
				}

				shareString = itemTitle;
			}
			else {
				// An untitled item falls back to its bare URL, without the parenthesised details.
				String itemUri = item.url;
				if (itemUri != null &&
					itemUri.length() > 0) {

					shareString = item.url;
				}
			}
		}

		// Only non-empty text is wrapped, so callers can test for "" to pick their own fallback.
		shareString = shareString.length() > 0 ? getString(R.string.listening_to, shareString) : "";

		return shareString;
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the fetch progress; any other id goes to the
	 * base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch (id) {
			// Track info
			case 2:

				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								// Both OK and cancel clear the flag, so the dialog is not reopened
								// after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			// Track info progress
			case 3:

				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						// Only a running fetch is cancelled and the dialog removed; with no task
						// the cancel just closes the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:

				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For dialog 2, copies the stored info fields into the view. For dialog 3, it starts the fetch
	 * for pendingTrackInfoItem, and since this also runs when a restored dialog is shown again
	 * after recreation, it restarts an interrupted fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			// The view is filled only while info is meant to be visible and has been inflated.
			if (!showingTrackInfo ||
			    trackInfoView == null) {
				return;
			}

			// Title
			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				// A null or empty title shows the track_has_no_title text.
				String title = (trackInfoTitle != null &&
								 trackInfoTitle.length() > 0) ?
						trackInfoTitle :
						getString(R.string.track_has_no_title);

				tv.setText(title);
			}

			// Artist
			View headerView = trackInfoView.findViewById(R.id.artist_heading);
			// Each optional section's heading, rule and text are shown only when its value is
			// non-empty and hidden as GONE otherwise; album, year, stream info and description
			// follow the same pattern.
			View underlineView = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null &&
				trackInfoArtist.length() > 0) {

				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (underlineView != null) {
					underlineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {

				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (underlineView != null) {
					underlineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			// Album
			headerView = trackInfoView.findViewById(R.id.album_heading);
			underlineView = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null &&
				trackInfoAlbum.length() > 0) {

				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (underlineView != null) {
					underlineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {

				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (underlineView != null) {
					underlineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			// Year
			headerView = trackInfoView.findViewById(R.id.year_heading);
			underlineView = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null &&
				trackInfoYear.length() > 0) {

				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (underlineView != null) {
					underlineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {

				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (underlineView != null) {
					underlineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			// Shoutcast station info
			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null &&
				trackInfoShoutcast.length() > 0) {

				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (underlineView != null) {
					underlineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (underlineView != null) {
					underlineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			// Description
			headerView = trackInfoView.findViewById(R.id.description_heading);
			underlineView = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null &&
				trackInfoDescription.length() > 0) {

				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (underlineView != null) {
					underlineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// Restore scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the ScrollView has laid out the new
					// text; scrolling earlier would have no content to move through.
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (underlineView != null) {
					underlineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {

			// This is also called when the orientation changes
			final AudioItem item = pendingTrackInfoItem;
			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// below.
			if (item != null) {

				// Live streams ask for stream status; asset tracks read their tags from the
				// packaged file; any other track reads tags from its URL.
				if (item.type.isLiveStream()) {

					String url = item.url;
					// Stream metadata is fetched only for a URL other than the last one whose lookup
					// failed. A repeated request for that one shows the info without network data.
					if (isNewTrackInfoUrl(url)) {
						pendingTrackInfoItem = item;

						MetadataFetchTask task = new MetadataFetchTask(
								new MetadataFetchTask.TrackListener() {
									@Override
									public void onResult(StreamStatus result) {
										showTrackInfo(item, result);
									}

									// These two codes mean the stream's status is not worth asking again.
									@Override
									public void onError(String failedUrl, int code) {
										if (code == MetadataFetchTask.ERROR_UNREACHABLE ||
											code == MetadataFetchTask.ERROR_MALFORMED) {
											lastBadTrackInfoUrl = failedUrl;
										}
									}
								});
						// Keeping the task in trackInfoTask lets the progress dialog's cancel
						// listener stop it.
						trackInfoTask = task;
						task.execute(url);
						return;
					}

					// A URL that failed before, or a null one, shows the item's own title and
					// description with no stream status.
					showTrackInfo(item, StreamStatus.empty());
					return;
				}

				pendingTrackInfoItem = item;

				// Asset and URL tag lookups share one callback built for this item.
				TrackInfoCallback listener = new Audio549586TrackInfoCallback(this, item);

				if (item.isAsset()) {

					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try {

						// Prepend asset folder
						String fileName = item.url;
						// The playlist folder is put in front of the asset name: folder "music"
						// and file "a.mp3" give "music/a.mp3", while a null or empty folder leaves
						// "a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ?
								folder + "/" + fileName :
								fileName;

						// openFd throws IOException when the asset cannot be opened, which leads
						// to the catch below.
						task.execute(getAssets().openFd(path));
						return;
					}
					catch(IOException e) {
						e.printStackTrace();

						// The fetch state is cleared first and the info is shown through the
						// handler, so the dialog swap happens after this prepare call returns.
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamStatus.empty());
								}
							});
						}
						return;
					}
				}

				// Items that are neither live streams nor assets have their tags read from the
				// URL.
				StreamMetadataTask task = new StreamMetadataTask(listener);
				trackInfoTask = task;
				task.execute(item.url);
				return;
			}

			// Posted so the progress dialog is removed after onPrepareDialog finishes rather than
			// during it.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {

						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
	 * stores the info fields and opens dialog 2, which onPrepareDialog fills from those fields.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(3);

					// Store the data away; it is set to the view when the dialog is prepared
					if (trackInfo != null &&
						trackInfo != StreamStatus.empty()) {

						String separator = System.getProperty("line.separator");

						// A non-empty song title goes under the item title after a blank line:
						// item "Radio" and song "Hit" give "Radio", an empty line, then "Hit".
						trackInfoTitle =
								(trackInfo.getSongTitle().length() > 0) ?
										item.title + separator + separator + trackInfo.getSongTitle() :
										item.title;
						// Five lines follow: online or offline, current and unique listeners, peak
						// listeners, maximum listeners and bitrate; status 0 counts as offline.
						trackInfoShoutcast =
								getString(
										trackInfo.status != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline) + separator +
								getString(
										R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners) + separator +
								getString(
										R.string.metadata_peak_listeners,
										trackInfo.peakListeners) + separator +
								getString(
										R.string.metadata_max_listeners,
										trackInfo.maxListeners) +
								separator +
								getString(
										R.string.metadata_bitrate,
										trackInfo.bitrate);
					}
					else {
						// An empty status leaves the stream section hidden, since onPrepareDialog
						// hides empty sections.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info has no tags, so artist, album and year are blanked to hide those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewTrackInfoUrl(item.url);
				}
			});
		}
	}

	/**
	 * The tag callback and the no-info runnable call this before showDialog(2), so the dialog
	 * opens at the top and no fetch is left pending, as showTrackInfo does for streams.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * This returns true when the URL is non-null and differs from the last track-info URL whose
	 * lookup failed, stored in lastBadTrackInfoUrl.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		return (url != null && !url.equals(lastBadTrackInfoUrl));
	}

	/**
	 * Looks up the file path through the cache service and reports whether that file exists; false
	 * when the cache service is unbound or the name is null or empty.
	 */
	private boolean isCachedFile(String url) {
		// The file being downloaded may still be written, so it is enough to confirm it exists
		return (audioCacheService != null &&
				url != null &&
				url.length() > 0 &&
				new File(audioCacheService.getFilePath(url)).exists());
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Attaches a PlaylistAdapter on first use and afterwards only swaps its playlist, scrolls back
	 * to the row saved by savePlaybackState, then honours a pending auto-play once both playlist
	 * and service exist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// RecyclerView has been set to a Playlist adapter?
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio549586));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Handle auto-play if applicable
		if (playlist == null ||
			audioService == null) {
			// Without a playlist or service the auto-play request stays pending for
			// onServiceConnected.
			return;
		}

		if (autoPlayTrackIndex >= 0) {
			boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so it never interrupts this playlist's own session.
			if (audioService.isStopped() ||
				(audioService.isPaused() && !isPlayingPlaylist)) {

				playTrackAt(autoPlayTrackIndex);
			}
			// The requested index is dropped even when playback was not started, so it is tried
			// only once.
			autoPlayTrackIndex = -1;
		}
		else if (autoPlayPending) {
			boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

			if (audioService.isStopped() ||
				(audioService.isPaused() && !isPlayingPlaylist)) {

				playTrackAt(0);
			}
		}
		else {
			return;
		}
		// Reached only after one of the two auto-play branches above.
		autoPlayPending = false;
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF; a stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		// Reached only when getPrefs returns null; then the playlist's mode, the service's mode or
		// OFF is used, in that order.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and the
	 * key PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * The modes live in a named preferences file, separate from the activity-private preferences
	 * that hold the list position and current track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("ma.omaisa.aghaniwidad.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the activity's playlist, then to the service's, updates the indicator,
	 * saves the mode and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's playlist is shuffled only when its order differs from the activity's, so a
		// playlist already shuffled above, or one sharing its order, is not shuffled twice.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Don't shuffle the same playlist twice
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save settings so that if the player is stopped and restarted the user's choices are preserved
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the mode is on disk before the method returns.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and on the activity's playlist, then updates the
	 * indicator and saves the mode like setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save settings so that if the player is stopped and restarted the user's choices are preserved
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Redraws the control bar from the service: with this playlist playing, the seek bar is
	 * enabled and filled from the service's position and duration; otherwise every control is
	 * reset to its idle state.
	 */
	private void refreshPlayerUi() {

		// Looked up on every call, since onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// Be sure the playlist playing is the selected playlist
			if (audioService != null &&
				isPlayingPlaylist()) {

				seekBar.setEnabled(true);

				// Position and duration are read only once the service reports it is prepared;
				// before that the bar is just zeroed.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service when the view was reset, no status
					// exists, or the status is still the no_track text; other titles shown are
					// kept.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {

						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					String posS = null;
					// -1 from the service means no position yet and shows "0:00"; the same holds
					// for the duration below.
					if (pos != -1) {

						seekBar.setProgress(pos);
						posS = TimeFormat.format(pos);
					}
					else {

						seekBar.setProgress(0);
						posS = "0:00";
					}
					setCurrentTime(posS);

					int total = audioService.getDuration();
					String totalS = null;
					if (total != -1) {

						totalS = TimeFormat.format(total);
					}
					else {

						totalS = "0:00";
					}
					setTotalTime(totalS);

					// While playing, the progress updater is scheduled one second ahead and keeps
					// rescheduling itself.
					if (audioService.isPlaying()) {
						// Start updating the progress counter
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {

					seekBar.setProgress(0);
				}

				// A fresh listener is set on each redraw; only user drags seek the service, and
				// only while this playlist is playing, though the time label follows the drag
				// either way.
				SeekBar.OnSeekBarChangeListener onSeekBarChangeListener =
						new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				};
				seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// The reset also stops the blink and redraws the list, so rows drop any playing
				// state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when a service is bound, a playlist exists, and that playlist matches the one the
	 * service holds.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
			   playlist != null &&
			   playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Marks the slot current, gives the service this playlist and sends it a PLAY request for the
	 * slot; the request is sent only when the adapter has an item at that slot and the service is
	 * bound.
	 */
	private void playTrackAt(int slot) {

		if (playlist != null) {
			playlist.setCurrentIndex(slot);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(slot) : null;
		// With no bound service nothing is sent, but the playlist's current index has already
		// moved.
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			// Reset next track
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra(
					"ma.omaisa.aghaniwidad.extra.TRACK_INDEX",
					slot);

			startService(intent);

			// Nulling the title view makes refreshPlayerUi take the title from the service again.
			trackTitleView = null;

			// Bind the service so that we can get data on it
			if (!serviceBound) {
				// A PLAY request can arrive while unbound, after onStop; binding with the same
				// intent lets onServiceConnected redraw once it connects.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Reports telephony unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager also
	 * counts as telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the request, then either asks for the external storage permission or, when it is
	 * already granted, sets the sound at once and clears the stored request.
	 */
	private void checkPermissionAndSet(int type, int slot) {
		String permissionType = "android.permission.WRITE_EXTERNAL_STORAGE";

		// Save data for use in onRequestPermissionsResult()
		pendingRequestCode = type;
		pendingRequestSlot = slot;

		// Check to see if need to ask for write external storage permission
		if (ContextCompat.checkSelfPermission(this, permissionType) != PackageManager.PERMISSION_GRANTED) {

			// When a rationale is due, the permission is asked only after the user confirms the
			// explanation dialog; declining or cancelling drops the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int choice) {
							switch(choice) {
								case DialogInterface.BUTTON_POSITIVE:
									// The ringtone type doubles as the request code, which is how
									// onRequestPermissionsResult knows which sound to set.
									ActivityCompat.requestPermissions(
											Audio549586.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRequestSlot = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestSlot = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					type);
			}

			// The stored request is kept so onRequestPermissionsResult can finish it.
			return;
		}

		// Permission is granted
		switch(type) {
			// Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
			// nothing.
			case 1:
				setRingtoneFromItem(slot, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(slot, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(slot, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Reset fields so that they're available for the next request
		pendingRequestCode = -1;
		pendingRequestSlot = -1;
	}

	/**
	 * Hands the item to SetRingtoneService after checks in this order: external storage mounted,
	 * playlist present, slot valid, item not a live stream, and telephony available when a
	 * ringtone is requested; each failed check shows its own toast.
	 */
	private void setRingtoneFromItem(int slot, int ringtoneType) {

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// An invalid slot yields a null item and the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(slot) ? playlist.getItem(slot) : null;
				if (item != null) {

					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the playlist's folder and the ringtone type;
					// its results come back as the local broadcasts SetRingtoneReceiver listens
					// for.
					Intent intent = new Intent(
							this,
							SetRingtoneService.class);

					intent.putExtra(
							"ma.omaisa.aghaniwidad.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra(
							"ma.omaisa.aghaniwidad.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);

					startService(intent);
				}
				else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Android 6.0 and later require the write-settings grant checked by Settings.System.canWrite;
	 * older versions always report true.
	 */
	private boolean canWriteSettings() {
		boolean writeSettingsAllowed = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettingsAllowed = Settings.System.canWrite(this);
		}
		else {
			writeSettingsAllowed = true;
		}

		return writeSettingsAllowed;
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package; onActivityResult with code 50 replays it, and declining or cancelling drops it.
	 */
	private void requestWriteSettingsPermission(int type, int slot) {
		pendingRequestCode = type;
		pendingRequestSlot = slot;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int choice) {
						switch(choice) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:ma.omaisa.aghaniwidad"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingRequestSlot = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestSlot = -1;
					}
				});
	}

	/**
	 * Both buttons share one click listener, so the listener tells OK from Cancel by the choice
	 * value; dismissing the dialog calls the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
									 DialogInterface.OnClickListener buttonOnClickListener,
									 DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, buttonOnClickListener);
		builder.setNegativeButton(android.R.string.cancel, buttonOnClickListener);
		builder.setOnCancelListener(cancelListener);

		Dialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The time views are looked up lazily and cached; if the layout lacks them the text is
	 * silently skipped.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String totalText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalText);
		}
	}

	/**
	 * statusText keeps the shown title so it can be saved and compared with the no_track text
	 * elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing and this playlist is the
	 * one playing, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean controlVisible = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (controlVisible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (controlVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the off color and SHUFFLE keeps the icon but uses the
	 * accent color; any other mode gets the off color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;

			switch(shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon; OFF is tinted with
	 * the off color and the other two with the accent color, since the last setColorFilter call
	 * wins.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;

			switch(repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Runs once a second while the service plays, moving the seek bar and time label; it stops
	 * rescheduling itself once the service is not playing, and does nothing while seekBar is null
	 * after onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update the progress bar once per second if the player is playing
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					String posS;
					if (pos != -1) {
						seekBar.setProgress(pos);
						posS = TimeFormat.format(pos);
					}
					else {
						seekBar.setProgress(pos);
						posS = "0:00";
					}
					setCurrentTime(posS);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Stops the blink only when the time view has been found, then forces it visible so it cannot
	 * be left hidden halfway through a blink.
	 */
	void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();

				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		// Play hands the activity's playlist to the service and asks it to play the playlist's
		// current index, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				// Resume playback with current playlist
				audioService.setPlaylist(playlist);

				// Reset next track
				audioService.startPosition = 0;

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("ma.omaisa.aghaniwidad.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);

				startService(intent);

				// Analytics event details
				getEventAction();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service only when it is playing this playlist; otherwise
			// they just move the activity playlist's cursor and redraw the list.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {

			Playlist.ShuffleMode shuffleMode;
			int msgId;
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				msgId = R.string.audio_shuffle_is_on;
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				msgId = R.string.audio_shuffle_is_off;
			}

			setShuffleMode(shuffleMode, getString(msgId));
		}
		else if (id == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode;
			int msgId;
			Playlist.RepeatMode currRepeatMode = getRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other mode leaves the
			// setting unchanged.
			switch(currRepeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					msgId = R.string.repeating_current_song;
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					msgId = R.string.repeating_all_songs;
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					msgId = R.string.repeat_is_off;
					break;
				default:
					return;
			}

			setRepeatMode(repeatMode, getString(msgId));
		}
	}

	/**
	 * Writes the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current track, into the activity-private preferences read by
	 * refreshList.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {

			// Save the location in the list
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// Playback information is saved for this Activity only
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {

					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(int slot) {
		// Negative slots from the adapter are ignored.
		if (slot < 0) {
			return;
		}

		playTrackAt(slot);

		// Analytics event details
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds one entry per enabled action, with the action as group id and the slot as item id,
	 * which is the pair onContextItemSelected decodes; an invalid slot or a missing playlist
	 * yields an empty menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int slot) {
		if (playlist == null ||
			!playlist.isValidIndex(slot)) {
			return;
		}

		AudioItem item = playlist.getItem(slot);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, slot, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneOption) {
			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setRingtoneFromItem.
			if (hasTelephony()) {
				menu.add(1, slot, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (showNotificationOption) {
			menu.add(2, slot, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3, slot, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4, slot, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Applies AudioService broadcasts to the control bar, but only while the service is playing
	 * this screen's playlist; broadcasts for other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist() == false) {
				return;
			}

			if ("ma.omaisa.aghaniwidad.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.STATE");
				intent.getIntExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name; a null or unknown name
				// makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState) {

					// Preparing shows the new title with the pause button and a zeroed position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

						// On stop the title is blanked unless it already reads no_track.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Playing:
						// Playing triggers a full redraw, which also restarts the progress
						// updater.
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						stopBlinking();

						break;

					case Paused:
						// Paused shows the play button and starts the blink; the next state change
						// stops it.
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;

					default:
						break;
				}

				// Reflect state changes in the item's state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the list so rows reflect the new playing state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("ma.omaisa.aghaniwidad.broadcast.POSITION_CHANGED".equals(action)) {
				// After onStop seekBar is null and position updates are dropped.
				if (seekBar == null) {
					return;
				}

				int pos = intent.getIntExtra("ma.omaisa.aghaniwidad.extra.SEEK_POSITION", 0);
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormat.format(pos));
			}
			else if ("ma.omaisa.aghaniwidad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty title shows the no_track text.
				String itemTitle = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.NOW_PLAYING_TEXT");
				if (itemTitle == null ||
					itemTitle.length() == 0) {
					itemTitle = getString(R.string.no_track);
				}
				else {
					// While stopped, a new title is blanked unless no_track is already shown,
					// keeping the bar empty between tracks.
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						 statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {

						itemTitle = "";
					}
				}

				setTrackTitle(itemTitle);
			}
			else if ("ma.omaisa.aghaniwidad.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("ma.omaisa.aghaniwidad.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.ERROR_MESSAGE");
				// Error messages replace the title; an error with no message leaves it unchanged.
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	// Broadcast receiver for tracking audio cache service activity
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Broadcast receiver for tracking SetRingtone service activity
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("ma.omaisa.aghaniwidad.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Broadcast receiver for tracking PlaylistManager service activity
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
		 * activity's playlist and is pushed to the service, a failed load starts an expansion, and
		 * an expand error hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out before the playlist is replaced: true when the service has no
				// playlist or its playlist matches the old one, so it decides whether the service
				// should take the new list.
				boolean isPlayingPlaylist = (audioService != null &&
											(audioService.getPlaylist() == null ||
											 audioService.getPlaylist().matches(playlist)));

				// The saved modes are read first and then applied to the new playlist, overriding
				// whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio549586_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Mode may have changed while loading was in progress
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track over to the new playlist before the list
					// redraws.
					syncPlaylistWithService(playlist);

					refreshList();

					// Sync control state to playlist
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back through the manager.
					savePlaylist();

					// Set the service's playlist to the new playlist
					if (isPlayingPlaylist) {
						// The service gets the new list only if it was playing the old one or had
						// none.
						audioService.setPlaylist(playlist);

						// Reset next track so that it gets recalculated
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					// A paused session on this playlist starts blinking, since the redraw above
					// reset the bar.
					if (audioService != null && isPlayingPlaylist()) {

						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {

							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A playlist that could not be loaded is built afresh by expanding it.
				expandPlaylist();
			}
			else if ("ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded playlist, except nothing is saved here, since the
				// expand request asks the manager to save afterwards.
				boolean isPlayingPlaylist = (audioService != null &&
											(audioService.getPlaylist() == null ||
											 audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio549586_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Mode may have changed while expanding was in progress
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();

					// Sync control state to playlist
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Set the service's playlist to the new playlist
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);

						// Reset next track so that it gets recalculated
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when no new playlist is available.
				hideRefreshProgress();
			}
			else if ("ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusStr = intent.getStringExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The status extra must be a PlaylistStatus constant name; an unknown name
					// makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager with setCurrentPlaylist and then starts a SAVE
	 * request whose intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.action.SAVE",
				null,
				this,
				Audio549586_PlaylistManager.class);
		intent.putExtra(
			"ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME",
			"Audio549586_playlist.json");
		Audio549586_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Registers a new playlist built with this screen's path and saved modes as the manager's
	 * current playlist, starts an EXPAND request with the resource array ids, file name and
	 * save-after flag, and shows the refresh spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"ma.omaisa.aghaniwidad.Audio549586.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio549586_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio549586/playlist_992086_532887_549586";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClass = getClass().getName();

		Audio549586_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra(
				"ma.omaisa.aghaniwidad.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio549586_track_files);
		intent.putExtra(
				"ma.omaisa.aghaniwidad.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio549586_track_titles);
		intent.putExtra(
				"ma.omaisa.aghaniwidad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio549586_track_descriptions);
		intent.putExtra(
				"ma.omaisa.aghaniwidad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio549586_track_types);
		intent.putExtra(
			"ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME",
			"Audio549586_playlist.json");
		intent.putExtra(
			"ma.omaisa.aghaniwidad.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Places the spinner on the refresh item if it exists; otherwise sets the flag so
	 * onCreateOptionsMenu shows it once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenActionReady = false;
		}
		else {
			// The refresh action isn't ready yet; start progress when it is
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Always clears the deferred flag, so a spinner requested before the menu existed is not shown
	 * later.
	 */
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Gives the service the new playlist, keeping its current track and player state where
	 * possible; nothing happens when the service or the new playlist is null.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {

		// If the service has a different playlist, try syncing
		// the current track of the service playlist to the new playlist
		if (audioService == null ||
			newPlaylist == null) {
			return;
		}

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.clear();

			// The track is carried over only when the service's playlist differs from the
			// activity's field and matches the new one; in every other case the new playlist keeps
			// its own index.
			if (!oldPlaylist.isEqual(playlist)) {

				if (!oldPlaylist.matches(newPlaylist)) {
					return;
				}

				int currentTrack = oldPlaylist.getCurrentIndex();

				// The old index is trusted only if it points at the item the service is playing;
				// otherwise that item is searched in the new list, first as an item and then by
				// URL. For example, a playing item at slot 3 that now sits at slot 5 gives index
				// 5.
				if (currentTrack == -1 ||
					!AudioItem.areSame(
						oldPlaylist.getItem(currentTrack),
						audioService.getCurrentItem())) {

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {

						currentTrack = newPlaylist.indexOf(currentItem);

						if (currentTrack == -1) {
							currentTrack = newPlaylist.indexOfUri(currentItem.url);
						}
					}
					else {
						currentTrack = -1;
					}
				}

				// An index of -1, or one out of range, leaves the new playlist's current index
				// unchanged.
				if (newPlaylist.isValidIndex(currentTrack)) {
					newPlaylist.setCurrentIndex(currentTrack);
				}
			}

			// Preserve the service's current playback state
			newPlaylist.playerState = audioService.getState();
		}

		// Runs even when the service had no playlist, so it always ends up with the new one and
		// recalculates its next track.
		audioService.setPlaylist(newPlaylist);

		// Reset next track so that it gets recalculated
		audioService.startPosition = 0;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	// Syncs the cache state of the playlist items with the cache and player services
	final class CacheSyncTask extends AsyncTask {
		Audio549586 activity;

		/**
		 * On a worker thread, reconciles each playlist item's cache record with the files on
		 * storage and, when a player is bound, with its playback state; returns whether any record
		 * changed so onPostExecute can redraw. The loop checks isCancelled each step, so onStop's
		 * cancel stops it early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean autoDownloadEnabled = NetworkState.isAutoDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// Off this playlist, the current item is AudioItem.empty(), so isCurrentItem
					// is false for every row.
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked downloaded whose file is missing, or whose
								// storage is unavailable, loses its downloaded flag.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag gets the flag if the
									// file exists, and is otherwise reset to NONE.
									if (storageAvailable && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download allowed, queued items that are cacheable and
								// not live streams start downloading.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadAudio(item.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !isCurrentItem)) {
									// A PLAYING or STREAMING record on any row but the current
									// item of this playlist is set to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves the
							// record as it is.
							if (isPlayingPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound player only the downloaded flags are reconciled with
					// storage, using the same rules as above.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
