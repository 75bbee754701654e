package app.solvotor.terindah;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies what a URI points to into a file, for FileDownloader, with the JDK's URLConnection:
 * HTTP, HTTPS, and whatever else URLConnection serves, such as file: URIs.
 */
final class Downloader {

    /**
     * Told the size of the download, asked how often to report, and told the progress.
     */
    interface DownloadCallback {
        /** The size of the body in bytes, or -1 when the reply does not say. */
        void setTotalBytes(long totalBytes);

        /** About how many bytes go between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean reportProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Fails on an HTTP error status, or on a reply whose MIME type is among the unacceptable ones.
     * A download that fails or is stopped leaves no file at the target path.
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        // openConnection does not connect yet, so the Accept header still goes out with the
        // request.
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode connects. A status of 400 or more fails before the
                // FileOutputStream is created, so the target file is left untouched.
                int code = http.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage()
                            + " for " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so "Text/HTML; charset=utf-8" becomes
                // "text/html". The collection must hold lowercase bare types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                }
            }
            // -1 when the reply carries no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            // saved stays false on an exception or a stop. The resources close before the finally
            // runs, so the partial file is closed when it is deleted.
            boolean saved = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                saved = copy(in, out, callback);
            } finally {
                if (!saved) {
                    file.delete();
                }
            }
        } finally {
            // Disconnects on every path, including the error throws above.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Returns false when the callback stopped the copy.
     */
    private static boolean copy(InputStream in, OutputStream out, DownloadCallback callback)
            throws IOException {
        byte[] buffer = new byte[8192];
        // A step of 0 or less reports after every read.
        long step = callback.getBufferSize();
        long bytes = 0;
        long reported = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            bytes += count;
            // A report is due once at least step bytes have come since the last one. With step
            // 8192 and full reads, every read is reported.
            if (bytes - reported >= step) {
                reported = bytes;
                if (callback.reportProgress(bytes)) {
                    return false;
                }
            }
        }
        // The bytes since the last report get one final report, and a stop asked for there still
        // deletes the file. An empty body reports nothing and counts as saved.
        return reported == bytes || !callback.reportProgress(bytes);
    }
}
