/*
 * Marks one key as downloaded in a cache file from a background worker, one intent at a time,
 * under a foreground notification. It prefers the map registered under the file name, so memory
 * and disk stay in step. Otherwise it loads the file or starts an empty map, and neither of those
 * gets registered. It then saves the file and broadcasts the outcome with every extra it received.
 */
package com.ixlerel.dev30189.app171521;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME
 * (the map registered under that name, else the one in the file, else a new one) and saves that
 * file; answers SAVED or ERROR with all the extras it got. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev30189.app171521.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.ixlerel.dev30189.app171521.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev30189.app171521.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.KEY");
        String path = intent.getStringExtra("com.ixlerel.dev30189.app171521.extra.PATH");
        String answer = BROADCAST_ERROR;
        // The action and three non-empty extras are all required. Anything else goes straight to
        // an ERROR reply.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
                && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap cacheMap = AudioCacheService.getInstance(filename);
                if (cacheMap == null) {
                    // Each of these maps has the default bound and no listeners, so the status
                    // change below notifies no one.
                    cacheMap = file.exists()
                            ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // setFilePath creates the item when it is missing. The status is set last, so a
                // listener on a registered map sees the path and flag already in place.
                cacheMap.setFilePath(key, path);
                cacheMap.setItemFlag(key, true);
                cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                // An IOException from load or save leaves the answer ERROR. A registered map keeps
                // the change in memory even when the save fails.
                cacheMap.save(file);
                answer = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the extras lets the receiver match the reply to its KEY and PATH.
        if (intent.getExtras() != null) {
            reply.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
