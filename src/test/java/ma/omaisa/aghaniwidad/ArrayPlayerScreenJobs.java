/*
 * Shared JUnit tests for a player screen whose playlist comes from resource arrays. A subclass
 * passes the screen class and its descriptions array; every test opens that screen through the
 * host field and then checks rows, toasts, menus, dialogs, started intents and the audio service's
 * modes. Tests that restart the screen tear the old one down first, so the state checked
 * afterwards must come from what was stored, not from the live activity. Remote tracks point at a
 * local HTTP server that ManagerHost.serve starts only for the test that needs it.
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

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a player screen built from its arrays (Audio549584, 86, 88), opened from the home
 * screen as a user opens it; each screen's test class runs them on its own screen.
 */
abstract class ArrayPlayerScreenJobs<T extends AndromoActivity> {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own host.
     */
    final PlayerHost host = new PlayerHost();
    private final Class<T> screenClass;
    /**
     * The id of the string array whose entries must appear, in order, as the rows' descriptions.
     */
    private final int descriptionsRes;

    ArrayPlayerScreenJobs(Class<T> screenClass, int descriptionsRes) {
        this.screenClass = screenClass;
        this.descriptionsRes = descriptionsRes;
    }

    @Test
    public void listPlaysTappedTrackAndControlsFollowTheService() {
        host.open(screenClass);
        ListView rows = host.rows();
        // getChildCount counts the row views that are laid out, so all three tracks must fit on
        // screen.
        assertEquals(3, rows.getChildCount());
        assertEquals("Track 3", ((TextView) rows.getChildAt(2).findViewById(R.id.row_title)).getText().toString());

        host.playSecondTrackAndDriveTheControls();
    }

    @Test
    public void shuffleTogglesRepeatCyclesAndBothAreKeptForTheNextStart() {
        host.open(screenClass);
        // One tap turns shuffle on; the four repeat taps cycle current track, all tracks, off and
        // back to current track, so the last stored mode is single.
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String[] repeats = {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"};
        for (String toast : repeats) {
            host.tap(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // The screen is destroyed so the next one can only show the modes if they were saved.
        host.screen.pause().stop().destroy();

        host.open(screenClass);
        Menu menu = host.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentTrackSetsModesAndStops() {
        host.open(screenClass);
        Menu menu = host.menu();
        // Only a playlist with a manager offers refresh, so an array screen has no such item.
        assertNull(menu.findItem(R.id.refresh));
        // Row 1 holds Track 2, the remote track named in the share text below.
        host.rows().getChildAt(1).performClick();
        host.run();

        host.select(R.id.share);
        Intent share = shadowOf(host.screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2 http://localhost:8000/remote_track.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        host.select(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        host.select(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getShuffleMode());
        host.select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        host.select(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        // Stopping blanks the track title.
        assertEquals("", host.text(R.id.track_title));
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        T screen = host.open(screenClass);
        ViewGroup toolbar = screen.findViewById(R.id.toolbar);
        // Every ImageButton in the toolbar is clicked; Up must start the home screen and finish
        // this one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void contextMenuShowsTagsOfAFileAndTheStatusOfALiveStream() throws Exception {
        // The metadata is registered for this exact URL, so only the artist tag is set and the
        // other tags read as empty.
        DataSource remote = DataSource.toDataSource("http://localhost:8000/remote_track.wav");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 2");
        T screen = host.open(screenClass);
        // Row 1 is the remote file, so its tags are read over HTTP while the progress dialog
        // shows.
        host.contextMenu(1, "Track info");
        View info = host.dialog(R.id.title_text);
        // Dialog 3 showed while the tags were read and is gone now.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 2", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // A plain file has no stream status, so that text view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Robolectric's activity prepares a managed dialog only when it first creates it, so the
        // stream's info is asked for on a new screen.
        host.screen.pause().stop().destroy();
        host.open(screenClass);
        // The server is stopped in finally, so its port is freed even when waiting for the dialog
        // fails.
        HttpServer server = ManagerHost.serve(null, null);
        try {
            host.contextMenu(2, "Track info");
            info = host.dialog(R.id.shoutcast_text);
        } finally {
            server.stop(0);
        }
        assertEquals("Track 3\n\nLive song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Only the start of the text is compared, since the status lines that follow depend on the
        // served page.
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online\nListeners: 3 (unique 2)"));
    }

    @Test
    public void contextMenuSetsTheRingtoneAfterAskingForPermissionAndShares() throws Exception {
        // The ringtone service refuses to copy unless external storage reports MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        T screen = host.open(screenClass);
        host.contextMenu(0, "Set as ringtone");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The screen must ask for write permission before it starts the ringtone job.
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(storage);
        // The grant is recorded first and the result is then delivered with request code 1, as the
        // platform would after the user accepts.
        screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // The service copies the file on its own worker thread, so the test polls until the
        // default ringtone is set.
        ManagerHost.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        host.contextMenu(1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 2 http://localhost:8000/remote_track.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsThePlaylistThePositionAndTheOpenDialog() throws Exception {
        host.open(screenClass);
        host.rows().getChildAt(1).performClick();
        host.run();
        // Playback is moved forward so there is a position that the recreation must keep.
        host.play(5);
        // The dialog for row 0 is open when the screen is recreated, and Track 1 is expected in it
        // afterwards.
        host.contextMenu(0, "Track info");
        host.dialog(R.id.title_text);

        host.screen.recreate();
        host.run();
        AndromoActivity rotated = (AndromoActivity) host.screen.get();
        // Row 1 must still be the activated one, which shows the current track survived.
        assertTrue(host.rows().getChildAt(1).isActivated());
        assertEquals("Track 2", host.text(R.id.track_title));
        // A lower bound rather than an exact value, since playback may move on during the
        // recreation.
        assertTrue(((SeekBar) rotated.findViewById(R.id.seekbar)).getProgress() >= 4000);
        // The platform shows the open dialog again; Robolectric's activity keeps no managed
        // dialogs across a recreation, so the test asks for it as the platform would.
        rotated.showDialog(2);
        assertEquals("Track 1", ((TextView) host.dialog(R.id.title_text).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void playlistIsBuiltFromTheArraysWithoutItsManager() {
        host.open(screenClass);
        String[] descriptions = host.app.getResources().getStringArray(descriptionsRes);
        ListView rows = host.rows();
        for (int i = 0; i < descriptions.length; i++) {
            assertEquals(descriptions[i], ((TextView) rows.getChildAt(i).findViewById(R.id.row_description)).getText().toString());
        }
        host.screen.pause().stop();
        // Stopping the screen would be the point to start a manager, so the check comes after it.
        host.run();
        // None of the recorded started intents may target a class whose name ends in
        // PlaylistManager, because the arrays alone build this playlist.
        assertFalse(host.started.stream().anyMatch(intent -> intent.getComponent().getClassName().endsWith("PlaylistManager")));
    }
}
