/*
 * Streams an HTTP response body into a file in 8 KB chunks, after rejecting non-2xx statuses and
 * listed MIME types before any byte is written. The ProgressListener hears the total size first,
 * then byte counts during the copy; any onProgress returning true stops the copy. A completion
 * flag checked in the finally block keeps the file only after a full, uncancelled copy.
 */
package com.dalrinor.topnokiaringtone;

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
 * Fetches a URL into a file with an HTTP GET.
 */
public class DownloadUtils {
    public interface ProgressListener {
        int getProgressInterval();

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long bytesRead);

        void onTotalSize(long totalBytes);
    }

    /**
     * The listener learns the total size (0 when unknown) first, then the bytes read about every
     * interval and once at the end. A response whose MIME type is unacceptable, or a status other
     * than 2xx, throws. A cancelled or failed download leaves no file behind.
     */
    public static void download(String url, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Asking for the status sends the request; 206 passes since 206 / 100 is 2, while 304
            // gives 3 and throws.
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are stripped with Locale.US, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg"; entries of the collection must be lower-case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": " + url);
                }
            }
            // getContentLength gives -1 when the size is unknown, which is clamped to 0.
            listener.onTotalSize(Math.max(connection.getContentLength(), 0));
            int interval = listener.getProgressInterval();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long read = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    read += count;
                    // Reads can be short, so a report comes once at least interval bytes have
                    // arrived since the last one; interval 65536 with full 8192-byte reads first
                    // reports at 65536, and interval 0 reports after every read.
                    if (read - reported >= interval) {
                        reported = read;
                        if (listener.onProgress(read)) {
                            // Returning here leaves complete false, so the finally block deletes
                            // the partial file.
                            return;
                        }
                    }
                }
                // The final count is sent only if bytes arrived since the last report; an empty
                // body reports nothing and keeps an empty file.
                if (read != reported && listener.onProgress(read)) {
                    return;
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    // Also runs when a read or write throws, so a failed copy leaves no file.
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
