/*
 * Keeps one in-memory audio cache map as the current cache, tied to a cache file name, and drives
 * helper services (a loader, a saver, an updater and a file downloader) by starting them with
 * intents and reacting to their local broadcasts. A static registry from file name to map lets
 * this service and those helpers hand maps to each other. Each started download raises activeCount
 * and puts the service in the foreground with a progress notification. When the last tracked
 * download ends, the counter returns to zero, the map is saved if it changed since the last save,
 * and the foreground state ends. Clients learn every result through local broadcasts using the
 * BROADCAST_ actions and EXTRA_ keys declared below.
 */
package ma.omaisa.aghaniwidad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
  /**
   * Registry shared by all instances, keyed by cache file name. It is created lazily on the first
   * put, so it stays null until then and readers must check for null; ConcurrentHashMap lets more
   * than one thread read and write it.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * Ignores a null or empty name. A null map removes the entry instead of storing it, because
   * ConcurrentHashMap rejects null values.
   */
  public static void putCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (null == caches) {
        caches = new ConcurrentHashMap<>();
      }
      if (map != null) {
        caches.put(filename, map);
      } else {
        caches.remove(filename);
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any map has been put, or when nothing is
   * registered under the name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0 && caches != null) {
      return caches.get(filename);
    } else {
      return null;
    }
  }

  /**
   * Saves the current map under currentFile only when a change is newer than the last completed
   * save. It runs when the last active download ends and again in onDestroy.
   */
  private void persistIfChanged() {
    if (this.isChanged()) {
      this.startSaver(this.currentFile, this.cacheMap);
    }
  }

  /**
   * Name of the file the current cacheMap belongs to; empty until a cache is selected or loaded,
   * which is the case selectCache checks for.
   */
  private String currentFile = "";
  /**
   * A file to load once the running save finishes; the saver receiver loads it and then empties
   * it, and loadCache also empties it when it starts that file.
   */
  private String queuedFile = "";
  /**
   * Keys of downloads this service started or was told about and that have not ended yet. It is
   * reset to null whenever it empties, so every reader must handle null.
   */
  private Set<String> pendingDownloads;

  /**
   * Stores the flag under NOT_FOUND_PREFIX plus the file name in private preferences, so
   * preloadCache will not ask the loader for that file again; apply writes without blocking the
   * caller.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Applies loader results. A result can come from a merge-and-delete preload started by
   * preloadCache or from a normal load started by loadCache, and the extra EXTRA_MERGE_AND_DELETE
   * tells the two apart.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
          if (mergeAndDelete) {
            // A preload result for the file that is already current is ignored.
            if (!filename.equals(AudioCacheService.this.currentFile)) {
              AudioCacheMap map = getCacheMap(filename);
              if (map != null) {
                // The listeners are attached again so that deletions and status changes in the
                // adopted map reach this service.
                map.deleteListener = mapDeleteListener;
                map.statusListener = statusListener;
                // The current map is passed to copyFrom on the loaded map only when the two maps
                // differ and a current map exists; the loaded map then replaces cacheMap.
                if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                  map.copyFrom(AudioCacheService.this.cacheMap);
                }
                AudioCacheService.this.cacheMap = map;
                // The adopted map is registered under currentFile rather than under the preloaded
                // name, so later saves and lookups for the current file find the merged data.
                AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the preloaded cache file is looked for.
                File file = AudioCacheService.this.getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                      // a file that cannot be deleted is left in place
                    }
                  }).execute(path);
                }
                // The file is marked even if the delete fails, so preloadCache will not pick it up
                // again. Its registry entry is then dropped, leaving the data only under
                // currentFile.
                markNotFound(AudioCacheService.this, filename);
                putCacheMap(filename, null);
                // Setting the change time marks the merged map as unsaved, so the next
                // persistIfChanged writes it out.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
              }
            }
          } else {
            // A normal load result is applied only when it is for the current file; a result for a
            // file the user has since left is dropped. switchCache with merge set adopts the map
            // registered under the name and passes the current map to its copyFrom. If no map is
            // registered, it makes a new empty map instead, and its loadCache call does nothing
            // because loadingFile still holds this name until the line at the end clears it.
            if (filename.equals(AudioCacheService.this.currentFile)) {
              switchCache(filename, true);

              if (filename.equals(AudioCacheService.this.queuedFile)) {
                AudioCacheService.this.queuedFile = "";
              }

              AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              AudioCacheService.this.loadingFile = "";
            }
          }
        }
      } else if ("ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
          broadcastCancelled(filename);
          AudioCacheService.this.loadingFile = "";
        }
      } else if ("ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
          broadcastEmptyError();
          AudioCacheService.this.loadingFile = "";
        }
      } else if ("ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
          broadcastEmptyError();
          AudioCacheService.this.loadingFile = "";
        }
      }
    }
  }

  /**
   * Handles saver results for the file in savingFile only. On every outcome it empties savingFile,
   * so startSaver accepts that name again, and then starts any load waiting in queuedFile.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("ma.omaisa.aghaniwidad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
          // Recording the time the save started makes isChanged false until the next change; a
          // change made while the saver was writing stays newer, so it is saved next time.
          AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

          // Passes the save on to clients as this service's own SAVED broadcast.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);

          AudioCacheService.this.savingFile = "";

          // The queued file is emptied here even when loadCache skipped it because that file was
          // already loading.
          if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      } else if ("ma.omaisa.aghaniwidad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // A cancelled save is passed on as a cancellation for that file name, then the queued
        // load, if any, is started as in the saved case.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.savingFile = "";
          if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      } else if ("ma.omaisa.aghaniwidad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // A failed save is reported as an error with an empty file name and no message, then the
        // queued load, if any, is started.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
          AudioCacheService.this.broadcastEmptyError();
          AudioCacheService.this.savingFile = "";
          if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles replies from the updater that records a finished download into a cache other than the
   * current one. A SAVED reply fires the autoplay intent when asked and always broadcasts
   * DOWNLOADED. When the key was still pending here, it also ends that download's share of
   * activeCount.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("ma.omaisa.aghaniwidad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.KEY");
        if (key != null && key.length() > 0) {
          String toPath = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.PATH");
          boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          if (autoplay) {
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayPendingIntent != null) {
              try {
                autoplayPendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // a cancelled autoplay intent is ignored
              }
            }
          }
          // Only a pending key lowers the counter, so a reply for a download this service never
          // counted cannot end another download's foreground state.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, toPath);
            --activeCount;
            // The counter is clamped at zero so extra end reports cannot push it negative. At
            // zero, unsaved changes are saved and stopForeground(true) removes the notification
            // along with the foreground state.
            if (activeCount <= 0) {
              activeCount = 0;
              AudioCacheService.this.persistIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, toPath);
          }
        }
      } else if ("ma.omaisa.aghaniwidad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // A cancelled or failed update ends the download's share of the counter only when its key
        // is pending; clients get no broadcast from these two branches.
        String key = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          --activeCount;
          if (activeCount <= 0) {
            activeCount = 0;
            AudioCacheService.this.persistIfChanged();
            stopForeground(true);
          }
        }
      } else if ("ma.omaisa.aghaniwidad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("ma.omaisa.aghaniwidad.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          --activeCount;
          if (activeCount <= 0) {
            activeCount = 0;
            AudioCacheService.this.persistIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Turns deletions reported by a cache map into DELETED broadcasts, or into an ERROR broadcast
   * whose message names the path that could not be deleted.
   */
  private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onFileDeleted(String key, String path, boolean success) {
      if (success) {
        AudioCacheService.this.broadcastDeleted(key, path);
      } else {
        AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * The current map. switchCache and the loader receiver replace it, and onDestroy sets it to
   * null, which is why the controller methods check for null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

  /**
   * Every status change marks the cache as changed, then broadcasts STATUS_CHANGE with the state
   * name and the key, and finally forwards the change to listener when one is set.
   */
  private ItemStatusListener statusListener = new ItemStatusListener() {
    @Override
    public void onItemStatusChanged(String key, CacheItem.CacheState state) {
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

      Intent intent = new Intent();
      intent.setAction(BROADCAST_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, state.name());
      intent.putExtra(EXTRA_FILE, key);
      AudioCacheService.this.broadcastManager.sendBroadcast(intent);

      if (listener != null) {
        listener.onItemStatusChanged(key, state);
      }
    }
  };

  /**
   * Tracks downloads run by FileDownloader. An event is applied to the current map when the
   * download was started for the cache that is still current, or when cacheMap.isDownloaded
   * reports the key as true.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      // The download intent carries the currentFile value from the moment it started, so a
      // download begun before a cache switch does not belong to the current cache.
      boolean belongsToCurrentCache = filename != null && filename.equals(currentFile);
      if ("ma.omaisa.aghaniwidad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0 && (belongsToCurrentCache || cacheMap.isDownloaded(key))) {
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          // Marks the item as downloading and adds its key to the pending set, where a key already
          // present is not added twice, then tells clients.
          cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
          addPending(key);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_DOWNLOADING);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FROM_URI, key);
          broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
          AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      // This begins a new if-chain, but because the action strings all differ, at most one branch
      // runs for an intent.
      if ("ma.omaisa.aghaniwidad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          if (belongsToCurrentCache || cacheMap.isDownloaded(key)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // The downloaded flag is set before the status, so listeners reacting to DOWNLOADED
            // already see the item as downloaded.
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            if (autoplay) {
              PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoplayPendingIntent != null) {
                try {
                  autoplayPendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // a cancelled autoplay intent is ignored
                }
              }
            }

            // decided before the key leaves the pending set
            boolean mustDecreaseActiveCount = belongsToCurrentCache || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, toPath);
            // Worked case: with two downloads running, activeCount is 2, and this first completion
            // brings it to 1 with the notification kept. The second completion brings it to 0,
            // saves any changes and leaves the foreground.
            if (mustDecreaseActiveCount) {
              --activeCount;
              if (activeCount <= 0) {
                activeCount = 0;
                AudioCacheService.this.persistIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download started for another cache file is handed to AudioCacheUpdater as a
          // foreground service, with all original extras plus the cache name, key and path. This
          // also happens when the branch above already updated the current map. For example, a
          // download started under a and finished after a switch to b records the file in a's
          // cache, and the updater's reply reaches AudioCacheUpdaterReceiver.
          if (!belongsToCurrentCache) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && toPath != null && toPath.length() > 0) {
              Intent updaterIntent = new Intent("ma.omaisa.aghaniwidad.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
              updaterIntent.putExtra("ma.omaisa.aghaniwidad.extra.KEY", key);
              updaterIntent.putExtra("ma.omaisa.aghaniwidad.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("ma.omaisa.aghaniwidad.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0 && (belongsToCurrentCache || cacheMap.isDownloaded(key))) {
          long progress = intent.getLongExtra("ma.omaisa.aghaniwidad.extra.PROGRESS_BYTES", 0);
          long max = intent.getLongExtra("ma.omaisa.aghaniwidad.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          // The notification shows only the last path segment, split at '/' or, when there is
          // none, at '\\'; for example, /data/x/song.mp3 shows song.mp3, and a null path shows an
          // empty text.
          String file = "";
          if (toPath != null) {
            file = toPath;
            int pos = file.lastIndexOf('/');
            if (pos < 0) {
              pos = file.lastIndexOf('\\');
            }
            if (pos >= 0) {
              file = file.substring(pos + 1);
            }
          }

          // The same notification id as the foreground one is used, so each progress update
          // replaces the notification shown by startForeground.
          Notification notification = getNotificationBuilder()
                  .setContentText(file)
                  .setProgress((int) max, (int) progress, false)
                  .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("ma.omaisa.aghaniwidad.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0 && (belongsToCurrentCache || cacheMap.isDownloaded(key))) {
          // The item is marked cancelled; the key leaves the pending set and the counter drops
          // when the download belongs to the current cache or is pending.
          cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
          if (belongsToCurrentCache || isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeCount;
            if (activeCount <= 0) {
              activeCount = 0;
              AudioCacheService.this.persistIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("ma.omaisa.aghaniwidad.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0 && (belongsToCurrentCache || cacheMap.isDownloaded(key))) {
          // The item is marked as failed. Clients get the downloader's message when it is
          // non-empty, otherwise an error with an empty file name, and then the counter is lowered
          // as in the cancelled case.
          cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

          String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            broadcastIntent.putExtra(EXTRA_FILE, key);
            AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            broadcastEmptyError();
          }
          if (belongsToCurrentCache || isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeCount;
            if (activeCount <= 0) {
              activeCount = 0;
              AudioCacheService.this.persistIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Each receiver stays null until onCreate registers it, and onDestroy unregisters it and sets it
   * back to null; the null check lets each register only once.
   */
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Each bind gets a new ServiceBinder wrapping this service.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again after all had unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Change and save times are wall-clock milliseconds; a change made in the same millisecond as a
   * save started is not seen as a change.
   */
  private boolean isChanged() {
    return this.lastChangeTime > this.lastSaveTime;
  }

  private static final String NOT_FOUND_PREFIX = "notfound_";

  /**
   * Creates the notification channel required on API 26 and above: low importance, hidden on the
   * lock screen, with no badge, lights or vibration. It replaces a null map or the
   * AudioCacheMap.EMPTY map with a fresh one and registers the four local receivers.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) {
        NotificationChannel notificationChannel = new NotificationChannel(
                AUDIO_MANAGER_NOTIFICATION_CHANNEL,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.setShowBadge(false);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    // The status listener is attached here because the field initializer builds the map with only
    // the delete listener.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapDeleteListener);
    }
    cacheMap.statusListener = statusListener;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("ma.omaisa.aghaniwidad.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("ma.omaisa.aghaniwidad.FileDownloader.broadcast.PROGRESS");
      filter.addAction("ma.omaisa.aghaniwidad.FileDownloader.broadcast.CANCELLED");
      filter.addAction("ma.omaisa.aghaniwidad.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      this.broadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("ma.omaisa.aghaniwidad.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("ma.omaisa.aghaniwidad.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      this.broadcastManager.registerReceiver(saverReceiver, filter);
      // savingFile and loadingFile start as empty strings here, so no save or load is seen as
      // running.
      savingFile = "";
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("ma.omaisa.aghaniwidad.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      this.broadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFile = "";
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("ma.omaisa.aghaniwidad.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("ma.omaisa.aghaniwidad.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("ma.omaisa.aghaniwidad.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      this.broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  /**
   * Dispatches the started-service actions. SAVE_CACHE and LOAD_CACHE fall back to currentFile
   * when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED does nothing unless a change is
   * newer than the last save. START_NOT_STICKY means the system does not restart the service after
   * killing it unless new start intents are pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals(AudioCacheService.ACTION_START)) {
      // nothing to do
    } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((null == filename || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
        filename = currentFile;
      }
      boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      if (!onlyIfChanged || this.isChanged()) {
        this.saveCache(filename);
      }
    } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
      String newFile = intent.getStringExtra(EXTRA_FILENAME);
      if ((null == newFile || newFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
        newFile = currentFile;
      }
      this.loadCache(newFile); // may load a cached file even if newFile is indentical to this.currentFile
    } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
      // nothing to do
    } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
      String url = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      this.download(url, overwrite, autoplay, autoplayPendingIntent);
    } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
      String url = intent.getStringExtra(EXTRA_FROM_URI);
      this.deleteCached(url);
    }
    return Service.START_NOT_STICKY;
  }

  /**
   * activeCount counts the downloads holding the foreground state. The three times are wall-clock
   * milliseconds compared by isChanged. savingFile and loadingFile hold the name of the running
   * save or load, are empty when none runs, and block a second start for the same name.
   */
  private int activeCount;
  private long lastChangeTime;
  private long lastSaveTime;
  private long saveStartTime;
  private String savingFile;
  private String loadingFile;

  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * The builder is made once and reused; each progress update sets new text and progress on it,
   * and setOnlyAlertOnce keeps those updates from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL)
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Receivers are unregistered first so no late broadcast reaches the map. persistIfChanged must
   * run before cacheMap is set to null, since the save reads it. The listeners are detached
   * because the map may remain in the static registry after this service is gone.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      this.broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      this.broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      this.broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    this.persistIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  /**
   * Action names and extra keys shared with clients and helper services; a change here must match
   * whoever sends or receives them.
   */
  public final static String ACTION_START = "ma.omaisa.aghaniwidad.AudioCache.action.START";
  public final static String ACTION_SET_ITEM = "ma.omaisa.aghaniwidad.AudioCache.action.SET_ITEM";
  public final static String ACTION_SAVE_CACHE = "ma.omaisa.aghaniwidad.AudioCache.action.SAVE_CACHE";
  public final static String ACTION_LOAD_CACHE = "ma.omaisa.aghaniwidad.AudioCache.action.LOAD_CACHE";
  public final static String ACTION_DOWNLOAD = "ma.omaisa.aghaniwidad.AudioCache.action.DOWNLOAD";
  public final static String ACTION_DELETE = "ma.omaisa.aghaniwidad.AudioCache.action.DELETE";
  public final static String EXTRA_ERROR_MESSAGE = "ma.omaisa.aghaniwidad.extra.ERROR_MESSAGE";
  public final static String EXTRA_FILENAME = "ma.omaisa.aghaniwidad.extra.FILENAME";
  public final static String EXTRA_FROM_URI = "ma.omaisa.aghaniwidad.extra.FROM_URI";
  public final static String EXTRA_TO_PATH = "ma.omaisa.aghaniwidad.extra.TO_PATH";
  public final static String EXTRA_OVERWRITE = "ma.omaisa.aghaniwidad.extra.OVERWRITE";
  public final static String EXTRA_AUDIO_CACHE_FILENAME = "ma.omaisa.aghaniwidad.extra.AUDIO_CACHE_FILENAME";
  public final static String EXTRA_ONLY_IF_CHANGED = "ma.omaisa.aghaniwidad.extra.ONLY_IF_CHANGED";
  public final static String EXTRA_MERGE_AND_DELETE = "ma.omaisa.aghaniwidad.extra.MERGE_AND_DELETE";
  public final static String EXTRA_STATUS = "ma.omaisa.aghaniwidad.extra.STATUS";
  public final static String EXTRA_FILE = "ma.omaisa.aghaniwidad.extra.FILE";
  public final static String EXTRA_AUTOPLAY = "ma.omaisa.aghaniwidad.extra.AUTOPLAY";
  public final static String EXTRA_AUTOPLAY_INTENT = "ma.omaisa.aghaniwidad.extra.AUTOPLAY_INTENT";
  public final static String BROADCAST_ERROR = "ma.omaisa.aghaniwidad.AudioCache.broadcast.ERROR";
  public final static String BROADCAST_STATUS_CHANGE = "ma.omaisa.aghaniwidad.AudioCache.broadcast.STATUS_CHANGE";
  public final static String BROADCAST_DOWNLOADING = "ma.omaisa.aghaniwidad.AudioCache.broadcast.DOWNLOADING";
  public final static String BROADCAST_DOWNLOADED = "ma.omaisa.aghaniwidad.AudioCache.broadcast.DOWNLOADED";
  public final static String BROADCAST_ALREADY_IN_CACHE = "ma.omaisa.aghaniwidad.AudioCache.broadcast.ALREADY_IN_CACHE";
  public final static String BROADCAST_CANCELLED = "ma.omaisa.aghaniwidad.AudioCache.broadcast.CANCELLED";
  public final static String BROADCAST_SAVED = "ma.omaisa.aghaniwidad.AudioCache.broadcast.SAVED";
  public final static String BROADCAST_LOADED = "ma.omaisa.aghaniwidad.AudioCache.broadcast.LOADED";
  public final static String BROADCAST_DELETED = "ma.omaisa.aghaniwidad.AudioCache.broadcast.DELETED";
  private static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL = "audio_cache";

  private ItemStatusListener listener = null;

  // AudioCacheController
  @Override
  public final void setItemStatus(String key, CacheItem.CacheState status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  @Override
  public final void setItemFlag(String key, boolean downloaded) {
    if (cacheMap != null) {
      cacheMap.setFlag(key, downloaded);
    }
  }

  @Override
  public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
    if (isPending(url)) {
      // return fake true if an equivalent download is pending
      return true;
    }

    if (cacheMap != null && url != null && url.length() > 0) {
      if (!overwrite && cacheMap.isInCache(url)) {
        final String filePath = cacheMap.getFilePath(url);
        // The file is checked on disk, since the map can list a path whose file is gone.
        if (new File(filePath).exists()) {
          cacheMap.setStatus(url, CacheItem.CacheState.READY);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_ALREADY_IN_CACHE);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FROM_URI, url);
          intent.putExtra(EXTRA_TO_PATH, filePath);
          this.broadcastManager.sendBroadcast(intent);

          return true;
        }
      }
      if (NetworkState.isOnline()) {
        Notification notification = getNotificationBuilder()
              .setContentText("")
              .build();
        // activeCount is raised and the service goes foreground only here, where a download
        // starts, so the already-in-cache and offline returns leave no notification up.
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);
        // The item is queued and given the path from newFilePath before the downloader starts, so
        // the intent's TO_PATH reads the stored path.
        cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

        // mkdirs makes the cache directory if needed; its false result when the directory already
        // exists is ignored.
        new File(cacheMap.getDirectory()).mkdirs();
        String filePath = cacheMap.newFilePath(url);
        cacheMap.setFilePath(url, filePath);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(url));
        intent.putExtra("ma.omaisa.aghaniwidad.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The cache name is sent with the download and comes back in every downloader broadcast,
        // where it decides whether the result belongs to the current cache.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
        intent.putExtra("ma.omaisa.aghaniwidad.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayPendingIntent != null) {
          intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayPendingIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);
        // Responses whose type contains text/html are listed as unacceptable for the downloader.
        ArrayList<String> mustNotContainMimeTypes = new ArrayList<>();
        mustNotContainMimeTypes.add("text/html");
        intent.putStringArrayListExtra("ma.omaisa.aghaniwidad.extra.UNACCEPTABLE_MIME_TYPES", mustNotContainMimeTypes);
        this.startService(intent);
        this.addPending(url);
        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean downloadAudio(String url) {
    return this.download(url, false, false, null);
  }

  @Override
  public final void cancelDownload(String key) {
    if (cacheMap != null && key != null && key.length() > 0) {
      CacheItem.CacheState status = cacheMap.getStatus(key);
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("ma.omaisa.aghaniwidad.FileDownloader.action.CANCEL", null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra("ma.omaisa.aghaniwidad.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
        AudioCacheService.this.startService(intent);
      }
    }
  }

  @Override
  public final boolean deleteCached(final String key) {
    if (cacheMap != null && key != null && key.length() > 0 && NetworkState.isOnline() && cacheMap.isInCache(key)) {
      final String filePath = cacheMap.getFilePath(key);
      if (filePath != null && filePath.length() > 0) {
        if (new File(filePath).exists()) {
          new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean success) {
              if (success) {
                cacheMap.setFlag(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                broadcastDeleted(key, filePath);
              } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
              }
            }
          }).execute(filePath);
        } else {
          cacheMap.setFlag(key, false);
          cacheMap.setStatus(key, CacheItem.CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public final void setProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  @Override
  public final CacheItem getCacheItem(String key) {
    if (cacheMap != null) {
      return cacheMap.getItem(key);
    } else {
      return CacheItem.empty();
    }
  }

  @Override
  public final boolean isDownloaded(String key) {
    if (cacheMap != null) {
      return cacheMap.isDownloaded(key);
    } else {
      return false;
    }
  }

  @Override
  public final boolean isInCache(String key) {
    if (cacheMap != null) {
      return cacheMap.isInCache(key);
    } else {
      return false;
    }
  }

  @Override
  public final String getFilePath(String key) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(key);
    } else {
      return "";
    }
  }

  @Override
  public final void selectCache(String newFile) {
    if (newFile.length() > 0) {
      if (cacheMap != null) {
        if (!newFile.equals(this.currentFile)) {
          if (currentFile != null && currentFile.length() > 0) {
            putCacheMap(currentFile, cacheMap);
            this.saveCache(currentFile);
          } else {
            this.switchCache(newFile, true);
            return;
          }
        } else {
          return;
        }
      }
      this.switchCache(newFile, false);
    }
  }

  /**
   * Adopts the map registered for newFile, or creates an empty one, registers it and starts a
   * load. currentFile is set before this returns, so the loader's LOADED result for newFile passes
   * the currentFile check in the loader receiver.
   */
  private void switchCache(String newFile, boolean merge) {
    AudioCacheMap nextMap = getCacheMap(newFile);
    if (null == nextMap) {
      cacheMap = new AudioCacheMap(mapDeleteListener);
      cacheMap.statusListener = statusListener;
      putCacheMap(newFile, cacheMap);
      this.loadCache(newFile);
    } else {
      nextMap.deleteListener = mapDeleteListener;
      nextMap.statusListener = statusListener;
      if (merge && cacheMap != null && nextMap != cacheMap) {
        nextMap.copyFrom(cacheMap);
      }
      cacheMap = nextMap;
    }
    this.currentFile = newFile;
  }

  /**
   * The set is created lazily; adding a key already present leaves it unchanged.
   */
  private void addPending(String key) {
    if (null == this.pendingDownloads) {
      this.pendingDownloads = new ArraySet<>();
    }
    this.pendingDownloads.add(key);
  }

  /**
   * Safe to call with a null key or before any download was added.
   */
  final boolean isPending(String key) {
    return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
  }

  private void saveCache(String filename) {
    this.startSaver(filename, this.cacheMap);
  }

  /**
   * Skips files marked as not found and the current file, and asks the loader for a
   * merge-and-delete load. It does not touch loadingFile, so a preload can run alongside a normal
   * load.
   */
  public final void preloadCache(String newFile) {
    if (newFile.length() > 0) {
      boolean notFound = false;
      SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        notFound = preferences.getBoolean(NOT_FOUND_PREFIX + newFile, false);
      }
      if (!notFound && !newFile.equals(this.currentFile)) {
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, newFile);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        this.startService(intent);
      }
    }
  }

  /**
   * Ignores an empty name and the file already loading. loadingFile is set before the loader
   * starts, so a second request for that name is dropped until the result arrives.
   */
  final void loadCache(String newFile) {
    if (newFile != null && newFile.length() > 0 && !newFile.equals(this.loadingFile)) {
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, newFile);
        this.loadingFile = newFile;
        this.startService(intent);
        if (newFile.equals(this.queuedFile)) {
          this.queuedFile = "";
        }
    }
  }

  /**
   * The map is registered under the name before the saver starts, since the intent carries only
   * the file name. A request for a name already being saved is dropped, not queued. saveStartTime
   * becomes lastSaveTime once the save succeeds.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFile)) {
      Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      putCacheMap(filename, map);
      saverIntent.putExtra(EXTRA_FILENAME, filename);
      this.savingFile = filename;
      this.saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  /**
   * Broadcasts an error carrying both a message and the key it concerns.
   */
  final void broadcastError(String key, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
    intent.putExtra(AudioCacheService.EXTRA_FILE, key);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an error with an empty file name and no message, used where no key or text is available.
   */
  final void broadcastEmptyError() {
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FILE, "");
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Tells clients a cached file was removed, giving the url and the deleted path.
   */
  final void broadcastDeleted(String url, String filePath) {
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Tells clients a download finished, giving the key and the path it was saved to.
   */
  final void broadcastDownloaded(String key, String filePath) {
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Tells clients which cache file finished loading.
   */
  final void broadcastLoaded(String newFile) {
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FILENAME, newFile);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts a cancelled load or save, carrying only the file name.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(intent);
  }
}
