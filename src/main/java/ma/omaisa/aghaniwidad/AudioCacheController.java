package ma.omaisa.aghaniwidad;

import android.app.PendingIntent;

/**
 * What a screen bound to the cache service may ask of it; keys are the tracks' source URLs.
 */
public interface AudioCacheController {
  void setItemStatus(String key, CacheItem.CacheState status);

  /**
   * The flag and the status are separate calls; the updater sets both when it records a finished
   * download.
   */
  void setItemFlag(String key, boolean downloaded);

  boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent);

  boolean downloadAudio(String url);

  void cancelDownload(String key);

  boolean deleteCached(String key);

  void setProgress(String key, int progress);

  CacheItem getCacheItem(String key);

  boolean isDownloaded(String key);

  /**
   * As AudioCacheMap answers it: an entry exists, whether or not its file is downloaded.
   */
  boolean isInCache(String key);

  /** The cached file's path, "" when there is none. */
  String getFilePath(String key);

  void selectCache(String file);
}
