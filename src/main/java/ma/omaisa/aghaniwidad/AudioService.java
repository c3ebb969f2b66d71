package ma.omaisa.aghaniwidad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * The playback service the player screens bind to and drive with intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** The names are the wire format of the STATE extra and of Playlist.playerState. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "ma.omaisa.aghaniwidad.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The service instance that is alive, or null; guarded by the class lock together with
     * handedOver.
     */
    private static AudioService running;
    /**
     * A list delivered while no service ran; the next onCreate takes it and clears it. A later
     * delivery replaces an earlier one.
     */
    private static Playlist handedOver;

    private Playlist playlist;

    /** The start marker in milliseconds for the next track that gets prepared; used once. */
    public int startPosition;

    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private int playerType;
    private boolean autoPlay;
    /** A PLAY that waits for its playlist to be loaded: that list's id and the track index. */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** A manager's fresh load (maybe null): the running service may take it, or else the next one to start. */
    static synchronized void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service == null) {
            // Null is stored too, which drops a list handed over earlier.
            handedOver = loaded;
        } else if (loaded != null) {
            // Managers call this from their worker threads; the service works on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * A manager built {@code expanded}, its new current playlist. A service not running keeps it for
     * its start; a running one takes it when it holds no list or the unexpanded one under the same
     * id, and leaves a list of another id that it plays alone.
     */
    static synchronized void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = running;
        if (service == null) {
            handedOver = expanded;
        } else if (expanded != null) {
            // The check below runs later on the main thread, against the list held at that time.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // TextUtils.equals, so two null ids also count as the same list.
                    if (service.playlist == null || TextUtils.equals(expanded.id, service.playlist.id)) {
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    /**
     * A loaded list is taken when a PLAY waits for it (and then played, unless autoplay was turned
     * off meanwhile) or when the service holds none; a list another screen plays is left alone.
     */
    private void takePlaylist(Playlist loaded) {
        // With a PLAY pending, only the list of that id is taken; without one, only when no list
        // is held.
        if (pendingPlaylistId != null ? pendingPlaylistId.equals(loaded.id) : playlist == null) {
            setPlaylist(loaded);
            if (pendingPlaylistId != null) {
                // Cleared before playing, so a second load of the same id is not taken again.
                pendingPlaylistId = null;
                if (autoPlay) {
                    play(pendingIndex);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taking the handed-over list under the same lock as onPlaylistLoaded means a delivery
        // lands here or in the running instance, never in neither.
        synchronized (AudioService.class) {
            running = this;
            playlist = handedOver;
            handedOver = null;
        }
        // Notification channels exist only from API level 26.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            // Only the registered instance clears it, so an older instance's late onDestroy leaves
            // a newer one registered.
            if (running == this) {
                running = null;
            }
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the current player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // -1 means the playlist's current track, as play() reads it.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is requested only when both an id and a load intent come and the held list
            // has another id; otherwise the held list plays.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list comes back through onPlaylistLoaded, which then plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // The arriving list plays only while this stays true; setAutoPlay(false) before it
                // arrives cancels that.
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait; nothing plays and no error is
                    // broadcast.
                    pendingPlaylistId = null;
                }
            } else {
                // With no playlist held, play() does nothing.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist moves its own index, following its play order; that track is then
                // played.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** Plays track {@code index} of the playlist (-1 = its current one); a paused track resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // e.g. current index 7 in a five-track list is not valid, so track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // A null item leaves everything, the current index included, unchanged.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Same item and not stopped: a paused track resumes, and a playing or preparing one is
        // left alone instead of restarting.
        if (player != null && AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }

        // Released before TRACK_CHANGED, so receivers asking for position or duration get -1.
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU on while the screen is off; it needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "music" and url "a.mp3" give "music/a.mp3"; no folder gives "a.mp3".
                String path = folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url;
                // openFd works only for assets stored uncompressed; others throw and end in
                // fail().
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // setDataSource takes its own copy of the descriptor, so closing it here does
                    // not stop playback.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player released since then is ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // A start marker is honoured once, then cleared.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Goes on as the repeat mode says, in the shuffle mode's play order: the same track, the next one, or the first after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Without this, play() would see the same item still Playing and do nothing; with no
        // player it starts the track afresh.
        releasePlayer();
        if (playlist == null) {
            stop();
        } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (mode == Playlist.RepeatMode.ALL_TRACKS || !playlist.isLastInPlayOrder()) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // True marks the error as handled, so OnCompletion is not called afterwards.
        return true;
    }

    /** A track that can't be played: ERROR with a message, then Stopped. */
    private void fail() {
        // Taken before the release; with no item the message has an empty title.
        String title = currentItem != null ? getNowPlayingText() : "";
        releasePlayer();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play_track, title)));
        setState(PlaybackState.Stopped);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Only Playing can pause; Preparing, Paused and Stopped stay as they are.
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Forgets a PLAY still waiting for its list, so a late load does not start playback.
        pendingPlaylistId = null;
        releasePlayer();
        // No STATE_CHANGED goes out when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared first, so position and duration queries return -1 from here on.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Broadcasts the state; the service is in the foreground, with its notification, only while it plays. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so whoever holds the playlist can read the state without
            // the service.
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Every switch to Playing rebuilds the notification with the current title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            // Paused leaves the foreground but keeps the notification; Stopped removes it.
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** Opens the screen whose playlist plays; the list's id starts with that screen's name. */
    private Notification buildNotification() {
        Intent open = new Intent();
        String id = playlist != null && playlist.id != null ? playlist.id : "";
        // The part of the id before '/' names the screen: "Audio549592/x" opens
        // ma.omaisa.aghaniwidad.Audio549592. An id without '/' gives the bare prefix.
        open.setClassName(this, PREFIX + id.substring(0, Math.max(0, id.indexOf('/'))));
        open.putExtra("AutoPlayTrack", -1);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 for every notification, so FLAG_UPDATE_CURRENT replaces the extras of the
        // earlier intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts stay inside the app process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Taken as is; the player, the current item and a pending PLAY are not touched.
        this.playlist = playlist;
    }

    /** False drops a PLAY that still waits for its playlist, so the service won't start on its own. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** A track is loaded: position, duration and seeking mean something. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, since releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Before onPrepared a seek is ignored; startPosition covers the track that is being
        // prepared.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    /** The track being played, which the playlist's current index may no longer point at. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title line for the screens, the notification and sharing. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the URL.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.url;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL and OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, not kept for a later list.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
