/*
 * Handles only SET_DOWNLOADED requests, one at a time on the worker thread, while the saver's
 * notification keeps the service in the foreground. The target map is the instance already
 * registered in AudioCacheService when there is one, so holders of that map see the update, and a
 * map read or created here is registered for later requests. Every handled request ends with one
 * broadcast carrying KEY, plus PATH and the autoplay extras on success.
 */
package app.solvotor.terindah;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records in another cache file a download that finished for it, in the foreground: takes that
 * file's map (registered, else read from the file, else new), marks KEY downloaded at PATH, saves
 * the file and broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED =
            "app.solvotor.terindah.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "app.solvotor.terindah.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "app.solvotor.terindah.AudioCacheUpdater.broadcast.ERROR";
    static final String BROADCAST_CANCELLED =
            "app.solvotor.terindah.AudioCacheUpdater.broadcast.CANCELLED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "app.solvotor.terindah.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "app.solvotor.terindah.extra.KEY";
    static final String EXTRA_PATH = "app.solvotor.terindah.extra.PATH";
    static final String EXTRA_AUTOPLAY = "app.solvotor.terindah.extra.AUTOPLAY";
    /**
     * Passed through untouched to the SAVED broadcast for its receiver.
     */
    static final String EXTRA_AUTOPLAY_INTENT = "app.solvotor.terindah.extra.AUTOPLAY_INTENT";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same id as the saver, so both services post one ongoing notification rather than two.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.workingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Built as SAVED up front; setAction below swaps the outcome while the KEY extra stays.
        Intent result = new Intent(BROADCAST_SAVED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_KEY, key);
        if (stopped) {
            result.setAction(BROADCAST_CANCELLED);
        } else {
            try {
                AudioCacheMap map = mapOf(fileName);
                // Path and completed flag are set before the status, because setStatus tells any
                // status listener, which then finds the entry already complete.
                map.setFilePath(key, path);
                map.setCompleted(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // MODE_PRIVATE replaces the file's contents, so it is rewritten with every entry
                // of the map.
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.write(out);
                }
                // The cast picks the Parcelable overload of putExtra; the generic return of
                // getParcelableExtra would otherwise be ambiguous.
                result.putExtra(EXTRA_PATH, path)
                        .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        .putExtra(EXTRA_AUTOPLAY_INTENT,
                                (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result.setAction(BROADCAST_ERROR);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A read that fails with anything but a missing file propagates, leaves nothing registered,
     * and the request is answered ERROR.
     */
    private AudioCacheMap mapOf(String fileName) throws IOException {
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            try (InputStream in = openFileInput(fileName)) {
                map = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                // A missing file starts a fresh map with no delete listener; it is registered and
                // written out like a read one.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            AudioCacheService.putCacheMap(fileName, map);
        }
        return map;
    }
}
