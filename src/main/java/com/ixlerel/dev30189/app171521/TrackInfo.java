/*
 * Reads a track's artist, album and genre tags through MediaMetadataRetriever. read does this on
 * the calling thread, and readAsync does it on AsyncTask's shared thread pool. readAsync posts
 * either the result or the failure to the main looper. It checks the Request's cancelled flag only
 * there, just before calling out, so a cancel made on the UI thread before delivery silences the
 * reply. carriesTags lets callers skip tracks whose type is TYPE_STREAM.
 */
package com.ixlerel.dev30189.app171521;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The tags of a track (artist, album, genre), read off the UI thread with MediaMetadataRetriever.
 */
public class TrackInfo {
    /** The track type of a stream: it carries no tags to read. */
    static final String TYPE_STREAM = "stream";

    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Any type other than TYPE_STREAM, in any letter case, counts as tagged. "STREAM" gives false,
     * while "audio/mpeg" and null both give true.
     */
    static boolean carriesTags(String trackType) {
        return !TYPE_STREAM.equalsIgnoreCase(trackType);
    }

    /**
     * Reads the tags at a location; null when it carries none.
     *
     * @throws RuntimeException when the location cannot be read
     */
    static TrackInfo read(String location) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad location makes setDataSource throw IllegalArgumentException, a
            // RuntimeException. The finally still releases the retriever.
            retriever.setDataSource(location);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // When all three tags are missing, the result is null. Otherwise each missing tag
            // becomes "", so a returned TrackInfo never holds null.
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist == null ? "" : artist, album == null ? "" : album, genre == null ? "" : genre);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing more to free
            }
        }
    }

    /**
     * Reads the tags off the UI thread, then tells callback on the UI thread, or runs onFailure
     * there when they cannot be read. Nothing is told once the request is cancelled.
     */
    static Request readAsync(final String location, final TrackInfoCallback callback, final Runnable onFailure) {
        final Request request = new Request();
        final Handler handler = new Handler(Looper.getMainLooper());
        // A cancel does not stop the read itself. The read runs to its end, and only the delivery
        // is skipped.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            TrackInfo info;
            try {
                info = read(location);
            } catch (RuntimeException e) {
                // The flag is checked on the main thread when the posted task runs, not when the
                // read ends.
                handler.post(() -> {
                    if (!request.cancelled) {
                        onFailure.run();
                    }
                });
                return;
            }
            handler.post(() -> {
                if (!request.cancelled) {
                    callback.onTrackInfo(info);
                }
            });
        });
        return request;
    }

    /** A read under way; cancel it when whoever waits for it goes away. */
    static final class Request {
        volatile boolean cancelled;

        void cancel() {
            cancelled = true;
        }
    }
}
