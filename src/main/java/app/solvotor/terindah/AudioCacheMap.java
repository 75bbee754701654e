package app.solvotor.terindah;

import android.webkit.MimeTypeMap;

import app.solvotor.terindah.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: source URI to CacheItem. Setters create a missing entry, and
 * each status set goes to {@link #statusListener}. The map is written to and read from a stream
 * as plain text, one JSON object an entry.
 */
public class AudioCacheMap {

    /**
     * Told whether a file that a merge made redundant was deleted.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String sourceUri, String filePath, boolean deleted);
    }

    /** A shared empty map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once into a local before each call, so clearing it from another thread cannot slip
     * between the check and the call.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteResultListener deleteListener;

    /**
     * Guarded by this. Insertion order is kept, so write emits entries in the order they were
     * first added and read restores that order.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int initialCapacity, DeleteResultListener deleteListener) {
        items = new LinkedHashMap<>(initialCapacity);
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold this map's lock, or own the map alone as read does. An unknown URI gets a blank
     * CacheItem stored at once.
     */
    private CacheItem entry(String sourceUri) {
        CacheItem item = items.get(sourceUri);
        if (item == null) {
            item = new CacheItem();
            items.put(sourceUri, item);
        }
        return item;
    }

    /** The entry, or CacheItem.empty() for an unknown URI. */
    public synchronized CacheItem getItem(String sourceUri) {
        CacheItem item = items.get(sourceUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String sourceUri) {
        return getItem(sourceUri).status;
    }

    /** True for an entry whose download completed. */
    public synchronized boolean isCached(String sourceUri) {
        return getItem(sourceUri).completed;
    }

    public synchronized boolean hasCacheEntry(String sourceUri) {
        return items.containsKey(sourceUri);
    }

    /** The cached file of the URI, or "". */
    public synchronized String getFilePath(String sourceUri) {
        return getItem(sourceUri).filePath;
    }

    /** The source URI whose file this is, or "". */
    public synchronized String getSourceUri(String filePath) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(filePath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The listener runs after the lock is released, so by the time it runs a later status may
     * already be set.
     */
    public void setStatus(String sourceUri, CacheStatus status) {
        synchronized (this) {
            entry(sourceUri).status = status;
        }
        notifyStatus(sourceUri, status);
    }

    public void setProgressStatus(String sourceUri, int progress, CacheStatus status) {
        synchronized (this) {
            CacheItem item = entry(sourceUri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(sourceUri, status);
    }

    private void notifyStatus(String sourceUri, CacheStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(sourceUri, status);
        }
    }

    /**
     * Unlike setProgressStatus, this tells no listener.
     */
    public synchronized void setProgress(String sourceUri, int progress) {
        entry(sourceUri).progress = progress;
    }

    public synchronized void setCompleted(String sourceUri, boolean completed) {
        entry(sourceUri).completed = completed;
    }

    public synchronized void setFilePath(String sourceUri, String filePath) {
        // A null path is kept as "", so the equals calls in getSourceUri and mergeFrom never meet
        // null.
        entry(sourceUri).filePath = filePath != null ? filePath : "";
    }

    /**
     * The one folder that downloads go to: audio_cache in the temporary folder, which Android
     * points at the app's own cache folder.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory for the URI: named after the URI's SHA-1, with the URI's
     * file extension.
     */
    public String generateFilePath(String sourceUri) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1")
                    .digest(sourceUri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(sourceUri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return new File(getCacheDirectory(), name.toString()).getAbsolutePath();
    }

    /**
     * Adds the other map's entries that this one lacks. Where both hold a downloaded file for the
     * same URI at different paths, this map's entry stays and the other file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copied under the other map's lock alone; the two locks are never held together, so two
        // maps merging into each other cannot deadlock.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            final String sourceUri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours;
            synchronized (this) {
                ours = items.get(sourceUri);
                if (ours == null) {
                    // A copy, so the two maps never share one mutable CacheItem. Entries added
                    // here tell no status listener.
                    items.put(sourceUri, copy(theirs));
                    continue;
                }
            }
            final String path = theirs.filePath;
            // Only when both downloads completed and the paths differ; equal paths would delete
            // the very file this map keeps.
            if (ours.completed && theirs.completed && !ours.filePath.equals(path)) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        // The listener set at the time the delete reports is the one told, not the
                        // one set when the merge began.
                        DeleteResultListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(sourceUri, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.filePath = item.filePath;
        copy.status = item.status;
        copy.progress = item.progress;
        copy.completed = item.completed;
        return copy;
    }

    /**
     * One line per entry: a JSON object with uri, path, status name, progress and completed, then
     * "\n". JSON escapes any newline inside a URI or path, so each entry stays on one line as read
     * expects. Flushes but leaves the stream open for the caller to close.
     */
    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(new JSONObject().put("uri", entry.getKey()).put("path", item.filePath)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("completed", item.completed) + "\n");
            }
        } catch (JSONException e) {
            // Wrapped so that callers deal with IOException only.
            throw new IOException(e);
        }
        writer.flush();
    }

    /**
     * Reads a map that {@link #write(OutputStream)} wrote. An entry whose download was queued or
     * running comes back READY, as nothing downloads it any more.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        // Any malformed line, missing key or unknown status name fails the whole read with
        // IOException. An empty stream gives an empty map; a URI seen twice ends up with the
        // fields of its last line.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                JSONObject json = new JSONObject(line);
                CacheItem item = map.entry(json.getString("uri"));
                item.filePath = json.getString("path");
                item.status = CacheStatus.valueOf(json.getString("status"));
                if (item.status == CacheStatus.QUEUED || item.status == CacheStatus.DOWNLOADING) {
                    item.status = CacheStatus.READY;
                }
                item.progress = json.getInt("progress");
                item.completed = json.getBoolean("completed");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache", e);
        }
        return map;
    }
}
