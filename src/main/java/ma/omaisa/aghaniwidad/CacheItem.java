package ma.omaisa.aghaniwidad;

/**
 * One entry of a cache map, keyed by the source URL; the file path and progress belong to the map.
 */
public class CacheItem {
  /**
   * Download states and playback states share one enum, so a single state field covers both.
   */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
  }

  /** The cache key, the URL the file was downloaded from. */
  public String fileName;
  /**
   * Empty rather than null until the map assigns a path.
   */
  public String filePath = "";
  public boolean downloaded;
  public CacheState state = CacheState.NONE;
  public int progress;

  public CacheItem(String fileName) {
    this.fileName = fileName;
  }

  /** A fresh item for a key that is not in the cache, so callers may read it without null checks. */
  public static CacheItem empty() {
    return new CacheItem("");
  }
}
