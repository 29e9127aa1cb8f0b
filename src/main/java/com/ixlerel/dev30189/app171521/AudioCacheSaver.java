/*
 * Saves a registered cache map on the IntentService worker thread, one intent at a time, while a
 * foreground notification is up. The map is looked up by the file name in the intent and written
 * with AudioCacheMap.save. The outcome is broadcast locally with that name. The notification
 * builder is shared with AudioCacheUpdater, so both show the same notification id.
 */
package com.ixlerel.dev30189.app171521;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME ({@link AudioCacheService#getInstance}) to the
 * app file of that name; answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.ixlerel.dev30189.app171521.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev30189.app171521.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while they run in the foreground. */
    static Notification buildNotification(Context context) {
        // Builds on the "audio_cache" channel. setOnlyAlertOnce keeps repeated starts from
        // alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, before the superclass queues the intent, so the
        // notification is up for each queued save.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getInstance(filename);
        String answer = BROADCAST_ERROR;
        // With no map registered under the name, the answer stays ERROR and no file is written.
        if (cacheMap != null) {
            try {
                // The file is the app's private file of the same name, the one AudioCacheLoader
                // reads.
                cacheMap.save(getFileStreamPath(filename));
                answer = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
