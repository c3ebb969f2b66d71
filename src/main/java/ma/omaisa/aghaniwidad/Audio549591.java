/*
 * Drives an audio playlist screen: it shows a playlist in a RecyclerView and controls a bound
 * AudioService by starting it with play, pause, stop, previous and next actions. The playlist is
 * either built straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio549591_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters, so the two stay
 * paired. Shuffle and repeat modes live in shared preferences and are copied into both playlists.
 * Context menu actions set ringtones after permission checks, share, manage cached downloads or
 * show track info.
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

public class Audio549591 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemActionListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" key.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    /**
     * Background colour given to the music controls bar once onToolbarSwatchReady reports a
     * primary colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * across recreation and compared with the no_track string to decide when the title must be
     * rewritten or blanked.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding completes asynchronously after
     * onStart, so nearly every playback path checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;
    private boolean cacheBound;
    /**
     * Filled only through cacheConnection. Downloading, queueing and deleting fall back to
     * starting AudioCacheService with an intent when it is null, but cancelling a download and
     * resetting saved progress need it bound.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is reset to 0 for each newly shown track, saved
     * only while the dialog is showing, and applied after layout in onPrepareDialog.
     */
    int trackScrollY;
    /**
     * Text rows of the track info dialog (dialog 2). fillTrackInfo or the tag helpers fill them,
     * onPrepareDialog reads them, and they survive recreation through onSaveInstanceState and
     * onCreate. A null or empty row hides its heading, line and text.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog (dialog 3) shows. onPrepareDialog
     * reads it to start the fetch, and it is saved so that a recreated activity starts the fetch
     * again.
     */
    AudioItem pendingInfoItem;
    /**
     * Fetch task for pendingInfoItem. Cancelling the progress dialog or destroying the activity
     * cancels it; showTrackInfo and refreshTrackInfo drop it once results arrive.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Written by the stream metadata error callback and read on the UI thread, hence volatile.
     * Only the most recent failing stream url is held, so a second failing url replaces the first.
     */
    volatile String lastBadTrackInfoUrl;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides whether onCreate loads through the manager, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are ready. onCreate
     * sets it to false, and whichever of onServiceConnected or refreshPlaylistView acts on it
     * clears it.
     */
    private boolean autoPlayFirst;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item, held so that the spinner can be put on and taken off it. It is null
     * when the menu has not been created yet or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open. onCreate reads the saved value to request a
     * playlist reload with age 0 instead of the usual limit.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. After onServiceConnected adopts the service's matching list it can be
     * the very object the service holds, so index and mode changes made here can reach the service
     * as well.
     */
    private Playlist playlist;
    private AudioCacheController cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * -1 means no colour yet; onCreate replaces it with the app accent colour, which is later
     * passed to AppInfo.getAppName for share fallbacks.
     */
    int themeColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * answer; -1 in both means nothing is pending. They carry the user's choice across the system
     * settings screen and the runtime permission prompt.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so that quick successive messages replace the text instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Placeholders until applyColorScheme derives the real colours from the toolbar theme or the
     * toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService has been called but no connection has arrived yet; it
     * stops onStart from binding twice, and onStop resets both flags. The enabled flags decide
     * which context menu entries appear and which selections act.
     */
    private boolean serviceBound = false, serviceBinding = false,
            ringtoneEnabled = true, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = true, showShareAction = true;
    /**
     * Phase of the blinking time label; the blinker flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there. Fetch callbacks
     * post through it to show or remove dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * once, by whichever of onServiceConnected or refreshPlaylistView finds both playlist and
     * service, and then cleared.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService. On connection it refreshes the player UI, reconciles the
     * service's playlist with this screen's, resumes blinking for a paused session and runs any
     * pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The checks below guard against get() giving back null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Resumes the flashing time label for a paused session of this playlist, since onStop
            // turned it off.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // If the playlist held by the service differs from ours, merge them.
            if (playlist != null && audioService != null)
            {
                Playlist newList = audioService.getPlaylist();

                // A service with no playlist, or an empty one, receives ours below. A non-empty
                // service list that does not match is left in place.
                if (newList != null && newList.size() != 0)
                {
                    // Matching lists: the service's instance is adopted so that the current track
                    // and state shown here are the service's own. Auto-play is turned off and the
                    // adapter is pointed at the same object.
                    if (playlist.matches(newList))
                    {
                        playlist = newList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack wins over autoPlayFirst, and both are cleared so that
                // refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons read the stored preferences, so they are right even before a playlist
            // exists.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Fills cacheService for the cache actions and CacheSyncTask. The shared cache file is
     * selected before this screen's own cache file is preloaded. A disconnect drops cacheTask
     * together with the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.preloadCache("Audio549591_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, so the time of a
     * paused track flashes. stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the time label. It
     * reposts itself only while isPlaying() is true, so the chain ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();

                // A position of -1 shows "0:00" in the label.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    String text = TimeFormat.format(currentPosition);
                    setCurrentTimeText(text);
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share or status line. Example: title "Song", album "Album", artist "Artist", year
     * "1999" gives "Song (Album, Artist, 1999)". A remote item also gets " " plus its uri. With no
     * title the uri alone is used, and with neither the text is empty, so the caller names the app.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String detailText = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                String appendText = title;

                // Only the parts that are present go inside the parentheses, joined by ", ". With
                // only artist "Artist" and year "1999" the result is "Song (Artist, 1999)", and
                // with none of them it is just "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    appendText += " (";

                    if (hasAlbum)
                    {
                        appendText += item.album;

                        if (hasArtist)
                        {
                            appendText += ", " + item.artist;
                        }

                        if (hasYear)
                        {
                            appendText += ", " + item.year;
                        }
                    }
                    else if (hasArtist)
                    {
                        appendText += item.artist;

                        if (hasYear)
                        {
                            appendText += ", " + item.year;
                        }
                    }
                    else if (hasYear)
                    {
                        appendText += item.year;
                    }

                    appendText += ")";
                }

                // A remote item gets its url after the details, for example "Song (Album)"
                // followed by a space and the uri.
                if (item.isRemote())
                {
                    if (appendText.length() > 0)
                    {
                        appendText += " ";
                    }
                    appendText += item.url;
                }

                detailText = appendText;
            }
            else if (item.url != null && item.url.length() > 0)
            {
                detailText = item.url;
            }
        }

        // Non-empty text is wrapped in the listening_to format. Empty text stays empty so that
        // each caller can choose its own fallback.
        return detailText.length() > 0 ? getString(R.string.listening_to, detailText) : "";
    }

    /**
     * Stores the request, then either acts at once when WRITE_EXTERNAL_STORAGE is already granted
     * or asks for it. A rationale dialog comes first when the system asks for one, and the answer
     * comes back in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        // Stored before any dialog, because the rationale's OK button reads pendingRequestCode and
        // onRequestPermissionsResult reads pendingTrackIndex.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Does the app have permission to write to external storage?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show a dialog explaining why the permission is needed.
                String message = getString(R.string.file_save_permission_request);

                showPermissionRationale(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio549591.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    // Declining, or any other button, clears the pending pair so
                                    // that no later callback acts on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // Request the permission. The result will be received in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with maxAgeMillis passed as its
     * age limit. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.action.LOAD", null, this,
                Audio549591_PlaylistManager.class);
        intent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME", "Audio549591_playlist.json");
        intent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The one click listener serves both buttons and tells them apart by which. Back or an outside
     * touch goes to cancelListener, so every way of leaving the dialog reaches one of the two
     * listeners.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the dialog rows for a stream. Status data adds the current song under the item title
     * and builds the status text; album, artist and year are cleared so those rows hide, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus info)
    {
        String shoutcastText;

        // StreamStatus.empty() is compared by identity. Only that exact instance, or null, falls
        // through to the plain title.
        if (info != null && info != StreamStatus.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            // An empty song title leaves just "Radio".
            trackTitle = info.getSongTitle().length() > 0 ?
                    item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines, joined by the platform line separator with none at the end: online or
            // offline (status non-zero means online), current and unique listeners, peak, maximum
            // and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else
        {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * May be called from a fetch callback, so the dialog work is posted to the main thread. The
     * pending fields are cleared first, which makes a later cancel of the progress dialog a no-op.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info)
    {
        pendingInfoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog opens, so a later
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(item.url);
                }
            });
        }
    }

    /**
     * The tag helpers call this before showDialog(2), so the dialog opens at the top and no
     * fetch is left pending, as showTrackInfo does for streams.
     */
    void refreshTrackInfo()
    {
        trackScrollY = 0;
        pendingInfoTask = null;
        pendingInfoItem = null;
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the inactive colour, and SHUFFLE keeps the current
     * drawable in the active colour. Any other mode is drawn inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, persists it and shows message
     * if it is non-empty. SHUFFLE also reorders the lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService == null ? null : audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // After the first shuffle, the service list is reshuffled only when its order
                // differs from ours, so a shared or identically ordered list is not shuffled
                // twice.
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit() writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable as inactive, ONE_TRACK the repeat-one drawable as
     * active, and ALL_TRACKS the plain drawable as active. Any other mode returns early, inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, persists it as REPEAT_MODE and
     * shows message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. Playing counts only when the service
     * is playing this screen's playlist, so audio from another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // The last stream whose status lookup failed is not asked again.
    private boolean isNewTrackInfoUrl(String url)
    {
        return url != null && !url.equals(lastBadTrackInfoUrl);
    }

    /**
     * False without a bound cache service or a file name; otherwise the cache service turns the
     * name into a path and the file's existence is checked.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package under
     * request code 50. onActivityResult resumes from there with the storage permission step, using
     * the stored pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show a dialog explaining why the permission is needed.
        String message = getString(R.string.write_settings_permission_request);

        showPermissionRationale(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:ma.omaisa.aghaniwidad"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Empty or null messages are ignored. The single reused Toast has its text replaced, so a
     * newer message overrides an older one still on screen.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track.
    private void updateServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist oldList = audioService.getPlaylist();

            // The current track is carried over only when the service already has a list;
            // otherwise the new list is handed over as it is.
            if (oldList != null)
            {
                Playlist.clear();

                // Change audio service's current position if it has changed in the
                // new playlist.
                if (!oldList.isEqual(playlist))
                {
                    if (!oldList.matches(newList))
                    {
                        return;
                    }

                    int index = oldList.getCurrentIndex();

                    // The old list's index is trusted only when it points at the item the service
                    // is playing. Otherwise the playing item is looked up in the new list by
                    // reference and then by url.
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem oldItem = audioService.getCurrentItem();

                        if (oldItem != null)
                        {
                            // Example: the service plays the item with url U at index 4 of its old
                            // list, and the new list has U at index 2, so the new list's current
                            // index becomes 2.
                            index = newList.indexOf(oldItem);

                            // If we couldn't find a reference with a specific index
                            // position, find one with the same URL.
                            if (index == -1)
                            {
                                index = newList.indexOfUri(oldItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // Make sure whatever index we have is valid for the new list.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // Update the player state from the service.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Derives activeColor from the toolbar theme's contrast colour when color is -1, or uses color
     * itself. inactiveColor is derived from the toolbar theme and activeColor, or equals
     * activeColor when there is no toolbar theme. Controls get the active colour and the mode
     * indicators the inactive one.
     */
    private void applyColorScheme(int color)
    {
        // With -1 and no toolbar theme attribute, activeColor keeps its previous value.
        if (color == -1)
        {
            int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0)
            {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeWrapper(this, resourceId));
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeWrapper(this, resourceId),
                    activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks external storage, the track and the device, then hands the track, the playlist folder
     * and the ringtone type to SetRingtoneService. Each refusal shows its own long toast instead.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range index gives null here, which leads to the could-not-get-item
                // toast.
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (track != null)
                {
                    // Live streams cannot become a ringtone, notification or alarm sound.
                    if (track.type.isLiveStream())
                    {
                        String ringToneTypeLabel = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringToneTypeLabel),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("ma.omaisa.aghaniwidad.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("ma.omaisa.aghaniwidad.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringToneTypeLabel = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringToneTypeLabel), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves this playlist's cursor, then, when the adapter has the item and the service is known,
     * hands the playlist to the service and starts it with the play action and TRACK_INDEX. It
     * binds when not bound yet, or refreshes the UI straight away.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, which shows this same playlist; a missing adapter or
        // item stops the method after the cursor move.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter == null ? null : adapter.getItem(index);

        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("ma.omaisa.aghaniwidad.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updatePlaybackUi rewrite the title from the service,
            // because it updates the title whenever titleView is null.
            titleView = null;
            // The start intent doubles as the bind intent, and serviceBinding keeps onStart from
            // binding again before the connection arrives.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String result = "";

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons follow the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /***********************************************************************************************
     * Creates a playlist builder and expands the playlist asynchronously.
     **********************************************************************************************/
    private void expandPlaylist()
    {
        Intent intent = new Intent("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio549591_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio549591/playlist_992086_532887_549591";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The built playlist is placed in the manager's static slot before the service is started,
        // ahead of the expand request.
        Audio549591_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource array ids for files, titles, descriptions and track types go in the intent, and
        // the expanded list is saved to the same JSON file that loadPlaylist reads.
        intent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549591_track_files);
        intent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549591_track_titles);
        intent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549591_track_descriptions);
        intent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549591_track_types);
        intent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME", "Audio549591_playlist.json");
        intent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner waits as refreshPending when the menu has not been created yet.
        startRefreshAnimation();
    }

    /***********************************************************************************************
     * Refreshes the playlist contents.
     **********************************************************************************************/
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio549591));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row stored by savePlaybackState, or to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play runs only with both playlist and service present; otherwise the flags stay set
        // for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Plays when the service is stopped, or is paused on a different list, since &&
                // binds tighter than ||. Example: paused on this same list, nothing restarts and
                // the pause is kept.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without autoPlayFirst the method ends here, as there is nothing to start.
                if (!autoPlayFirst)
                {
                    return;
                }

                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE, kept apart from
     * getPreferences(MODE_PRIVATE), which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("ma.omaisa.aghaniwidad.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
        {
            // A missing key gives OFF. valueOf throws IllegalArgumentException for a stored name
            // that is not a RepeatMode constant and never returns null.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Reached only when the preferences object is null; it then falls back to the playlist,
        // then the service, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null)
        {
            // Same pattern as getRepeatMode: a missing key gives SEQUENTIAL, and the fallbacks
            // below apply only when the preferences object is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Persists the scroll row, the player state and the current track index. It needs
     * layoutManager and writes nothing before onCreate has created it.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Find the first fully visible item.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, for example an empty list, stores row 0.
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Central test for whether the service is working on this screen's playlist; UI updates,
     * seeking, prev/next and every service broadcast depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with the refresh_progress layout. Without a menu item yet it
     * only sets refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Zeroes the seek bar and the time label, looking up the seek bar if onStop dropped it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Restores the refresh icon and drops any pending spinner request.
     */
    void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshPending = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service plays this playlist it
     * enables and fills the seek bar, the times and the title and starts polling; otherwise it
     * resets everything to the no-track state and redraws the list.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call, because onStop drops the seek bar reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                // The duration and position are read only once the service reports itself
                // prepared; before that the bar sits at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when the view was reset, no title is
                    // known, or the title still reads no_track.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String text;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Restarts the once-a-second progress polling while audio plays.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags act: they seek the service when it plays this playlist and
                // always update the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar seekBar)
                    {}

                    @Override public final void onStopTrackingTouch(SeekBar seekBar)
                    {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Neither bound to this playlist nor playing it: the controls are disabled and the
            // time label stops blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot and starts a SAVE to the JSON file.
     * The PLAYLIST_SAVED broadcast that follows is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.action.SAVE", null, this,
                Audio549591_PlaylistManager.class);
        saveIntent.putExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.FILENAME", "Audio549591_playlist.json");

        Audio549591_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
     * leaves the label visible, whichever blink phase it was in.
     */
    void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored preferences rather than either playlist.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /***********************************************************************************************
     * Called when the user clicks a playlist item.
     **********************************************************************************************/
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to an item, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem track = playlist.getItem(index);

            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio549591_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. When the permission is now
     * held and a request is pending, it continues with the storage step; otherwise it clears the
     * pending pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // Settings permission was granted, so check for storage permission.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop need the service. Prev and next either
     * command the service or only move the playlist cursor, shuffle toggles between two modes, and
     * repeat cycles through three.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play && audioService != null)
            {
                // Play hands this playlist to the service and starts at its current index (0
                // without a playlist), replacing whatever list the service held.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("ma.omaisa.aghaniwidad.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            else if (id == R.id.pause && audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (id == R.id.stop && audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles. Any mode other than SEQUENTIAL counts as on and is switched to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        // The item id is the track index that was set in onCreateTrackContextMenu.
        if (index != -1)
        {
            int groupId = item.getGroupId();

            // Group 6 (track info) is handled after the switch; every other group picks its action
            // below.
            if (groupId != 6)
            {
                Intent intent = null;

                switch (groupId)
                {
                    // Ringtone, notification and alarm check write-settings first, then storage,
                    // then call setAsRingtone, with the index carried in the pending pair between
                    // steps.
                    case 1:
                    {
                        if (ringtoneEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(1, index);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    }

                    case 2:
                    {
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(2, index);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    }

                    case 3:
                    {
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(3, index);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    }

                    // Sharing uses the same text builder as the share menu, falling back to the
                    // app name when the item has neither title nor url.
                    case 4:
                    {
                        if (shareEnabled)
                        {
                            if (playlist != null)
                            {
                                AudioItem track = playlist.getItem(index);

                                if (track != null)
                                {
                                    String text = getNowPlayingText(track);
                                    if (text.length() == 0)
                                    {
                                        text = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, themeColor));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null)
                            {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }

                    // Download and play
                    case 11:
                    {
                        // Download-and-play: a PendingIntent that plays the track once the
                        // download completes goes to the cache service, together with a
                        // PendingIntent that reloads this playlist.
                        if (playlist != null)
                        {
                            AudioItem audio = playlist.getItem(index);

                            if (audio != null && audio.isCacheable() && !audio.type.isLiveStream())
                            {
                                // Both PendingIntents take request codes from
                                // IdGenerator.nextId(). With flag 0, Android returns an existing
                                // PendingIntent, extras included, when the request code and intent
                                // match, so differing codes keep each download's own extras.
                                int requestCode = IdGenerator.nextId();
                                Playlist newList = playlist;
                                String audioTitle = audio.title;

                                Intent playIntent = new Intent("ma.omaisa.aghaniwidad.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("ma.omaisa.aghaniwidad.extra.TRACK_INDEX", index);
                                playIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
                                if (newList != null)
                                {
                                    playIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYLIST_ID", newList.id);
                                }

                                playIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio549591_PlaylistManager.getActionPrefix());

                                if (audioTitle != null && !audioTitle.isEmpty())
                                {
                                    playIntent.putExtra("ma.omaisa.aghaniwidad.extra.TITLE", audioTitle);
                                }

                                Intent loadIntent = Audio549591_PlaylistManager.createLoadIntent(this,
                                        "Audio549591_playlist.json");
                                playIntent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);

                                // A null PendingIntent shows the could-not-start toast and still
                                // counts as handled.
                                if (pendingIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY carries the PendingIntent to
                                    // the service.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audio.url, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent =
                                                new Intent("ma.omaisa.aghaniwidad.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("ma.omaisa.aghaniwidad.extra.FROM_URI", audio.url);
                                        downloadIntent.putExtra("ma.omaisa.aghaniwidad.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("ma.omaisa.aghaniwidad.extra.AUTOPLAY_INTENT",
                                                pendingIntent);

                                        startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }

                        break;
                    }

                    // Add to the download queue
                    case 12:
                    {
                        // Queues a cacheable, non-stream item for download without autoplay,
                        // directly or through a DOWNLOAD intent.
                        if (playlist != null)
                        {
                            AudioItem audio = playlist.getItem(index);

                            if (audio != null && audio.isCacheable() && !audio.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadAudio(audio.url);
                                    return true;
                                }

                                Intent downloadIntent = new Intent("ma.omaisa.aghaniwidad.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("ma.omaisa.aghaniwidad.extra.FROM_URI", audio.url);
                                downloadIntent.putExtra("ma.omaisa.aghaniwidad.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                                return true;
                            }
                        }

                        break;
                    }

                    // Remove from the download queue
                    case 13:
                    {
                        // Cancelling needs a bound cache service; without one the selection falls
                        // through and still returns true below.
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audio = playlist.getItem(index);
                            if (audio != null)
                            {
                                cacheService.cancelDownload(audio.url);
                                return true;
                            }
                        }

                        break;
                    }

                    case 14:
                    case 15:
                    {
                        playTrack(index);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    // Pause
                    case 16:
                    {
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current track.
                        if (audioService != null && playlist != null &&
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    }

                    // Stop
                    case 17:
                    {
                        if (audioService != null && playlist != null &&
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    }

                    // Reset the playback position
                    case 18:
                    {
                        // The current track seeks to 0 and loses its saved progress; any other
                        // track only has its saved progress cleared, which needs the cache
                        // service.
                        if (audioService != null && playlist != null)
                        {
                            boolean changed = false;

                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getItemUri(index), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                                changed = true;
                            }

                            if (changed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }

                        break;
                    }

                    // Delete the cached file
                    case 19:
                    {
                        if (playlist != null)
                        {
                            AudioItem audio = playlist.getItem(index);
                            if (audio != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteCached(audio.url);
                                    return true;
                                }

                                Intent cacheIntent = new Intent(
                                        "ma.omaisa.aghaniwidad.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("ma.omaisa.aghaniwidad.extra.FROM_URI", audio.url);

                                startService(cacheIntent);
                                return true;
                            }
                        }

                        break;
                    }

                    default:
                    {
                        return super.onContextItemSelected(item);
                    }
                }
            }
            else if (playlist != null)
            {
                AudioItem track = playlist.getItem(index);

                if (track != null)
                {
                    track.type.isLiveStream();
                    pendingInfoItem = track;
                    showDialog(3);
                }
            }

            // Any item with a track index is reported handled here, even when its action did
            // nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: it inflates the music controls, wires the buttons and the list, restores
     * dialog and title state, then obtains the playlist. When the manager is idle, an expandable
     * playlist is loaded through it and any other is built from resources at once; when the
     * manager is busy, its result is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549591_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean orientationChanging;
        // A recreation counts as orientationChanging when the info dialog was open or a fetch was
        // pending, which makes the load below use age 0.
        if (savedInstanceState != null)
        {
            orientationChanging = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = orientationChanging;

            lastBadTrackInfoUrl = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                orientationChanging = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restoring the title through setTrackTitle also refills the title view before the
                // service connects.
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            orientationChanging = false;
        }

        // AutoPlayTrack is read on each creation, so a recreated activity with the same intent
        // requests auto-play again.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is loading or expanding, a new request is not sent and the running
        // one's broadcast delivers the playlist.
        if (!Audio549591_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio549591_track_types, R.array.Audio549591_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Reload a saved playlist that is less than one day old.
                loadPlaylist(!showingTrackInfo && !orientationChanging ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built straight from the four resource arrays, with
                // the stored modes, and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio549591/playlist_992086_532887_549591";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio549591_track_files,
                        R.array.Audio549591_track_titles,
                        R.array.Audio549591_track_descriptions,
                        R.array.Audio549591_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation the restored playlistExpandable and refreshNeeded are kept; only a
            // fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549591_track_types, R.array.Audio549591_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio549591_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Theme-derived colours apply until onToolbarSwatchReady supplies a swatch colour.
        applyColorScheme(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 the fetching-progress dialog.
     * Their contents are filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Track info
            case 2:
            {
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // Getting track info
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling a running fetch stops it, clears the pending item and removes
                        // the dialog so the next request builds it anew.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an always-visible action or removes it, and keeps
     * the refresh item only when refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Now that refreshItem exists, a spinner requested earlier is put on it.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes through the three-argument onCreateOptionsMenu of the base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ok = false;

        switch (item.getItemId())
        {
            // Only shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;
            }

            case R.id.refresh:
            {
                // Save the list index before the playlist is expanded again.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                ok = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;
            }

            // With a prepared service the text is listening_to plus its now-playing title, then
            // the url for remote items. Otherwise it comes from the playlist's current item, and
            // finally from the app name.
            case R.id.share:
            {
                String shareText = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    // A title equal to no_track is treated as no title. Example: the service
                    // reports no_track for a remote item, so the share text is just its url.
                    boolean hasTitle = title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track));

                    if (hasTitle)
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                ok = true;
                break;
            }

            // ok stays false for the shuffle items, so the base class also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Stop counts as handled even without a service.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ok = true;
                break;
            }

            default:
                break;
        }

        if (!ok)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The scroll row and the player state are saved on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retaining = false;
    }

    /**
     * Dialog 2 is filled from the track fields, each row shown only when its text is non-empty.
     * Dialog 3 starts the fetch for pendingInfoItem, or removes itself when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Skipped when the dialog is not marked as showing or its view was never inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String localTrackTitle = trackTitle;

                        // An empty title shows the track_has_no_title string.
                        if (localTrackTitle == null || localTrackTitle.length() <= 0)
                        {
                            localTrackTitle = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(localTrackTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // The artist, album, year, status and description rows follow one rule:
                    // heading, line and text are all visible with the text, or all gone.
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied after layout through post, and only when
                            // there is a description to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3:
            {
                final AudioItem pendingItem = pendingInfoItem;

                if (pendingItem != null)
                {
                    // Streams use MetadataFetchTask; other items use the tag tasks with
                    // Audio549591TrackInfoCallback.
                    if (pendingItem.type.isLiveStream())
                    {
                        // A stream whose status lookup failed shows empty info instead of asking
                        // again.
                        if (isNewTrackInfoUrl(pendingItem.url))
                        {
                            pendingInfoItem = pendingItem;
                            MetadataFetchTask.TrackListener resultHandler = new MetadataFetchTask.TrackListener()
                            {
                                @Override public void onResult(StreamStatus status)
                                {
                                    showTrackInfo(pendingItem, status);
                                }

                                // Codes -1 and -3 mean the stream's status is not worth asking again.
                                @Override public void onError(String url, int code)
                                {
                                    if (code == MetadataFetchTask.ERROR_UNREACHABLE ||
                                            code == MetadataFetchTask.ERROR_MALFORMED)
                                    {
                                        lastBadTrackInfoUrl = url;
                                    }
                                }
                            };

                            // On success the listener calls showTrackInfo, which closes this
                            // dialog and opens the info dialog.
                            pendingInfoTask = new MetadataFetchTask(resultHandler);
                            ((MetadataFetchTask)pendingInfoTask).execute(pendingItem.url);
                        }
                        else
                        {
                            // A url remembered as failed shows the plain title without fetching
                            // again.
                            showTrackInfo(pendingItem, StreamStatus.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = pendingItem;
                        TrackInfoCallback resultHandler = new Audio549591TrackInfoCallback(this, pendingItem);

                        if (pendingItem.isAsset())
                        {
                            pendingInfoTask = new AssetMetadataTask(resultHandler);
                            try
                            {
                                // Example: folder "music" and url "a.mp3" open the asset
                                // "music/a.mp3"; an empty or null folder opens "a.mp3".
                                String path = pendingItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                ((AssetMetadataTask)pendingInfoTask).execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(pendingItem, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            pendingInfoTask = new StreamMetadataTask(resultHandler);
                            ((StreamMetadataTask)pendingInfoTask).execute(pendingItem.url);
                        }
                    }
                }
                else
                {
                    // No pending item, as after cancelling: the dialog is removed on the next loop
                    // pass, after showDialog returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = shuffleModeSubMenu.findItem(shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                }

                MenuItem menuItem = repeatModeSubMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 apply to pendingTrackIndex when the first result is granted; other codes go to
     * the base class. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only: ads are refreshed, an EXPANDED status re-expands from
     * resources, and a SAVED status reloads with the same age limit as onCreate.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio549591_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the pending fetch item, the last failing url, the dialog
     * fields, the refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the service with a START intent unless already bound or
     * binding, registers the three local receivers and refreshes the UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("ma.omaisa.aghaniwidad.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters it and sets
        // it back to null, so registrations never pile up.
        if (stateReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.broadcast.STATE_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.POSITION_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.TRACK_CHANGED");
            filter.addAction("ma.omaisa.aghaniwidad.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null)
            {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.omaisa.aghaniwidad.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so it first shows the no-track state;
        // onServiceConnected repeats it with the service present.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * sync task, unbinds, unregisters and drops cached views so that the next start looks them up
     * again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio549591_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A pending binding is unbound too. Both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (stateReceiver != null)
        {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting the views makes the next updatePlaybackUi look them up and rewrite the title.
        titleView = null;
        seekBar = null;
        // A paused session blinks again when the service connects after the next start.
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A primary colour of -1 leaves the controls background alone. The secondary colour goes to
     * applyColorScheme, where -1 means theme-derived colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("ma.omaisa.aghaniwidad.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("ma.omaisa.aghaniwidad.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: it adopts a loaded or expanded playlist, expands
     * when nothing was loaded, and stops the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap: true when the service holds no playlist or one
                // matching ours, meaning the service should follow the new list.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences before the swap and reapplied, so a loaded file
                // cannot override the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio549591_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service keeps its current track in the new list before the view
                    // refreshes and the list is saved back.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    // Save the updated playlist.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved playlist: build it again from resources.
                expandPlaylist();
            }
            else if ("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same adoption as for a load, without saving, because the expand request already
                // asked the manager to save.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio549591_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("ma.omaisa.aghaniwidad.Audio549591.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("ma.omaisa.aghaniwidad.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the playback service's broadcasts to the controls. Every broadcast is ignored while
     * the service works on another playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("ma.omaisa.aghaniwidad.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.STATE");
                intent.getIntExtra("ma.omaisa.aghaniwidad.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Preparing: the new title is shown with the pause button and the time reset.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: progress is reset and the title is blanked, unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: the full refresh also restarts progress polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: the play button returns and the time label starts flashing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Each state change redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("ma.omaisa.aghaniwidad.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("ma.omaisa.aghaniwidad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("ma.omaisa.aghaniwidad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. A non-empty text while stopped blanks the title
                // instead, unless the title already reads no_track.
                String message = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    message = "";
                }
                setTrackTitle(message);
            }
            else if ("ma.omaisa.aghaniwidad.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("ma.omaisa.aghaniwidad.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a null message leaves it as it is.
                String message = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground reads it without a null check.
         */
        Audio549591 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed, which
         * onPostExecute uses to decide on a redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;

            if (list != null && activity.cacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean autoDownloadAllowed = NetworkState.isAutoDownloadAllowed();

                // With the service known, file flags, queued downloads and playing states are all
                // reconciled; without it, only the file flags.
                if (activity.audioService != null)
                {
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the checks below also require playing, so no item counts as current.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Stops early once cancelled, checked before each item.
                    for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.isInCache(uri))
                            {
                                CacheItem element = activity.cacheService.getCacheItem(uri);
                                // An entry flagged downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag.
                                if (element.downloaded)
                                {
                                    if (!(storageAvailable && activity.cachedFileExists(element.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (element.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.cachedFileExists(element.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = element.state;
                                // When auto-download is allowed, a queued cacheable non-stream
                                // item starts downloading; this alone does not set changed.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadAudio(audioItem.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !isCurrent))
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes STREAMING or PLAYING while audio plays, or
                            // PAUSED. In any other state it is left unchanged and does not count
                            // as a change.
                            if (playing && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.url;

                            if (!activity.cacheService.isInCache(uri))
                            {
                                continue;
                            }

                            CacheItem element = activity.cacheService.getCacheItem(uri);
                            if (element.downloaded)
                            {
                                if (storageAvailable && activity.cachedFileExists(element.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (element.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (storageAvailable && activity.cachedFileExists(element.fileName))
                                {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
