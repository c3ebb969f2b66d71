/*
 * Sends LOAD, EXPAND, SAVE and CANCEL intents to Audio549591_PlaylistManager through ManagerHost.
 * Each test checks the result the job sends back, the status it records and the playlist it keeps
 * as current. host.next names the expected result action and a status, or null. setUp clears the
 * static current playlist so that no test inherits a list from another test. The cancel test holds
 * a job in the middle of its run, with a named pipe or a gated HTTP server, so that its status can
 * be read before CANCEL arrives.
 */
package ma.omaisa.aghaniwidad;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static ma.omaisa.aghaniwidad.ManagerHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The manager's jobs, each run as the system runs an IntentService. */
@RunWith(RobolectricTestRunner.class)
public class Audio549591_PlaylistManagerTest {
    private ManagerHost host;

    @Before
    public void setUp() {
        // The host is given the manager's action prefix, so action("LOAD") and the result names
        // resolve against it.
        host = new ManagerHost(Audio549591_PlaylistManager.class, Audio549591_PlaylistManager.getActionPrefix());
        // The current playlist is static and outlives a test, so it is reset here.
        Audio549591_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void loadKeepsOnlyAFreshFile() throws Exception {
        host.saveFile(host.screenList("saved"), "a.json");
        // The file was written moments ago, so a maximum age of 60000 ms counts it as fresh.
        host.send(host.action("LOAD").putExtra(EXTRA + "FILENAME", "a.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("saved", host.next("PLAYLIST_LOADED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio549591_PlaylistManager.getStatus(host.app));
        assertEquals("saved", Audio549591_PlaylistManager.getCurrentPlaylist().id);

        // Sleeping 5 ms makes the file older than the 1 ms limit of the next load, so that load
        // reports STALE.
        Thread.sleep(5);
        host.send(host.action("LOAD").putExtra(EXTRA + "FILENAME", "a.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        host.next("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        host.send(host.action("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        host.next("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // An empty file name ends in ERROR_LOADING, not NOT_FOUND.
        host.send(host.action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        host.next("ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSaves() throws Exception {
        // With no current playlist there is nothing to expand, so the job fails with
        // ERROR_EXPANDING.
        host.send(host.expand("e.json"));
        host.next("ERROR", PlaylistStatus.ERROR_EXPANDING);

        // The builder subclass sets its path field in an initializer block, and the id of the
        // built list then reads "screen".
        Audio549591_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(host.app) {{ path = "screen"; }}.build());
        HttpServer server = ManagerHost.serve(null, null);
        try {
            host.send(host.expand("e.json"));
            assertEquals("screen", host.next("PLAYLIST_EXPANDED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // A successful expansion is followed by a save to the same file name.
            host.next("PLAYLIST_SAVED", null);
        } finally {
            server.stop(0);
        }
        Playlist expanded = Audio549591_PlaylistManager.getCurrentPlaylist();
        // The expansion gives four items: index 2 is a stream and index 3 is the playlist's track.
        assertEquals(4, expanded.size());
        assertEquals("http://localhost:8000/playlist_track.wav", expanded.getItemUri(3));
        assertEquals("Playlist track", expanded.getItem(3).title);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).type);
        assertTrue(host.app.getFileStreamPath("e.json").isFile());
    }

    @Test
    public void saveWritesWhatLoadReadsBack() throws Exception {
        Playlist list = host.screenList("kept");
        list.setCurrentIndex(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio549591_PlaylistManager.setCurrentPlaylist(list);
        host.send(host.action("SAVE").putExtra(EXTRA + "FILENAME", "s.json"));
        host.next("PLAYLIST_SAVED", null);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "s.json");
        Playlist back = loader.createPlaylist(host.app);
        // A list read back from the saved file must match the original, including its current
        // index and modes.
        assertTrue(back.isEqual(list));
        assertEquals(2, back.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);

        // SAVE fails with ERROR_SAVING when no file name is given, and also when there is no
        // current playlist.
        host.send(host.action("SAVE"));
        host.next("ERROR", PlaylistStatus.ERROR_SAVING);
        Audio549591_PlaylistManager.setCurrentPlaylist(null);
        host.send(host.action("SAVE").putExtra(EXTRA + "FILENAME", "s.json"));
        host.next("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    /** The status each running job wrote is read from outside, then CANCEL ends the job. */
    @Test
    public void cancelEndsARunningLoadOrExpand() throws Exception {
        host.saveFile(host.screenList("slow"), "whole.json");
        File fifo = host.app.getFileStreamPath("slow.json");
        // mkfifo must exist on the test machine and exit with 0. Reading the named pipe blocks
        // until a writer opens it, which keeps LOAD in the LOADING state.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        host.send(host.action("LOAD").putExtra(EXTRA + "FILENAME", "slow.json"));
        ManagerHost.await(() -> Audio549591_PlaylistManager.getStatus(host.app) == PlaylistStatus.LOADING);
        assertTrue(Audio549591_PlaylistManager.isLoadingOrExpanding(host.app));
        host.send(host.action("CANCEL"));
        // Writing the whole saved file into the pipe lets the blocked read finish, and the job
        // then reports that it was cancelled.
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write(Files.readAllBytes(host.app.getFileStreamPath("whole.json").toPath()));
        }
        host.next("ERROR", PlaylistStatus.CANCELLED_LOADING);
        // A cancelled load leaves no current playlist.
        assertNull(Audio549591_PlaylistManager.getCurrentPlaylist());
        host.stop();

        // A fresh host is built so that the expansion case starts without the results of the load
        // case.
        host = new ManagerHost(Audio549591_PlaylistManager.class, Audio549591_PlaylistManager.getActionPrefix());
        Audio549591_PlaylistManager.setCurrentPlaylist(host.screenList("screen"));
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        // The test waits on asked until the request has reached the server, and opens gate only
        // after sending CANCEL, so the expansion is still running when the cancel arrives.
        HttpServer server = ManagerHost.serve(asked, gate);
        try {
            host.send(host.expand("c.json"));
            asked.await();
            assertTrue(Audio549591_PlaylistManager.isExpanding(host.app));
            assertTrue(Audio549591_PlaylistManager.isSavingOrExpanding(host.app));
            host.send(host.action("CANCEL"));
            gate.countDown();
            host.next("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        } finally {
            server.stop(0);
        }
        // A cancelled expansion keeps the list it started from as current.
        assertEquals("screen", Audio549591_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio549591_PlaylistManager.getStatus(host.app));
    }
}
