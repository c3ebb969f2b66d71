package ma.omaisa.aghaniwidad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches one URL per request into a file, one download at a time on a worker thread, and
 * reports each step with the request's extras. It is a plain service, not an IntentService, so a
 * CANCEL request reaches it while a download runs.
 */
public class FileDownloader extends Service {
  public static final String ACTION_CANCEL = "ma.omaisa.aghaniwidad.FileDownloader.action.CANCEL";
  public static final String BROADCAST_DOWNLOADING = "ma.omaisa.aghaniwidad.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_PROGRESS = "ma.omaisa.aghaniwidad.FileDownloader.broadcast.PROGRESS";
  public static final String BROADCAST_DOWNLOADED = "ma.omaisa.aghaniwidad.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_CANCELLED = "ma.omaisa.aghaniwidad.FileDownloader.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "ma.omaisa.aghaniwidad.FileDownloader.broadcast.ERROR";

  /** Progress replies are spaced at least this far apart; the last one is always sent. */
  private static final long PROGRESS_INTERVAL_MILLIS = 250;

  /**
   * One thread runs the downloads in request order. onStartCommand stays free on the main thread
   * to mark cancels while a download runs.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /** Keys queued or running, and those of them asked to stop. */
  private final Set<String> active = ConcurrentHashMap.newKeySet();
  /**
   * These are concurrent sets because the main thread writes them while the worker reads them.
   */
  private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
  /**
   * Written on the main thread and read by the worker when it stops the service.
   */
  private volatile int lastStartId;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    if (ACTION_CANCEL.equals(intent.getAction())) {
      if (key != null && active.contains(key)) {
        cancelled.add(key);
      } else if (active.isEmpty()) {
        stopSelf(startId);
      }
    } else if (key != null) {
      // The key is added before the request is queued. A cancel that arrives while the request
      // waits is then seen when the worker reaches it.
      active.add(key);
      worker.execute(new Runnable() {
        @Override
        public void run() {
          download(intent);
        }
      });
    }
    // Set after the key is added, so a worker that finds no key left stops with an older id,
    // which leaves the service running.
    lastStartId = startId;
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Interrupts the running download. Queued requests are dropped without a reply.
    worker.shutdownNow();
    super.onDestroy();
  }

  private void download(Intent request) {
    String key = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    // Starts as CANCELLED, so a request cancelled before its turn skips the network and ends with
    // that reply.
    String outcome = BROADCAST_CANCELLED;
    String errorMessage = null;
    HttpURLConnection connection = null;
    try {
      if (!cancelled.contains(key)) {
        send(replyTo(request, BROADCAST_DOWNLOADING));
        connection = (HttpURLConnection) new URL(key).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        String accept = request.getStringExtra("ma.omaisa.aghaniwidad.extra.ACCEPT_HEADER");
        if (accept != null) {
          connection.setRequestProperty("Accept", accept);
        }
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
          // Any final status other than 200 fails the download, including 206.
          throw new IOException("HTTP " + code + " for " + key);
        }
        // An error page is not audio: a response of a refused type is not stored.
        String type = connection.getContentType();
        ArrayList<String> refused = request.getStringArrayListExtra("ma.omaisa.aghaniwidad.extra.UNACCEPTABLE_MIME_TYPES");
        if (type != null && refused != null) {
          for (String mimeType : refused) {
            // Refused types are matched as prefixes of the lower-cased header. For example,
            // "text/" refuses "text/html; charset=utf-8", so the listed types must be lower case.
            if (type.toLowerCase().startsWith(mimeType)) {
              throw new IOException("Unacceptable content type " + type + " for " + key);
            }
          }
        }
        if (copy(request, connection, file)) {
          outcome = BROADCAST_DOWNLOADED;
        }
      }
    } catch (IOException e) {
      // A failure that follows a cancel is reported as a cancel, not as an error.
      if (!cancelled.contains(key)) {
        outcome = BROADCAST_ERROR;
        errorMessage = e.getMessage();
      }
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    // A partial file would later pass for a cached one.
    if (!BROADCAST_DOWNLOADED.equals(outcome)) {
      file.delete();
    }
    // Both sets drop the key before the reply goes out, so a request for the same URL made on
    // receiving it starts fresh.
    active.remove(key);
    cancelled.remove(key);
    Intent reply = replyTo(request, outcome);
    if (errorMessage != null) {
      reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
    }
    send(reply);
    if (active.isEmpty()) {
      // stopSelf with an id older than the latest start is ignored, so a request that arrived
      // meanwhile still runs.
      stopSelf(lastStartId);
    }
  }

  /** Copies the body into the file with progress replies; false once the key is cancelled. */
  private boolean copy(Intent request, HttpURLConnection connection, File file) throws IOException {
    String key = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    // An unknown length (-1) is reported as 0.
    long total = Math.max(0, connection.getContentLengthLong());
    long done = 0;
    long lastReport = 0;
    byte[] buffer = new byte[8192];
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
      // read returns -1 at the end of the body, which ends the loop.
      for (int n; (n = in.read(buffer)) > 0; ) {
        // Checked once per buffer, so a cancel stops the copy within 8 KB. The stream closes here
        // and download() deletes the partial file.
        if (cancelled.contains(key)) {
          return false;
        }
        out.write(buffer, 0, n);
        done += n;
        long now = System.currentTimeMillis();
        // lastReport starts at 0, so the first buffer is always reported.
        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
          lastReport = now;
          progress(request, done, total);
        }
      }
    }
    // The last report raises the total to the bytes received. For example, 5000 bytes of unknown
    // length is reported as 5000 of 5000.
    progress(request, done, Math.max(total, done));
    // A cancel that lands after the last read still discards the file.
    return !cancelled.contains(key);
  }

  private void progress(Intent request, long done, long total) {
    Intent reply = replyTo(request, BROADCAST_PROGRESS);
    reply.putExtra("ma.omaisa.aghaniwidad.extra.PROGRESS_BYTES", done);
    reply.putExtra("ma.omaisa.aghaniwidad.extra.TOTAL_BYTES", total);
    send(reply);
  }

  /** Every reply carries the request's extras: cache file, URI, path and autoplay ones. */
  private Intent replyTo(Intent request, String action) {
    Intent reply = new Intent(action);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(request);
    return reply;
  }

  private void send(Intent reply) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
