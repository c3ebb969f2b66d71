/*
 * Runs one playlist screen that builds or loads its tracks, controls playback through the bound
 * AudioService, and offers per-track ringtone, share, cache and info actions. onCreate builds the
 * playlist from resource arrays or asks Audio549588_PlaylistManager to load or expand it, and the
 * result returns as a broadcast to PlaylistManagerReceiver. On connection the activity and service
 * reconcile playlists, and AudioServiceReceiver and a one-second poll keep the controls current.
 * Setting a sound passes through write-settings access, storage permission and SetRingtoneService,
 * with pendingRequestCode and pendingTrackIndex carrying the request. Progress dialog 3 starts a
 * track-info fetch whose result fills dialog 2.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateTrackContextMenu.
 */
public class Audio549588 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemActionListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the material theme name.
     */
    private static AndromoActivity.ActivityChecker themeHelper = new AndromoActivity.ActivityChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAccentColor; it is then passed to
     * AppInfo.getAppName when share text falls back to the app's name.
     */
    int themeId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is meant to be showing; its OK button and cancel
     * clear it, and it is saved so onCreate can tell that info was on screen before recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info view, read from the live view in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * These six trackInfo strings hold what dialog 2 displays; onPrepareDialog hides the heading,
     * divider and text of any section whose string is null or empty, and the title falls back to a
     * no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; cleared when a result
     * arrives or the fetch is cancelled, and saved as a parcelable so onCreate knows a fetch was
     * pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent; code compares it
     * with the no_track string to tell the placeholder from real track text.
     */
    private String statusText;
    private int toolbarColor;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance during a configuration change,
     * and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true for expandable playlists, and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm) and track index of a sound change
     * awaiting permission; -1 in either means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast;
    /**
     * Tints for enabled and dimmed controls; applyToolbarColors replaces the constructor value
     * from the toolbar theme or the palette callback.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is set once playerConnection connects; serviceBinding marks a bind request in
     * flight, so onStart and playTrack do not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Phase of the blink toggle for the current-time label; flipped on every BlinkTimer tick.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Handler created with the activity and used to post dialog work from fetch callbacks onto its
     * looper.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * URL of the last stream whose metadata fetch failed as unreachable or malformed; volatile
     * because it is written from fetch callbacks and read when dialog 3 is prepared, and it is
     * saved across recreation.
     */
    volatile String lastBadTrackInfoUrl;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once when
     * both the playlist and the service are ready, then reset.
     */
    private int autoPlayTrack;
    private AudioCacheController retainedCacheState;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;
    /**
     * Running track-info fetch, if any; cancelled from the progress dialog's cancel listener and
     * from onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Sets the defaults the lifecycle relies on, with -1 as the empty value for the pending
     * request, auto-play track and last rotation, and builds the service connections and runnables
     * up front so they exist before onStart binds.
     */
    public Audio549588() {
        super();
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Reconciles playlists when AudioService connects: if the service already holds a
        // non-empty playlist that matches this one, the activity adopts the service's instance so
        // current track and order come from the service; if the service holds nothing, it receives
        // this playlist; a non-matching service playlist is left as it is.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio549588.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio549588.this.serviceBound = true;
                // Controls are refreshed first, so the seek bar and buttons reflect the service
                // even when no local playlist exists yet.
                Audio549588.this.updatePlayerControls();
                // A session paused on this playlist resumes the blinking time label, which onStop
                // turned off.
                if (Audio549588.this.audioService != null && Audio549588.this.isPlayingThisPlaylist()) {
                    if (Audio549588.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio549588.this.blinkTimer != null) {
                            Audio549588.this.blinkTimer.start();
                        }
                    }
                }
                if (Audio549588.this.playlist != null && Audio549588.this.audioService != null) {
                    Playlist playlist = Audio549588.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio549588.this.playlist.matches(playlist)) {
                            Audio549588.this.playlist = playlist;
                            // Each handover resets startPosition to 0 and turns auto-play off, the
                            // same pair that playTrack and the pause and stop menu actions set.
                            Audio549588.this.audioService.startPosition = 0;
                            Audio549588.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio549588.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Audio549588.this.audioService.setPlaylist(Audio549588.this.playlist);
                        Audio549588.this.audioService.startPosition = 0;
                        Audio549588.this.audioService.setAutoPlay(false);
                    }
                    // A specific track from the intent wins over autoPlayFirst; both flags are
                    // cleared after one use, so a later reconnect does not restart playback.
                    // playTrack does nothing if the adapter item or service is missing.
                    if (Audio549588.this.autoPlayTrack >= 0) {
                        Audio549588.this.playTrack(Audio549588.this.autoPlayTrack);
                        Audio549588.this.autoPlayTrack = -1;
                        Audio549588.this.autoPlayFirst = false;
                    } else if (Audio549588.this.autoPlayFirst) {
                        Audio549588.this.playTrack(0);
                        Audio549588.this.autoPlayFirst = false;
                    }
                }
                // Icons are drawn from the saved preferences, which getShuffleMode and
                // getRepeatMode read before any playlist value.
                Audio549588.this.updateShuffleIcon(Audio549588.this.getShuffleMode());
                Audio549588.this.updateRepeatIcon(Audio549588.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio549588.this.serviceBound = false;
            }
        };
        // When the cache service connects, it is pointed at the shared cache data file and asked
        // to preload this screen's own cache file.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio549588.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio549588.this.cacheBound = true;
                Audio549588.this.cacheService.selectCache("audio_cache.dat");
                Audio549588.this.cacheService.preloadCache("Audio549588_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio549588.this.cacheBound = false;
                Audio549588.this.retainedCacheState = null;
            }
        };
        // Blink tick: each call shows or hides the current-time label and flips blinkVisible, so
        // starting from false the ticks go hidden, shown, hidden. Ticks are ignored until the
        // label has been looked up.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio549588.this.currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if (Audio549588.this.blinkVisible) {
                        view = Audio549588.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = Audio549588.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Audio549588.this.blinkVisible = !Audio549588.this.blinkVisible;
                }
            }
        });
        // Progress poll: position -1 means unknown and resets the label to 0:00. The runnable
        // reposts itself every 1000 ms only while the service reports playing, so the loop ends on
        // pause or stop; updatePlayerControls and the Playing broadcast start it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio549588.this.audioService != null) {
                    if (Audio549588.this.seekBar != null) {
                        int position = Audio549588.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio549588.this.seekBar.setProgress(position);
                            Audio549588.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Audio549588.this.seekBar.setProgress(position);
                            Audio549588.this.setCurrentTimeText("0:00");
                        }
                        if (Audio549588.this.audioService.isPlaying()) {
                            Audio549588.this.seekBar.postDelayed(Audio549588.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one item. With a title, any non-empty artist, album and year go in
     * brackets joined by commas; for example title Song, artist Ann and album Live give Song (Ann,
     * Live), and a remote item adds a space and its URL. The result is wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                boolean hasYear;
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Brackets are added only when at least one tag is present, so a title-only item
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                            if (hasYear) {
                                s = s + ", " + year;
                            }
                        } else if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                    title = s;
                }
                // Remote items also carry their URL; the title is non-empty here, so the
                // separating space is always added.
                if (item.isRemote()) {
                    String s = title;
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s = s + item.url;
                    title = s;
                }
                result = title;
            } else {
                // Without a title only the URL is used, and the tags are left out even if present.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }
        // With no title and no URL the result is empty, so the caller names the app instead.
        return result.length() > 0 ? this.getString(R.string.listening_to, result) : "";
    }

    /**
     * Entry point for setting a sound once write-settings access is settled. Without storage
     * permission it either explains first or asks straight away, reusing requestCode as the
     * permission request code so onRequestPermissionsResult can map codes 1 to 3 back to a sound
     * type. With permission it applies the sound now and clears the pending pair.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The pair is stored before any dialog, because the rationale callbacks and the permission
        // result read these fields rather than the arguments.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showRationaleDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio549588.this.pendingRequestCode = -1;
                                Audio549588.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The permission result arrives in onRequestPermissionsResult,
                                // which clears the pending pair whatever the outcome.
                                ActivityCompat.requestPermissions(Audio549588.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio549588.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio549588.this.pendingRequestCode = -1;
                                Audio549588.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio549588.this.pendingRequestCode = -1;
                        Audio549588.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            int soundType;
            // Codes 1, 2 and 3 select ringtone, notification and alarm; any other code does
            // nothing but still clears the pending pair.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    this.setRingtone(trackIndex, soundType);
                    break;
                }
                case 3: {
                    soundType = RingtoneManager.TYPE_ALARM;
                    this.setRingtone(trackIndex, soundType);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.action.LOAD", null, this, Audio549588_PlaylistManager.class);
        loadIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME", "Audio549588_playlist.json");
        loadIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; the cancel
     * listener covers the back key and outside taps.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Receives stream metadata from the live-stream fetch, on success or on error. The task
     * references are cleared at once so a state save no longer records a pending fetch; the dialog
     * work is posted to the handler, where the progress dialog is removed and dialog 2 opened.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        this.infoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio549588.this.removeDialog(3);
                    String shoutcast = "";
                    // StreamStatus.empty() is compared by identity. The listener's error path passes
                    // exactly this instance to mean "no stream metadata".
                    if (trackInfo != null && trackInfo != StreamStatus.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String title;
                        // A non-empty current song title is placed under the item title after a
                        // blank line.
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        Audio549588.this.trackInfoTitle = title;
                        int statusId;
                        // Any non-zero status reads as online and zero as offline; the listener
                        // counts and bitrate follow, one per line.
                        if (trackInfo.status != 0) {
                            statusId = R.string.metadata_status_online;
                        } else {
                            statusId = R.string.metadata_status_offline;
                        }
                        shoutcast = Audio549588.this.getString(statusId) + lineSep;
                        shoutcast = shoutcast + Audio549588.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep;
                        shoutcast = shoutcast + Audio549588.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep;
                        shoutcast = shoutcast + Audio549588.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep;
                        shoutcast = shoutcast + Audio549588.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        Audio549588.this.trackInfoTitle = item.title;
                    }
                    Audio549588.this.trackInfoShoutcast = shoutcast;
                    // Stream results carry no tags, so artist, album and year are blanked and
                    // their sections hide in onPrepareDialog.
                    Audio549588.this.trackInfoArtist = "";
                    Audio549588.this.trackInfoAlbum = "";
                    Audio549588.this.trackInfoYear = "";
                    Audio549588.this.trackInfoDescription = item.description;
                    Audio549588.this.trackInfoScrollY = 0;
                    Audio549588.this.showingTrackInfo = true;
                    Audio549588.this.showDialog(2);
                    Audio549588.this.isNewTrackInfoUrl(item.url);
                }
            });
        }
    }

    /**
     * Called by the tag helpers just before they open dialog 2: the info view starts at the top
     * and no fetch is pending any more.
     */
    void refreshTrackInfo() {
        this.trackInfoScrollY = 0;
        this.infoTask = null;
        this.gettingTrackInfo = null;
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps its current image and uses the active colour,
     * SEQUENTIAL resets the image and uses the inactive colour, and any other mode takes the
     * inactive look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be the
     * same object or a different one, then persists the choice under PLAYLIST_MODE and refreshes
     * the icon. A toast appears only for a non-empty message, so the menu paths that pass null
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist currentPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no local playlist or its
                // order differs, so a shared or already matching order is not shuffled a second
                // time.
                if (this.playlist == null) {
                    currentPlaylist.shuffle();
                } else if (!currentPlaylist.hasSameOrder(this.playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by enum name; getShuffleMode parses it back with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat image and tint: ONE_TRACK shows the repeat-one image, ALL_TRACKS and OFF
     * the plain repeat image. The final setColorFilter gives ONE_TRACK and ALL_TRACKS the active
     * colour and OFF the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeat) {
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist independently, each only if
     * present, then persists it under REPEAT_MODE and updates the icon.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is running and the
     * service is on this playlist, so playback of another playlist shows play here. The buttons
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            playingThisPlaylist = true;
        } else {
            playingThisPlaylist = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int visibility;
            if (playingThisPlaylist) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Returns true when the URL differs from the last one recorded in lastBadTrackInfoUrl. A null URL
     * always gives false.
     */
    private boolean isNewTrackInfoUrl(String url) {
        boolean differentUrl = false;
        if (url != null && !url.equals(this.lastBadTrackInfoUrl)) {
            differentUrl = true;
        }
        return differentUrl;
    }

    // Checks whether a cached file is present on disk.
    boolean cachedFileExists(String fileName) {
        // False without a connected cache service or with a null or empty name; the cache service
        // turns the name into the file path that is tested.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows a rationale, then on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult re-checks access and resumes through
     * setSoundWithPermission. Refusal or cancel clears the pending pair.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showRationaleDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:ma.omaisa.aghaniwidad"));
                        Audio549588.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio549588.this.pendingRequestCode = -1;
                        Audio549588.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Audio549588.this.pendingRequestCode = -1;
                        Audio549588.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio549588.this.pendingRequestCode = -1;
                Audio549588.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages; the toast is created once with empty text and afterwards
     * only has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The label lookup is lazy and cached; nothing happens if the layout has no total-time view.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the active and inactive control colours. A color of -1 asks for the toolbar theme's
     * contrast colour; if there is no toolbar_theme, activeColor keeps its previous value. The
     * inactive colour is derived from the active one through the theme, or equals it without one.
     * Transport buttons and the time and title texts get the active colour, shuffle and repeat the
     * inactive one.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeWrapper(this, toolbarTheme), this.activeColor);
        }
        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        view = (ImageView) this.findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Validates in order before handing the track to SetRingtoneService: external storage mounted,
     * a playlist, a valid index, not a live stream, and for ringtones a phone radio. Each failure
     * shows its own long toast; success only starts the service, whose RINGTONE_SET or ERROR
     * broadcast reaches SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("ma.omaisa.aghaniwidad.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("ma.omaisa.aghaniwidad.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The local cursor moves even if playback cannot start, because
     * playback needs both an adapter item and a connected service. The playlist is pushed to the
     * service, then a play intent with TRACK_INDEX goes out through startService.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("ma.omaisa.aghaniwidad.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the next updatePlayerControls rewrite the title
            // from the service's now-playing text.
            this.trackTitleView = null;
            // Binding with the same intent covers a dropped connection; an already bound activity
            // just refreshes its controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlayerControls();
            }
        }
    }

    /**
     * Yields audio_event: the lower-cased type name plus a suffix.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int soundNameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundNameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundNameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundNameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(soundNameId);
    }

    /**
     * statusText is updated even when the view is absent, so the text survives to
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays in the manager service: a builder with path,
     * modes and owner is handed over through the static setCurrentPlaylist, and the intent names
     * the four resource arrays and asks for a save afterwards. The refresh animation runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio549588_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio549588/playlist_992086_532887_549588";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio549588_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549588_track_files);
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549588_track_titles);
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549588_track_descriptions);
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549588_track_types);
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME", "Audio549588_playlist.json");
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on first use and updated afterwards, and
     * the row saved as listIndex is scrolled to. Any pending auto-play then runs only if the
     * service is stopped, or paused on another playlist; a session paused on this same playlist is
     * left alone. The auto-play flags are cleared either way.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio549588);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playedSameJustNow = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playedSameJustNow)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayFirst = false;
                } else if (this.autoPlayFirst) {
                    boolean playedSameJustNow = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playedSameJustNow)) {
                        this.playTrack(0);
                    }
                    this.autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Preferences file under a fixed name holding PLAYLIST_MODE and REPEAT_MODE; per-screen scroll
     * and track state go to getPreferences instead.
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences("ma.omaisa.aghaniwidad.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none is stored. The playlist, service
     * and OFF fallbacks apply only when no preferences object is returned. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAppPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getAppPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1, plus the player state name and current track when a playlist exists;
     * refreshPlaylistView scrolls back to the row.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int itemPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPos == -1) {
                itemPos = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", itemPos);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist matches this
     * one; it gates most playback updates and all broadcast handling in AudioServiceReceiver.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.matches(this.audioService.getPlaylist());
        }
        return result;
    }

    /**
     * From API 23 on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as phone service; otherwise only a phone type other than
     * NONE does. The ringtone entries depend on this.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps a progress layout into the refresh item; if the menu is not built yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view and any remembered request.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Syncs all player controls with the service, looking up the seek bar afresh each time. When
     * the service is on this playlist the bar is enabled and, once the player is prepared, its
     * maximum, position and both time labels come from the service, with -1 shown as 0:00, and the
     * progress poll starts if playing. Otherwise every control resets to the idle state.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when none is shown yet or the placeholder is
                    // showing, so text already set by broadcasts is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String positionText;
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        positionText = TimeFormat.format(duration);
                    } else {
                        positionText = "0:00";
                    }
                    this.setTotalTimeText(positionText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist; the time label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio549588.this.audioService != null) {
                            if (Audio549588.this.isPlayingThisPlaylist()) {
                                Audio549588.this.audioService.seekTo(progress);
                            }
                            Audio549588.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                String text = "0:00";
                this.setCurrentTimeText(text);
                text = "0:00";
                this.setTotalTimeText(text);
                text = this.getString(R.string.no_track);
                this.setTrackTitle(text);
                this.stopBlinking();
                // The list is redrawn so the rows reflect the idle state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter, then starts the SAVE
     * action for the JSON file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.action.SAVE", null,
                this, Audio549588_PlaylistManager.class);
        saveIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME", "Audio549588_playlist.json");
        Audio549588_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Forces the label visible after stopping, since the blink may have left it hidden; nothing
     * happens until the label has been looked up.
     */
    void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where possible.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // When the service holds a playlist that differs from the old local one, the new list is
        // handed over only if it matches the service's, and the current position carries over.
        // Example: the playing song was row 2 and is row 5 after a reload; row 2 no longer holds
        // the service's current item, so indexOf, or indexOfUri by URL, finds 5 and that becomes
        // the current index.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clear();
                if (!servicePlaylist.isEqual(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist inherits the service's playback state whenever the service had
                // a playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        this.playTrack(position);
        Audio549588.getEventAction();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's long-press menu: the group id names the action and the item id carries the
     * row position, which onContextItemSelected reads back. Track info appears only with an item,
     * the ringtone entry only with phone service, and the other entries follow their enable flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio549588_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen; the result code is ignored and
     * access is checked again directly. If granted, a still-pending request continues into the
     * storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport, shuffle and repeat buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the local playlist to the service and starts at its current
                    // index, or 0 without a playlist, through startService so playback continues
                    // independently of the binding.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("ma.omaisa.aghaniwidad.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio549588.getEventAction();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service is on this playlist it moves the track; otherwise only the
                // local cursor moves and the list is redrawn to show the new current row. Next
                // works the same way.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles track menu entries: the item id is the row position, with -1 going to the
     * superclass, and the group id picks the action. trackEvent marks the actions after which the
     * event helpers are called.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        boolean trackEvent = false;
        switch (groupId) {
            // Groups 1 to 3 set a sound: without write-settings access the settings screen comes
            // first, otherwise the storage permission step runs directly.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, position);
                    } else {
                        this.requestSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, position);
                    } else {
                        this.requestSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, position);
                    } else {
                        this.requestSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Share sends a plain-text SEND intent; an item with neither title nor URL falls back
            // to naming the app.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String text = this.describeItem(track);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Track info only stores the track and opens progress dialog 3; onPrepareDialog
            // chooses and starts the fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.gettingTrackInfo = track;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download-then-play for cacheable, non-live tracks: a play PendingIntent for the
            // service goes with the download request as its auto-play intent. Each PendingIntent
            // gets a fresh IdGenerator request code, because PendingIntents whose intents differ
            // only in extras would otherwise count as the same one.
            case 11: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int requestId = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("ma.omaisa.aghaniwidad.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("ma.omaisa.aghaniwidad.extra.TRACK_INDEX", position);
                        playIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYLIST_MANAGER_PREFIX", Audio549588_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("ma.omaisa.aghaniwidad.extra.TITLE", trackTitle);
                        }
                        // The play intent also carries the playlist id, the manager's action
                        // prefix and a PendingIntent that loads the saved playlist file.
                        Intent loadIntent = Audio549588_PlaylistManager.createLoadIntent(this, "Audio549588_playlist.json");
                        playIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service connected the call is direct; otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (this.cacheService != null) {
                                this.cacheService.download(track.url, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("ma.omaisa.aghaniwidad.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("ma.omaisa.aghaniwidad.extra.FROM_URI", track.url);
                                intent.putExtra("ma.omaisa.aghaniwidad.extra.AUTOPLAY", true);
                                intent.putExtra("ma.omaisa.aghaniwidad.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(intent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without playing; group 13 cancels a download and needs a
            // connected cache service.
            case 12: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadAudio(track.url);
                        } else {
                            Intent intent = new Intent("ma.omaisa.aghaniwidad.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ma.omaisa.aghaniwidad.extra.FROM_URI", track.url);
                            intent.putExtra("ma.omaisa.aghaniwidad.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.url);
                    }
                }
                break;
            }
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15: {
                this.playTrack(position);
                trackEvent = true;
                break;
            }
            // Pause and stop (groups 16 and 17) act only on the row that is current in the
            // playlist the service is playing; both reset startPosition and auto-play first.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            // Group 18 rewinds: for the current playing row it seeks the service to 0, and with a
            // cache service the row's saved progress is set to 0. The list is redrawn only if
            // something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, directly or through a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(track.url);
                        } else {
                            Intent intent = new Intent("ma.omaisa.aghaniwidad.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("ma.omaisa.aghaniwidad.extra.FROM_URI", track.url);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        if (trackEvent) {
            Audio549588.getEventAction();
            this.getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Sets up the screen in dependency order: controls stub, button listeners, list, restored
     * state, then the playlist. An expandable playlist is loaded from the manager's saved file
     * unless a load is already running; a fixed one is built from resource arrays at once. The
     * service binding and receivers follow in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio549588_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 as the inflated id, the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // These lookups come after inflating the stub so buttons from its layout can be found.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes cannot change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // A pending fetch counts as restoring track info even if the dialog was not showing, which
        // later changes the maximum age of the playlist load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before any service update.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Menu and refresh flags are restored so onCreateOptionsMenu rebuilds the same
            // actions.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // A launch may name a track to start; it waits in autoPlayTrack until playlist and
            // service are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        boolean lastPlaylistExpandable;
        // If the manager is mid-load, its broadcast will deliver the playlist, so no second
        // request is made.
        if (!Audio549588_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio549588_track_types, R.array.Audio549588_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // Normally a maximum age of 86400000 ms (24 hours) is passed; when track info is
                // being shown or restored, 0 is passed instead.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio549588/playlist_992086_532887_549588";
                builder = builder.fromResources(this, R.array.Audio549588_track_files, R.array.Audio549588_track_titles, R.array.Audio549588_track_descriptions, R.array.Audio549588_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load the flags are derived again; after recreation
            // they came from the bundle above.
            if (savedInstanceState == null) {
                lastPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio549588_track_types, R.array.Audio549588_track_files);
                this.playlistExpandable = lastPlaylistExpandable;
                this.needRefreshAction = lastPlaylistExpandable;
            }
            // An expansion already underway keeps its refresh animation.
            if (Audio549588_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The music audio stream, so the hardware volume keys adjust playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 selects the theme-derived colours; onToolbarSwatchReady may apply palette colours
        // later.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view, 3 the indeterminate progress shown while a fetch
     * runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the info is not saved as
                        // showing after the dialog closes.
                        Audio549588.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio549588.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the running fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; with no task running, cancel does
                        // nothing extra.
                        if (Audio549588.this.infoTask != null) {
                            Audio549588.this.infoTask.cancel(true);
                            Audio549588.this.infoTask = null;
                            Audio549588.this.gettingTrackInfo = null;
                            Audio549588.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the audio options. Share is pinned to the action bar or removed; refresh is kept
     * only when needRefreshAction holds, and its item is remembered so a deferred refresh
     * animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices are applied and then still passed to the superclass; repeat choices are
     * consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled records whether this method consumed the item. Choices that were not consumed
        // fall through to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            // Refresh saves the scroll position first, then rebuilds the playlist from resources.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Audio549588.getEventAction();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            // Share prefers the service's now-playing text when its player is prepared, adding the
            // current track's URL for remote tracks; otherwise it describes the local current
            // item; if nothing results, the app name is used.
            case R.id.share: {
                String msg = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) msg = this.getString(R.string.listening_to, title);
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (msg.length() > 0) msg = msg + " ";
                        msg = msg + currentTrack.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) msg = this.describeItem(this.playlist.getCurrentItem());
                if (msg.length() == 0) msg = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(shareIntent);
                break;
            }
            default: {
                handled = false;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    /**
     * Saves scroll and playback position whenever the screen leaves the foreground and clears the
     * configuration-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configChanging = false;
    }

    /**
     * Fills dialogs before they show. For 2, each section (artist, album, year, stream status,
     * description) is shown with its text or hidden with its heading and divider when empty. For
     * 3, it starts the fetch that fits the track: live streams use MetadataFetchTask, assets
     * AssetMetadataTask, others StreamMetadataTask. With no track it shows a no-track info dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        TextView textView;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHead = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHead = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutHead = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutHead != null) {
                        shoutHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutText != null) {
                        shoutText.setText(this.trackInfoShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutHead != null) {
                        shoutHead.setVisibility(View.GONE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.GONE);
                    }
                    if (shoutText != null) {
                        shoutText.setVisibility(View.GONE);
                    }
                }
                View descHead = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHead != null) {
                        descHead.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio549588.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHead != null) {
                        descHead.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // gettingTrackInfo holds the track set by the context menu or restored from the
            // bundle.
            final AudioItem track = this.gettingTrackInfo;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // The stream fetch runs only for a URL other than the one recorded in
                    // lastBadTrackInfoUrl. Otherwise the dialog goes straight to an empty result.
                    if (this.isNewTrackInfoUrl(track.url)) {
                        this.gettingTrackInfo = track;
                        MetadataFetchTask.TrackListener listener = new MetadataFetchTask.TrackListener() {
                            @Override
                            public final void onResult(StreamStatus trackInfo) {
                                Audio549588.this.showTrackInfo(track, trackInfo);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Codes -1 and -3 mean the stream's status is not worth asking again.
                                if (code == MetadataFetchTask.ERROR_UNREACHABLE || code == MetadataFetchTask.ERROR_MALFORMED) {
                                    Audio549588.this.lastBadTrackInfoUrl = url;
                                }
                                Audio549588.this.showTrackInfo(track, StreamStatus.empty());
                            }

                            @Override
                            public final void onCancelled() {
                                Audio549588.this.gettingTrackInfo = null;
                                Audio549588.this.infoTask = null;
                            }
                        };
                        // The live-stream task reports to showTrackInfo through the listener; its
                        // cancel callback clears the fetch fields.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        this.infoTask = metadataFetchTask;
                        metadataFetchTask.execute(track.url);
                        return;
                    }
                    // A URL already recorded as failing skips the network and shows the item's
                    // title with empty stream status.
                    this.showTrackInfo(track, StreamStatus.empty());
                    return;
                }
                this.gettingTrackInfo = track;
                // Non-stream tracks report through Audio549588TrackInfoCallback, which gets this
                // activity and the track.
                TrackInfoCallback listener = new Audio549588TrackInfoCallback(this, track);
                if (track.isAsset()) {
                    AssetMetadataTask metaTask = new AssetMetadataTask(listener);
                    this.infoTask = metaTask;
                    try {
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example folder music and url a.mp3 open music/a.mp3.
                        String filePath = track.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }
                        AssetFileDescriptor afd = this.getAssets().openFd(filePath);
                        metaTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio549588.this.removeDialog(3);
                                    String artist = track.artist != null ? track.artist : "";
                                    String album = track.album != null ? track.album : "";
                                    String year = track.year != null ? track.year : "";
                                    String description = track.description != null ? track.description : "";
                                    Audio549588.this.trackInfoTitle = track.title;
                                    Audio549588.this.trackInfoArtist = artist;
                                    Audio549588.this.trackInfoAlbum = album;
                                    Audio549588.this.trackInfoYear = year;
                                    Audio549588.this.trackInfoShoutcast = "";
                                    Audio549588.this.trackInfoDescription = description;
                                    Audio549588.this.trackInfoScrollY = 0;
                                    Audio549588.this.showingTrackInfo = true;
                                    Audio549588.this.showDialog(2);
                                    Audio549588.this.isNewTrackInfoUrl(track.url);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remaining tracks are read from their URL by StreamMetadataTask.
                StreamMetadataTask metaTask = new StreamMetadataTask(listener);
                this.infoTask = metaTask;
                metaTask.execute(track.url);
                return;
            }
            // No track to describe: the progress dialog is replaced by an info dialog titled
            // no_track with all sections empty.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio549588.this.removeDialog(id);
                        Audio549588.this.trackInfoTitle = Audio549588.this.getString(R.string.no_track);
                        Audio549588.this.trackInfoArtist = "";
                        Audio549588.this.trackInfoAlbum = "";
                        Audio549588.this.trackInfoYear = "";
                        Audio549588.this.trackInfoShoutcast = "";
                        Audio549588.this.trackInfoDescription = "";
                        Audio549588.this.trackInfoScrollY = 0;
                        Audio549588.this.showingTrackInfo = true;
                        Audio549588.this.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes, both read from
     * preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleChoice = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatChoice = repeatMenu.findItem(repeatId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are those setSoundWithPermission passed on; a grant applies the matching sound
     * to pendingTrackIndex, a denial does nothing, and the pending pair is cleared in all cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist the manager's last status decides: EXPANDED re-expands
     * from resources, SAVED reloads with the same 86400000 ms maximum age, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio549588_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called for configuration changes, which is what configChanging records.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info state and flags for onCreate. The scroll offset is read from the live view
     * only while the info dialog is showing; otherwise it is not written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService unless a bind exists or is in flight, registers the three local
     * receivers if not already registered, and refreshes controls. Binding completes
     * asynchronously, so controls may show the idle state until onServiceConnected updates them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action with PLAYER_TYPE 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if needed.
            Intent serviceIntent = new Intent("ma.omaisa.aghaniwidad.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.broadcast.STATE_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.POSITION_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.TRACK_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.omaisa.aghaniwidad.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updatePlayerControls();
    }

    /**
     * Releases what onStart acquired: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds, unregisters every receiver, and
     * forgets cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio549588_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding here pairs with the bind in onStart, also while it is pending. The started
            // service keeps running after the unbind.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // A paused session blinks again when the service connects after the next start.
        this.stopBlinking();
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 means no toolbar colour and leaves the controls' background as is; body
     * goes to applyToolbarColors, where -1 selects theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int body) {
        if (background != -1) {
            this.toolbarColor = background;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(body);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Listens for SetRingtoneService's outcome broadcasts; registered in onStart and removed in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ma.omaisa.aghaniwidad.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager outcomes. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes and hand it to the service; NOT_LOADED falls back to expanding from resources;
     * SAVED needs nothing; ERROR matters only for expansion, whose animation it stops.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resume;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resume is decided before the playlist is replaced: true when the service exists
                // and either has no playlist or matches the old local one. In that case the new
                // list is pushed to the service even if attachPlaylistToService declined.
                resume = true;
                if (Audio549588.this.audioService == null || (Audio549588.this.audioService.getPlaylist() != null
                        && !Audio549588.this.audioService.getPlaylist().matches(Audio549588.this.playlist))) {
                    resume = false;
                }
                repeatMode = Audio549588.this.getRepeatMode();
                shuffleMode = Audio549588.this.getShuffleMode();
                loadedPlaylist = Audio549588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio549588.this.playlist = loadedPlaylist;
                    // Modes come from preferences, so the user's choices override whatever the
                    // loaded file held.
                    Audio549588.this.playlist.repeatMode = repeatMode;
                    Audio549588.this.playlist.shuffleMode = shuffleMode;
                    Audio549588.this.attachPlaylistToService(Audio549588.this.playlist);
                    Audio549588.this.refreshPlaylistView();
                    Audio549588.this.updateShuffleIcon(Audio549588.this.getShuffleMode());
                    Audio549588.this.updateRepeatIcon(Audio549588.this.getRepeatMode());
                    // Loading saves the playlist back right away; the expand path does not, since
                    // its request already asked for a save after expanding.
                    Audio549588.this.savePlaylist();
                    if (resume) {
                        Audio549588.this.audioService.setPlaylist(Audio549588.this.playlist);
                        Audio549588.this.audioService.startPosition = 0;
                    }
                    Audio549588.this.updatePlayerControls();
                    // A paused session on this playlist restarts the blinking label.
                    if (Audio549588.this.audioService != null && Audio549588.this.isPlayingThisPlaylist()
                            && Audio549588.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio549588.this.blinkTimer != null) {
                            Audio549588.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                Audio549588.this.expandPlaylist();
                return;
            }
            if ("ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                resume = true;
                if (Audio549588.this.audioService == null || (Audio549588.this.audioService.getPlaylist() != null
                        && !Audio549588.this.audioService.getPlaylist().matches(Audio549588.this.playlist))) {
                    resume = false;
                }
                repeatMode = Audio549588.this.getRepeatMode();
                shuffleMode = Audio549588.this.getShuffleMode();
                loadedPlaylist = Audio549588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio549588.this.playlist = loadedPlaylist;
                    Audio549588.this.playlist.repeatMode = repeatMode;
                    Audio549588.this.playlist.shuffleMode = shuffleMode;
                    Audio549588.this.attachPlaylistToService(Audio549588.this.playlist);
                    Audio549588.this.refreshPlaylistView();
                    Audio549588.this.updateShuffleIcon(Audio549588.this.getShuffleMode());
                    Audio549588.this.updateRepeatIcon(Audio549588.this.getRepeatMode());
                    if (resume) {
                        Audio549588.this.audioService.setPlaylist(Audio549588.this.playlist);
                        Audio549588.this.audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when no playlist came back.
                Audio549588.this.stopRefreshAnimation();
                return;
            }
            if (!"ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ma.omaisa.aghaniwidad.Audio549588.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf, which throws for names outside
                // PlaylistStatus; only ERROR_EXPANDING has an effect.
                String stateName = intent.getStringExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio549588.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Everything is ignored unless the service is
     * playing this playlist, so playback of another playlist leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio549588.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("ma.omaisa.aghaniwidad.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.STATE");
                intent.getIntExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
                // The STATE extra is parsed with valueOf. Preparing shows the pause button and
                // zeroes the position, Stopped resets the controls and blanks a real title,
                // Playing runs a full refresh that restarts the progress poll, and Paused starts
                // the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio549588.this.audioService != null) {
                            Audio549588.this.setTrackTitle(Audio549588.this.audioService.getNowPlayingText());
                        }
                        Audio549588.this.updatePlayPauseButtons(true);
                        Audio549588.this.stopBlinking();
                        if (Audio549588.this.seekBar != null) {
                            Audio549588.this.seekBar.setProgress(0);
                        }
                        Audio549588.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio549588.this.seekBar == null) {
                            Audio549588.this.seekBar = (SeekBar) Audio549588.this.findViewById(R.id.seekbar);
                        }
                        if (Audio549588.this.seekBar != null) {
                            Audio549588.this.seekBar.setProgress(0);
                        }
                        Audio549588.this.setCurrentTimeText("0:00");
                        Audio549588.this.updatePlayPauseButtons(false);
                        Audio549588.this.stopBlinking();
                        if (Audio549588.this.statusText != null
                                && !Audio549588.this.statusText.equals(Audio549588.this.getString(R.string.no_track))) {
                            Audio549588.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio549588.this.updatePlayerControls();
                        Audio549588.this.updatePlayPauseButtons(true);
                        Audio549588.this.stopBlinking();
                        break;
                    case Paused:
                        Audio549588.this.updatePlayPauseButtons(false);
                        if (Audio549588.this.blinkTimer != null) {
                            Audio549588.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = Audio549588.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("ma.omaisa.aghaniwidad.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio549588.this.seekBar != null) {
                    // Position broadcasts move the bar and label at once, without waiting for the
                    // one-second poll.
                    int position = intent.getIntExtra("ma.omaisa.aghaniwidad.extra.SEEK_POSITION", 0);
                    Audio549588.this.seekBar.setProgress(position);
                    Audio549588.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("ma.omaisa.aghaniwidad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, incoming text is blanked unless the
                // placeholder is showing, matching the Stopped state handling.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio549588.this.audioService != null
                            && Audio549588.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio549588.this.statusText != null
                            && !Audio549588.this.statusText.equals(Audio549588.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio549588.this.getString(R.string.no_track);
                }
                Audio549588.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED takes no action here; ERROR shows its message in place of the title.
            if (!"ma.omaisa.aghaniwidad.broadcast.TRACK_CHANGED".equals(action)
                    && "ma.omaisa.aghaniwidad.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio549588.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings cache records for each playlist track in line with files on disk
     * and with playback. For each track whose URL isDownloaded reports, it clears the downloaded
     * flag if storage is unavailable or the file is gone, turns a DOWNLOADED state into the flag
     * when the file exists or back to NONE when not, starts queued downloads when auto-download is
     * allowed, and marks other PLAYING or STREAMING rows STOPPED. The result says whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio549588 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isAutoDownloadAllowed();
                // With a service, the current track also gets STREAMING, PLAYING or PAUSED from
                // the live player; a current track that is neither playing nor paused is left
                // unchanged.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is what each track is
                    // compared with.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled each step, so the cancel in onStop ends it
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadAudio(track.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and each correction marks the
                    // result as changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a changed result from a task that was not cancelled and while
         * the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
