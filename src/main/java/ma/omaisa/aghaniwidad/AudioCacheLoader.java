package ma.omaisa.aghaniwidad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file of app storage into a map, registers it with the cache service under the
 * file's name and replies; a merge-and-delete request is echoed so the reply can be told apart.
 */
public class AudioCacheLoader extends IntentService {
  public static final String BROADCAST_LOADED = "ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.LOADED";
  public static final String BROADCAST_FILE_NOT_FOUND = "ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  public static final String BROADCAST_CANCELLED = "ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.ERROR";

  /** Set when the service is stopped while a read runs; that read is then dropped. */
  private volatile boolean stopped;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /** The map a cache file of app storage holds; FileNotFoundException when there is none. */
  static AudioCacheMap read(Context context, String filename) throws IOException, org.json.JSONException {
    // AtomicFile reads the backup left by an unfinished write, if there is one, instead of the
    // partial file.
    byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
    // UTF-8, the encoding AudioCacheSaver.write uses.
    return AudioCacheMap.fromJson(new String(data, StandardCharsets.UTF_8));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    Intent reply = new Intent();
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    // Echoed so the receiver can tell a merge-and-delete load from a plain one; an absent extra is
    // false.
    reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
    try {
      AudioCacheMap map = read(this, filename);
      // Checked after the read, so a service stopped mid-read never registers what it read.
      if (stopped) {
        reply.setAction(BROADCAST_CANCELLED);
      } else {
        AudioCacheService.putCacheMap(filename, map);
        reply.setAction(BROADCAST_LOADED);
      }
    } catch (FileNotFoundException e) {
      reply.setAction(BROADCAST_FILE_NOT_FOUND);
    } catch (IOException | org.json.JSONException | IllegalArgumentException e) {
      reply.setAction(BROADCAST_ERROR);
      reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
    }
    // Exactly one reply goes out for every request, whatever the outcome.
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    // Written on the main thread and read on the worker thread, hence volatile.
    stopped = true;
    super.onDestroy();
  }
}
