package ma.omaisa.aghaniwidad;

/**
 * Told when the state of one cache entry changes.
 */
public interface ItemStatusListener {
  /**
   * key is the entry's source URL, the same key the cache map uses.
   */
  void onItemStatusChanged(String key, CacheItem.CacheState state);
}
