/*
 * Performs a blocking HTTP GET and streams the body into a .part file, reporting each chunk to a
 * DownloadCallback. The callback is told the total length, then asked for the buffer size, then
 * polled after every write so that it can cancel. The target only receives the temporary file by
 * rename, after the read loop ends uncancelled.
 */
package com.mivorio.dev614087.app988445;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP. The data goes to a temporary file beside the target, which
 * is renamed over the target only when the download is complete.
 */
final class HttpDownloader {

    private HttpDownloader() {
    }

    interface DownloadCallback {
        /**
         * Told the bytes written so far after each chunk; returns true to cancel the download.
         */
        boolean onProgress(long bytesWritten);

        /**
         * Told the length of the download, 0 if unknown, before getBufferSize is asked.
         */
        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    /**
     * Downloads url to toFile. A cancelled download leaves no file and returns normally; an HTTP
     * error status or an unacceptable content type throws an IOException.
     */
    static void download(String url, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        // Keeps the temporary file beside the target, e.g. /x/song.mp3 becomes /x/song.mp3.part,
        // so the final renameTo stays within one directory.
        final File tempFile = new File(toFile.getPath() + ".part");
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            final int code = connection.getResponseCode();
            // Any status outside 200 to 299, e.g. 404 or 304, becomes an IOException, and the
            // catch below then deletes the temporary file.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Keeps only the media type before any parameters, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", so entries in unacceptableMimeTypes must be lower case and
                // carry no parameters.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType);
            }

            // getContentLength returns -1 when the length is unknown, and the clamp reports that
            // as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final byte[] buffer = new byte[callback.getBufferSize()];
            toFile.getAbsoluteFile().getParentFile().mkdirs();
            boolean cancelled = false;
            long written = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                int count;
                // cancelled is checked before each read, so a cancel takes effect after the chunk
                // just written, and try-with-resources closes both streams.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    cancelled = callback.onProgress(written);
                }
            }
            if (cancelled) {
                tempFile.delete();
                return;
            }
            if (!tempFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
        }
        catch (IOException e) {
            // Only IOExceptions reach this catch, including the failed rename above; the partial
            // file is removed before the exception is rethrown.
            tempFile.delete();
            throw e;
        }
        finally {
            connection.disconnect();
        }
    }
}
