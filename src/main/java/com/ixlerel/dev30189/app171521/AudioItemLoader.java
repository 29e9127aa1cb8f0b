/*
 * Checks an item on a pool thread and reports the outcome on the main thread through the caller's
 * callback. The MIME check runs first and the existence check second, and only a location that
 * passes both is handed back, already converted to the form the player takes. The static helpers
 * are also used by AudioService to turn a location into a playable one.
 */
package com.ixlerel.dev30189.app171521;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Prepares one item for playing off the UI thread. A local location (a path or a file: URI) must
 * name an existing file, else status -1; a location whose type, guessed from its name, is not
 * audio gives status -3. Failures are reported through onStatus and then onResult(null); on
 * success onResult carries the location to play. The callback is told on the UI thread.
 */
public class AudioItemLoader {
    public interface LoadCallback {
        void onResult(LoadResult result);

        void onStatus(String message, int code);
    }

    static final int STATUS_NOT_FOUND = -1;
    static final int STATUS_NOT_AUDIO = -3;

    private final Context context;
    /**
     * Posts every callback to the main looper, whatever thread load was called on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AudioItemLoader(Context context) {
        // Keeps the application context rather than the caller's, since the task may outlive the
        // caller.
        this.context = context.getApplicationContext();
    }

    public void load(final AudioItem item, final LoadCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String location = item.location == null ? "" : item.location;
            String mimeType = guessMimeType(location);
            final String message;
            final int code;
            final String playable = playableLocation(location);
            // The type check comes first. A missing local "notes.txt" reports NOT_AUDIO, not
            // NOT_FOUND, and a location with no known extension, such as an http URL without one,
            // passes this check.
            if (mimeType != null && !mimeType.startsWith("audio/")) {
                code = STATUS_NOT_AUDIO;
                message = context.getString(R.string.not_an_audio_file, location, mimeType);
            } else if (location.isEmpty() || (isLocal(location) && !new File(playable).isFile())) {
                code = STATUS_NOT_FOUND;
                message = context.getString(R.string.file_not_found, location);
            } else {
                handler.post(() -> callback.onResult(new LoadResult(playable)));
                return;
            }
            // onStatus and onResult(null) run in one posted task, so the status is stored before
            // the result arrives.
            handler.post(() -> {
                callback.onStatus(message, code);
                callback.onResult(null);
            });
        });
    }

    /** A path or a file: URI; anything else (http:, https:, rtsp:) is played from afar. */
    static boolean isLocal(String location) {
        String scheme = Uri.parse(location).getScheme();
        return scheme == null || "file".equalsIgnoreCase(scheme);
    }

    /** The location as MediaPlayer and MediaMetadataRetriever take it: a file: URI becomes its path. */
    static String playableLocation(String location) {
        if (location != null && location.regionMatches(true, 0, "file:", 0, 5)) {
            return Uri.parse(location).getPath();
        }
        return location;
    }

    /** The MIME type the location's file extension stands for, or null when it names none known. */
    static String guessMimeType(String location) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(location);
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        // The extension is lowercased because MimeTypeMap knows extensions only in lower case.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
