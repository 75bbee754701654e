/*
 * Each request runs on the worker thread of the IntentService and ends with one local broadcast
 * whose action names the outcome. The reply carries back the file name and the merge flag, so a
 * receiver can tell which request it answers and what to do with the loaded map.
 */
package app.solvotor.terindah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private audio cache file named by {@link AudioCacheService#EXTRA_FILENAME} into a
 * new map, registers it under that name, and broadcasts LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED, each with the file name and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "app.solvotor.terindah.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND =
            "app.solvotor.terindah.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "app.solvotor.terindah.AudioCacheLoader.broadcast.ERROR";
    static final String BROADCAST_CANCELLED =
            "app.solvotor.terindah.AudioCacheLoader.broadcast.CANCELLED";
    /**
     * Read from the request and copied unchanged into the reply, false when absent; this class
     * does not act on it.
     */
    static final String EXTRA_MERGE_AND_DELETE = "app.solvotor.terindah.extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays LOADED unless the cancel check or an exception below replaces it.
        String result = BROADCAST_LOADED;
        // A request still queued when the service is destroyed is answered CANCELLED without
        // opening the file.
        if (stopped) {
            result = BROADCAST_CANCELLED;
        } else {
            try (InputStream in = openFileInput(fileName)) {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(in));
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        // Receivers must list CATEGORY_DEFAULT in their filter, since every category of a
        // broadcast has to appear in the filter for it to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
