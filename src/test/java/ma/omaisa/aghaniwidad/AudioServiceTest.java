/*
 * Tests AudioService by sending it start intents, the way the screens do, and checking its state
 * and broadcasts. The receiver records the state extra of each STATE_CHANGED broadcast in states
 * and the message of each ERROR broadcast in errors. The MediaPlayer shadow gives every source a
 * 1000 ms length with no prepare delay, so idling the main looper for 1000 ms plays a track to its
 * end. Playlists are built from the Audio549591 resource arrays. Each test gets a service that is
 * created in setUp and destroyed in tearDown, with the receiver unregistered so no later test adds
 * to stale lists.
 */
package ma.omaisa.aghaniwidad;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback service driven by intents as the screens drive it; the MediaPlayer shadow plays
 * every data source for one second, as a device would play the shipped tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name the service uses here.
     */
    private static final String P = "ma.omaisa.aghaniwidad.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only two actions, so anything that is not a state change is an
            // error.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            } else {
                errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) means a duration of 1000 ms and a preparation delay of 0, so prepare
        // finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but not started; every start comes through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Audio549591's shipped list: a bundled file, a remote file, a live stream, a remote playlist. */
    private Playlist shipped(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The path becomes the playlist's id, which is the value getPlaylist().id returns in the
        // last test.
        builder.path = id;
        return builder.fromResources(app, R.array.Audio549591_track_files, R.array.Audio549591_track_titles,
                R.array.Audio549591_track_descriptions, R.array.Audio549591_track_types).build();
    }

    private void send(String action, int index) {
        // Index -1 is sent for actions that do not pick a track, such as pause, stop, or a play
        // that resumes.
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling runs what the service posted, so the state is settled before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesAndStopsABundledTrack() {
        service.setPlaylist(shipped("Audio549591/playlist_992086_532887_549591"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio549591", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        // One broadcast per transition, with Preparing only before the first play.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void nextAndPreviousMoveAcrossTheList() {
        service.setPlaylist(shipped("a"));
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        // Two steps from index 0 reach index 2, which is the live stream.
        send(service.getNextAction(), -1);
        assertEquals("Track 3", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals("Track 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackGoesOnAsTheRepeatModeSays() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS};
        // The expected result after index 3 ends: OFF stops, ONE_TRACK replays Track 4, and
        // ALL_TRACKS wraps to Track 1.
        String[] after = {"Stopped", "Track 4", "Track 1"};
        for (int i = 0; i < modes.length; i++) {
            service.setPlaylist(shipped("a"));
            service.setRepeatMode(modes[i]);
            send(service.getPlayAction(), 3);
            // Exactly the track's 1000 ms length, so the completion handler runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(after[i], service.isStopped() ? "Stopped" : service.getCurrentItem().title);
            // The same service is reused for every mode, so stopping resets it before the next
            // pass.
            send(service.getStopAction(), -1);
        }
        // Each repeat prepared a second track.
        assertEquals(5, Collections.frequency(states, "Preparing"));
    }

    @Test
    public void shuffledWithoutRepeatEveryTrackPlaysOnceThenItStops() {
        Playlist list = shipped("a");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(list);
        // Started at the list's last entry, which is the first of the play order dealt from it.
        send(service.getPlayAction(), 3);
        Set<String> played = new HashSet<>();
        // Records each title before playing that track to its end; after list.size() rounds, every
        // track in the order has played.
        for (int i = 0; i < list.size(); i++) {
            played.add(service.getCurrentItem().title);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // A set as large as the list means no title came twice.
        assertEquals(list.size(), played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void aDataSourceThatFailsGivesErrorAndStopped() {
        // Only the remote file fails, which is index 1, Track 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/remote_track.wav"),
                new IOException("not found"));
        service.setPlaylist(shipped("a"));
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Unable to play Track 2"), errors);
        assertTrue(service.isStopped());
        // The failure happens before any Preparing state, so Stopped is the only state sent.
        assertEquals(Arrays.asList("Stopped"), states);
    }

    @Test
    public void aPlaylistHandedOverByItsManagerIsPlayedByALaterPlay() throws Exception {
        // The manager loads while no service runs; the service started next takes the list.
        controller.destroy();
        Playlist loaded = shipped("a");
        // Called on a separate thread while no service exists, as a manager finishing its load
        // would call it.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        manager.start();
        manager.join();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // A play with no index and no playlist set falls to the handed-over list and starts at
        // Track 1.
        send(service.getPlayAction(), -1);
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysItOnceLoaded() throws Exception {
        service.setPlaylist(shipped("a"));
        // Aimed at the manager by class name, so the test can check that this exact intent gets
        // started.
        Intent load = new Intent(P + "Audio549591.PlaylistManager.action.LOAD").setClassName(app, P + "Audio549591_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "b")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // Instead of playing, the service starts the load intent and stays stopped until the list
        // arrives.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = shipped("b");
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        manager.start();
        manager.join();
        // Idling delivers the handed-over list to the main thread, where the pending play for
        // index 1 runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b", service.getPlaylist().id);
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
