/*
 * Sends one job at a time to several playlist managers and checks the replies they broadcast and
 * the state their static accessors report afterwards. Each test builds a ManagerHost for one
 * manager class and its action prefix, then asks host.next for each expected reply action in turn,
 * with a status where an error is expected. Where a job needs the network, ManagerHost.serve
 * starts an HttpServer, and a finally block stops it even when a reply never comes. Tests that
 * check how the list reaches playback build an AudioService first, so the manager has a running
 * service to give its list to.
 */
package ma.omaisa.aghaniwidad;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static ma.omaisa.aghaniwidad.ManagerHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** One job of each manager beside 91's, on the ways in which its code differs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Assigned as the first step of every test and stopped in tearDown.
     */
    private ManagerHost host;
    /**
     * Only tests that check the hand-over to playback build a service. JUnit creates a fresh test
     * instance for each test, so elsewhere this stays null and tearDown skips it.
     */
    private ServiceController<AudioService> service;

    /**
     * JUnit runs this after each test, pass or fail, so the next test starts with the host stopped
     * and any service it built destroyed.
     */
    @After
    public void tearDown() {
        host.stop();
        if (service != null) {
            service.destroy();
        }
        AudioService.onPlaylistLoaded(null);
    }

    @Test
    public void expand84KeepsTheListsMetadata() throws Exception {
        host = new ManagerHost(Audio549584_PlaylistManager.class, Audio549584_PlaylistManager.getActionPrefix());
        // Double-brace initialisation: an anonymous subclass of the builder whose initialiser sets
        // path before build runs, without any call to fromResources.
        Playlist before = new Playlist.PlaylistBuilder(host.app) {{ path = "84"; }}.build();
        // Both values are set on the list before expansion, and the asserts below read them back
        // from the expanded list.
        before.category = "Talk";
        before.imageName = "cover";
        Audio549584_PlaylistManager.setCurrentPlaylist(before);
        // stop(0) in the finally block shuts the server down at once, without waiting for open
        // exchanges.
        HttpServer server = ManagerHost.serve(null, null);
        try {
            // An expansion yields two replies, asked for in order: PLAYLIST_EXPANDED, then
            // PLAYLIST_SAVED.
            host.send(host.expand("84.json"));
            host.next("PLAYLIST_EXPANDED", null);
            host.next("PLAYLIST_SAVED", null);
        } finally {
            server.stop(0);
        }
        // The result is read back through the manager's static current playlist. After expansion
        // that list holds 4 tracks.
        Playlist expanded = Audio549584_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Talk", expanded.category);
        assertEquals("cover", expanded.imageName);
    }

    @Test
    public void load86HandsTheListToTheRunningService() throws Exception {
        host = new ManagerHost(Audio549586_PlaylistManager.class, Audio549586_PlaylistManager.getPrefix());
        service = Robolectric.buildService(AudioService.class).create();
        // Writes the screen's list to 86.json so that the load intent has a file to read.
        host.saveFile(host.screenList("86"), "86.json");
        host.send(Audio549586_PlaylistManager.createLoadIntent(host.app, "86.json"));
        host.next("PLAYLIST_LOADED", null);
        // This is assertSame, not assertEquals: the running service must hold the very object the
        // manager loaded.
        assertSame(Audio549586_PlaylistManager.getCurrentPlaylist(), service.get().getPlaylist());
        // Once PLAYLIST_LOADED has been received, the manager must no longer report itself as
        // loading.
        assertFalse(Audio549586_PlaylistManager.isLoading(host.app));
    }

    /** The running service swaps the loaded list for the expanded one under the same id. */
    @Test
    public void expand86HandsTheExpandedListToTheRunningService() throws Exception {
        host = new ManagerHost(Audio549586_PlaylistManager.class, Audio549586_PlaylistManager.getPrefix());
        service = Robolectric.buildService(AudioService.class).create();
        // The list is first saved and loaded, so the service already holds it before the expansion
        // starts. The later identity check then shows that the expanded list replaced it.
        host.saveFile(new Playlist.PlaylistBuilder(host.app) {{ path = "86"; }}.build(), "86.json");
        host.send(Audio549586_PlaylistManager.createLoadIntent(host.app, "86.json"));
        host.next("PLAYLIST_LOADED", null);
        HttpServer server = ManagerHost.serve(null, null);
        try {
            host.send(host.expand("86.json"));
            host.next("PLAYLIST_EXPANDED", null);
            host.next("PLAYLIST_SAVED", null);
        } finally {
            server.stop(0);
        }
        assertEquals(4, service.get().getPlaylist().size());
        assertSame(Audio549586_PlaylistManager.getCurrentPlaylist(), service.get().getPlaylist());
    }

    /** A CANCEL handled before an EXPAND ends it with one error, CANCELLED_EXPANDING. */
    @Test
    public void cancel88BeforeExpandReportsOnce() throws Exception {
        host = new ManagerHost(Audio549588_PlaylistManager.class, Audio549588_PlaylistManager.getActionPrefix());
        Audio549588_PlaylistManager.setCurrentPlaylist(host.screenList("88"));
        // CANCEL is sent ahead of EXPAND and SAVE. The replies show the expansion ending in a
        // CANCELLED_EXPANDING error while the SAVE sent after it still completes.
        host.send(host.action("CANCEL"));
        host.send(host.expand("88.json"));
        host.send(host.action("SAVE").putExtra(EXTRA + "FILENAME", "88.json"));
        host.next("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        host.next("PLAYLIST_SAVED", null);
    }

    @Test
    public void save88RecordsSaved() throws Exception {
        host = new ManagerHost(Audio549588_PlaylistManager.class, Audio549588_PlaylistManager.getActionPrefix());
        Audio549588_PlaylistManager.setCurrentPlaylist(host.screenList("88"));
        host.send(host.action("SAVE").putExtra(EXTRA + "FILENAME", "88.json"));
        // The SAVED reply carries back the FILENAME extra it was sent with. The stored status then
        // reads SAVED, and no save or expansion is still marked as running.
        assertEquals("88.json", host.next("PLAYLIST_SAVED", null).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio549588_PlaylistManager.readStatus(host.app));
        assertFalse(Audio549588_PlaylistManager.isSavingOrExpanding(host.app));
    }

    /** 92 carries the index and modes over; a service with no list takes the expanded one. */
    @Test
    public void expand92KeepsIndexAndModes() throws Exception {
        host = new ManagerHost(Audio549592_PlaylistManager.class, Audio549592_PlaylistManager.getPrefix());
        service = Robolectric.buildService(AudioService.class).create();
        Playlist before = host.screenList("92");
        // The index and both modes are set before expansion and compared on the list the manager
        // holds after it.
        before.setCurrentIndex(1);
        before.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        before.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Audio549592_PlaylistManager.setCurrentPlaylist(before);
        HttpServer server = ManagerHost.serve(null, null);
        try {
            host.send(host.expand("92.json"));
            host.next("PLAYLIST_EXPANDED", null);
            host.next("PLAYLIST_SAVED", null);
        } finally {
            server.stop(0);
        }
        Playlist expanded = Audio549592_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, expanded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        // The service was created with no list, so this identity check shows it took the expanded
        // list object itself.
        assertSame(expanded, service.get().getPlaylist());
    }
}
