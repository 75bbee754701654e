package app.solvotor.terindah;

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
 * Downloads a file specified by {@link #EXTRA_FROM_URI} to the location specified by
 * {@link #EXTRA_TO_PATH}. A {@link android.net.wifi.WifiManager.WifiLock} is temporarily acquired
 * while the file is being downloaded.
 * <p>
 * When the download starts, a {@link #BROADCAST_DOWNLOADING} is
 * broadcast to the application. Once the file is downloaded, a {@link #BROADCAST_DOWNLOADED}
 * broadcast is sent, informing recipients of the location of the downloaded file. If the
 * download is cancelled, a {@link #BROADCAST_CANCELLED} broadcast is sent.
 */
public class FileDownloader extends IntentService {

    /**
     * Required parameter. Indicates the address from which the file should be downloaded.
     */
    public static final String EXTRA_FROM_URI = "app.solvotor.terindah.extra.FROM_URI";
    /**
     * Required parameter. Indicates the path to which the downloaded file shall be saved.
     */
    public static final String EXTRA_TO_PATH = "app.solvotor.terindah.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "app.solvotor.terindah.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "app.solvotor.terindah.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Boolean value indicating whether overwriting the file at the destination is allowed.
     */
    public static final String EXTRA_OVERWRITE = "app.solvotor.terindah.extra.OVERWRITE";
    /**
     * Long timestamp of the download request, compared when a cancel request arrives.
     */
    public static final String EXTRA_TIMESTAMP = "app.solvotor.terindah.extra.TIMESTAMP";

    /**
     * Sent when the download of the file starts.
     */
    public static final String BROADCAST_DOWNLOADING =
            "app.solvotor.terindah.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Sent to report the progress of the download.
     */
    public static final String BROADCAST_PROGRESS =
            "app.solvotor.terindah.FileDownloader.broadcast.PROGRESS";

    /**
     * Sent when the file has been downloaded. {@link #EXTRA_TO_PATH} holds the path at which the
     * file was saved. If {@link #EXTRA_TO_PATH} of the request is a directory, the file name is
     * guessed by the {@link android.webkit.URLUtil#guessFileName(String, String, String)} method.
     */
    public static final String BROADCAST_DOWNLOADED =
            "app.solvotor.terindah.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Sent when an error occurs while downloading the file.
     */
    public static final String BROADCAST_ERROR =
            "app.solvotor.terindah.FileDownloader.broadcast.ERROR";

    /**
     * Sent when the download is cancelled.
     */
    public static final String BROADCAST_CANCELLED =
            "app.solvotor.terindah.FileDownloader.broadcast.CANCELLED";

    /**
     * Included in the {@link #BROADCAST_PROGRESS} broadcast, indicates the number of bytes that
     * have been downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES =
            "app.solvotor.terindah.extra.PROGRESS_BYTES";

    /**
     * Included in the {@link #BROADCAST_PROGRESS} broadcast, indicates the total number of
     * bytes that will be downloaded.
     */
    public static final String EXTRA_TOTAL_BYTES = "app.solvotor.terindah.extra.TOTAL_BYTES";

    /**
     * Included in {@link #BROADCAST_ERROR} broadcasts to explain the error reported.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "app.solvotor.terindah.extra.ERROR_MESSAGE";

    /**
     * Action to instruct the file downloader to stop the current download. If
     * {@link #EXTRA_FROM_URI} is not specified, the current download is always cancelled.
     * Otherwise it must match the address of the current download, and the
     * {@link #EXTRA_TIMESTAMP} of the intent must not be earlier than the one of the current
     * download, unless either is not specified.
     */
    private static final String ACTION_CANCEL =
            "app.solvotor.terindah.FileDownloader.action.CANCEL";

    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Written from onStartCommand and onDestroy on the main thread while onHandleIntent reads it
     * on the worker thread, so these fields are volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * Zero means the current request carried no timestamp, which makes any cancel request pass the
     * timestamp check.
     */
    private volatile long timestamp;
    volatile ProgressBroadcaster progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from the specified URI to the specified destination.
     * If an error occurs, a BROADCAST_ERROR broadcast will be sent to the
     * application and null is returned.
     *
     * @param fromUri Address of the file to be downloaded.
     * @param toPath Destination file or directory to which the downloaded
     *               file shall be saved.
     * @param acceptHeader Value of the Accept header of the request.
     * @param unacceptableMimeTypes A collection of strings with MIME types that the
     *                              application does not support in this context.
     * @param overwrite Indicates whether overwriting an existing file is allowed.
     * @param originalIntent The intent that was used to start {@link #onHandleIntent(Intent)}.
     *                       May be specified to pass extras, which will be included
     *                       in all broadcasts sent as a result.
     * @return The file to which the download has been saved, or null.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {

        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            if (file.isDirectory()) {
                // The name is guessed from the address, as for the file part of a URL.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            // With overwrite disabled an existing file is returned as if freshly downloaded, and
            // no DOWNLOADING broadcast is sent for it.
            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so one release in the finally block frees the lock
                    // however the download ends.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // Acquire failures are only logged; the download proceeds without the
                        // lock.
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }
                final String path = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // Caller extras are copied first so the URI and path put below override any
                    // same-named extras from the request.
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, path);
                localBroadcastManager.sendBroadcast(intent);
                // Stored in a field so a cancel request arriving on another thread can flag this
                // listener while the download runs.
                progressListener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));

                Downloader.download(fromUri, file, acceptHeader,
                        unacceptableMimeTypes, progressListener);
            }
            catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                // Null tells onHandleIntent not to send DOWNLOADED; the error broadcast has
                // already gone out.
                file = null;
            }
            finally {
                // isHeld guards the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download cancelled so its listener stops it at the next progress
        // report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelRequested = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(
                FileDownloader.EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            final File file = downloadFile(fromUri, toPath, acceptHeader,
                                           unacceptableMimeTypes, overwrite,
                                           intent);
            // Checked before the file result, so a cancelled download reports CANCELLED even if a
            // file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                final String path = file.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, path);
                localBroadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                // A cancel stamped earlier than the running request is taken to target an older
                // request and is ignored; zero on either side skips this test.
                final boolean timestampIsOk = timestamp == 0 || this.timestamp == 0 ||
                                                timestamp >= this.timestamp;

                // A null URI cancels unconditionally; an empty URI never matches, so it cancels
                // nothing.
                if (fromUri == null || (fromUri.length() > 0 &&
                        fromUri.equals(this.fromUri) && timestampIsOk)) {

                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelRequested = true;
                    }
                    // Sent here at once; onHandleIntent also sends CANCELLED when the worker
                    // returns, so receivers may get it twice.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on and queued, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressBroadcaster implements Downloader.DownloadCallback {
        private String sourceUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelRequested;

        ProgressBroadcaster(String sourceUri, Intent originalIntent) {
            this.sourceUri = sourceUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, never under 2 MiB: a 100 MiB file gives about 5 MiB, a 10
            // MiB file gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelRequested) {
                broadcastProgress(sourceUri, totalBytes, progressBytes, originalIntent);
            }
            // Returning true asks the downloader to stop; progress is no longer broadcast once
            // cancellation is requested.
            return cancelRequested;
        }
    }


    private void broadcastProgress(String fromUri, long totalBytes, long progressBytes,
                                   Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

}
