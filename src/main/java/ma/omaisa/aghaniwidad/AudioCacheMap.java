package ma.omaisa.aghaniwidad;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file by key (source URL). The loader, saver and updater services touch
 * it on their own threads while the cache service uses it, hence the concurrent map.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onFileDeleted(String key, String path, boolean success);
  }

  /** Stands for "no map"; never filled. */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  DeleteListener deleteListener;
  ItemStatusListener statusListener;
  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /** Entries of src replace the entries of this map under the same key. */
  void copyFrom(AudioCacheMap src) {
    // putAll shares the CacheItem objects, so later changes through either map show in both.
    items.putAll(src.items);
  }

  boolean isDownloaded(String key) {
    CacheItem item = find(key);
    return item != null && item.downloaded;
  }

  boolean isInCache(String key) {
    return find(key) != null;
  }

  String getFilePath(String key) {
    CacheItem item = find(key);
    return item != null ? item.filePath : "";
  }

  /** Cached tracks live in the app's external files area. */
  String getDirectory() {
    File dir = new File(AndromoApplication.getContext().getExternalFilesDir(null), "audio_cache");
    // mkdirs returns false when the directory already exists, so its result is not checked.
    dir.mkdirs();
    return dir.getAbsolutePath();
  }

  /**
   * A path no file and no entry holds yet, named after the URL's last segment, so two queued
   * downloads of equally named files never share one.
   */
  String newFilePath(String url) {
    // For ".../My Song.mp3?x=1" the name is "My_Song.mp3_x_1"; a URL ending in '/' gives "", hence
    // "audio" below.
    String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    File dir = new File(getDirectory());
    File file = new File(dir, name.isEmpty() ? "audio" : name);
    // e.g. song.mp3 taken on disk or by an entry: 1_song.mp3 is tried, then 2_song.mp3.
    for (int i = 1; file.exists() || isTaken(file.getAbsolutePath()); i++) {
      file = new File(dir, i + "_" + name);
    }
    return file.getAbsolutePath();
  }

  private boolean isTaken(String path) {
    // A scan over all entries, repeated for every candidate name newFilePath tries.
    for (CacheItem item : items.values()) {
      if (path.equals(item.filePath)) {
        return true;
      }
    }
    return false;
  }

  CacheItem.CacheState getStatus(String key) {
    CacheItem item = find(key);
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  CacheItem getItem(String key) {
    CacheItem item = find(key);
    return item != null ? item : CacheItem.empty();
  }

  /** Only a real change is passed to the status listener. */
  void setStatus(String key, CacheItem.CacheState state) {
    // obtain creates the entry, so setting a status also adds the key to the map.
    CacheItem item = obtain(key);
    if (item != null && item.state != state) {
      item.state = state;
      if (statusListener != null) {
        statusListener.onItemStatusChanged(key, state);
      }
    }
  }

  void setFlag(String key, boolean downloaded) {
    CacheItem item = obtain(key);
    if (item != null) {
      item.downloaded = downloaded;
    }
  }

  /** A file the entry held before is deleted in the background, so a re-download leaves no orphan. */
  void setFilePath(final String key, String path) {
    CacheItem item = obtain(key);
    if (item != null) {
      final String oldPath = item.filePath;
      item.filePath = path;
      // An empty old path means no file; the same path or a file already gone needs no delete.
      if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
          @Override
          public void onResult(boolean success) {
            // The listener is read when the delete finishes, not when it starts; without one the
            // file is still deleted.
            if (deleteListener != null) {
              deleteListener.onFileDeleted(key, oldPath, success);
            }
          }
        }).execute(oldPath);
      }
    }
  }

  void setProgress(String key, int progress) {
    CacheItem item = obtain(key);
    if (item != null) {
      item.progress = progress;
    }
  }

  private CacheItem find(String key) {
    // Lookups never create entries, unlike obtain, so queries leave the map unchanged.
    return key != null ? items.get(key) : null;
  }

  /** The entry for a key, created on first use; null for no key. */
  private CacheItem obtain(String key) {
    // An empty key is refused too, so no entry is ever stored under it.
    if (key == null || key.length() == 0) {
      return null;
    }
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem(key);
      items.put(key, item);
    }
    return item;
  }

  /** The cache file's form: key -> {path, downloaded, state}. */
  String toJson() throws JSONException {
    JSONObject json = new JSONObject();
    for (CacheItem item : items.values()) {
      // Each entry is written under item.fileName; fromJson reads that name back as the key.
      json.put(item.fileName, new JSONObject()
              .put("path", item.filePath)
              .put("downloaded", item.downloaded)
              .put("state", item.state.name()));
    }
    return json.toString();
  }

  static AudioCacheMap fromJson(String text) throws JSONException {
    // A map read from a file has no delete or status listener.
    AudioCacheMap map = new AudioCacheMap(null);
    JSONObject json = new JSONObject(text);
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      // A value that is not an object throws JSONException and fails the whole file.
      JSONObject entry = json.getJSONObject(key);
      CacheItem item = map.obtain(key);
      // Missing fields fall back to "", false and NONE.
      item.filePath = entry.optString("path");
      item.downloaded = entry.optBoolean("downloaded");
      // An unknown state name throws IllegalArgumentException, which the loader and updater catch.
      item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
    }
    return map;
  }
}
