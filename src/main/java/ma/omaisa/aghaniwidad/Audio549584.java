/*
 * Runs a single-playlist audio screen. It lists tracks in a RecyclerView, binds to AudioService
 * for playback, and mirrors the service's state in a bar of play, pause, skip, shuffle, repeat,
 * seek and time controls. The playlist is either built straight from resource arrays or, when it
 * is expandable, routed through Audio549584_PlaylistManager, which loads, expands and saves it and
 * reports back with local broadcasts that replace currentPlaylist and sync it with the service's
 * list. Playback commands go out as service intents, and AudioServiceReceiver updates the controls
 * from state, position and title broadcasts. Per-track context menus offer setting a sound through
 * a write-settings then storage-permission chain, sharing, cache actions, and a track-info dialog
 * filled by background metadata lookups. Binding and receiver registration happen in onStart and
 * are undone in onStop.
 */
package ma.omaisa.aghaniwidad;

import android.Manifest;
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
 * The activity is its own click listener for every control button and the adapter's item and
 * context-menu listener. The adapter therefore routes row taps and long presses back here with a
 * track index, and the same index later travels as a menu item id into onContextItemSelected.
 */
public class Audio549584 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemActionListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityChecker parentResolver = new AndromoActivity.ActivityChecker();
    private static boolean enabled = true;

    /**
     * The toolbar refresh item. It is kept only while needRefreshAction holds, and it is null
     * before the menu is built or after the item was removed. startRefreshAnimation and
     * stopRefreshAnimation swap its action view to show or hide a spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * The three receivers are created and registered in onStart only while null, and they are
     * unregistered and nulled in onStop. This pairing registers each one exactly once per visible
     * period.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A running cache reconciliation; onStop cancels it and clears the reference.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Set in onCreate. Every receiver here registers through this local manager, so only
     * broadcasts sent inside this app process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheSession;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

    /**
     * -1 means the colour has not been read yet; onCreate then fills it from AppInfo. The share
     * fallback passes it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, which is why nearly every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Cache actions call it directly when present and otherwise
     * send an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    // These are needed so that when the service is bound for the FIRST time, it is set to autoplay
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is consumed once, by onServiceConnected or refreshAdapter, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing. Receivers
     * and refreshControls compare it with the no_track string to decide whether to overwrite it,
     * and it is saved in instance state so a recreated screen shows the same title.
     */
    private String statusText;
    /**
     * These view references are looked up lazily by their setters. titleView and seekBar are
     * dropped in onStop so that the next start finds them afresh.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Active tint for controls and time text. It is a default until applyThemeColors runs, at the
     * end of onCreate and again when the toolbar swatch is ready.
     */
    private int primaryTint = 0xdfffffff;
    /**
     * Flipped on every blinker tick; the tick applies the current value before flipping it.
     */
    private boolean blinkVisible = false;
    /**
     * Content view of the track-info dialog. onCreateDialog builds it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset. It stays null until the dialog is first
     * created.
     */
    private View trackInfoView;

    /** Show track info if these tags aren't empty -- otherwise don't bother */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is zeroed for new content, read from the live view on
     * save, and reapplied through a posted scrollTo once the dialog is laid out again.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is shown until OK or cancel. onPrepareDialog fills the
     * view only while it is set, and it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info lookup has been requested or is running. It is set before the progress
     * dialog opens and read when that dialog is prepared. It is saved as a parcelable, so after
     * recreation the progress dialog's prepare step starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once a result is being shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Last live-stream URL whose metadata lookup returned nothing, saved under "LastBad7Html". It
     * is volatile because a lookup listener writes it and dialog preparation reads it.
     */
    volatile String lastBadTrackInfoUrl;

    /**
     * One Toast reused by showToast, which swaps its text each time instead of making a new one
     * per message.
     */
    private Toast toast = null;

    /**
     * Dimmed tint for inactive shuffle and repeat states. applyThemeColors derives it from
     * primaryTint, or sets it equal to primaryTint when no toolbar theme is found.
     */
    private int secondaryTint = 0xdfffffff;

    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time before the connection arrives. serviceBound is set on connect. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches, all on here. They gate both the context-menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Whether the resource arrays describe a playlist that needs expansion through the playlist
     * manager. It chooses the load, expand and save paths in onCreate, onRestart and onStop, and
     * it survives recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner is requested before the menu exists, so that onCreateOptionsMenu can
     * start it later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The activity's copy of the playlist. It is built in onCreate or replaced by playlist-manager
     * broadcasts. onServiceConnected may swap it for the service's own instance so both sides
     * share one object.
     */
    private Playlist currentPlaylist;
    /**
     * Created with the activity, this Handler posts to the creating thread's looper. Lookup
     * results go through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time view between shown and hidden. It is started while this
     * playlist is paused in the service. stopBlinking halts it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, moves the seek bar and updates the time text. It reposts itself
     * 1000 ms later only while the service is playing, so the loop ends by itself on pause or
     * stop. refreshControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The bar gets -1 as progress and
                    // the text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Handles binding to AudioService. On connect it refreshes the controls, syncs the activity's
     * playlist with the service's list, and then honours any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. get() can yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync, so the bar first reflects whatever the service is
            // doing.
            refreshControls();

            if (audioService != null) {
                // onStop stops blinking, so a paused session on this playlist starts blinking
                // again here after each rebind.
                if (isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A null or empty service list is replaced by ours, with autoplay off and start
                // position 0. Nothing starts playing from this step alone.
                boolean loadPending = playlist == null || playlist.size() == 0;
                if (loadPending) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds this playlist, the activity adopts the
                    // service's object and hands it to the adapter, so both share the same order
                    // and current index. A non-matching list of another playlist is left alone.
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit track from the intent wins over autoPlayPending, which starts track
                // 0. Each is consumed so a later rebind does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are taken from the saved preferences after the sync, so the persisted modes
            // decide what is shown.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Handles binding to the cache service. On connect it selects and preloads the named cache
     * files; on disconnect it drops the bound flag and cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.preloadCache("Audio549584_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    private boolean cacheBound;

    /**
     * Reads "PLAYLIST_MODE" from the app preferences, and a missing key yields SEQUENTIAL. For
     * example, a stored "SHUFFLE" gives SHUFFLE. The fallback chain of playlist, then service,
     * then SEQUENTIAL is used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode result = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same pattern for "REPEAT_MODE": a missing key yields OFF, and the playlist, service and OFF
     * fallbacks apply only without a preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode result = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Named preferences file holding shuffle and repeat modes, shared by every instance. It is
     * separate from getPreferences, which savePlaybackState and refreshAdapter use for scroll and
     * playback state.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("ma.omaisa.aghaniwidad.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, plus the player state name and current track index when
     * a playlist exists. refreshAdapter scrolls back to that row. It runs from onPause and before
     * a manual refresh, and commit writes synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, so 0 is stored instead.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist matching ours. Receivers and
     * controls gate on it so that playback of some other playlist does not drive this screen's
     * controls.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null
                && this.currentPlaylist != null
                && this.currentPlaylist.matches(this.audioService.getPlaylist());
    }

    /**
     * Shuffle on keeps the current drawable and applies the primary tint. Off, or any other mode,
     * resets the shuffle drawable and applies the dimmer secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
     * persists the mode, and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String info) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            // The service's list is reshuffled only when there is no activity list or hasSameOrder
            // reports the two orders differ. When they already agree, it is not shuffled a second
            // time.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE
                    && (this.currentPlaylist == null || ! playlist.hasSameOrder(this.currentPlaylist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getAppPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffle.name());
            editor.commit();
        }

        // A null or empty message suppresses the toast; the options-menu paths pass null.
        if (info != null && info.length() > 0) {
            this.showToast(info);
        }
    }

    /**
     * ALL_TRACKS shows the plain repeat icon and ONE_TRACK the repeat-one icon, both in the
     * primary tint. OFF and any other mode show the plain icon in the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, while the activity's list has its field set
     * directly. The mode is then persisted under "REPEAT_MODE" so getSavedRepeatMode returns it
     * next time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if (info != null && info.length() > 0) {
            this.showToast(info);
        }
    }

    /**
     * The pause button shows, and play hides, only when the service is playing this screen's
     * playlist. For example, if the service is playing a different playlist, isCurrentList is
     * false and play stays visible.
     */
    private void updateControlButtons(boolean isPlaying) {
        final boolean isCurrentList = isPlaying && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isCurrentList ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isCurrentList ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null URL other than the last one that returned no info. For example, after
     * a failed lookup of URL A, A gives false and URL B gives true.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && ! url.equals(lastBadTrackInfoUrl);
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * First step of the sound-setting chain when writing system settings is not allowed. It
     * records the pending type and track, then asks the user. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel, back or the neutral case clear the pending values.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrack = trackIndex;

        String reason = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // just cancel the whole thing
                        pendingRingtoneType = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // get permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:ma.omaisa.aghaniwidad"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        // just cancel the whole thing
                        pendingRingtoneType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrack = -1;
            }
        };
        showPermissionDialog(reason, listener, cancelListener);
    }

    /**
     * Second step: it needs the storage permission before the sound can be set. The pending type
     * doubles as the permission request code, so onRequestPermissionsResult knows which sound type
     * to set. When the permission is already granted, the sound is set at once and the pending
     * values are cleared.
     */
    private void requestStoragePermissionThenSet(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog comes first when the platform says one should be shown; otherwise
            // the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String reason = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // just cancel the whole thing
                                pendingRingtoneType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio549584.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // just cancel the whole thing
                                pendingRingtoneType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrack = -1;
                    }
                };
                showPermissionDialog(reason, listener, cancelListener);
            }
            else {
                // request permission
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else {
            // "just do it"
            switch (ringtoneType) {
                // Maps the menu group id to the RingtoneManager type. Any other value does nothing
                // but still clears the pending values below.
                case SET_ALARM_GRPID:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case SET_NOTIFICATION_GRPID:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_RINGTONE_GRPID:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which switches on the button pressed. Back or a tap
     * outside goes to the separate cancel listener.
     */
    private void showPermissionDialog(String reasonMessage,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(reasonMessage)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Fills the dialog fields for a track. With stream status, a song title is appended after a
     * blank line; for example, item "Radio" with song "Tune" gives "Radio", an empty line, then
     * "Tune". Without status, only the item title is used and the status text is empty.
     */
    private void showTrackInfo(AudioItem item, StreamStatus info) {
        // The comparison with StreamStatus.empty() is by reference to that shared instance.
        if (info != null && info != StreamStatus.empty()) {
            String eol = System.getProperty("line.separator");

            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + eol + eol + info.getSongTitle()
                    : item.title;
            // Status 0 reads as offline and any other value as online. Listener counts, peak,
            // maximum and bitrate follow on separate lines.
            this.trackInfoShoutcast = this.getString(info.status == 0
                    ? R.string.metadata_status_offline
                    : R.string.metadata_status_online)
                    + eol + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + eol + this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + eol + this.getString(R.string.metadata_max_listeners, info.maxListeners)
                    + eol + this.getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // These fields are cleared because this path has no album, artist or year; only the
        // file-metadata path in onPrepareDialog fills them.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup. It drops the pending task and item, then posts the dialog swap to the handler
     * so a lookup callback can call it. The progress dialog is removed before the info dialog is
     * filled and shown from the top.
     */
    void showTrackInfoAsync(final AudioItem item, final StreamStatus info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DGLG);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DGLG);
                    isNewTrackInfoUrl(item.url);
                }
            });
        }
    }

    /**
     * Readies the info dialog for new content, as the inline flows do before showing it: the
     * scroll goes back to the top and the finished lookup is forgotten.
     */
    void refreshTrackInfo() {
        this.trackInfoScrollY = 0;
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Dispatches the control-bar buttons by view id. Playback commands go to the service as
     * intents, while shuffle and repeat change local and saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The play button first makes this screen's playlist the service's, so
                    // playback starts on this list even if the service held another one.
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startPosition = 0;

                    Intent playIntent = new Intent(this.audioService.getPlayAction(),
                        null,
                        this,
                        this.audioService.getClass());
                    // Starts at the playlist's current index, or at 0 when there is no playlist.
                    playIntent.putExtra("ma.omaisa.aghaniwidad.extra.TRACK_INDEX", this.currentPlaylist != null
                        ? this.currentPlaylist.getCurrentIndex()
                        : 0);
                    playIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);

                    Audio549584.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                        null,
                        this,
                        this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this list, the previous command goes to it.
                // Otherwise only the local cursor moves and the list is redrawn, so the
                // highlighted row changes without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(),
                        null,
                        this,
                        this.audioService.getClass());
                    this.startService(prevIntent);
                }
                else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(),
                        null,
                        this,
                        this.audioService.getClass());
                    this.startService(nextIntent);
                }
                else if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles based on the saved mode rather than the playlist field, so the button
                // agrees with the persisted setting.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap advances one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS to OFF. Each step shows its own confirmation toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);

            Audio549584.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
            AudioItem item = this.currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Audio549584.GET_TRACK_INFO_GRPID, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ring tone is offered only on devices with a phone radio; notification and alarm
            // sounds are offered regardless.
            if (this.ringtoneEnabled && this.hasCellRadio()) {
                menu.add(Audio549584.SET_RINGTONE_GRPID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(Audio549584.SET_NOTIFICATION_GRPID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(Audio549584.SET_ALARM_GRPID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(Audio549584.SHARE_GRPID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the track index from the item id and the action from the group id. Unknown groups
     * and items without an index go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = true;

        int index = item.getItemId();
        if (index != -1) {
            int id = item.getGroupId();
            switch (id) {
                default:
                    // allow super to handle this.
                    returnValue = super.onContextItemSelected(item);
                    break;

                case Audio549584.SET_RINGTONE_GRPID:
                    if (this.ringtoneEnabled) {
                        // Write-settings access is checked first; only once it is held does the
                        // storage-permission step run.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(SET_RINGTONE_GRPID, index);
                        }
                        else {
                            this.requestWriteSettingsThenSet(SET_RINGTONE_GRPID, index);
                        }
                    }
                    break;

                case Audio549584.SET_NOTIFICATION_GRPID:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(SET_NOTIFICATION_GRPID, index);
                        }
                        else {
                            this.requestWriteSettingsThenSet(SET_NOTIFICATION_GRPID, index);
                        }
                    }
                    break;

                case Audio549584.SET_ALARM_GRPID:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(SET_ALARM_GRPID, index);
                        }
                        else {
                            this.requestWriteSettingsThenSet(SET_ALARM_GRPID, index);
                        }
                    }
                    break;

                case Audio549584.SHARE_GRPID:
                    if (this.shareEnabled) {
                        // Shares text about the chosen track through a chooser-less SEND intent. A
                        // missing playlist or item shows an error toast and sends nothing.
                        Intent shareIntent = null;

                        if (this.currentPlaylist != null) {
                            AudioItem singleItem = this.currentPlaylist.getItem(index);
                            if (singleItem != null) {
                                String text = buildShareText(singleItem);
                                // buildShareText returns an empty string when the item has neither
                                // title nor URL, so the app name fills in.
                                if (text.length() == 0) {
                                    String title = AppInfo.getAppName(this, this.accentColor);
                                    text = this.getString(R.string.listening_to, title);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;

                case Audio549584.GET_TRACK_INFO_GRPID:
                    if (this.currentPlaylist != null) {
                        AudioItem singleItem = this.currentPlaylist.getItem(index);

                        if (singleItem != null) {
                            // Both branches park the item in pendingItem and open the progress
                            // dialog. The dialog's prepare step then picks the lookup by stream
                            // type.
                            boolean streaming = singleItem.type.isLiveStream();
                            if (streaming) {
                                this.pendingItem = singleItem;
                                this.showDialog(GETTING_TRACK_INFO_DGLG);
                            }
                            else {
                                this.pendingItem = singleItem;
                                this.showDialog(GETTING_TRACK_INFO_DGLG);
                            }
                        }
                    }
                    break;

                case Audio549584.DELETE_FROM_CACHE_GRPID:
                    if (this.currentPlaylist != null) {
                        AudioItem singleItem = this.currentPlaylist.getItem(index);
                        if (singleItem != null) {
                            // A bound cache service is called directly. Otherwise a DELETE intent
                            // carrying the URL starts the service.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(singleItem.url);
                            }
                            else {
                                Intent deleteIntent = new Intent("ma.omaisa.aghaniwidad.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("ma.omaisa.aghaniwidad.extra.FROM_URI", singleItem.url);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case Audio549584.CANCEL_DOWNLOAD_GRPID:
                    if (this.currentPlaylist != null && this.cacheService != null) {
                        AudioItem singleItem = this.currentPlaylist.getItem(index);
                        if (singleItem != null) {
                            this.cacheService.cancelDownload(singleItem.url);
                        }
                    }
                    break;

                case Audio549584.DOWNLOAD_TO_CACHE_GRPID:
                    if (this.currentPlaylist != null) {
                        AudioItem singleItem = this.currentPlaylist.getItem(index);
                        if (singleItem != null) {
                            // Only cacheable, non-live tracks are downloaded, and the intent path
                            // asks for no autoplay.
                            if (singleItem.isCacheable() && ! singleItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadAudio(singleItem.url);
                                }
                                else {
                                    Intent downloadIntent = new Intent("ma.omaisa.aghaniwidad.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("ma.omaisa.aghaniwidad.extra.FROM_URI", singleItem.url);
                                    downloadIntent.putExtra("ma.omaisa.aghaniwidad.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case Audio549584.PLAY_FROM_CACHE_GRPID:
                    if (this.currentPlaylist != null) {
                        AudioItem singleItem = this.currentPlaylist.getItem(index);
                        if (singleItem != null) {
                            if (singleItem.isCacheable() && !singleItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from being merged
                                // with earlier ones that have the same intent; the load intent
                                // below gets its own code too.
                                int nextId = IdGenerator.nextId();

                                Playlist playlist = this.currentPlaylist;
                                String title = singleItem.title;

                                // This play intent is not sent now. It is wrapped below so the
                                // cache service can start playback after the download finishes.
                                Intent intentServiceIntent = new Intent("ma.omaisa.aghaniwidad.audio.action.PLAY", null, this, AudioService.class);
                                intentServiceIntent.putExtra("ma.omaisa.aghaniwidad.extra.TRACK_INDEX", index);
                                intentServiceIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intentServiceIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYLIST_ID", playlist.id);
                                }

                                intentServiceIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio549584_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intentServiceIntent.putExtra("ma.omaisa.aghaniwidad.extra.TITLE", title);
                                }

                                // Wrapped so the receiver of the play intent can ask the playlist
                                // manager to load the saved playlist file.
                                Intent playlistLoadIntent = Audio549584_PlaylistManager.createLoadIntent(this, "Audio549584_playlist.json");
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(),
                                    playlistLoadIntent, 0);
                                intentServiceIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                                PendingIntent playAfterDownloadPendingIntent = PendingIntent.getService(this, nextId,
                                    intentServiceIntent, 0);
                                // A null PendingIntent is reported as an inability to start the
                                // audio service, and no download is started.
                                if (playAfterDownloadPendingIntent != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(singleItem.url, false, true, playAfterDownloadPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("ma.omaisa.aghaniwidad.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                        downloadIntent.putExtra("ma.omaisa.aghaniwidad.extra.FROM_URI", singleItem.url);
                                        downloadIntent.putExtra("ma.omaisa.aghaniwidad.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("ma.omaisa.aghaniwidad.extra.AUTOPLAY_INTENT",
                                            playAfterDownloadPendingIntent);

                                        this.startService(downloadIntent);
                                    }

                                    Audio549584.getEventName();
                                    this.getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case Audio549584.SEEK_TO_ZERO_GRPID:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        // When the service is on this playlist and this row is its current track,
                        // the player seeks to 0 and the cached progress is reset. For any other
                        // row, only the cached progress is reset, which needs the cache service.
                        // The list is redrawn only if something changed.
                        boolean refresh = false;

                        if (this.currentPlaylist.matches(this.audioService.getPlaylist())
                            && this.currentPlaylist.isCurrentIndex(index))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                String url = this.currentPlaylist.getItemUri(index);
                                this.cacheService.setProgress(url, 0);
                            }
                            refresh = true;
                        } else if (this.cacheService != null) {
                            String url = this.currentPlaylist.getItemUri(index);
                            this.cacheService.setProgress(url, 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case Audio549584.STOP_PLAYING_GRPID:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        // Stop is sent only when this row is the current track of the service's
                        // matching playlist; otherwise the selection does nothing.
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist())
                            && this.currentPlaylist.isCurrentIndex(index))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;

                case Audio549584.PAUSE_PLAYING_GRPID:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        // Pause follows the same rule as stop: only the current track of the
                        // matching playlist is affected.
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist())
                            && this.currentPlaylist.isCurrentIndex(index))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                                null,
                                this,
                                this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;

                // Both groups start the chosen track through playTrack.
                case Audio549584.START_PLAYING_GRPID:
                case Audio549584.PLAY_TRACK_GRPID:
                    this.playTrack(index);

                    Audio549584.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

            }
        }
        else {
            // allow super to handle this.
            returnValue = super.onContextItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Dialog ids for the managed-dialog calls. The progress dialog is 3 and the info dialog is 2.
     */
    final static int GETTING_TRACK_INFO_DGLG = 3;

    /**
     * Toolbar swatch colour, used as the control bar background.
     */
    private int swatchColor;

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, and
     * the track is not a live stream. Only then does it pass the item, playlist folder and type to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.currentPlaylist != null) {
                AudioItem item = this.currentPlaylist.isValidIndex(trackIndex)
                        ? this.currentPlaylist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (! item.type.isLiveStream()) {
                        // Only the ring-tone type needs a phone radio; notification and alarm
                        // sounds proceed without one.
                        if (! this.hasCellRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("ma.omaisa.aghaniwidad.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("ma.omaisa.aghaniwidad.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                            ringtoneIntent.putExtra("ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(ringtoneIntent);
                        }
                    }
                    else {
                        String message = this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (album, artist, year) URL" with only the parts that are present, then wraps it
     * in the listening_to string. For example, title "Song" with artist "Band" and no album or
     * year gives "Song (Band)" followed by a space and the item's URL. Without a title only the
     * URL is used; with neither the text is empty, so the caller names the app instead.
     */
    private String buildShareText(AudioItem item) {
        String text = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            String title = item.title;

            // Only the parts present are joined with commas. For example, album "Gold" and year
            // "1999" with no artist give "Song (Gold, 1999)", and no parts at all leave the title
            // bare.
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else if (hasYear) {
                    title += year;
                }
                title += ")";
            }

            // The URL is appended only for remote items; local tracks share just the title part.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
            }
            text = title;
        }
        else {
            // Without a title the URL is used whether or not the item is remote.
            String url = item != null ? item.url : null;
            if (url != null && url.length() > 0) {
                text = item.url;
            }
        }

        // An empty result stays empty so the caller can substitute the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Returns true if the device has a phone radio (or the telephony service is unavailable).
     */
    private boolean hasCellRadio() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Always true on platforms before 6.0.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Gets the passed in ringtone type as a string.
     *
     * @param type One of <code>RingtoneManager.TYPE_RINGTONE</code>,
     *             <code>RingtoneManager.TYPE_NOTIFICATION</code>
     *             <code>RingtoneManager.TYPE_ALARM</code>
     *
     * @return The string representation of the option corresponding to the passed in type.
     */
    private String getRingtoneTypeName(int type) {
        // Any type other than the three listed throws IllegalArgumentException.
        // startRingtoneService passes only those three.
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void startRefreshAnimation() {
        // The animation can only run on an existing menu item. When there is none yet,
        // startProgressWhenReady stays true so onCreateOptionsMenu starts it later.
        boolean startLater = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Clears the deferred flag as well, so a later menu build does not restart the spinner.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so it can be applied
     * and saved later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Like setCurrentTime and setTrackTitle, this looks up its view lazily and caches it.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, then tells the service to play that index. It needs an adapter:
     * with none, or no item at that index, nothing is sent, but the cursor has already moved.
     */
    private void playTrack(int trackIndex) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            // Autoplay is turned off because the explicit play intent starts the track.
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass());
            playIntent.putExtra("ma.omaisa.aghaniwidad.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);

            // Dropping the cached title view makes the next title update look it up again.
            this.titleView = null;

            // If the service is not bound yet, it is bound with the same play intent and the
            // controls refresh on connect; otherwise they refresh now.
            if (! this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshControls();
            }
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Expands the current playlist.
     */
    private void expandPlaylist() {
        // Starts a rebuild from the resource arrays. An empty playlist from the builder is placed
        // in the manager's shared holder, the manager expands the track lists into it, and it
        // saves the result under the playlist file name. The PLAYLIST_EXPANDED broadcast finishes
        // the job.
        Intent expandIntent = new Intent("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio549584_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio549584/playlist_992086_532887_549584";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio549584_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549584_track_files);
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549584_track_titles);
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549584_track_descriptions);
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549584_track_types);
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME",
                "Audio549584_playlist.json");
        // Saving after expanding lets a later load find the file instead of expanding again.
        expandIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and hands later playlists to the existing one. It then
     * restores the saved scroll row and resolves any pending autoplay once the service is bound.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist,
                        R.layout.audio_list_row_audio549584));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }

            // Reads the row stored by savePlaybackState; it defaults to 0 when nothing was saved.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.currentPlaylist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());
                    final boolean preparing = this.audioService.isPreparing();
                    final boolean paused = this.audioService.isPaused();
                    // Autoplay proceeds only while the service is preparing, or is paused on a
                    // different playlist, so playback already under way on this list is not
                    // restarted. For example, if the service is playing this list, nothing starts,
                    // but autoPlayTrack is still cleared below.
                    if ((preparing || (paused && ! samePlaylist))) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                }
                else if (this.autoPlayPending) {
                    boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());
                    final boolean preparing = this.audioService.isPreparing();
                    final boolean paused = this.audioService.isPaused();
                    if (preparing || (paused && ! samePlaylist)) {
                        this.playTrack(0);
                    }
                }
                else {
                    // With nothing pending, the method returns before the flag reset.
                    return;
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Puts the activity's playlist in the manager's shared holder before starting the save,
     * because the save reads it from there.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.action.SAVE", null, this,
                Audio549584_PlaylistManager.class);
        saveIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME",
                "Audio549584_playlist.json");
        Audio549584_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(saveIntent);
    }

    /**
     * The manager reuses a saved file no older than the given age in milliseconds. For example,
     * 86400000 is 24 hours.
     */
    private void loadPlaylist(long cacheExpirationMS) {
        Intent loadIntent = new Intent("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.action.LOAD", null,
            this, Audio549584_PlaylistManager.class);
        loadIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME",
            "Audio549584_playlist.json");
        loadIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpirationMS);
        this.startService(loadIntent);
    }

    /**
     * Acts only when the time view exists. It leaves the view visible because a blink may have
     * left it hidden.
     */
    void stopBlinking() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    final static int TRACK_INFO_DGLG = 2;

    /**
     * Reconciles the cache service's records with files on storage and with live playback, for
     * every track in the activity's playlist. doInBackground returns whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio549584 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;

            if (this.activity.currentPlaylist != null && this.activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                // Storage and auto-download states are read once per run, so every track in that
                // run is judged against the same values.
                boolean autoDownloadAllowed = NetworkState.isAutoDownloadAllowed();

                if (this.activity.audioService != null) {
                    final boolean isCurrent = this.activity.currentPlaylist.matches(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is the empty item,
                    // so no row counts as current.
                    AudioItem currentItem = isCurrent
                        ? this.activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int size = this.activity.currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each track, and a cancelled run stops the
                        // loop at once.
                        if (! this.isCancelled()) {
                            AudioItem item = this.activity.currentPlaylist.getItem(i);
                            if (item != null) {
                                String url = item.url;

                                final boolean isCurrentItem = item.isSameAs(currentItem);

                                // Only tracks with a download record are reconciled against
                                // storage.
                                boolean isDownloaded = this.activity.cacheService.isDownloaded(url);
                                if (isDownloaded) {
                                    CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                    // A pinned item keeps its flag only when storage is available
                                    // and the cached file exists. Without storage, fileExists is
                                    // always false, so the flag is cleared.
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = storageAvailable
                                            && this.activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (! fileExists) {
                                            this.activity.cacheService.setItemFlag(url, false);
                                            refresh = true;
                                        }
                                    }
                                    else {
                                        // A finished but unpinned download gets pinned when its
                                        // file is found in storage. Otherwise its state goes back to
                                        // NONE.
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean fileExists = storageAvailable
                                                && this.activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                            if (fileExists) {
                                                this.activity.cacheService.setItemFlag(url, true);
                                            } else {
                                                this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            }
                                            refresh = true;
                                        }
                                    }

                                    CacheItem.CacheState state = cacheItem.state;

                                    // Items queued for download are started here only when
                                    // auto-download is allowed, and only if they are playable and
                                    // not live.
                                    if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.type.isLiveStream()) {
                                            this.activity.cacheService.downloadAudio(item.url);
                                        }
                                    }
                                    else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                    {
                                        // Playing/streaming state is stale unless this item is the service's current one.
                                        if (! isCurrent || ! isCurrentItem) {
                                            refresh = true;
                                            this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        }
                                    }
                                }

                                // Only the service's current item gets a live status below.
                                if (! isCurrentItem) {
                                    continue;
                                }
                                    // The current item's status follows the service. For example,
                                    // playing a stream sets STREAMING, playing a file sets
                                    // PLAYING, and pausing sets PAUSED.
                                    if (isCurrent) {
                                        if (this.activity.audioService.isPlaying()) {
                                            CacheItem.CacheState state = this.activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING;
                                            this.activity.cacheService.setItemStatus(url, state);
                                            refresh = true;
                                        } else if (this.activity.audioService.isPaused()) {
                                            this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                            refresh = true;
                                        }
                                    }
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
                else {
                    // Without a bound player, only the file checks run; no statuses are changed
                    // for playback.
                    int size = this.activity.currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        if (! this.isCancelled()) {
                            AudioItem item = this.activity.currentPlaylist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                boolean isDownloaded = this.activity.cacheService.isDownloaded(url);
                                if (isDownloaded) {
                                    CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = storageAvailable
                                            && this.activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (! fileExists) {
                                            this.activity.cacheService.setItemFlag(url, false);
                                            refresh = true;
                                        }
                                    }
                                    else {
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean fileExists = storageAvailable
                                                && this.activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                            if (fileExists) {
                                                this.activity.cacheService.setItemFlag(url, true);
                                            } else {
                                                this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            }
                                            refresh = true;
                                        }
                                    }
                                }
                            } // end if (item != null)
                        }
                        else {
                            break;
                        }
                    }
                }
            } // end if (this.currentPlaylist != null && this.cacheService != null)

            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not touch the UI. The result is unboxed from the Boolean
            // returned by doInBackground.
            if (! this.isCancelled()) {
                Boolean refresh = (Boolean) result;
                if (refresh && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the control bar from AudioService broadcasts. Everything is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction();
            if (! Audio549584.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("ma.omaisa.aghaniwidad.broadcast.STATE_CHANGED".equals(name)) {
                String state = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.STATE");
                intent.getIntExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // rewinds the bar to 0.
                    case Preparing:
                        if (Audio549584.this.audioService != null) {
                            Audio549584.this.setTrackTitle(Audio549584.this.audioService.getNowPlayingText());
                        }
                        Audio549584.this.updateControlButtons(true);
                        Audio549584.this.stopBlinking();
                        if (Audio549584.this.seekBar != null) {
                            Audio549584.this.seekBar.setProgress(0);
                        }
                        Audio549584.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The bar may have been dropped in onStop, so it is looked up again before
                        // resetting.
                        if (Audio549584.this.seekBar == null) {
                            Audio549584.this.seekBar = (SeekBar) Audio549584.this.findViewById(R.id.seekbar);
                        }
                        if (Audio549584.this.seekBar != null) {
                            Audio549584.this.seekBar.setProgress(0);
                        }
                        Audio549584.this.setCurrentTime("0:00");
                        Audio549584.this.updateControlButtons(false);
                        Audio549584.this.stopBlinking();
                        // A title other than the no_track text is cleared to empty on stop.
                        if (Audio549584.this.statusText != null
                            && ! Audio549584.this.statusText.equals(Audio549584.this.getString(R.string.no_track))) {
                            Audio549584.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshControls rereads duration and position and restarts the progress
                        // loop for playback.
                        Audio549584.this.refreshControls();
                        Audio549584.this.updateControlButtons(true);
                        Audio549584.this.stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        Audio549584.this.updateControlButtons(false);
                        if (Audio549584.this.blinker != null) {
                            Audio549584.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row reflects the new playback
                // state.
                RecyclerView.Adapter adapter = Audio549584.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("ma.omaisa.aghaniwidad.broadcast.POSITION_CHANGED".equals(name)) {
                if (Audio549584.this.seekBar != null) {
                    // Jumps the bar and time text to the position the service reports, or 0 when
                    // the extra is missing.
                    int position = intent.getIntExtra("ma.omaisa.aghaniwidad.extra.SEEK_POSITION", 0);
                    Audio549584.this.seekBar.setProgress(position);
                    Audio549584.this.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("ma.omaisa.aghaniwidad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(name)) {
                String text = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real title arriving while the
                // service is stopped is blanked, unless the current title already is the
                // placeholder.
                if (text == null || text.length() == 0) {
                    text = Audio549584.this.getString(R.string.no_track);
                } else if (Audio549584.this.audioService != null
                    && Audio549584.this.audioService.getState() == AudioService.PlaybackState.Stopped
                    && Audio549584.this.statusText != null
                    && ! Audio549584.this.statusText.equals(Audio549584.this.getString(R.string.no_track)))
                {
                    text = "";
                }
                Audio549584.this.setTrackTitle(text);
            }
            else if ("ma.omaisa.aghaniwidad.broadcast.TRACK_CHANGED".equals(name)) {
            }
            else if ("ma.omaisa.aghaniwidad.broadcast.ERROR".equals(name)) {
                // A reported error replaces the title text; a missing message leaves the title as
                // is.
                String errorMessage = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio549584.this.setTrackTitle(errorMessage);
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
     * Reacts to playlist-manager results. Loaded and expanded lists replace currentPlaylist and
     * are synced with the service, a missing file triggers expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction();

            if ("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(name)) {
                // Computed before currentPlaylist is replaced. It is true when the service is
                // bound and either has no list or has one matching the old playlist.
                boolean samePlaylist = Audio549584.this.audioService != null
                    && (Audio549584.this.audioService.getPlaylist() == null
                    || Audio549584.this.audioService.getPlaylist().matches(Audio549584.this.currentPlaylist));
                // The saved modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Audio549584.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio549584.this.getSavedShuffleMode();
                Playlist playlist = Audio549584_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio549584.this.currentPlaylist = playlist;
                    Audio549584.this.currentPlaylist.repeatMode = repeatMode;
                    Audio549584.this.currentPlaylist.shuffleMode = shuffleMode;
                    playlist = Audio549584.this.currentPlaylist;

                    // The labelled block ends early when there is no service, or when the service
                    // holds a list that does not match; then the service keeps its own playlist.
                    syncPlaylist:
                    {
                        if (Audio549584.this.audioService == null || playlist == null) {
                            break syncPlaylist;
                        }

                        Playlist servicePlaylist = Audio549584.this.audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.clear();
                            // When the service's list matches the new one without being isEqual to
                            // it, the service's current track is found in the new list so the
                            // highlighted row follows playback.
                            if (! servicePlaylist.isEqual(Audio549584.this.currentPlaylist)) {
                                if (! servicePlaylist.matches(playlist)) {
                                    break syncPlaylist;
                                }
                                // The service's own index is trusted only if its item is the
                                // service's current item. Otherwise the item is searched by
                                // identity, then by URI. For example, a stale index 3 whose item
                                // was found at 5 gives 5, and no match gives -1, which
                                // isValidIndex rejects, leaving the cursor unchanged.
                                int serviceIndex = servicePlaylist.getCurrentIndex();
                                if (serviceIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                                        Audio549584.this.audioService.getCurrentItem()))
                                {
                                    AudioItem currentItem = Audio549584.this.audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        serviceIndex = playlist.indexOf(currentItem);
                                        if (serviceIndex == -1) {
                                            serviceIndex = playlist.indexOfUri(currentItem.url);
                                        }
                                    }
                                    else {
                                        serviceIndex = -1;
                                    }
                                }
                                if (playlist.isValidIndex(serviceIndex)) {
                                    playlist.setCurrentIndex(serviceIndex);
                                }
                            }
                            // The new list takes over the service's player state so rows draw the
                            // right status.
                            playlist.playerState = Audio549584.this.audioService.getState();
                        }

                        // Reached also when the service had no list, which then receives this one.
                        Audio549584.this.audioService.setPlaylist(playlist);
                        Audio549584.this.audioService.startPosition = 0;
                    }

                    Audio549584.this.refreshAdapter();
                    Audio549584.this.updateShuffleIcon(Audio549584.this.getSavedShuffleMode());
                    Audio549584.this.updateRepeatIcon(Audio549584.this.getSavedRepeatMode());

                    // Saves the updated playback state, shuffle mode and repeat mode.
                    Audio549584.this.savePlaylist();

                    // When the service was on this playlist before the swap, it is pointed at the
                    // new object again after the save.
                    if (samePlaylist) {
                        Audio549584.this.audioService.setPlaylist(Audio549584.this.currentPlaylist);
                        Audio549584.this.audioService.startPosition = 0;
                    }

                    // Brings the controls up to date and resumes blinking for a paused session on
                    // this list.
                    Audio549584.this.refreshControls();
                    if (Audio549584.this.audioService != null
                        && Audio549584.this.isPlayingThisPlaylist()
                        && Audio549584.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (Audio549584.this.blinker != null) {
                            Audio549584.this.blinker.start();
                        }
                    }
                }
            }
            else if ("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(name)) {
                // no playlist - load data from the internal resource file
                Audio549584.this.expandPlaylist();
            }
            else if ("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(name)) {
                // Same flow as PLAYLIST_LOADED, except that nothing is saved (the expansion
                // already saved) and the controls are not refreshed here.
                boolean samePlaylist = Audio549584.this.audioService != null
                    && (Audio549584.this.audioService.getPlaylist() == null
                    || Audio549584.this.audioService.getPlaylist().matches(Audio549584.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio549584.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio549584.this.getSavedShuffleMode();
                Playlist playlist = Audio549584_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio549584.this.currentPlaylist = playlist;
                    Audio549584.this.currentPlaylist.repeatMode = repeatMode;
                    Audio549584.this.currentPlaylist.shuffleMode = shuffleMode;
                    playlist = Audio549584.this.currentPlaylist;

                    syncPlaylist:
                    {
                        if (Audio549584.this.audioService == null || playlist == null) {
                            break syncPlaylist;
                        }

                        Playlist servicePlaylist = Audio549584.this.audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.clear();
                            if (!servicePlaylist.isEqual(Audio549584.this.currentPlaylist)) {
                                if (!servicePlaylist.matches(playlist)) {
                                    break syncPlaylist;
                                }
                                int serviceIndex = servicePlaylist.getCurrentIndex();
                                if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                                    Audio549584.this.audioService.getCurrentItem()))
                                {
                                    AudioItem currentItem = Audio549584.this.audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        serviceIndex = playlist.indexOf(currentItem);
                                        if (serviceIndex == -1) {
                                            serviceIndex = playlist.indexOfUri(currentItem.url);
                                        }
                                    }
                                    else {
                                        serviceIndex = -1;
                                    }
                                }
                                if (playlist.isValidIndex(serviceIndex)) {
                                    playlist.setCurrentIndex(serviceIndex);
                                }
                            }
                            playlist.playerState = Audio549584.this.audioService.getState();
                        }

                        Audio549584.this.audioService.setPlaylist(playlist);
                        Audio549584.this.audioService.startPosition = 0;
                    }

                    Audio549584.this.refreshAdapter();
                    // always get the icon modes from the app preferences (persisted) or service
                    Audio549584.this.updateShuffleIcon(Audio549584.this.getSavedShuffleMode());
                    Audio549584.this.updateRepeatIcon(Audio549584.this.getSavedRepeatMode());

                    if (samePlaylist) {
                        Audio549584.this.audioService.setPlaylist(Audio549584.this.currentPlaylist);
                        Audio549584.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio549584.this.stopRefreshAnimation();
            }
            else if ("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(name)) {
            }
            else if ("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast.ERROR".equals(name)) {
                // The status name is mapped back to a PlaylistStatus value.
                String status = intent.getStringExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error has UI to undo, the refresh spinner; saving
                            // and loading errors are ignored.
                            Audio549584.this.stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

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

    /**
     * Rebuilds the control bar from the service. While this playlist is playing it sets bar range,
     * position, times and title, starts the progress loop and wires seeking. Otherwise every
     * control is reset to a stopped look with the no_track title.
     */
    private void refreshControls() {
        // Looked up on every call, because onStop drops the reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; before that the
                // bar just sits at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The service's title is used only when no title is set or the placeholder is
                    // showing, so an error message or other text is not overwritten.
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String strPosition;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        strPosition = TimeFormat.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        strPosition = "0:00";
                    }
                    this.setCurrentTime(strPosition);

                    String totalTime;
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    // Starts the one-second progress loop, which stops itself when playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A fresh listener is attached on every refresh. fromUser filters out the progress
                // changes made by the code itself, so only a drag seeks.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio549584.this.audioService != null) {
                            if (Audio549584.this.isPlayingThisPlaylist()) {
                                // The seek reaches the player only if the service still plays this
                                // list; the time text follows the drag either way.
                                Audio549584.this.audioService.seekTo(progress);
                            }
                            Audio549584.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updateControlButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updateControlButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                // Rows are redrawn so no row keeps a playing look.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the controls and list, restores saved state, then gets the playlist. An expandable
     * list is loaded through the manager, a plain one is built from resources, and if the manager
     * is already busy only the flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio549584_activity_title);

        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own XML.
            controlsStub.setInflatedId(ViewStub.NO_ID);

            View controls = controlsStub.inflate();
            // If inflation gives no view, the stub is hidden.
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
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

        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        // True if track info was showing or being fetched before the activity was recreated.
        boolean trackInfoPending = false;

        // Pick up any saved state, especially if the activity has been recreated.
        if (savedInstanceState != null) {
            // A pending lookup counts as track info in progress even if the dialog itself was not
            // showing yet.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }


            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Index of a track to start once the service is bound; -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is idle, this activity starts the load itself; otherwise a load or
        // expansion is already under way.
        if (! Audio549584_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio549584_track_types,
                    R.array.Audio549584_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // The usual maximum age of 86400000 ms gives way to 0 while track info was showing
                // or being fetched.
                loadPlaylist(! this.showingTrackInfo && ! trackInfoPending
                        ? 86400000L
                        : 0L);
            }
            else {
                // A plain playlist is built straight from the resource arrays, with no file or
                // manager involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio549584/playlist_992086_532887_549584";
                builder = builder.fromResources(this,
                            R.array.Audio549584_track_files,
                            R.array.Audio549584_track_titles,
                            R.array.Audio549584_track_descriptions,
                            R.array.Audio549584_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getSavedShuffleMode();
                builder.repeatMode = this.getSavedRepeatMode();
                builder.ownerClass = this.getClass().getName();
                this.currentPlaylist = builder.build();
                this.refreshAdapter();
            }
        }
        else {
            // This might happen if rotating
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549584_track_types,
                        R.array.Audio549584_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Restarts the spinner for an expansion still running, for example one begun before a
            // rotation.
            if (Audio549584_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the tints from the toolbar theme; onToolbarSwatchReady later reapplies them
        // with the swatch accent.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running lookup and drops references so a late result finds nothing to act on.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for filling,
     * and both of its exits clear showingTrackInfo. Cancelling the progress dialog cancels the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DGLG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio549584.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio549584.this.showingTrackInfo = false;
                        }
                    })
                    .create();

            case GETTING_TRACK_INFO_DGLG:
                ProgressDialog result = new ProgressDialog(this);

                result.setMessage(this.getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog in the usual
                        // way.
                        if (Audio549584.this.pendingTask != null) {
                            Audio549584.this.pendingTask.cancel(true);
                            Audio549584.this.pendingTask = null;
                            Audio549584.this.pendingItem = null;
                            Audio549584.this.removeDialog(GETTING_TRACK_INFO_DGLG);
                        }
                    }
                });

                return result;

        }

        return super.onCreateDialog(id);
    }

    /**
     * Prepares the managed dialogs each time they are shown. The info dialog gets its sections
     * filled, and the progress dialog starts the metadata lookup that will end in the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DGLG:
                // Sections are filled only while an info display is in progress and the view
                // exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View divider = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text show only when its value is
                    // non-empty; otherwise all three are hidden.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    divider = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    divider = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    divider = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the description's height is not known
                            // until layout, and a saved offset could not be reached before then.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio549584.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DGLG:
                // Captured as final so the listeners below refer to this item even if pendingItem
                // changes.
                final AudioItem clickedItem = this.pendingItem;

                if (clickedItem != null) {
                    if (clickedItem.type.isLiveStream()) {
                        // A live URL whose last lookup returned no info, kept in
                        // lastBadTrackInfoUrl, is not fetched again; empty info is shown at once.
                        if (this.isNewTrackInfoUrl(clickedItem.url)) {
                            this.pendingItem = clickedItem;
                            MetadataFetchTask.TrackListener listener = new MetadataFetchTask.TrackListener() {
                                @Override
                                public void onResult(StreamStatus info) {
                                    // A failed lookup is remembered, so the next request for the
                                    // same URL skips the network. The title-only info is still
                                    // shown.
                                    if (info == null || info == StreamStatus.empty()) {
                                        Audio549584.this.lastBadTrackInfoUrl = clickedItem.url;
                                    }
                                    Audio549584.this.showTrackInfoAsync(clickedItem, info);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            this.pendingTask = task;
                            task.execute(clickedItem.url);
                        }
                        else {
                            this.showTrackInfoAsync(clickedItem, StreamStatus.empty());
                        }
                    }
                    else {
                        this.pendingItem = clickedItem;

                        // For files, metadata from the file supplies title, album, artist and
                        // year, with the item's own title as the fallback.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                // Empty metadata takes the same title-only path as a failed stream
                                // lookup.
                                if (metadata == null || metadata == TrackInfo.empty()) {
                                    Audio549584.this.showTrackInfoAsync(clickedItem, StreamStatus.empty());
                                    return;
                                }
                                Audio549584.this.pendingTask = null;
                                Audio549584.this.pendingItem = null;
                                if (Audio549584.this.handler != null) {
                                    Audio549584.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DGLG);
                                            trackInfoTitle = metadata.title != null && metadata.title.length() > 0
                                                    ? metadata.title
                                                    : clickedItem.title;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = clickedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DGLG);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened by file descriptor. For example, folder
                        // "music" and URL "a.mp3" give "music/a.mp3", and an empty or missing
                        // folder uses the URL alone.
                        if (clickedItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            this.pendingTask = task;
                            try {
                                String fileUrl = clickedItem.url;
                                String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileUrl
                                        : fileUrl;
                                task.execute(this.getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio549584.this.showTrackInfoAsync(clickedItem, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other file tracks are read from their URL.
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            this.pendingTask = task;
                            task.execute(clickedItem.url);
                        }
                    }
                }
                else if (this.handler != null) {
                    // Without an item, for example after an interrupted restore, the progress
                    // dialog is closed again.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DGLG);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Keeps the share item as an always-shown action, or removes it, and keeps the refresh item
     * only for expandable playlists. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The AndromoActivity overload takes the inflater and an extra flag.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Handles mode, refresh, share and stop items. Shuffle items, repeat items with no playlist,
     * and unknown ids leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
            handled = false;
        }
        else if (id == R.id.repeat_mode_off) {
            if (this.currentPlaylist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (this.currentPlaylist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (this.currentPlaylist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == R.id.refresh) {
            // The scroll row is saved first so the rebuilt list returns to it.
            this.savePlaybackState();
            this.expandPlaylist();

            Audio549584.getEventName();
            this.getActivityTitleForAnalytics();
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.share) {
            // With a prepared player, the text names the now-playing title, unless it is the
            // placeholder, and adds the URL for remote tracks. Otherwise the playlist's current
            // track is described by buildShareText.
            String text = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && ! title.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
            } else if (this.currentPlaylist != null
                    && this.currentPlaylist.getCurrentIndex() != -1)
            {
                // A current index of -1 means no track is selected, so nothing is built and the
                // app-name fallback follows.
                text = buildShareText(this.currentPlaylist.getCurrentItem());
            }

            // Empty text falls back to naming the app.
            if (text.length() == 0) {
                String title = AppInfo.getAppName(this, this.accentColor);
                text = this.getString(R.string.listening_to, title);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(sendIntent);
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass());
                this.startService(stopIntent);
            }
        }
        else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persisting here keeps scroll and playback state across leaving the screen.
        // retainingConfig is reset for the next configuration change.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks the submenu entry matching each saved mode each time the menu opens. For example,
     * saved ONE_TRACK checks repeat_mode_single, and any mode other than the two named falls to
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem itemToCheck = subMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sound type and track waiting on a permission step, -1 when none. Both request methods set
     * them. onActivityResult and onRequestPermissionsResult read them, and each clears them when
     * finished.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrack = -1;

    /**
     * The request code is the menu group id used in requestPermissions. For example, alarm group 3
     * with a grant sets the alarm sound for pendingTrack. A denial or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case SET_RINGTONE_GRPID:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case SET_NOTIFICATION_GRPID:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case SET_ALARM_GRPID:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // Cleared on every result, including denials and codes handled by super.
        this.pendingRingtoneType = -1;
        this.pendingTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If access was granted, the
        // chain moves on to the storage-permission step; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrack != -1) {
                    this.requestStoragePermissionThenSet(this.pendingRingtoneType, this.pendingTrack);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingConfig;

    /**
     * When coming back to an expandable playlist, ads are refreshed and the playlist is brought up
     * to date from the manager's last status. A status of EXPANDED triggers another expansion, and
     * SAVED triggers a load with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio549584_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the dialog and lookup state under the same keys onCreate reads. The scroll offset is
     * read from the live view only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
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
     * Read from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio549584_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes this screen can return to as its parent.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared resolver using the "material" style name.
        return Audio549584.parentResolver.isReachable(this, "material");
    }

    /**
     * A primary-dark colour of -1 leaves the control-bar background untouched; the accent is
     * always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int accentColor) {
        if (primaryDarkColor != -1) {
            this.swatchColor = primaryDarkColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    /**
     * Picks the active tint, derives the inactive one, and applies them to the control bar. Play,
     * pause, skip, title and times use the active tint, while shuffle and repeat start in the
     * inactive one until their own icon updates run.
     */
    private void applyThemeColors(int accentColor) {
        // -1 means: take the tint from the toolbar theme
        if (accentColor == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeUtils.getThemeWrapper(this, themeResId);
                this.primaryTint = ThemeUtils.getContrastColor(themeContext);
            }
        }
        else {
            this.primaryTint = accentColor;
        }

        // Without a toolbar theme, the inactive tint stays equal to the active one.
        this.secondaryTint = this.primaryTint;

        final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemeWrapper(this, themeResId);
            this.secondaryTint = ThemeUtils.getInactiveColor(themeContext, this.primaryTint);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryTint);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryTint);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryTint);
        }
    }

    /**
     * Group ids for the context menu. The first three also serve as permission request codes and
     * are matched again in onRequestPermissionsResult, so they must stay distinct from each other.
     */
    private static final int SET_RINGTONE_GRPID = 1;
    private static final int SET_NOTIFICATION_GRPID = 2;
    private static final int SET_ALARM_GRPID = 3;
    private static final int SHARE_GRPID = 4;
    private static final int GET_TRACK_INFO_GRPID = 6;

    /**
     * Cache and playback groups, decoded by onContextItemSelected.
     */
    private static final int PLAY_FROM_CACHE_GRPID = 11;
    private static final int DOWNLOAD_TO_CACHE_GRPID = 12;
    private static final int CANCEL_DOWNLOAD_GRPID = 13;
    private static final int START_PLAYING_GRPID = 14;
    private static final int PLAY_TRACK_GRPID = 15;
    private static final int PAUSE_PLAYING_GRPID = 16;
    private static final int STOP_PLAYING_GRPID = 17;
    private static final int SEEK_TO_ZERO_GRPID = 18;
    private static final int DELETE_FROM_CACHE_GRPID = 19;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to AudioService with a START intent unless a bind is already done or in progress. It
     * then registers the audio, sound-setting and playlist receivers once each on the local
     * broadcast manager, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (! this.serviceBound && ! this.serviceBinding) {
            this.serviceBinding = true;
            Intent startAudioService = new Intent("ma.omaisa.aghaniwidad.audio.action.START", null, this,
                AudioService.class);
            startAudioService.putExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
            bindService(startAudioService, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.broadcast.STATE_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.POSITION_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.TRACK_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.omaisa.aghaniwidad.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549584.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels cache work,
     * and unbinds. It then unregisters the receivers, drops cached views and stops both
     * animations, leaving onStart to rebuild everything.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && ! Audio549584_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding only when bound or binding avoids an exception. Both flags are reset so onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropped so that the next start looks these views up again.
        this.titleView = null;

        this.seekBar = null;

        // A paused session blinks again when the service connects after the next start.
        this.stopBlinking();

        this.stopRefreshAnimation();
    }

}
