/*
 * Runs the track-info tasks to completion and checks what they report. MetadataFetchTask reads a
 * stream's status page into a StreamStatus or reports an error code. AssetMetadataTask and
 * StreamMetadataTask read title, artist, album and year tags into a TrackInfo. Every callback
 * appends to one list, and finish waits for each task's background work and its main-thread
 * delivery before the next step, so results are read back by position.
 */
package ma.omaisa.aghaniwidad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Synchronized because tasks may append from a worker thread while the test thread reads. It
     * is cleared between cases that each read from index 0.
     */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void statusPageOfLiveStreamFillsStreamStatus() throws Exception {
        // The page body is read from stubs/server/7.html and served on a free port, so this test
        // does not depend on a server at port 8000.
        HttpServer server = serve(new String(Files.readAllBytes(Paths.get("stubs/server/7.html")), "UTF-8"));
        try {
            finish(new MetadataFetchTask(listener()), "http://localhost:" + server.getAddress().getPort() + "/stream");
        } finally {
            server.stop(0);
        }
        StreamStatus info = (StreamStatus) results.get(0);
        // Each expected value is what the served page carries for that field.
        assertEquals(1, info.status);
        assertEquals(3, info.currentListeners);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Live song", info.getSongTitle());
    }

    @Test
    public void unreachableOrMalformedPageCallsOnErrorThenEmpty() throws Exception {
        // Port 1 refuses the connection, giving code -1, while a page without status data gives
        // -3. In both cases onError comes first, and onResult then receives the shared empty
        // status, hence assertSame.
        finish(new MetadataFetchTask(listener()), "http://localhost:1/stream");
        assertEquals("http://localhost:1/stream -1", results.get(0));
        assertSame(StreamStatus.empty(), results.get(1));

        results.clear();
        HttpServer server = serve("<html><body>offline</body></html>");
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            finish(new MetadataFetchTask(listener()), url);
        } finally {
            server.stop(0);
        }
        assertEquals(url + " -3", results.get(0));
        assertSame(StreamStatus.empty(), results.get(1));
    }

    @Test
    public void tagsOfBundledAndRemoteFileFillTrackInfo() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("audio549591_1.wav");
        // The retriever's tags are keyed by DataSource. The asset's source is made from its
        // descriptor, offset and length, and the remote one from its URL, and each is registered
        // before the task that reads it runs.
        addTags(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), "Track 1");
        finish(new AssetMetadataTask(results::add), file);
        addTags(DataSource.toDataSource("http://localhost:8000/remote_track.wav"), "Remote track");
        finish(new StreamMetadataTask(results::add), "http://localhost:8000/remote_track.wav");

        String[] titles = {"Track 1", "Remote track"};
        for (int i = 0; i < 2; i++) {
            TrackInfo info = (TrackInfo) results.get(i);
            assertEquals(titles[i], info.title);
            assertEquals("Artist", info.artist);
            assertEquals("Album", info.album);
            assertEquals("2019", info.year);
        }
    }

    /**
     * Records a status as the object itself and an error as "url code", so the order of both kinds
     * of callback can be checked in the one list.
     */
    private MetadataFetchTask.TrackListener listener() {
        return new MetadataFetchTask.TrackListener() {
            @Override
            public void onResult(StreamStatus info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        };
    }

    @SafeVarargs
    private static <P> void finish(TrackInfoTask<P, ?> task, P... params) throws Exception {
        // get blocks until the background work ends. Idling the main looper then runs whatever the
        // task posted there for delivery.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addTags(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    /** A stand-in stream server on a free local port that answers every page with this body. */
    private static HttpServer serve(String body) throws Exception {
        // A backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The content length is the byte count of the UTF-8 body, and closing the stream ends
            // the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
