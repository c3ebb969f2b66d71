/*
 * Tests AudioCacheService under Robolectric by starting it, letting it start its helper services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver), and then running each helper itself through
 * runNext, the way the system would. A local HttpServer serves files from stubs/server in 512-byte
 * chunks, with an adjustable pause between chunks. One local receiver records every broadcast the
 * services send: the action goes into received and the intent into replies, in the same order.
 * Tests wait on these replies with await, which idles the main looper between checks. startId is
 * shared by all the services started, so each start command gets a new id.
 */
package ma.omaisa.aghaniwidad;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache's jobs, with its helper services run as the system runs them and the track served
 * from stubs/server by a stand-in HTTP server (on a free port, so parallel runs do not clash).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Both the file name under stubs/server and the path part of url().
     */
    private static final String TRACK = "remote_track.wav";
    /**
     * Only these actions are recorded, so an await on any other broadcast would time out.
     */
    private static final String[] ACTIONS = {AudioCacheService.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
            AudioCacheLoader.BROADCAST_FILE_NOT_FOUND, AudioCacheService.BROADCAST_ERROR};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final List<Intent> replies = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, so it is volatile; at
     * zero, chunks are sent without a pause.
     */
    private volatile int chunkDelayMillis;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads that port back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/server; for a path with no file,
            // readAllBytes throws before any headers are sent, so no 200 reply goes out.
            byte[] body = Files.readAllBytes(Paths.get("stubs/server", exchange.getRequestURI().getPath()));
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing each chunk and then sleeping lets progress arrive in steps and gives
                // cancelsADownload time to cancel mid-transfer; a 2000-byte file goes out as 512,
                // 512, 512 and 464 bytes.
                for (int i = 0; i < body.length; i += 512) {
                    out.write(body, i, Math.min(512, body.length - i));
                    out.flush();
                    Thread.sleep(chunkDelayMillis);
                }
            } catch (IOException | InterruptedException e) {
                // the client hung up
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // An intent only matches if every one of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both lists grow together, so received.get(i) is the action of replies.get(i).
                received.add(intent.getAction());
                replies.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/" + TRACK;
    }

    private ServiceController<AudioCacheService> startCache() {
        return Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START))
                .create().startCommand(0, ++startId);
    }

    /** Runs the next service the app started, checking it is the one expected. */
    private <T extends Service> ServiceController<T> runNext(Class<T> cls) {
        // Takes the oldest start recorded by the shadow; the test fails if no start is pending or
        // if it went to another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // A fresh instance of the helper gets the recorded intent, as the system would create and
        // start it.
        return Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
    }

    /** Lets the main looper deliver the workers' replies until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms each, about ten seconds; each round runs whatever the workers
        // have posted to the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        AudioCacheService cache = startCache().get();
        // The cache is expected to start this intent itself once the download is done, which is
        // checked through the next started service below.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent("ma.omaisa.aghaniwidad.audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.download(url(), false, true, play));
        runNext(FileDownloader.class);
        await(() -> received.contains(AudioCacheService.BROADCAST_DOWNLOADED));

        // The downloader's PROGRESS comes straight from its worker, so only the cache's own replies keep an order.
        assertTrue(received.contains(FileDownloader.BROADCAST_PROGRESS));
        // The LinkedHashSet keeps only the first sighting of each action, in order. For example,
        // [DOWNLOADING, PROGRESS, PROGRESS, DOWNLOADED] becomes [DOWNLOADING, PROGRESS,
        // DOWNLOADED], and removing PROGRESS leaves the two replies from the cache.
        List<String> cacheReplies = new ArrayList<>(new LinkedHashSet<>(received));
        cacheReplies.remove(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED), cacheReplies);
        assertTrue(cache.isDownloaded(url()));
        // The cached copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server", TRACK)), Files.readAllBytes(Paths.get(cache.getFilePath(url()))));
        assertEquals("ma.omaisa.aghaniwidad.audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void relaysADownloaderErrorWithItsMessageAndKey() throws Exception {
        AudioCacheService cache = startCache().get();
        String missing = url().replace(TRACK, "missing.wav");
        cache.downloadAudio(missing);
        runNext(FileDownloader.class);
        await(() -> received.contains(AudioCacheService.BROADCAST_ERROR));

        // Looks up the first ERROR action in received and takes the intent at the same index to
        // read its extras.
        Intent error = replies.get(received.indexOf(AudioCacheService.BROADCAST_ERROR));
        assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(missing, error.getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void cancelsADownload() throws Exception {
        // A 100 ms pause per chunk keeps the transfer running long enough to see DOWNLOADING and
        // cancel it.
        chunkDelayMillis = 100;
        AudioCacheService cache = startCache().get();
        cache.downloadAudio(url());
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await(() -> cache.getCacheItem(url()).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(url());
        // The cancel request is itself a start of FileDownloader, so it is delivered to the
        // downloader that is already running rather than to a new instance.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        await(() -> cache.getCacheItem(url()).state == CacheItem.CacheState.CANCELLED);

        assertFalse(cache.isDownloaded(url()));
        // No partial file is left at the cache path.
        assertFalse(new File(cache.getFilePath(url())).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService cache = startCache().get();
        // Builds a cached entry by hand: a one-byte file at the path the map assigns, recorded in
        // the map and flagged.
        File file = new File(cache.cacheMap.newFilePath(url()));
        Files.write(file.toPath(), new byte[] {1});
        cache.cacheMap.setFilePath(url(), file.getPath());
        cache.setItemFlag(url(), true);
        assertTrue(cache.deleteCached(url()));
        await(() -> received.contains(AudioCacheService.BROADCAST_DELETED));

        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url()));
    }

    @Test
    public void savesACacheFileAndLoadsItBackInANewService() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        controller.get().selectCache("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        // The loader's reply must arrive before the test changes any entries.
        await(() -> received.contains(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND));
        controller.get().setItemFlag(url(), true);
        // A second start with ACTION_SAVE_CACHE is what makes the cache start AudioCacheSaver.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, ++startId);
        runNext(AudioCacheSaver.class);
        await(() -> received.contains(AudioCacheService.BROADCAST_SAVED));
        controller.destroy();

        // A new process starts with no maps registered.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService cache = startCache().get();
        cache.selectCache("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        // The flag can only return here by being read back from the saved file.
        await(() -> cache.isDownloaded(url()));
    }

    @Test
    public void aChangeWhileTheSaverWritesIsSavedNextTime() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        controller.get().selectCache("changed_cache.dat");
        runNext(AudioCacheLoader.class);
        await(() -> received.contains(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND));
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, ++startId);
        runNext(AudioCacheSaver.class);
        // A change a few milliseconds into the save, before its reply arrives, is still unsaved after it.
        Thread.sleep(5);
        controller.get().setItemStatus(url(), CacheItem.CacheState.QUEUED);
        await(() -> received.contains(AudioCacheService.BROADCAST_SAVED));

        // runNext fails unless this only-if-changed save still starts a saver, which shows the
        // earlier change was kept as unsaved.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, ++startId);
        runNext(AudioCacheSaver.class);
    }

    @Test
    public void preloadsAnotherCacheFileIntoTheLiveOne() throws Exception {
        // Another map is written to its own file, so that preloading merges it into the live map.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFlag("http://localhost:8000/other.wav", true);
        AudioCacheSaver.write(app, "Audio549584_cache.dat", other);
        AudioCacheService cache = startCache().get();
        cache.setItemFlag(url(), true);
        cache.preloadCache("Audio549584_cache.dat");
        runNext(AudioCacheLoader.class);
        await(() -> cache.isDownloaded("http://localhost:8000/other.wav"));

        // The entry that was already live survives the merge.
        assertTrue(cache.isDownloaded(url()));
        // The preloaded file is removed once loaded, so a second preload of the same name starts
        // no loader.
        await(() -> !app.getFileStreamPath("Audio549584_cache.dat").exists());
        cache.preloadCache("Audio549584_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadWhileOfflineDoesNotStart() {
        // With no active network the device counts as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AudioCacheService cache = startCache().get();

        assertFalse(cache.downloadAudio(url()));
        assertNull(shadowOf(app).getNextStartedService());
        // No foreground notification is posted for a download that does not start.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aRequestForACachedTrackLeavesTheCountToTheDownloadsThatRun() throws Exception {
        AudioCacheService cache = startCache().get();
        cache.selectCache("counted_cache.dat");
        runNext(AudioCacheLoader.class);
        await(() -> received.contains(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND));
        File file = new File(cache.cacheMap.newFilePath(url()));
        Files.write(file.toPath(), new byte[] {1});
        cache.cacheMap.setFilePath(url(), file.getPath());
        // The track already has a file, so the request succeeds without starting a download or
        // going to the foreground.
        assertTrue(cache.downloadAudio(url()));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // The download that runs is the last one, so it drops the notification and persists.
        assertTrue(cache.download(url(), true, false, null));
        runNext(FileDownloader.class);
        await(() -> received.contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A saver must be started after the last download; runNext fails otherwise.
        runNext(AudioCacheSaver.class);
    }
}
