package ma.omaisa.aghaniwidad;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plays the system's part for one playlist manager: starts its intents and collects its broadcasts. */
final class ManagerHost {
    /**
     * Every manager's extras share this key prefix, whatever action prefix the constructor is
     * given.
     */
    static final String EXTRA = "ma.omaisa.aghaniwidad.PlaylistManager.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    private final String prefix;
    private final ServiceController<? extends IntentService> controller;
    /**
     * Broadcasts are kept in arrival order, and next reads them from index taken, so none is
     * skipped or read twice.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Each start gets the next id, counting from 1, as the system would number them.
     */
    private int startId;
    private int taken;

    ManagerHost(Class<? extends IntentService> manager, String prefix) {
        this.prefix = prefix;
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast kinds are collected, so any other action the manager sends
        // never reaches next.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Lets broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is created, so broadcasts sent from
        // onCreate are not lost.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(manager).create();
    }

    /** An intent for one of the manager's actions, such as "LOAD". */
    Intent action(String name) {
        return new Intent(prefix + "action." + name);
    }

    /** An EXPAND of the 91 arrays that saves to the file. */
    Intent expand(String filename) {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio549591_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio549591_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio549591_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio549591_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits for the next broadcast and checks its kind and, when given, its status. */
    Intent next(String broadcast, PlaylistStatus status) throws InterruptedException {
        // Blocks until an unread broadcast exists; fails after 30 seconds.
        await(() -> received.size() > taken);
        Intent intent = received.get(taken++);
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        if (status != null) {
            assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
        return intent;
    }

    /** Runs the main looper, where the broadcasts arrive, until the condition holds. */
    static void await(Condition condition) throws InterruptedException {
        // Allows 30 seconds; each round checks, idles the looper and sleeps 10 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The manager's broadcasts are delivered on the main looper, so they arrive only when
            // it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    interface Condition {
        boolean holds();
    }

    void stop() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** A saved copy of the list, as the screens' earlier save leaves it. */
    void saveFile(Playlist playlist, String filename) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, filename);
    }

    /** The 91 tracks, unexpanded, under the given id. */
    Playlist screenList(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = id;
        return builder.fromResources(app, R.array.Audio549591_track_files, R.array.Audio549591_track_titles,
                R.array.Audio549591_track_descriptions, R.array.Audio549591_track_types).build();
    }

    /**
     * Serves stubs/server on port 8000 as the stand-in server does; with a gate, each answer waits
     * for it to open after counting down {@code asked}.
     */
    static HttpServer serve(CountDownLatch asked, CountDownLatch gate) throws Exception {
        // Retries binding for up to 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
                server.createContext("/", exchange -> {
                    try {
                        if (gate != null) {
                            // Counts down first, so the test knows a request is in flight, then
                            // holds it for up to 30 seconds and answers anyway.
                            asked.countDown();
                            gate.await(30, TimeUnit.SECONDS);
                        }
                        // The request path maps under stubs/server; for example, "/a/b" reads
                        // stubs/server/a/b.
                        File file = new File("stubs/server" + exchange.getRequestURI().getPath());
                        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                        // A missing file gets 404; an empty body is sent as length -1, meaning no
                        // body, so an empty existing file gets 200 with nothing after it.
                        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag; this exchange then gets no response.
                        Thread.currentThread().interrupt();
                    }
                });
                server.start();
                return server;
            } catch (BindException busy) {
                // Another run holds the port for a while; wait for it.
                assertTrue("port 8000 stays busy", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
    }
}
