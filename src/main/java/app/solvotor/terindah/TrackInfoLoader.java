package app.solvotor.terindah;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track, a file path or a URL, off the main thread with
 * MediaMetadataRetriever.
 */
final class TrackInfoLoader {

    /** The track can't be opened. */
    static final int ERROR_OPEN = -1;
    /** The track's tags can't be read. */
    static final int ERROR_READ = -3;

    /**
     * Told what was read; when the track can't be read, told the error first and then null.
     */
    interface Listener {
        void onResult(TrackMetadata metadata);

        void onError(String message, int code);
    }

    private TrackInfoLoader() {
    }

    static void load(final String path, final Listener listener) {
        // onResult runs on the new thread, not the main thread. When reading failed, it comes
        // after onError with null.
        new Thread(() -> listener.onResult(read(path, listener)), "TrackInfoLoader").start();
    }

    private static TrackMetadata read(String path, Listener listener) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // Only http and https paths take the URL form with a header map. Anything else is
                // passed as a local path.
                if (path.startsWith("http://") || path.startsWith("https://")) {
                    retriever.setDataSource(path, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(path);
                }
            } catch (RuntimeException e) {
                listener.onError("Unable to open " + path + ": " + e.getMessage(), ERROR_OPEN);
                return null;
            }
            try {
                // tag turns a missing tag into "", so the TrackTags built here never hold null.
                return new TrackMetadata(new TrackTags(
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE)));
            } catch (RuntimeException e) {
                listener.onError("Unable to read " + path + ": " + e.getMessage(), ERROR_READ);
                return null;
            }
        } finally {
            try {
                // Released on every path, including the early error returns. A failure here is
                // only logged.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
