package com.mivorio.dev614087.app988445;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Requests run one at a time on the IntentService worker thread, while cancel intents reach
 * onStartCommand on the main thread; the shared fields are volatile for that reason.
 */
public class FileDownloader extends IntentService
{
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flag both the service and the active listener so the listener reports cancellation at
        // its next progress step.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel older than the current request is ignored; 0 on either side skips the
                // check. With a request at 5000, a cancel at 4000 is ignored and one at 5000 or
                // later applies.
                boolean isValidRequest = (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp);
                // A cancel without a URL stops whatever is running; an empty URL never matches;
                // otherwise it must name the current download.
                if (url == null || (url.length() > 0 && url.equals(this.url) && isValidRequest))
                {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // The running download reports CANCELLED once it sees the flag; the requests
                    // queued behind it still run.
                }
            }
        }
        // Cancel intents are still passed on, so they are also queued; onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relays byte counts as progress broadcasts and hands the cancel flag back to the downloader
     * on every step.
     */
    private final class ProgressListener implements HttpDownloader.DownloadCallback
    {
        ProgressListener(String url, Intent broadcastExtras)
        {
            this.url = url;
            this.broadcastExtras = broadcastExtras;
        }

        @Override
        public final boolean onProgress(long bytesWritten)
        {
            if (!cancelled)
                broadcastProgress(url, bytesWritten, totalBytes, broadcastExtras);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize()
        {
            // Buffer is 5% of the total but never below 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 bytes or an unknown total of 0 gives 2,097,152. Totals above about
            // 43 GB saturate the int cast at Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        private String url;
        /**
         * Stays 0 until setTotalBytes is called, so earlier progress broadcasts report a total of
         * 0.
         */
        private long totalBytes;
        volatile boolean cancelled;
        private Intent broadcastExtras;
    }
    ProgressListener progressListener;

    /**
     * Returns the target file, or null when an input is null or an IOException was reported. A
     * directory target gets a name guessed from the URL; failing that it throws.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwriteExisting, Intent broadcastExtras)
    {
        if (url != null && toPath != null)
        {
            File downloadFile = new File(toPath);
            if (downloadFile.isDirectory())
            {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename != null)
                    downloadFile = new File(downloadFile, filename);
                else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            // assume file is already downloaded if user doesn't want to overwrite and file exists
            if (!overwriteExisting && downloadFile.exists())
                return downloadFile;

            Context context = getApplicationContext();

            // hold a wifi lock while downloading
            android.net.wifi.WifiManager.WifiLock wifiLock = ((android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try
            {
                if (wifiLock != null)
                {
                    // Not reference counted, so the single release in finally frees it however
                    // often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try
                    {
                        // If acquiring fails the download still goes ahead without the lock;
                        // finally releases only a held lock.
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Indicate we've started the download
                broadcastDownloading(url, downloadFile.getAbsolutePath(), broadcastExtras);
                // Kept in a field so onDestroy and cancel requests can flag it; the listener gets
                // its own copy of the request intent.
                progressListener = new ProgressListener(url, new Intent(broadcastExtras));
                HttpDownloader.download(url, downloadFile, acceptHeader, unacceptableTypes, progressListener);
                // The caller checks the cancel flag before treating this as a completed download.
                return downloadFile;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                // Only IOException is reported; its message may be null.
                broadcastError(url, ex.getMessage(), broadcastExtras);
            }
            finally
            {
                // release wifi lock
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent extras)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first so the keys set after them win; TO_PATH becomes the resolved
        // absolute path, not the requested directory.
        if (extras != null)
            intent.putExtras(extras.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent extras)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            intent.putExtras(extras.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent extras)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            intent.putExtras(extras.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent extras)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            intent.putExtras(extras.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent extras)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            intent.putExtras(extras.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private volatile boolean cancelled;
    private volatile String url;
    private volatile long timestamp;

    @SuppressWarnings("unused")
    /**
     * Action to cancel a file download.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev614087.app988445.FileDownloader.action.CANCEL";

    @SuppressWarnings("unused")
    /**
     * Broadcast action used to update progress of download. Contains data extras:
     * - EXTRA_FROM_URI
     * - EXTRA_PROGRESS_BYTES
     * - EXTRA_TOTAL_BYTES
     */
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev614087.app988445.FileDownloader.broadcast.PROGRESS";

    @SuppressWarnings("unused")
    /**
     * Broadcast action used to notify that download has started.
     * Contains data extras:
     * - EXTRA_FROM_URI
     * - EXTRA_TO_PATH
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev614087.app988445.FileDownloader.broadcast.DOWNLOADING";

    @SuppressWarnings("unused")
    /**
     * Broadcast action used to notify that download is completed. Contains data extras:
     * - EXTRA_FROM_URI
     * - EXTRA_TO_PATH
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev614087.app988445.FileDownloader.broadcast.DOWNLOADED";

    @SuppressWarnings("unused")
    /**
     * Broadcast action used to notify that download has been cancelled. Contains data extras:
     * - EXTRA_FROM_URI
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app988445.FileDownloader.broadcast.CANCELLED";

    @SuppressWarnings("unused")
    /**
     * Broadcast action used to notify that an error has occurred while trying to download a file.
     * Contains data extras:
     * - EXTRA_FROM_URI
     * - EXTRA_ERROR_MESSAGE
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev614087.app988445.FileDownloader.broadcast.ERROR";

    @SuppressWarnings("unused")
    /**
     * Time of the download request. A cancel request older than the current download is ignored.
     * Type: LONG
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app988445.extra.TIMESTAMP";

    @SuppressWarnings("unused")
    /**
     * Address of file to download from.
     * Type: STRING
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app988445.extra.FROM_URI";

    @SuppressWarnings("unused")
    /**
     * Path of file to download to, or a directory to download into.
     * Type: STRING
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app988445.extra.TO_PATH";

    @SuppressWarnings("unused")
    /**
     * Overwrite the file if it already exists. Default is TRUE.
     * Type: BOOLEAN
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app988445.extra.OVERWRITE";

    @SuppressWarnings("unused")
    /**
     * Optional Accept header for the download request.
     * Type: STRING
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app988445.extra.ACCEPT_HEADER";

    @SuppressWarnings("unused")
    /**
     * List of mime types that will not be downloaded.
     * Type: STRING ARRAY LIST
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app988445.extra.UNACCEPTABLE_MIME_TYPES";

    @SuppressWarnings("unused")
    /**
     * Total bytes to be downloaded. Used with BROADCAST_PROGRESS to indicate the total file
     * size.
     * Type: LONG
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app988445.extra.TOTAL_BYTES";

    @SuppressWarnings("unused")
    /**
     * The bytes downloaded so far. Used with BROADCAST_PROGRESS to indicate the number of bytes
     * downloaded for the file.
     * Type: LONG
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app988445.extra.PROGRESS_BYTES";

    @SuppressWarnings("unused")
    /**
     * Used with BROADCAST_ERROR to indicate the error message that occurred.
     * Type: STRING
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app988445.extra.ERROR_MESSAGE";

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        cancelled = false;
        // Stored so onStartCommand can match cancel requests against the download in progress.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, DEFAULT_EXTRA_OVERWRITE);
        if (url != null && toPath != null)
        {
            File downloadedFile = downloadFile(url, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
            // Checked first so a cancelled download reports CANCELLED rather than DOWNLOADED, even
            // when a file came back.
            if (cancelled)
            {
                broadcastCancelled(url, intent);
                return;
            }

            // Null here means an IOException was already broadcast as an error.
            if (downloadedFile != null)
                broadcastDownloaded(url, downloadedFile.getAbsolutePath(), intent);
        }
        else
        {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private final static boolean DEFAULT_EXTRA_OVERWRITE = true;
}
