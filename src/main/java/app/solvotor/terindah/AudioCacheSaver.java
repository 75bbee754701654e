package app.solvotor.terindah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered under {@link AudioCacheService#EXTRA_FILENAME} to the
 * app-private file of that name, in the foreground, and broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "app.solvotor.terindah.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "app.solvotor.terindah.AudioCacheSaver.broadcast.ERROR";
    static final String BROADCAST_CANCELLED =
            "app.solvotor.terindah.AudioCacheSaver.broadcast.CANCELLED";

    /** The notification of the cache services at work, apart from the download notification. */
    static final int NOTIFICATION_ID = 0x5a7e;

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show in the foreground, on the channel
     * that AudioCacheService makes.
     */
    static Notification workingNotification(Context context) {
        // The channel id must be the one AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued; the same id replaces the
        // notification each time.
        startForeground(NOTIFICATION_ID, workingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // Whoever asks for a save must have registered the map under this name first; a missing
        // map gives ERROR and leaves the file untouched.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (stopped) {
            result = BROADCAST_CANCELLED;
        } else if (map == null) {
            result = BROADCAST_ERROR;
        } else {
            result = BROADCAST_SAVED;
            // MODE_PRIVATE replaces the file's contents rather than appending to them.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        // Sent in every case, carrying the file name so listeners can tell which save finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }
}
