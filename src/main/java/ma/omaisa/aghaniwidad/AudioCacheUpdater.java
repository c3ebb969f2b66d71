package ma.omaisa.aghaniwidad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the one in use: marks the key
 * downloaded at its path in that file's map and saves the file. The reply carries the request's
 * extras back, autoplay ones included.
 */
public class AudioCacheUpdater extends IntentService {
  public static final String ACTION_SET_DOWNLOADED = "ma.omaisa.aghaniwidad.AudioCacheUpdater.action.SET_DOWNLOADED";
  public static final String BROADCAST_SAVED = "ma.omaisa.aghaniwidad.AudioCacheUpdater.broadcast.SAVED";
  public static final String BROADCAST_CANCELLED = "ma.omaisa.aghaniwidad.AudioCacheUpdater.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "ma.omaisa.aghaniwidad.AudioCacheUpdater.broadcast.ERROR";

  /** Set when the service is stopped before a write; that write is then dropped. */
  private volatile boolean stopped;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    // With no key, obtain returns null, so nothing below is set and the file is saved as it was.
    String key = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.KEY");
    Intent reply = new Intent();
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(intent);
    try {
      // The registered map is updated in place, so a later switch back to its file sees the key.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          // A file not registered is read from disk; a missing file starts an empty map that the
          // write then creates.
          map = AudioCacheLoader.read(this, filename);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      // Path first: setFilePath deletes the file the entry held before, when it differs.
      map.setFilePath(key, intent.getStringExtra("ma.omaisa.aghaniwidad.extra.PATH"));
      map.setFlag(key, true);
      // Only a registered map may have a status listener to tell; a map read from disk has none.
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      // A stop here drops only the write; the registered map is already changed in memory.
      if (stopped) {
        reply.setAction(BROADCAST_CANCELLED);
      } else {
        AudioCacheSaver.write(this, filename, map);
        reply.setAction(BROADCAST_SAVED);
      }
    } catch (IOException | org.json.JSONException | IllegalArgumentException e) {
      reply.setAction(BROADCAST_ERROR);
      reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }
}
