/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the named app file into
 * a map bounded by the default cache size, registers that map under the same name, and replies by
 * local broadcast so the caller learns the outcome. A reply is sent on each outcome, including a
 * null or empty name.
 */
package com.ixlerel.dev30189.app171521;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in the app file FILENAME and registers it with
 * {@link AudioCacheService#putInstance}; answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as it got them.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.ixlerel.dev30189.app171521.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.ixlerel.dev30189.app171521.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev30189.app171521.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the starting answer. It is kept for a null or empty name and for an IOException
        // from load, which also covers an unknown version or a bad status in the file.
        String answer = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                answer = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    // A file holding more items than the default size is trimmed inside load
                    // before it is registered.
                    AudioCacheService.putInstance(filename, AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));
                    answer = BROADCAST_LOADED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent reply = new Intent(answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is only echoed back, defaulting to false; this service never acts on
        // it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
