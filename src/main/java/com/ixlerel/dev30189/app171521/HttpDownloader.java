/*
 * Runs one blocking HTTP GET into a file. It rejects non-2xx responses and listed MIME types, and
 * reports the size and progress to a Listener, which can stop the download. The output file is
 * deleted unless the whole body was read. The call does network I/O, so it must not run on the
 * main thread.
 */
package com.ixlerel.dev30189.app171521;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads one URL to a file with an HTTP GET. */
public final class HttpDownloader {

    public interface Listener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Reports the bytes written so far; returns true to stop the download. */
        boolean onProgress(long bytes);
    }

    private HttpDownloader() {
    }

    /**
     * An HTTP error status or a response whose MIME type is in unacceptableMimeTypes is an
     * IOException with a message, and nothing is written. A download that fails or is stopped
     * part way leaves no file behind.
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Both the connect and the read wait up to 30 seconds before a timeout exception is
            // thrown.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails before the output file is opened. A 304 or 404,
            // for example, throws an IOException.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared. For example, "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", and the match ignores case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
                    }
                }
            }
            long totalBytes = -1; // unknown without a Content-Length
            try {
                // A missing header makes getHeaderField return null, and parseLong(null) throws
                // NumberFormatException, so totalBytes stays -1.
                totalBytes = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                // chunked or absent
            }
            listener.setTotalBytes(totalBytes);
            File parent = file.getParentFile();
            if (parent != null) {
                // Creates any missing directories so that the FileOutputStream can be opened.
                parent.mkdirs();
            }
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // The buffer is never smaller than 1024 bytes: a listener asking for 512 gets
                // 1024, and one asking for 8192 gets 8192.
                byte[] buffer = new byte[Math.max(listener.getBufferSize(), 1024)];
                long bytes = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    if (listener.onProgress(bytes)) {
                        break;
                    }
                }
                // This is true only when the loop ended at the end of the stream. A stop from
                // onProgress leaves read positive, so the file is deleted even if that chunk was
                // the last one.
                complete = read == -1;
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            // The outer finally also runs when a status or MIME check throws, so the connection is
            // always released.
            connection.disconnect();
        }
    }
}
