/*
 * Drives the Audio549591 screen through PlayerHost while ManagerHost.serve runs the HTTP server
 * that the remote playlist and the tracks come from. Each test starts with open(), which waits
 * until the manager has delivered four rows and its status reads SAVED. The tests then tap
 * controls, menus and context menus, and check toasts, dialogs, share intents and the
 * AudioService's state. Several tests destroy or recreate the screen to check what carries over:
 * shuffle and repeat modes, the playing position, open dialogs, and the order of the LOAD, EXPAND
 * and SAVE actions sent to the manager.
 */
package ma.omaisa.aghaniwidad;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the Audio549591 player screen, opened from the home screen as a user opens it. Its
 * list holds a remote playlist, so it comes through its manager, from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio549591Test {
    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh PlayerHost.
     */
    private final PlayerHost host = new PlayerHost();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The server starts before every test because open() waits for a list that the manager
        // fetches over HTTP.
        server = ManagerHost.serve(null, null);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port for the server of the next test.
        server.stop(0);
    }

    /** Opens the screen and waits until its manager has handed it the list and saved it. */
    private Audio549591 open() throws InterruptedException {
        Audio549591 screen = host.open(Audio549591.class);
        awaitList();
        return screen;
    }

    private void awaitList() throws InterruptedException {
        ManagerHost.await(() -> {
            // Each poll runs the queued main-thread work so that the manager's results reach the
            // screen. The status check keeps the wait going until the save that follows the
            // expansion has finished, not only until four rows appear.
            host.run();
            return host.rows().getCount() == 4 && Audio549591_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED;
        });
    }

    /** The actions the screen sent its manager, such as "LOAD". */
    private List<String> managerActions() {
        // Only intents aimed at a class ending in "PlaylistManager" are kept, and each action is
        // cut after its last dot, so "a.b.LOAD" becomes "LOAD".
        return host.started.stream().filter(intent -> intent.getComponent().getClassName().endsWith("PlaylistManager"))
                .map(intent -> intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).collect(Collectors.toList());
    }

    @Test
    public void listPlaysTappedTrackAndControlsFollowTheService() throws Exception {
        open();
        ListView rows = host.rows();
        // The fourth row is the track that the manager added when it expanded the remote playlist.
        assertEquals("Playlist track", ((TextView) rows.getChildAt(3).findViewById(R.id.row_title)).getText().toString());

        host.playSecondTrackAndDriveTheControls();
    }

    @Test
    public void shuffleTogglesRepeatCyclesAndBothAreKeptForTheNextStart() throws Exception {
        open();
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Four taps go through single, all and off, and then back to single, so single is the mode
        // that the reopened menu must show checked.
        String[] repeats = {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"};
        for (String toast : repeats) {
            host.tap(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // Destroying the screen lets it save its modes, and run() finishes that work before the
        // screen is opened again.
        host.screen.pause().stop().destroy();
        host.run();

        open();
        Menu menu = host.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void optionsMenuSharesSetsModesStopsAndRefreshesTheList() throws Exception {
        open();
        host.rows().getChildAt(1).performClick();
        host.run();

        host.select(R.id.share);
        Intent share = shadowOf(host.screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 1 is Track 2, whose address is on the local server.
        assertEquals("Listening to Track 2 http://localhost:8000/remote_track.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        // This screen answers "go to current track" with the same toast whatever plays.
        host.select(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        host.select(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
        host.select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        host.select(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        // After a stop the title view is cleared to an empty string.
        assertEquals("", host.text(R.id.track_title));

        // Clearing the recorded intents means managerActions() sees only what the refresh sends,
        // which is a single EXPAND with no LOAD.
        host.started.clear();
        host.select(R.id.refresh);
        awaitList();
        assertEquals(List.of("EXPAND"), managerActions());
    }

    @Test
    public void upReturnsToTheHomeScreen() throws Exception {
        Audio549591 screen = open();
        ViewGroup toolbar = screen.findViewById(R.id.toolbar);
        // The Up button is found as the toolbar's ImageButton child, since it has no id here.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up both starts HomeActivity and finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void contextMenuShowsTagsOfAFileAndTheStatusOfALiveStream() throws Exception {
        DataSource remote = DataSource.toDataSource("http://localhost:8000/remote_track.wav");
        // The artist is registered for the remote address before the screen opens, so reading the
        // tags of row 1 returns "Artist 2".
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 2");
        Audio549591 screen = open();
        host.contextMenu(1, "Track info");
        View info = host.dialog(R.id.title_text);
        // Dialog 3 showed while the tags were read and is gone now.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        // Dialog id 3 is the progress dialog shown while the tags were read.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 2", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Robolectric's activity prepares a managed dialog only when it first creates it, so the
        // stream's info is asked for on a new screen.
        host.screen.pause().stop().destroy();
        host.run();
        open();
        host.contextMenu(2, "Track info");
        info = host.dialog(R.id.shoutcast_text);
        // For a stream, the title view joins the track title and the song from the status page
        // with a blank line.
        assertEquals("Track 3\n\nLive song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online\nListeners: 3 (unique 2)"));
    }

    @Test
    public void contextMenuSetsTheAlarmSoundAfterAskingForPermissionAndShares() throws Exception {
        // With storage reported as mounted, the alarm sound can be set up to the point of the
        // permission request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio549591 screen = open();
        host.contextMenu(0, "Set as alarm sound");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(storage);
        // The test passes the grant to the screen itself, with request code 3, as the answer to
        // the request above.
        screen.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // The test polls because the alarm sound is set only after run() has processed the grant.
        ManagerHost.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        host.contextMenu(1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2 http://localhost:8000/remote_track.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsThePlaylistThePositionAndTheOpenDialog() throws Exception {
        open();
        host.rows().getChildAt(1).performClick();
        host.run();
        host.play(5);
        host.contextMenu(0, "Track info");
        host.dialog(R.id.title_text);

        // Recreating the activity stands for a rotation, and the new instance waits again for its
        // list.
        host.screen.recreate();
        awaitList();
        Audio549591 rotated = (Audio549591) host.screen.get();
        assertTrue(host.rows().getChildAt(1).isActivated());
        assertEquals("Track 2", host.text(R.id.track_title));
        // A progress of at least 4000 ms shows that the position reached before the rotation was
        // carried over.
        assertTrue(((SeekBar) rotated.findViewById(R.id.seekbar)).getProgress() >= 4000);
        // The platform shows the open dialog again; Robolectric's activity keeps no managed
        // dialogs across a recreation, so the test asks for it as the platform would.
        rotated.showDialog(2);
        // Dialog 2 is the track info dialog, here for row 0, Track 1.
        assertEquals("Track 1", ((TextView) host.dialog(R.id.title_text).findViewById(R.id.title_text)).getText().toString());
    }

    /** A rotation while a bundled track's tags are read: its dialog comes back before the list does. */
    @Test
    public void rotationWhileReadingTheTagsOfABundledTrackShowsThemAfterwards() throws Exception {
        open();
        // The tags are still being read when the recreation happens, so their dialog must appear
        // on the new instance.
        host.pick(0, "Track info");
        host.screen.recreate();
        Audio549591 rotated = (Audio549591) host.screen.get();
        // As the platform shows the open dialog again (see above), here the fetch's progress.
        rotated.showDialog(3);
        awaitList();
        // Dialog 2 appears only once the fetch that began before the rotation delivers the tags.
        ManagerHost.await(() -> shadowOf(rotated).getDialogById(2) != null && shadowOf(rotated).getDialogById(2).isShowing());
        assertEquals("Track 1", ((TextView) shadowOf(rotated).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void playlistIsExpandedFirstSavedOnLeavingAndLoadedNextTime() throws Exception {
        open();
        // With no saved file yet, the first start loads and then expands.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions());
        host.screen.pause().stop();
        host.run();
        // Pausing and stopping the screen sends SAVE as the third action.
        assertEquals("SAVE", managerActions().get(2));
        host.screen.destroy();

        host.started.clear();
        open();
        // The second start finds the saved copy, so no EXPAND follows the LOAD, and the list still
        // holds the expanded track.
        assertEquals(List.of("LOAD", "SAVE"), managerActions());
        assertEquals("Playlist track", ((TextView) host.rows().getChildAt(3).findViewById(R.id.row_title)).getText().toString());
    }
}
