/*
 * Downloads one URI per queued intent into a file or directory on the IntentService worker thread,
 * and reports each stage through a LocalBroadcastManager as DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED broadcasts that carry the request's extras. onHandleIntent stores the current
 * URI and timestamp in volatile fields, then calls downloadFile, which holds a Wi-Fi lock while
 * HttpDownloader.download writes the file and calls back a fresh DownloadListener. Cancellation
 * arrives on the main thread in onStartCommand: a matching CANCEL intent raises the service and
 * listener flags, broadcasts CANCELLED and stops the service. The listener hands its flag back to
 * HttpDownloader on each progress callback, and onHandleIntent checks the service flag before
 * reporting success.
 */
package com.ixlerel.dev30189.app171521;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Handled in onStartCommand and matched against the running download by EXTRA_FROM_URI and
     * EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev30189.app171521.FileDownloader.action.CANCEL";

    public static final String BROADCAST_ERROR =
            "com.ixlerel.dev30189.app171521.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED =
            "com.ixlerel.dev30189.app171521.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING =
            "com.ixlerel.dev30189.app171521.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.ixlerel.dev30189.app171521.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS =
            "com.ixlerel.dev30189.app171521.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER =
            "com.ixlerel.dev30189.app171521.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE =
            "com.ixlerel.dev30189.app171521.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.ixlerel.dev30189.app171521.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_FROM_URI =
            "com.ixlerel.dev30189.app171521.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.ixlerel.dev30189.app171521.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.ixlerel.dev30189.app171521.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.ixlerel.dev30189.app171521.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.ixlerel.dev30189.app171521.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP =
            "com.ixlerel.dev30189.app171521.extra.TIMESTAMP";

    /**
     * Set in onCreate; every broadcast below goes through it, so receivers must register with
     * LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Volatile because these fields are shared by the worker thread and onStartCommand on the
     * main thread.
     */
    private volatile String sourceUri;
    /**
     * Timestamp of the request being handled; 0 when the intent has no EXTRA_TIMESTAMP, which
     * turns off the age check in onStartCommand.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced with a new instance for each download in downloadFile; null until the first
     * download starts.
     */
    volatile DownloadListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes a running download stop reporting progress and end without
        // DOWNLOADED.
        cancelled = true;

        if (listener != null)
            listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Example: a cancel stamped 100 while the current download is stamped 200 is
                // ignored; if either stamp is 0 the cancel is accepted.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download is ignored
                boolean isDateAfter = (timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp);
                // A null URI cancels whatever is running; an empty URI never matches; otherwise it
                // must equal the URI being downloaded.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && isDateAfter)) {
                    cancelled = true;

                    if (listener != null)
                        listener.cancelled = true;

                    // The broadcast carries the cancel intent's extras, but EXTRA_FROM_URI is
                    // overwritten with the current sourceUri, which may be null if nothing has
                    // started.
                    sendCancelled(sourceUri, intent);

                    stopSelf();
                }
            }
        }

        // Cancel intents still reach the queue through this call, which is why onHandleIntent
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was acted on in onStartCommand; queued here it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Written before the download starts so a cancel request arriving on the main thread can
        // be matched against them.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri != null && toPath != null) {
            File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the file result, so a cancelled download never sends DOWNLOADED;
            // onStartCommand already sent CANCELLED.
            if (cancelled) {
                return;
            }

            if (file != null) {
                sendDownloaded(sourceUri, file.getAbsolutePath(), intent);
            }

        } else {
            // sourceUri may be null here; the broadcast still carries the request's extras.
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Thrown outside the try below, so no ERROR broadcast is sent for this case.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }

        // An existing file is returned without any network work, and onHandleIntent then
        // broadcasts DOWNLOADED for it with no DOWNLOADING or PROGRESS before it.
        if ( !overwrite && file.exists()) {
            return file;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps Wi-Fi up during the transfer; with reference counting off, the single
        // release in finally frees it however many times it was acquired.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws, the error is only logged and the download goes ahead
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absolutePath = file.getAbsolutePath();

            // Sent with the resolved absolute path, which differs from the requested path when
            // toPath was a directory.
            sendDownloading(fromUri, absolutePath, sourceIntent);

            // The listener gets a copy of the request intent so every PROGRESS broadcast carries
            // the same extras as the request.
            listener = new DownloadListener(fromUri, new Intent(sourceIntent));
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message may be null; returning null keeps onHandleIntent from sending
            // DOWNLOADED.
            sendError(fromUri, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // Runs on success and failure alike; isHeld guards the case where acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Also returned when the transfer stopped on cancellation; onHandleIntent checks the
        // cancelled flag before using it.
        return file;
    }

    /**
     * Receives HttpDownloader's callbacks on the worker thread while its cancelled flag is written
     * from the main thread.
     */
    final class DownloadListener implements HttpDownloader.Listener {

        private String fromUri;
        private long totalBytes;
        private Intent intent;

        volatile boolean cancelled;

        DownloadListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total, but at least 2 MiB: for 104857600 bytes 5% is
            // 5242880, which wins; for 10485760 bytes 5% is 524288, so 2097152 is used, as it also
            // is when totalBytes is still 0.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // After cancellation no more PROGRESS broadcasts go out, and true is returned to
            // HttpDownloader on every later call.
            if ( !cancelled) {
                sendProgress(bytes, totalBytes, fromUri, intent);
            }
            return cancelled;
        }
    }

    private void sendDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first so the FROM_URI and TO_PATH put after them replace the
        // requested values with the resolved ones.
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error message extra may be null when the exception carried no message.
        if (sourceIntent != null && sourceIntent.getExtras() != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(long progress, long total, String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        // Total is whatever setTotalBytes last stored, or 0 if it was never called.
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Like sendError, this copies extras only when the request intent has any.
        if (sourceIntent != null && sourceIntent.getExtras() != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

}
