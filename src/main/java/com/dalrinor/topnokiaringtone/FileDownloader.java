/*
 * Runs download requests one intent at a time on the IntentService worker thread and reports each
 * stage as a local broadcast: DOWNLOADING before the transfer, PROGRESS while bytes arrive, then
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request extras and records the URI and
 * timestamp of the current job in volatile fields. It then calls downloadFile, which resolves the
 * target file, holds a Wi-Fi lock and passes a ProgressReporter to DownloadUtils.download. Cancel
 * requests are read in onStartCommand on the main thread and set the shared cancelled flags that
 * the worker and the reporter check. Each broadcast carries a copy of the request's extras so
 * receivers can match it to their request.
 */
package com.dalrinor.topnokiaringtone;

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
     * URI of the request the worker is handling; onStartCommand reads it from the main thread,
     * hence volatile.
     */
    private volatile String fromUri = null;
    /**
     * TIMESTAMP extra of the current request, 0 when absent; onStartCommand ignores a cancel
     * request with an earlier nonzero timestamp.
     */
    private volatile long lastTimestamp = 0;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so it is set before any
     * broadcast is sent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to report
     * CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each download so a cancel can reach the running transfer through its flag.
     */
    ProgressReporter progressReporter = null;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is missing or an IOException occurs. If
     * overWrite is false and the file exists, it returns at once without a DOWNLOADING broadcast,
     * and the caller then reports DOWNLOADED for the existing file.
     */
    @SuppressWarnings("ConstantConditions")
    private File downloadFile(String fromUrl, String intoPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overWrite, Intent broadcastExtras) {
        File toFile;

        if ((fromUrl == null) || (intoPath == null)) {
            return null;
        }

        File file = new File(intoPath);

        // For a directory the name is guessed from the URL, so a URL ending in ring.mp3 with
        // directory Tones gives Tones/ring.mp3.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUrl, null, null);

            if (fileName == null) {
                // Not an IOException, so the handler below does not catch it and it leaves
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(file, fileName);
        } else {
            toFile = file;
        }

        if (!overWrite && toFile.exists()) {
            // keep the existing file when overwriting is not allowed
            return toFile;
        }

        // Keeps Wi-Fi on during the transfer; with reference counting off, the single release in
        // finally frees it.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException exception) {
                    exception.printStackTrace();
                }
            }
            String savedIntoPath = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (broadcastExtras != null) {
                intent.putExtras(broadcastExtras.getExtras());
            }
            // Put after the copied extras so these values replace any of the same name.
            intent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", fromUrl);
            intent.putExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH", savedIntoPath);
            broadcastManager.sendBroadcast(intent);

            // The reporter gets a copy of the request intent, whose extras go into each PROGRESS
            // broadcast.
            progressReporter = new ProgressReporter(fromUrl, new Intent(broadcastExtras));
            // The reporter's onProgress returns true once cancelled, which is how a cancel reaches
            // the running transfer.
            DownloadUtils.download(fromUrl, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUrl, ex.getMessage(), broadcastExtras);
            return null;
        } finally {
            // Checked with isHeld because the acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return toFile;
    }

    /**
     * Called both from onStartCommand and after a download ends while cancelled.
     */
    private void broadcastCancelled(String fromUrl, Intent broadcastExtras) {
        Intent intent = new Intent();
        intent.setAction("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastExtras != null) {
            intent.putExtras(broadcastExtras.getExtras());
        }
        intent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * fromUrl may be null when the request lacked a URI.
     */
    private void broadcastError(String fromUrl, String message, Intent broadcastExtras) {
        Intent intent = new Intent();
        intent.setAction("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastExtras != null) {
            intent.putExtras(broadcastExtras.getExtras());
        }
        intent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dalrinor.topnokiaringtone.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a transfer still running on the worker thread stop at its next progress callback
        // and report CANCELLED.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a CANCEL is handled in onStartCommand; here it would only read as a request without a path
        if ("com.dalrinor.topnokiaringtone.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand can match incoming cancel requests against the running
        // job.
        fromUri = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI");
        lastTimestamp = intent.getLongExtra("com.dalrinor.topnokiaringtone.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalrinor.topnokiaringtone.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overWrite = intent.getBooleanExtra("com.dalrinor.topnokiaringtone.extra.OVERWRITE", true);

        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite, intent);

        // Cancellation wins even if a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null means an error was already broadcast, or there were missing arguments.
        if (downloadedFile != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.dalrinor.topnokiaringtone.extra.TO_PATH", downloadedFile.getAbsolutePath());

            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a cancel acts
     * while a download occupies the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.dalrinor.topnokiaringtone.FileDownloader.action.CANCEL")) {
                String forUri = intent.getStringExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.dalrinor.topnokiaringtone.extra.TIMESTAMP", 0);
                boolean cancel = true;

                // a cancel request older than the current download does not apply to it
                if ((timestamp != 0) && (lastTimestamp != 0) && (timestamp < lastTimestamp)) {
                    cancel = false;
                }

                // a request without a URI cancels whatever is running, unless it is older than it
                if ((forUri != null) && ((forUri.length() == 0) || !forUri.equals(fromUri))) {
                    cancel = false;
                }

                if (cancel) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // Reports the running job's URI rather than forUri, which may be null.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }

            }
        }
        // Every intent is still queued, including CANCEL, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns transfer progress into PROGRESS broadcasts and returns the cancel flag to the
     * downloader.
     */
    private final class ProgressReporter implements DownloadUtils.ProgressListener {

        boolean cancelled = false;
        private String fromUri;
        private Intent extras;
        /**
         * Stays 0 until onTotalSize is called.
         */
        private long totalBytes;

        ProgressReporter(String uri, Intent extras) {
            this.fromUri = uri;
            this.extras = extras;
        }

        @Override
        public final int getProgressInterval() {
            // Five percent of the total, at least 2097152 bytes: 104857600 gives 5242880, while
            // 10485760 or an unknown total of 0 gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long read) {
            // No PROGRESS is sent once cancelled; the true return asks the transfer to stop.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.dalrinor.topnokiaringtone.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (extras != null) {
                    intent.putExtras(extras.getExtras());
                }
                intent.putExtra("com.dalrinor.topnokiaringtone.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalrinor.topnokiaringtone.extra.PROGRESS_BYTES", read);
                intent.putExtra("com.dalrinor.topnokiaringtone.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void onTotalSize(long totalBytes) {
            // Used by later PROGRESS broadcasts and by getProgressInterval.
            this.totalBytes = totalBytes;
        }
    }
}
