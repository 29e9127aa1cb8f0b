/*
 * Keeps one in-memory audio cache map as current for the active cache file, and drives separate
 * downloader, saver, loader and updater services, turning their local broadcasts into this
 * service's own AudioCache broadcasts. Requests arrive as onStartCommand actions or as calls on
 * the bound service's public methods. Each request starts another service and records what is in
 * flight in savingFilename, loadingFilename or pendingUrls, and the matching receiver clears that
 * record when a result arrives. A static filename-to-map table lets maps pass between these
 * services by name. Each started download raises foregroundCount and each result lowers it; at
 * zero the cache is saved if changed and foreground mode ends.
 */
package com.ixlerel.dev30189.app171521;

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

/**
 * The four receivers are inner classes, so they read and change this service's fields directly.
 * All of them are registered in onCreate and unregistered in onDestroy.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
  /**
   * Prefix of the SharedPreferences key that markNotFound writes and requestLoad reads; for a file
   * named a.cache the key is notfound_a.cache.
   */
  private static final String PREFS_NOTFOUND = "notfound_";
  /**
   * Passed to every AudioCacheMap this service creates, either through getDefaultCacheSize or
   * directly in the currentCache initializer.
   */
  private static final int DEFAULT_CACHE_SIZE = 1024;
  /**
   * Name of the private SharedPreferences file that holds the not-found flags.
   */
  private static final String PREFS = "AudioCacheService";
  /**
   * Name the current map belongs to; it stays empty until selectFile sets it. Downloads and
   * cancels send it as AUDIO_CACHE_FILENAME, and downloader broadcasts that carry the same name
   * are treated as belonging to the current cache.
   */
  private String currentFilename = "";
  /**
   * Name of the save in flight. Saver results for any other name are ignored, and startSaving
   * refuses a second save under the same name until a result clears this field to empty.
   */
  private String savingFilename;
  /**
   * Checked after each save result and each load. A non-empty value starts a load for that name
   * and is then cleared.
   */
  private String queuedFilename = "";
  /**
   * Name of the load started by startLoading. Loader CANCELLED, FILE_NOT_FOUND and ERROR results
   * count only when they match it, and startLoading ignores a repeat request for the same name.
   */
  private String loadingFilename;
  /**
   * Wall-clock time of the last status change or applied load; isChangedSinceSave compares it with
   * lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Takes the value of saveStartTime, not the finish time, when a save reports SAVED.
   */
  private long lastSaveTime;
  /**
   * Stamped when startSaving launches the saver.
   */
  private long saveStartTime;
  /**
   * Uris whose download result this service waits for, filled by startDownload and by DOWNLOADING
   * broadcasts. It is null whenever nothing is pending, because each handler that removes the last
   * entry also drops the set.
   */
  private Set<String> pendingUrls;
  /**
   * Number of started downloads still holding the foreground notification. Only showForeground
   * raises it, and each handler that lowers it clamps it at zero.
   */
  private int foregroundCount;
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  /**
   * Shared by every instance of the service and created lazily by putInstance.
   */
  private static Map<String, AudioCacheMap> instances;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Built once by getNotificationBuilder and then reused, so each progress update changes the same
   * builder.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Receives each status change after the STATUS_CHANGE broadcast has been sent, when it is not
   * null.
   */
  private CacheStatusListener.StatusListener statusListener;

  static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }

  /**
   * Each call counts one more foreground user. startForeground uses the same notification id that
   * progress updates post to, so repeated calls replace one notification instead of adding more.
   */
  private void showForeground(Notification n) {
    foregroundCount++;
    startForeground(R.id.audio_download_notification, n);
  }

  /**
   * A null or empty filename is ignored. A null map removes the entry instead of storing it, which
   * matters because a ConcurrentHashMap rejects null values.
   */
  public static void putInstance(String filename, AudioCacheMap cacheMap) {
    if (filename == null || filename.length() <= 0) return;
    if (instances == null) {
      instances = new ConcurrentHashMap<>();
    }
    if (instances == null) return;
    if (cacheMap != null) {
      instances.put(filename, cacheMap);
    } else {
      instances.remove(filename);
    }
  }

  /**
   * Returns null for a null or empty name, and before any map has been registered.
   */
  public static AudioCacheMap getInstance(String filename) {
    if (filename == null || filename.length() <= 0 || instances == null) return null;
    return instances.get(filename);
  }

  /**
   * Mark cache file as non-existent, so we don't request loading it in the future
   *
   * @param context  Self
   * @param filename Key
   */
  private static void markNotFound(Context context, String filename) {
    if (filename == null || filename.length() <= 0) return;
    // The key is PREFS_NOTFOUND plus the filename. apply updates the in-memory preferences at once
    // and writes to disk in the background, so a requestLoad right after this already reads true.
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putBoolean(PREFS_NOTFOUND + filename, true);
    editor.apply();
  }

  /**
   * Tracks downloads reported by the downloader service. An event concerns the current map when
   * its AUDIO_CACHE_FILENAME equals currentFilename or its uri already has an item in that map;
   * only then is the map updated. Events from the current file, or for a pending uri, also release
   * a foreground slot.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String fromCacheFile = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.AUDIO_CACHE_FILENAME");
      // A null or different cache filename still passes the checks below when the uri is present
      // in the current map.
      final boolean isCurrentCache = fromCacheFile != null && fromCacheFile.equals(currentFilename);
      if ("com.ixlerel.dev30189.app171521.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String uri = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI");
        // Marks the uri pending even when another cache file started the download. Its later
        // result then counts as this service's own and releases a foreground slot.
        if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.isItemPresent(uri))) {
          final String toPath = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.TO_PATH");
          currentCache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
          markPending(uri);
          broadcastDownloading(uri, toPath);
        }
      }
      if ("com.ixlerel.dev30189.app171521.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String uri = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) {
          return;
        }
        // Stays true when the item is not in the current map, or when the event is neither from
        // the current file nor for a pending uri; in that case no foreground slot is released.
        boolean foreignCache = true;
        if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.isItemPresent(uri))) {
          // Mark this item as downloaded
          final String toPath = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.TO_PATH");
          // Flag and status are set before the autoplay PendingIntent is sent, so the item is
          // already marked downloaded when it fires.
          currentCache.setItemFlag(uri, true);
          currentCache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
          if (intent.getBooleanExtra("com.ixlerel.dev30189.app171521.extra.AUTOPLAY", false)) {
            PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev30189.app171521.extra.AUTOPLAY_INTENT");
            if (playIntent != null) {
              try {
                // A cancelled PendingIntent is ignored, and the download still counts as finished.
                playIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }
          if (isCurrentCache || isPending(uri)) {
            foreignCache = false;
          }
          // No longer pending
          if (pendingUrls != null) {
            pendingUrls.remove(uri);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          // Broadcast
          broadcastDownloaded(uri, toPath);
          // Example: with two downloads started, foregroundCount is 2. The first result lowers it
          // to 1 and keeps the notification. The second lowers it to 0, saves the map if it
          // changed and removes the notification.
          if (!foreignCache) {
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
        // This runs even when the current map was also updated above, because the downloader's
        // cache filename names a different file. The updater gets the original extras plus the
        // file name, key and path.
        if (!isCurrentCache) {
          // Let the updater mark the item in the cache file it belongs to
          final String path = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.TO_PATH");
          if (fromCacheFile != null && fromCacheFile.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
            Intent service = new Intent("com.ixlerel.dev30189.app171521.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              service.putExtras(intent.getExtras());
            }
            service.putExtra("com.ixlerel.dev30189.app171521.extra.AUDIO_CACHE_FILENAME", fromCacheFile);
            service.putExtra("com.ixlerel.dev30189.app171521.extra.KEY", uri);
            service.putExtra("com.ixlerel.dev30189.app171521.extra.PATH", path);
            // ContextCompat uses startForegroundService on Android O and later, and plain
            // startService on earlier versions.
            ContextCompat.startForegroundService(AudioCacheService.this, service);
          }
        }
      }
      if ("com.ixlerel.dev30189.app171521.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String uri = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.isItemPresent(uri))) {
          final long progressBytes = intent.getLongExtra("com.ixlerel.dev30189.app171521.extra.PROGRESS_BYTES", 0);
          final long totalBytes = intent.getLongExtra("com.ixlerel.dev30189.app171521.extra.TOTAL_BYTES", 0);
          final String toPath = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.TO_PATH");
          String fileName = "";
          if (toPath != null) {
            // Takes the last path segment, trying a slash first and then a backslash. For
            // /files/audio/a.mp3 the notification text becomes a.mp3; a path with neither
            // separator is shown whole.
            int pos = toPath.lastIndexOf('/');
            if (pos < 0)
              pos = toPath.lastIndexOf('\\');
            if (pos >= 0) {
              fileName = toPath.substring(pos + 1);
            } else {
              fileName = toPath;
            }
          }
          // Reuses the shared builder and the foreground notification id, so the existing
          // notification is updated in place. The byte counts are cast to int for setProgress.
          Notification n = getNotificationBuilder()
              .setContentText(fileName)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();
          notificationManager.notify(R.id.audio_download_notification, n);
        }
      }
      // Unlike in DOWNLOADED, the slot release sits outside the presence check. foreignCache can
      // turn false only inside that check, so the result is the same.
      if ("com.ixlerel.dev30189.app171521.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String uri = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) {
          return;
        }
        boolean foreignCache = true;
        if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.isItemPresent(uri))) {
          // Mark this item as cancelled
          currentCache.setItemStatus(uri, CacheItem.Status.CANCELLED);
          if (isCurrentCache || isPending(uri)) {
            foreignCache = false;
          }
          // No longer pending
          if (pendingUrls != null) {
            pendingUrls.remove(uri);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
        }
        if (!foreignCache) {
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }
      if ("com.ixlerel.dev30189.app171521.FileDownloader.broadcast.ERROR".equals(action)) {
        final String uri = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) {
          return;
        }
        boolean foreignCache = true;
        if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.isItemPresent(uri))) {
          // Mark this item as failed
          currentCache.setItemStatus(uri, CacheItem.Status.ERROR);
          // Check if the error message has been forwarded here
          final String message = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.ERROR_MESSAGE");
          // A forwarded message is rebroadcast with the uri as FILE. Without one, broadcastError
          // sends a generic error whose FILE is empty.
          if (message != null && message.length() > 0) {
            final Intent errorIntent = new Intent();
            errorIntent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.ixlerel.dev30189.app171521.extra.ERROR_MESSAGE", message);
            errorIntent.putExtra("com.ixlerel.dev30189.app171521.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else {
            broadcastError();
          }
          if (isCurrentCache || isPending(uri)) {
            foreignCache = false;
          }
          // No longer pending
          if (pendingUrls != null) {
            pendingUrls.remove(uri);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
        }
        if (!foreignCache) {
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Handles results from the updater service, which is started for downloads that belong to
   * another cache file. A result releases the pending entry and a foreground slot only when its
   * key is pending. SAVED is rebroadcast as DOWNLOADED in both cases.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.ixlerel.dev30189.app171521.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.KEY");
        if (key == null || key.length() <= 0) return;
        final String path = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.PATH");
        // Autoplay here reads the AUTOPLAY extras carried by the updater's broadcast.
        if (intent.getBooleanExtra("com.ixlerel.dev30189.app171521.extra.AUTOPLAY", false)) {
          PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev30189.app171521.extra.AUTOPLAY_INTENT");
          if (playIntent != null) {
            try {
              playIntent.send();
            } catch (PendingIntent.CanceledException ignored) {
            }
          }
        }
        if (isPending(key)) {
          // No longer pending
          if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          // Broadcast
          broadcastDownloaded(key, path);
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        } else {
          // Broadcast
          broadcastDownloaded(key, path);
        }
      } else if ("com.ixlerel.dev30189.app171521.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancelled and failed updates only release a pending key and its foreground slot, and
        // they send no broadcast of their own.
        final String key = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.KEY");
        if (key == null || key.length() <= 0) return;
        if (isPending(key)) {
          // No longer pending
          if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      } else if ("com.ixlerel.dev30189.app171521.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.KEY");
        if (key == null || key.length() <= 0) return;
        if (isPending(key)) {
          // No longer pending
          if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          foregroundCount--;
          if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Handles saver results for the save recorded in savingFilename and ignores results for other
   * names. Each outcome clears savingFilename, so the same file can be saved again, and then
   * starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      if ("com.ixlerel.dev30189.app171521.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Puts lastSaveTime at the time the save started, so a change made while saving still
          // counts as unsaved.
          lastSaveTime = saveStartTime;
          broadcastSaved(filename);
          savingFilename = "";
          // Check for finish saving/loading queued
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.ixlerel.dev30189.app171521.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          // Check for finish saving/loading queued
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.ixlerel.dev30189.app171521.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          // Check for finish saving/loading queued
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoading(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results. Loads flagged MERGE_AND_DELETE come from requestLoad and fold another
   * file's map into the current one. Ordinary loads apply only when they are for currentFilename.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      if ("com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.ixlerel.dev30189.app171521.extra.MERGE_AND_DELETE", false)) {
            // A merge load of the current file itself is skipped, so the current file's stored
            // copy is never deleted here.
            if (filename.equals(currentFilename)) {
              return;
            }
            // The merge goes ahead only if a map for the loaded file is registered. Otherwise
            // nothing changes and no LOADED broadcast is sent.
            AudioCacheMap cacheMap = getInstance(filename);
            if (cacheMap != null) {
              cacheMap.deleteCallback = deleteCallback;
              cacheMap.statusListener = cacheStatusListener;
              if (cacheMap != currentCache && currentCache != null) {
                // The current map's items are merged into the loaded map. The loaded map then
                // replaces the current one and is registered under currentFilename, so its
                // contents continue under the current name.
                cacheMap.mergeFrom(currentCache);
              }
              currentCache = cacheMap;
              putInstance(currentFilename, currentCache);
              // getFileStreamPath resolves the name inside the app's private files directory. The
              // stored file is deleted in the background, and the result callback does nothing.
              File deleteFile = getFileStreamPath(filename);
              String deletePath = deleteFile.getAbsolutePath();
              if (deleteFile.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                  @Override
                  public void onResult(boolean success) {

                  }
                });
                task.execute(deletePath);
              }
              // The file is marked not found and removed from the table, so requestLoad never asks
              // for it again and its map remains registered only under currentFilename.
              markNotFound(AudioCacheService.this, filename);
              if (filename != null && filename.length() > 0 && instances != null) {
                instances.remove(filename);
              }
              // Counts the merge as a change, so the next saveCurrentCache writes the merged map
              // under currentFilename.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            // loadingFilename is cleared only after this call. If no map is registered,
            // selectFile's own startLoading call sees the same name and returns without requesting
            // the file again.
            selectFile(filename, true);
            // Check for finish saving/loading queued
            if (filename.equals(queuedFilename)) {
              queuedFilename = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      } else if ("com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FILENAME");
        // For merge loads a missing file is recorded, so requestLoad stops asking for it. For
        // ordinary loads only the recorded load counts, and it becomes a generic error.
        if (intent.getBooleanExtra("com.ixlerel.dev30189.app171521.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FILENAME");
        // Ignore if for merge and delete
        if (!intent.getBooleanExtra("com.ixlerel.dev30189.app171521.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  private void startSaving(String filename, AudioCacheMap cacheMap) {
    // Rejects a null or empty name, a null map, and a repeat of the save already in flight.
    if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The map goes into the static table under the name, and only the name travels in the intent.
    putInstance(filename, cacheMap);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FILENAME", filename);
    savingFilename = filename;
    // Stamped before the saver starts, so a change made while the save runs is later counted as
    // unsaved.
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
  }

  private void saveCache(String filename) {
    // Saves the current map under the given name. setCurrentFile calls this with the outgoing name
    // before it switches maps.
    startSaving(filename, currentCache);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on. The id audio_cache must match the one
    // getNotificationBuilder uses. Low importance without badge, lights or vibration keeps
    // progress updates quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The field initializer already builds a map, so this only replaces one that is null or the
    // shared EMPTY map. The status listener is attached here because the initializer never sets
    // it.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }
    currentCache.statusListener = cacheStatusListener;
    // Register downloader receiver
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev30189.app171521.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }
    // Register saver receiver
    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev30189.app171521.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Resets the in-flight record so no stale name blocks the first save.
        savingFilename = "";
      }
    }
    // Register loader receiver
    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFilename = "";
      }
    }
    // Register updater receiver
    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev30189.app171521.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.ixlerel.dev30189.app171521.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // This runs after the receivers are gone, so this instance never handles the save's result. It
    // must come before currentCache is nulled, because startSaving ignores a null map.
    saveCurrentCache();
    if (currentCache != null) {
      // Detaching the callbacks keeps a map that stays in the static table from calling back into
      // the destroyed service.
      currentCache.statusListener = null;
      currentCache.deleteCallback = null;
    }
    // Clear cache
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder over this instance, and clients use it to call the public
    // methods.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all of them
    // have unbound.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
    // no name is given.
    final String action = intent.getAction();
    if (action.equals("com.ixlerel.dev30189.app171521.AudioCache.action.START")) {
    } else if (action.equals("com.ixlerel.dev30189.app171521.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // Example: with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 800, nothing is
      // saved. Without the extra, a save is always attempted.
      boolean save = !intent.getBooleanExtra("com.ixlerel.dev30189.app171521.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave();
      if (save) {
        saveCache(filename);
      }
    } else if (action.equals("com.ixlerel.dev30189.app171521.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      startLoading(filename);
    } else if (action.equals("com.ixlerel.dev30189.app171521.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.ixlerel.dev30189.app171521.AudioCache.action.DOWNLOAD")) {
      String url = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev30189.app171521.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev30189.app171521.extra.AUTOPLAY", false);
      PendingIntent playIntent = intent.getParcelableExtra("com.ixlerel.dev30189.app171521.extra.AUTOPLAY_INTENT");
      startDownload(url, overwrite, autoplay, playIntent);
    } else if (action.equals("com.ixlerel.dev30189.app171521.AudioCache.action.DELETE")) {
      String url = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI");
      deleteCachedFile(url);
    }
    // With START_NOT_STICKY the system does not recreate the service after killing it unless new
    // start intents are pending.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  private void selectFile(String filename, boolean merge) {
    // When no map is registered for the name, a fresh map becomes current and is registered before
    // loading starts, so a later selectFile for the same name finds it. With merge set, an
    // existing target map first absorbs the current map's items and then takes over.
    AudioCacheMap cacheMap = getInstance(filename);
    if (cacheMap == null) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
      currentCache.statusListener = cacheStatusListener;
      putInstance(filename, currentCache);
      startLoading(filename);
    } else {
      cacheMap.deleteCallback = deleteCallback;
      cacheMap.statusListener = cacheStatusListener;
      if (merge && currentCache != null && cacheMap != currentCache) {
        cacheMap.mergeFrom(currentCache);
      }
      currentCache = cacheMap;
    }
    // Set in both branches, so later downloads and cancels are tagged with the new file.
    currentFilename = filename;
  }

  final void startLoading(String filename) {
    // Ignores a null or empty name and a repeat of the load already in flight.
    if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FILENAME", filename);
    loadingFilename = filename;
    startService(intent);
    if (filename.equals(queuedFilename)) {
      queuedFilename = "";
    }
  }

  /**
   * These helpers send through LocalBroadcastManager, so only receivers inside this app process
   * see them. Each adds CATEGORY_DEFAULT, like the filters registered in onCreate.
   */
  private void broadcastDownloading(String fromUri, String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries an explicit message, unlike broadcastError, which sends only an empty FILE.
   */
  final void broadCastError(String file, String message) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
   */
  private void broadcastAlreadyInCache(String uri, String path) {
    final Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI", uri);
    intent.putExtra("com.ixlerel.dev30189.app171521.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  public void setCurrentFile(String filename) {
    // With no current name yet, the new file's map absorbs the items gathered so far. Otherwise
    // the outgoing map is registered and saved under its old name, and the new file's map replaces
    // it without merging. Example: switching from a to b saves a's map as a, then selects b. With
    // no current map, b is simply selected.
    if (filename.length() <= 0) return;
    if (currentCache != null) {
      if (filename.equals(currentFilename)) {
        return;
      }
      if (currentFilename == null || currentFilename.length() <= 0) {
        selectFile(filename, true);
        return;
      }
      putInstance(currentFilename, currentCache);
      saveCache(currentFilename);
    }
    selectFile(filename, false);
  }

  public void requestLoad(String filename) {
    // Asks the loader to fold the named file into the current map unless that file is already
    // recorded as not found or is the current file. The result arrives in AudioCacheLoaderReceiver
    // with MERGE_AND_DELETE set.
    if (filename.length() <= 0) return;
    // Check if already checked and marked not found
    boolean notFound = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean(PREFS_NOTFOUND + filename, false);
      }
    }
    if (!notFound && !filename.equals(currentFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.ixlerel.dev30189.app171521.extra.FILENAME", filename);
      intent.putExtra("com.ixlerel.dev30189.app171521.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  public String getCacheDirectory() {
    // These accessors delegate to the current map and return empty values once onDestroy has
    // cleared it.
    if (currentCache != null) {
      return currentCache.getDirectory();
    }
    return "";
  }

  public String getFileName(String uri) {
    if (currentCache != null) {
      return currentCache.getFileName(uri);
    }
    return "";
  }

  public String getFilePath(String uri) {
    if (currentCache != null) {
      return currentCache.getFilePath(uri);
    }
    return "";
  }

  public boolean isCached(String uri) {
    if (currentCache != null) {
      return currentCache.isCached(uri);
    }
    return false;
  }

  public boolean isItemPresent(String key) {
    if (currentCache != null) {
      return currentCache.isItemPresent(key);
    }
    return false;
  }

  public CacheItem getItem(String uri) {
    if (currentCache != null) {
      return currentCache.getItem(uri);
    }
    return CacheItem.empty();
  }

  public boolean deleteCachedFile(final String uri) {
    // Returns false with no current map, a null or empty uri, no connection, or an uncached item.
    // A cached item returns true even when the delete finishes later or its path is empty.
    if (currentCache == null || uri == null || uri.length() <= 0 || !Connectivity.isAvailable()) {
      return false;
    }
    if (currentCache.isCached(uri)) {
      final String path = currentCache.getFilePath(uri);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          // After a successful delete the callback resets flag and status and broadcasts DELETED.
          // A failure broadcasts an error whose message includes the path.
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onResult(boolean success) {
              if (success) {
                currentCache.setItemFlag(uri, false);
                currentCache.setItemStatus(uri, CacheItem.Status.READY);
                broadcastDeleted(uri, path);
              } else {
                broadCastError(uri, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          task.execute(path);
        } else {
          // With no file on disk the item is reset to READY at once, and no DELETED broadcast is
          // sent.
          currentCache.setItemFlag(uri, false);
          currentCache.setItemStatus(uri, CacheItem.Status.READY);
        }
      }
      return true;
    }
    return false;
  }

  public void cancelDownload(String uri) {
    if (currentCache == null || uri == null || uri.length() <= 0) {
      return;
    }
    // Only QUEUED or DOWNLOADING items are cancelled.
    CacheItem.Status status = currentCache.getStatus(uri);
    if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
      return;
    }
    Intent service = new Intent("com.ixlerel.dev30189.app171521.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    service.putExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI", uri);
    service.putExtra("com.ixlerel.dev30189.app171521.extra.TIMESTAMP", System.currentTimeMillis());
    // FileDownloaderReceiver compares this extra with currentFilename when the matching broadcasts
    // arrive.
    service.putExtra("com.ixlerel.dev30189.app171521.extra.AUDIO_CACHE_FILENAME", currentFilename);
    startService(service);
  }

  final boolean isPending(String key) {
    // False for a null key, and when no set exists.
    return pendingUrls != null && key != null && pendingUrls.contains(key);
  }

  public void setItemFlag(String key, boolean value) {
    // These setters change only the current map and do nothing once it is null.
    if (currentCache != null) {
      currentCache.setItemFlag(key, value);
    }
  }

  public void setItemStatus(String key, CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setItemStatus(key, status);
    }
  }

  public void setItemState(String key, int state, CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setItemState(key, state, status);
    }
  }

  public void setItemCount(String key, int count) {
    if (currentCache != null) {
      currentCache.setItemCount(key, count);
    }
  }

  public boolean downloadFile(String uri) {
    return startDownload(uri, false, false, null);
  }

  /**
   * An already pending uri returns true without taking another foreground slot. Only a download
   * that is started raises foregroundCount; calls that return early or fail leave it alone.
   */
  public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent
      playIntent) {
    // A pending uri returns before any other check, so even overwrite does not start a second
    // download.
    if (isPending(uri)) {
      return true;
    }
    if (currentCache != null
        && uri != null && uri.length() > 0) {
      // A cached item whose file is gone falls through and is downloaded again under a new path.
      if (!overwrite && currentCache.isCached(uri)) {
        String path = currentCache.getFilePath(uri);
        File file = new File(path);
        if (file.exists()) {
          currentCache.setItemStatus(uri, CacheItem.Status.READY);
          broadcastAlreadyInCache(uri, path);
          return true;
        }
      }
      // With no connection the method returns false and leaves the item's status unchanged.
      if (Connectivity.isAvailable()) {
        currentCache.setItemStatus(uri, CacheItem.Status.QUEUED);
        File directory = new File(currentCache.getDirectory());
        directory.mkdirs();
        // A fresh path is computed and stored in the map, and the intent reads it back through
        // getFilePath.
        String toPath = currentCache.getNewFilePath(uri);
        currentCache.setFilePath(uri, toPath);
        Intent service = new Intent(this, FileDownloader.class);
        service.putExtra("com.ixlerel.dev30189.app171521.extra.FROM_URI", uri);
        service.putExtra("com.ixlerel.dev30189.app171521.extra.TO_PATH", currentCache.getFilePath(uri));
        service.putExtra("com.ixlerel.dev30189.app171521.extra.ACCEPT_HEADER", "audio/*");
        service.putExtra("com.ixlerel.dev30189.app171521.extra.AUTOPLAY", autoplay);
        service.putExtra("com.ixlerel.dev30189.app171521.extra.AUDIO_CACHE_FILENAME", currentFilename);
        service.putExtra("com.ixlerel.dev30189.app171521.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) {
          service.putExtra("com.ixlerel.dev30189.app171521.extra.AUTOPLAY_INTENT", playIntent);
        }
        service.putExtra("com.ixlerel.dev30189.app171521.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        service.putStringArrayListExtra("com.ixlerel.dev30189.app171521.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        Notification n = getNotificationBuilder()
            .setContentText("")
            .build();
        // Foreground starts before the downloader, and markPending runs after it. A downloader or
        // updater result for this uri later releases the slot.
        showForeground(n);
        startService(service);
        markPending(uri);
        return true;
      }
    }
    return false;
  }

  private void markPending(String key) {
    // Created on first use. Adding a uri that is already present changes nothing.
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(key);
  }

  private void saveCurrentCache() {
    // Saves under currentFilename only when a change followed the last finished save. An empty
    // currentFilename makes startSaving return without saving.
    if (isChangedSinceSave()) {
      startSaving(currentFilename, currentCache);
    }
  }

  /**
   * Both are wall-clock times. With lastChangeTime 1000 and lastSaveTime 900 this is true until a
   * save started after 1000 reports SAVED.
   */
  private boolean isChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Title, icon and flags are set once, and callers change only content text and progress.
    // setOnlyAlertOnce stops repeated progress updates from alerting again.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Declared before currentCache because field initializers run in textual order; if it were moved
   * below, the currentCache initializer would receive null. It reports the map's delete outcomes
   * as DELETED or as an error broadcast.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
    @Override
    public void onDeleteResult(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadCastError(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Built at construction, so the service has a map before onCreate. onCreate attaches the status
   * listener, which is declared after this field.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

  private CacheStatusListener.StatusListener cacheStatusListener = new CacheStatusListener.StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.Status status) {
      // Every status change stamps lastChangeTime, so the next saveCurrentCache or ONLY_IF_CHANGED
      // save writes the map. The broadcast carries the enum's name as STATUS.
      lastChangeTime = System.currentTimeMillis();
      final Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev30189.app171521.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ixlerel.dev30189.app171521.extra.STATUS", status.name());
      intent.putExtra("com.ixlerel.dev30189.app171521.extra.FILE", key);
      localBroadcastManager.sendBroadcast(intent);
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  };
}
