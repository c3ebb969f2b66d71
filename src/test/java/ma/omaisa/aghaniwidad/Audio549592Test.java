/*
 * Tests the Audio549592 screen through PlayerHost against an HTTP server that the manager expands
 * the remote playlist from. open() waits only until the list has four child rows. The tests cover
 * the first expansion and the saved copy used on the next start, the playback controls, the
 * shuffle and repeat modes kept across starts, the refresh spinner, track info for a file and for
 * a stream, a stream whose status page cannot be read and is then asked only once, the alarm sound
 * and sharing, and rotations.
 */
package ma.omaisa.aghaniwidad;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the Audio549592 player screen, opened from the home screen as a user opens it. Its
 * list holds a remote playlist, so the stand-in server runs while the manager expands it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio549592Test {
    /**
     * JUnit builds a new instance for each test, so every test gets its own host.
     */
    private final PlayerHost host = new PlayerHost();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The server is reassigned in one test, so tearDown stops whichever server is current.
        server = ManagerHost.serve(null, null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Opens the screen and waits for its manager to deliver the list. */
    private Audio549592 open() throws InterruptedException {
        Audio549592 screen = host.open(Audio549592.class);
        awaitList();
        return screen;
    }

    private void awaitList() throws InterruptedException {
        ManagerHost.await(() -> {
            // Running the queued work on each poll lets the manager's result fill the list.
            host.run();
            return host.rows().getChildCount() == 4;
        });
    }

    /**
     * The view must hold a TextView with that id.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsTheRemotePlaylistAndTheNextStartLoadsItsSavedCopy() throws Exception {
        open();
        assertEquals("Playlist track", text(host.rows().getChildAt(3), R.id.row_title));
        assertTrue(host.menu().findItem(R.id.refresh) != null);
        // The test waits for the saved file before closing the screen, so that the next start has
        // a copy to load.
        ManagerHost.await(() -> host.app.getFileStreamPath("Audio549592_playlist.json").exists());
        host.screen.pause().stop().destroy();

        // The saved copy needs no server.
        server.stop(0);
        host.started.clear();
        open();
        assertEquals("Playlist track", text(host.rows().getChildAt(3), R.id.row_title));
        // The second start must send no EXPAND at all.
        assertFalse(host.started.stream().anyMatch(intent -> intent.getAction().endsWith("action.EXPAND")));
    }

    @Test
    public void listPlaysTappedTrackAndControlsFollowTheService() throws Exception {
        Audio549592 screen = open();
        // Row 3 is the playlist track, which lasts 1:00.
        host.rows().getChildAt(3).performClick();
        host.run();
        AudioService service = host.audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Playlist track", host.text(R.id.track_title));
        assertEquals("1:00", host.text(R.id.time_total));
        assertTrue(host.rows().getChildAt(3).isActivated());

        host.tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.tap(R.id.play);
        assertTrue(service.isPlaying());
        // Next from the last of the four rows wraps to row 0, Track 1, and Prev returns to row 3.
        host.tap(R.id.next);
        assertEquals("Track 1", host.text(R.id.track_title));
        host.tap(R.id.prev);
        assertEquals("Playlist track", host.text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true and 30000 ms, so the service seeks to that
        // position and the label shows "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", host.text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesRepeatCyclesAndBothAreKeptForTheNextStart() throws Exception {
        open();
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Two taps go through single and then all, so repeat all is the mode that the reopened
        // menu must show checked.
        for (String toast : new String[]{"Repeating the current track", "Repeating all tracks"}) {
            host.tap(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        host.screen.pause().stop().destroy();

        open();
        Menu menu = host.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuRefreshesTheListSharesAndStops() throws Exception {
        open();
        host.started.clear();
        host.select(R.id.refresh);
        // Refresh sends EXPAND as the first intent after the clear.
        assertTrue(host.started.get(0).getAction().endsWith("action.EXPAND"));
        // The refresh item spins until the expanded list has arrived.
        assertTrue(host.menu().findItem(R.id.refresh).getActionView() != null);
        // A null action view means the spinner has stopped, which happens once the expanded list
        // has arrived.
        ManagerHost.await(() -> {
            host.run();
            return host.menu().findItem(R.id.refresh).getActionView() == null;
        });
        assertEquals(4, host.rows().getChildCount());

        host.rows().getChildAt(1).performClick();
        host.run();
        host.select(R.id.share);
        Intent share = shadowOf(host.screen.get()).getNextStartedActivity();
        assertEquals("Listening to Track 2 http://localhost:8000/remote_track.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        host.select(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertEquals("", host.text(R.id.track_title));
    }

    @Test
    public void contextMenuShowsTagsOfAFileAndTheStatusOfALiveStream() throws Exception {
        // Row 1's address gets the year 2019, which the info dialog must show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/remote_track.wav"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        host.contextMenu(1, "Track info");
        View info = host.dialog(R.id.title_text);
        assertEquals("Track 2", text(info, R.id.title_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("Description 2", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Robolectric's activity prepares a managed dialog only when it first creates it, so the
        // stream's info is asked for on a new screen.
        host.screen.pause().stop().destroy();
        open();
        host.contextMenu(2, "Track info");
        info = host.dialog(R.id.shoutcast_text);
        // For a stream, the title view joins the title and the song from its status page with a
        // blank line.
        assertEquals("Track 3\n\nLive song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (unique 2)"));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        open();
        // The stream's server now answers its status page with a line that is no status.
        server.stop(0);
        AtomicInteger asked = new AtomicInteger();
        // The port is bound again right after the old server stops, and every request is counted.
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // The body is exactly the 2 bytes of "no", which is not a valid status.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("no".getBytes());
            exchange.close();
        });
        server.start();
        host.contextMenu(2, "Track info");
        View info = host.dialog(R.id.title_text);
        assertEquals("Track 3", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        host.contextMenu(2, "Track info");
        host.dialog(R.id.title_text);
        // The second request for track info must not reach the server, so exactly one request was
        // counted.
        assertEquals(1, asked.get());
    }

    @Test
    public void contextMenuSetsTheAlarmSoundAfterAskingForPermissionAndShares() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio549592 screen = open();
        // Row 1's track is the one set as the alarm sound.
        host.contextMenu(1, "Set as alarm sound");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(storage);
        // The grant is passed to the screen by hand, with request code 3, in answer to the request
        // above.
        screen.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        ManagerHost.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        host.contextMenu(3, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing row 3 sends the playlist track's title and its address.
        assertEquals("Listening to Playlist track http://localhost:8000/playlist_track.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A rotation while a bundled track's tags are read: its dialog comes back before the list does. */
    @Test
    public void rotationWhileReadingTheTagsOfABundledTrackShowsThemAfterwards() throws Exception {
        open();
        host.pick(0, "Track info");
        host.screen.recreate();
        Audio549592 rotated = (Audio549592) host.screen.get();
        // As the platform shows the open dialog again, here the fetch's progress.
        rotated.showDialog(3);
        awaitList();
        // The tags of row 0 arrive as dialog 2 after the new list has loaded.
        ManagerHost.await(() -> shadowOf(rotated).getDialogById(2) != null && shadowOf(rotated).getDialogById(2).isShowing());
        assertEquals("Track 1", text(shadowOf(rotated).getDialogById(2).findViewById(R.id.title_text), R.id.title_text));
    }

    @Test
    public void rotationKeepsThePlaylistThePositionAndTheOpenDialog() throws Exception {
        open();
        host.rows().getChildAt(1).performClick();
        host.run();
        host.play(5);
        // The info dialog is open for row 3 while row 1 is the track playing.
        host.contextMenu(3, "Track info");
        host.dialog(R.id.title_text);

        host.screen.recreate();
        awaitList();
        Audio549592 rotated = (Audio549592) host.screen.get();
        assertTrue(host.rows().getChildAt(1).isActivated());
        assertEquals("Track 2", host.text(R.id.track_title));
        // A progress of at least 4000 ms shows that the position survived the recreation.
        assertTrue(((SeekBar) rotated.findViewById(R.id.seekbar)).getProgress() >= 4000);
        // Robolectric's activity keeps no managed dialogs across a recreation, so the test asks
        // for it as the platform would.
        rotated.showDialog(2);
        // Dialog 2 still holds row 3's info, the playlist track, and not that of the playing Track
        // 2.
        assertEquals("Playlist track", text(host.dialog(R.id.title_text), R.id.title_text));
    }
}
