package ma.omaisa.aghaniwidad;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map the cache service registered under a file name to that file of app storage.
 * It is started as a foreground service, so it shows a quiet notification while it writes.
 */
public class AudioCacheSaver extends IntentService {
  public static final String BROADCAST_SAVED = "ma.omaisa.aghaniwidad.AudioCacheSaver.broadcast.SAVED";
  public static final String BROADCAST_CANCELLED = "ma.omaisa.aghaniwidad.AudioCacheSaver.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "ma.omaisa.aghaniwidad.AudioCacheSaver.broadcast.ERROR";

  /** Set when the service is stopped before a write; that write is then dropped. */
  private volatile boolean stopped;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The notification of the cache's foreground helpers, on the cache service's channel. */
  static Notification foregroundNotification(Context context) {
    // Posts on the "audio_cache" channel, which has to exist on API 26 and later for the
    // notification to show.
    return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setShowWhen(false)
            .build();
  }

  /** Writes through an AtomicFile, so a failed write leaves the previous file in place. */
  static void write(Context context, String filename, AudioCacheMap map) throws IOException, org.json.JSONException {
    // The JSON is built before the file is opened, so a JSONException leaves the file untouched.
    byte[] data = map.toJson().getBytes(StandardCharsets.UTF_8);
    AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
    FileOutputStream out = file.startWrite();
    try {
      out.write(data);
      // finishWrite syncs and replaces the old file; until then the old one stays in place.
      file.finishWrite(out);
    } catch (IOException e) {
      // failWrite drops the partial file and keeps the previous one; the exception is rethrown to
      // be reported.
      file.failWrite(out);
      throw e;
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A service started in the foreground must call startForeground soon after it starts, so this
    // comes before any work.
    startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    Intent reply = new Intent();
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    // The map comes from the cache service's registry, not from disk; a missing one is reported as
    // an error.
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    try {
      if (map == null) {
        throw new IOException("No cache map for " + filename);
      }
      // A stop before the write drops it; a write already under way still completes.
      if (stopped) {
        reply.setAction(BROADCAST_CANCELLED);
      } else {
        write(this, filename, map);
        reply.setAction(BROADCAST_SAVED);
      }
    } catch (IOException | org.json.JSONException e) {
      reply.setAction(BROADCAST_ERROR);
      reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    // Written on the main thread and read on the worker thread, hence volatile.
    stopped = true;
    super.onDestroy();
  }
}
