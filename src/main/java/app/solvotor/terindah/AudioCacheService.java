/*
 * Runs as an Android service that keeps an AudioCacheMap of audio files keyed by source URI, and
 * reports status changes from that map as local broadcasts and to one optional listener.
 * Downloads, disk saves, disk loads and updates to other cache files are handed to separate
 * services by intent. Four inner receivers handle the broadcast results from those services,
 * updating the map, the set of pending downloads and a count that keeps the service in the
 * foreground while downloads run. Several fields are shared across these paths: the current cache
 * file name, the names of the files being saved and loaded, and the change and save timestamps. A
 * change newer than the last finished save marks the cache dirty, and a save then starts when the
 * last counted download ends or when the service is destroyed. onCreate must run before any
 * broadcasting path, because it sets up the broadcast manager, the notification channel and the
 * receivers.
 */
package app.solvotor.terindah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import app.solvotor.terindah.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    // Fields for tracking current cache

    private String currentFilename = "";
    /**
     * Copied from saveStartTime when the saver reports SAVED for the file being saved, and
     * compared with lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time at which the latest saver run was started. Using it, rather than the finish
     * time, as the saved time means edits made while the save ran still count as unsaved.
     */
    private long saveStartTime;
    /**
     * Stamped on every status change from the current map and after a load or merge. Any value
     * above lastSaveTime marks the cache as dirty.
     */
    private long lastChangeTime;

    /**
     * Process-wide registry of cache maps keyed by cache file name, created on the first put.
     * startSaver stores the map here because the saver intent carries only the name. The loader
     * result handlers also look up loaded maps here by name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Size argument given to each AudioCacheMap this class constructs.
     */
    private static final int defaultCacheSize = 1024;

    // Fields and method for accessing cache store (hash map)

    private AudioCacheMap.DeleteResultListener mapDeleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String fileName, String filePath, boolean deleted) {
            // Receives delete results reported by the map itself and turns them into the same
            // DELETED or ERROR broadcasts that deleteCachedFile sends for its own deletes.
            if (deleted)
                AudioCacheService.this.broadcastDeleted(fileName, filePath);
            else AudioCacheService.this.broadcastErrorMessage(fileName,
                    getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Built during field initialisation, before onCreate, so it has no status listener until
     * onCreate attaches one. switchCacheFile and merge loads may later replace it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    // Methods for accessing and broadcasting changes in cache items

    private void broadcastStatusChange(String fileName, CacheStatus status) {
        // The status travels as its enum name, so a receiver can rebuild it with
        // CacheStatus.valueOf. The key passed in here is a source URI, sent under EXTRA_FILE.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Optional extra listener, told of each status change after the broadcast is sent. When it is
     * null, only the broadcast goes out.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached to whichever map is current. It stamps lastChangeTime first, so the change counts
     * as unsaved, then broadcasts, then notifies the optional listener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(String sourceUri, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(sourceUri, status);
            if (AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(sourceUri, status);
        }
    };

    // Constants used for broadcasting status changes

    public static final String
            BROADCAST_STATUS_CHANGE = "app.solvotor.terindah.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_ALREADY_IN_CACHE = "app.solvotor.terindah.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_DOWNLOADED = "app.solvotor.terindah.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_DOWNLOADING = "app.solvotor.terindah.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_SAVED = "app.solvotor.terindah.AudioCache.broadcast.SAVED",
            BROADCAST_LOADED = "app.solvotor.terindah.AudioCache.broadcast.LOADED",
            BROADCAST_ERROR = "app.solvotor.terindah.AudioCache.broadcast.ERROR",
            BROADCAST_DELETED = "app.solvotor.terindah.AudioCache.broadcast.DELETED",
            BROADCAST_CANCELLED = "app.solvotor.terindah.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys used both in command intents sent to this service and in the broadcasts it sends.
     */
    public static final String
            EXTRA_ERROR_MESSAGE = "app.solvotor.terindah.extra.ERROR_MESSAGE",
            EXTRA_FILE = "app.solvotor.terindah.extra.FILE",
            EXTRA_FROM_URI = "app.solvotor.terindah.extra.FROM_URI",
            EXTRA_STATUS = "app.solvotor.terindah.extra.STATUS",
            EXTRA_TO_PATH = "app.solvotor.terindah.extra.TO_PATH",
            EXTRA_FILENAME = "app.solvotor.terindah.extra.FILENAME",
            EXTRA_ONLY_IF_CHANGED = "app.solvotor.terindah.extra.ONLY_IF_CHANGED";

    /**
     * Built once by getDownloadNotificationBuilder and reused for the foreground notification and
     * for progress updates, so both refresh the same notification.
     */
    private NotificationCompat.Builder downloadNotificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Source URIs this service is waiting on. It is set back to null whenever it empties, so
     * isPending treats null and empty the same.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. showForegroundNotification raises
     * it and download results lower it, clamping at zero. At zero the service saves if dirty and
     * leaves the foreground.
     */
    private int activeDownloads;

    static int getDefaultCacheSize() {
        return defaultCacheSize;
    }

    /**
     * Each call counts one more active download. startForeground always uses the same id, so
     * several downloads share a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers cacheMap under fileName, or removes that entry when cacheMap is null. A null or
     * empty name is ignored. Example: putCacheMap with name "a" and a null map drops the entry, so
     * a later getCacheMap("a") returns null.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0) return;
        // ConcurrentHashMap rejects null keys and values. The name check above and the remove
        // branch below keep nulls out.
        if (audioCacheMaps == null) { audioCacheMaps = new ConcurrentHashMap<>(); }
        if (audioCacheMaps == null) return;
        if (cacheMap != null) { audioCacheMaps.put(fileName, cacheMap); }
        else { audioCacheMaps.remove(fileName); }
    }

    /**
     * Returns null for an empty name, or when no map has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() == 0 || audioCacheMaps == null) return null;
        return audioCacheMaps.get(fileName);
    }

    /**
     * Preferences file recording the cache file names found missing during merge loads.
     */
    private static final String CACHE_SHARED_PREFS = "AudioCacheService";
    private static final String CACHE_NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * Writes the key notfound_ plus the file name with value true, which makes loadAndMerge skip
     * that file afterwards. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences(CACHE_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean(CACHE_NOT_FOUND_KEY_PREFIX + fileName, true);
        editor.apply();
    }

    /**
     * Name of the file the saver is writing, or empty when no save runs. It blocks a second save
     * of the same name and filters which saver results are handled.
     */
    private String savingFilename;
    /**
     * Name of the file a normal load was started for, or empty when idle. It drops duplicate loads
     * and filters which loader results are handled.
     */
    private String loaderFilename;
    /**
     * File name waiting to be loaded once the running save finishes. It is cleared when a load for
     * that name starts or completes.
     */
    private String queuedFilename = "";

    /**
     * The map is registered under fileName before the saver starts, because the intent carries
     * only the name. If a save of the same name is already running, this call does nothing, and
     * changes made in the meantime wait for the next save.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0) return;
        if (cacheMap == null) return;
        if (fileName.equals(savingFilename)) return;
        Intent saver = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, cacheMap);
        saver.putExtra(EXTRA_FILENAME, fileName);
        savingFilename = fileName;
        // Captured before the saver starts. On SAVED it becomes lastSaveTime, so a change stamped
        // during the save still compares as later.
        saveStartTime = System.currentTimeMillis();
        // On API 26 and above this goes through startForegroundService, which requires the started
        // service to call startForeground soon after it starts.
        ContextCompat.startForegroundService(AudioCacheService.this, saver);
    }

    /**
     * If no map is registered under fileName, a fresh map becomes current and a load from disk is
     * started; LOADED later swaps in the loaded map. If a map is registered, it is reused with this
     * service's listeners rebound. In both cases the old cache is merged into the new map only when
     * doMerge is true.
     */
    private void switchCacheFile(String fileName, boolean doMerge) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            // The outgoing map is kept so its entries can be merged into the fresh one.
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapDeleteListener);
            if (doMerge && oldCache != null) { cache.mergeFrom(oldCache); }
            // The fresh map gets the status listener before it is registered, so its changes stamp
            // lastChangeTime and are broadcast.
            cache.statusListener = cacheStatusListener;
            putCacheMap(fileName, cache);
            // If loaderFilename already equals this name, a load is running and startLoader starts
            // nothing new.
            startLoader(fileName);
        }
        else {
            // Rebinding both listeners makes deletes and status changes on the registered map
            // report through this service.
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = cacheStatusListener;
            // The identity check avoids merging a map into itself when the registered map is
            // already the current one.
            if (doMerge && cache != null && newMap != cache) { newMap.mergeFrom(cache); }
            cache = newMap;
        }
        // currentFilename is the name that the receivers compare session names and loaded file
        // names against.
        currentFilename = fileName;
    }

    /**
     * Starts a save of the current map under the current name only when a change is newer than the
     * last finished save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 ms, and a save started at 900 ms that then reports SAVED, gives
     * lastSaveTime 900, which is below 1000, so the cache is still dirty. A save started at 1100
     * ms clears it.
     */
    private boolean hasUnsavedChanges() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. The notification is ongoing and alerts
     * only once, so repeated progress updates replace it silently.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (downloadNotificationBuilder == null) {
            this.downloadNotificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * Saves the current map under the given name whether or not anything changed.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * ArraySet ignores duplicates, so repeated DOWNLOADING broadcasts for one URI leave a single
     * entry.
     */
    private void trackPendingDownload(String fromUri) {
        if (pendingDownloads == null) { pendingDownloads = new ArraySet<>(); }
        pendingDownloads.add(fromUri);
    }

    /**
     * Starts the loader for fileName unless a load of the same name is already running.
     * loaderFilename stays set until a matching result clears it. If this is the queued name, the
     * queue is emptied.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(loaderFilename)) return;
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra(EXTRA_FILENAME, fileName);
        this.loaderFilename = fileName;
        startService(loader);
        if (fileName.equals(queuedFilename)) queuedFilename = "";
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the broadcast manager, the notification channel and four local receivers. Each
     * receiver is registered only while its field is still null.
     */
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the EMPTY placeholder, is replaced by a real map before the listener
        // is attached, so status changes from the first map are broadcast too.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        cache.statusListener = cacheStatusListener;

        // Listens for download results. Each result carries the cache file name that was current
        // when the download started, and the receiver compares it with currentFilename.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("app.solvotor.terindah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("app.solvotor.terindah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("app.solvotor.terindah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("app.solvotor.terindah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("app.solvotor.terindah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // Registering the saver receiver also resets savingFilename, so no save is considered
        // running at start.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("app.solvotor.terindah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("app.solvotor.terindah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("app.solvotor.terindah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // Registering the loader receiver likewise resets loaderFilename, so the first load
        // request is not dropped as a duplicate.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("app.solvotor.terindah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("app.solvotor.terindah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("app.solvotor.terindah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("app.solvotor.terindah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }

        // Receives results from the updater, which records downloads that belong to cache files
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("app.solvotor.terindah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("app.solvotor.terindah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("app.solvotor.terindah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers, clearing the saver and loader names as it goes. It then starts a
     * final save if the cache is dirty, and detaches the map's listeners before dropping the map.
     */
    @Override
    public void onDestroy() {

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            this.loaderFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            this.updaterReceiver = null;
        }

        // startSaver registers the map under currentFilename, so the saver can still reach it by
        // name after cache is set to null below.
        saveIfChanged();

        if (cache != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means that after the process is killed,
     * the service is not recreated until a new start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("app.solvotor.terindah.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("app.solvotor.terindah.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to the current file. If both are empty, startSaver
            // receives an empty or null name and returns without saving.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    fileName = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
            // save. Without that extra, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        }
        else if (action.equals("app.solvotor.terindah.AudioCache.action.LOAD_CACHE")) {
            // Uses the same name fallback as SAVE_CACHE. startLoader ignores an empty name and a
            // name that is already loading.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    fileName = currentFilename;
            }
            startLoader(fileName);
        }
        else if (action.equals("app.solvotor.terindah.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE here only decides whether an existing cached copy may be reused. The
            // downloader itself is always told not to overwrite.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("app.solvotor.terindah.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("app.solvotor.terindah.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("app.solvotor.terindah.extra.AUTOPLAY_INTENT");
            this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("app.solvotor.terindah.AudioCache.action.DELETE")) {
            // The FROM_URI extra is used as the key of the entry to delete.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            this.deleteCachedFile(fromUri);
        }
        else if (action.equals("app.solvotor.terindah.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        // Every action, known or not, ends here with the same return value.
        return START_NOT_STICKY;
    }

    // Methods for performing downloads and managing pending downloads

    final void broadcastDownloading(String fromUri, String toPath) {
        // The URI and its target path travel under FROM_URI and TO_PATH, as in the other download
        // broadcasts.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private FileDownloaderReceiver fileDownloaderReceiver;

    // Listeners for broadcasts indicating download results from download service

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null &&
                fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * A downloader result is acted on when its cache file name equals currentFilename, or when its
     * URI already has an entry in the current map. A DOWNLOADED result that belongs to another
     * session is also forwarded to the updater for its own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The cache file name that was current when startDownload sent this download.
            String sessionFilename = intent.getStringExtra("app.solvotor.terindah.extra.AUDIO_CACHE_FILENAME");
            // False when the download came from a different cache file, for example one started
            // before switchCurrentFile changed currentFilename.
            boolean sessionMatches = (sessionFilename != null &&
                    sessionFilename.equals(AudioCacheService.this.currentFilename));

            if ("app.solvotor.terindah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) return;
                // Ignores progress for downloads that neither belong to this session nor have an
                // entry in the current map.
                if (!sessionMatches && !AudioCacheService.this.cache.hasCacheEntry(fromUri)) return;
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                // Records the URI as pending, so isPending holds until a result for it arrives.
                AudioCacheService.this.trackPendingDownload(fromUri);
                AudioCacheService.this.broadcastDownloading(fromUri, toPath);
            }

            if ("app.solvotor.terindah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) return;
                // The map is updated only for this session's downloads or for URIs it already
                // knows. The forwarding step further down runs independently of this branch.
                if (sessionMatches || AudioCacheService.this.cache.hasCacheEntry(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cache.setCompleted(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                    // Autoplay is triggered only after the item is marked as downloaded. A
                    // cancelled PendingIntent is ignored.
                    boolean autoplay = intent.getBooleanExtra("app.solvotor.terindah.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("app.solvotor.terindah.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); }
                            catch (PendingIntent.CanceledException e) { /* intent gone */ }
                        }
                    }

                    // Read before the URI is removed below, because isPending would return false
                    // afterwards.
                    boolean wasPending = sessionMatches || AudioCacheService.this.isPending(fromUri);

                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    // Only a counted download lowers activeDownloads. At zero the service saves if
                    // dirty and leaves the foreground; passing true also removes the notification.
                    if (wasPending) {
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file, so let the updater record it there
                if (!sessionMatches) {
                    // The updater is started only when a file name, a key and a path are all
                    // present.
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (sessionFilename != null && sessionFilename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        Intent update = new Intent("app.solvotor.terindah.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        // Every extra from the downloader broadcast is copied first, including
                        // AUTOPLAY and AUTOPLAY_INTENT. The explicit keys set afterwards replace
                        // any copies with the same key.
                        if (intent != null)
                            update.putExtras(intent.getExtras());
                        update.putExtra("app.solvotor.terindah.extra.AUDIO_CACHE_FILENAME", sessionFilename);
                        update.putExtra("app.solvotor.terindah.extra.KEY", fromUri);
                        update.putExtra("app.solvotor.terindah.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, update);
                    }
                }
            }

            else if ("app.solvotor.terindah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) return;
                if (!sessionMatches && !AudioCacheService.this.cache.hasCacheEntry(fromUri)) return;

                // Both byte counts default to 0 when missing, and each is cast to int for
                // setProgress.
                long progress = intent.getLongExtra("app.solvotor.terindah.extra.PROGRESS_BYTES", 0L);
                long max = intent.getLongExtra("app.solvotor.terindah.extra.TOTAL_BYTES", 0L);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // Only the last path segment is shown. Example: "/data/x/song.mp3" becomes
                // "song.mp3". A path with neither separator is used whole, and a null path becomes
                // empty text.
                if (toPath == null) { toPath = ""; }
                else {
                    int index = toPath.lastIndexOf('/');
                    if (index < 0) index = toPath.lastIndexOf('\\');
                    if (index >= 0) toPath = toPath.substring(index + 1);
                }

                Notification downloadNotification = getDownloadNotificationBuilder()
                        .setContentText(toPath)
                        .setProgress((int) max, (int) progress, false)
                        .build();
                // Uses the same id as the foreground notification, so progress replaces that
                // notification's content.
                notificationManager.notify(R.id.audio_download_notification, downloadNotification);
            }

            else if ("app.solvotor.terindah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) return;
                if (!sessionMatches && !AudioCacheService.this.cache.hasCacheEntry(fromUri)) return;
                // The status changes for any known URI. The count below changes only for pending
                // or same-session downloads.
                AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                if (!sessionMatches && !AudioCacheService.this.isPending(fromUri)) return;
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty())
                        AudioCacheService.this.pendingDownloads = null;
                }
                AudioCacheService.this.activeDownloads -= 1;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }

            else if ("app.solvotor.terindah.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) return;
                if (!sessionMatches && !AudioCacheService.this.cache.hasCacheEntry(fromUri)) return;
                AudioCacheService.this.cache.setStatus(fromUri, CacheStatus.ERROR);

                // A non-empty message from the downloader goes into the ERROR broadcast. Without
                // one, broadcastError sends a generic error.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent error = new Intent();
                    error.setAction(BROADCAST_ERROR);
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
                    broadcastManager.sendBroadcast(error);
                }
                else AudioCacheService.this.broadcastError();

                // Downloads that are neither pending nor from this session keep the ERROR status
                // but leave the count alone.
                if (!sessionMatches && !AudioCacheService.this.isPending(fromUri)) return;
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty())
                        AudioCacheService.this.pendingDownloads = null;
                }
                AudioCacheService.this.activeDownloads -= 1;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Returns true when the URI is already pending, is cached with its file still on disk, or a
     * new download was sent. Returns false when there is no map, no URI or no connection. The
     * pending check comes first, so a repeated request never starts a second download.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        if (cache == null)
            return false;
        if (fromUri == null || fromUri.length() == 0)
            return false;
        // When overwrite is false, a cached entry whose file still exists is set to READY and
        // announced as already cached. If the file is gone, the method falls through and downloads
        // it again.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            File toFile = new File(toPath);
            if (toFile.exists()) {
                cache.setStatus(fromUri, CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // An offline request returns false before any state or count changes.
        boolean online = ConnectivityCheck.isOnline();
        if (!online)
            return false;
        // Raised only for a download that starts, so the returns above leave the count as it was.
        showForegroundNotification(getDownloadNotificationBuilder()
                .setContentText("")
                .build());

        // QUEUED is one of the two statuses cancelDownload acts on.
        cache.setStatus(fromUri, CacheStatus.QUEUED);

        File cacheDir = new File(cache.getCacheDirectory());
        // mkdirs creates any missing parent directories and does nothing if the directory already
        // exists.
        cacheDir.mkdirs();

        // The generated path is stored in the map first, then read back from the map for the
        // intent.
        String toPath = cache.generateFilePath(fromUri);
        cache.setFilePath(fromUri, toPath);
        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        download.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getFilePath(fromUri));
        download.putExtra("app.solvotor.terindah.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("app.solvotor.terindah.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache file, so its results can be matched to this
        // session or forwarded to the updater.
        download.putExtra("app.solvotor.terindah.extra.AUDIO_CACHE_FILENAME", currentFilename);
        download.putExtra("app.solvotor.terindah.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            download.putExtra("app.solvotor.terindah.extra.AUTOPLAY_INTENT", autoplayIntent);
        download.putExtra("app.solvotor.terindah.extra.OVERWRITE", false);

        // MIME types the downloader is told to reject; text/html is the only entry.
        ArrayList<String> unacceptableMimes = new ArrayList<>();
        unacceptableMimes.add("text/html");
        download.putStringArrayListExtra("app.solvotor.terindah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

        startService(download);
        trackPendingDownload(fromUri);
        return true;
    }

    /**
     * Plain download: reuses a cached copy and never autoplays.
     */
    public final boolean download(String sourceUri) {
        return startDownload(sourceUri, false, false, null);
    }

    /**
     * Returns true once the device is online and the key is cached, even if the delete later
     * fails; the outcome is reported by broadcast. Offline, or for a key that is not cached,
     * nothing changes and the method returns false. An empty stored path also returns true without
     * changing anything.
     */
    public final boolean deleteCachedFile(String fileName) {
        if (cache != null && fileName != null && fileName.length() != 0) {
            boolean isOnline = ConnectivityCheck.isOnline();
            if (isOnline && cache.isCached(fileName)) {
                final String filePath = cache.getFilePath(fileName);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // On success the callback resets the entry to not completed and READY,
                        // then broadcasts DELETED. On failure it broadcasts an error naming the
                        // path.
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cache.setCompleted(fileName, false);
                                    cache.setStatus(fileName, CacheStatus.READY);
                                    broadcastDeleted(fileName, filePath);
                                }
                                else broadcastErrorMessage(fileName,
                                        getString(R.string.unable_to_delete_file, filePath));
                            }
                        });
                        fileDeleter.execute(filePath);
                    }
                    else {
                        // The file is already gone, so the entry is reset without deleting
                        // anything and without a broadcast.
                        cache.setCompleted(fileName, false);
                        cache.setStatus(fileName, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a cancel request only for QUEUED or DOWNLOADING entries. Other statuses are ignored,
     * and the map is not changed here.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent cancel = new Intent("app.solvotor.terindah.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancel.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                cancel.putExtra("app.solvotor.terindah.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("app.solvotor.terindah.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    // Methods for retrieving cached files by URI, deleting them from cache, and sending results

    final void broadcastError() {
        // Generic error, with an empty EXTRA_FILE and no message extra.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * When there is no map, an empty CacheItem is returned rather than null.
     */
    public final CacheItem getCacheItem(String sourceUri) {
        if (cache != null) { return cache.getItem(sourceUri); }
        else { return CacheItem.empty(); }
    }

    /**
     * Like the other read accessors, this returns false or an empty string while there is no map,
     * as after onDestroy.
     */
    public final boolean isCached(String sourceUri) {
        if (cache != null) return cache.isCached(sourceUri);
        return false;
    }

    public final boolean hasCacheEntry(String sourceUri) {
        if (cache != null) return cache.hasCacheEntry(sourceUri);
        return false;
    }

    public final String getFilePath(String sourceUri) {
        if (cache != null) return cache.getFilePath(sourceUri);
        return "";
    }

    public final String getSourceUri(String filePath) {
        if (cache != null) return cache.getSourceUri(filePath);
        return "";
    }

    // Methods for getting and setting cache item status and managing cache by filename

    public final void setItemStatus(String sourceUri, CacheStatus status) {
        // Each of these setters does nothing while there is no map.
        if (cache != null) { cache.setStatus(sourceUri, status); }
    }

    public final void setItemProgressStatus(String sourceUri, int progress, CacheStatus status) {
        if (cache != null) { cache.setProgressStatus(sourceUri, progress, status); }
    }

    public final void setItemProgress(String sourceUri, int progress) {
        if (cache != null) { cache.setProgress(sourceUri, progress); }
    }

    /**
     * The key goes in FROM_URI and the removed file's path in TO_PATH.
     */
    final void broadcastDeleted(String fileName, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileName);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        error.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(error);
    }

    public final void setItemCompleted(String sourceUri, boolean completed) {
        if (cache != null) { cache.setCompleted(sourceUri, completed); }
    }

    public final void setItemPath(String sourceUri, String filePath) {
        if (cache != null) { cache.setFilePath(sourceUri, filePath); }
    }

    public final String getCacheDirectory() {
        String cacheDirectory = "";
        if (cache != null) { cacheDirectory = cache.getCacheDirectory(); }
        return cacheDirectory;
    }

    /**
     * Handles saver results only for the file named in savingFilename. Each outcome frees the save
     * slot and then starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("app.solvotor.terindah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Results for any other file name, or arriving while no save runs, are ignored.
                if (fileName != null && fileName.equals(savingFilename)) {
                    // Changes made while the save ran are after its start, so they stay unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    // Cleared after SAVED so the same name can be saved again.
                    AudioCacheService.this.savingFilename = "";

                    // A load queued during the save starts only after the save has finished.
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

            else if ("app.solvotor.terindah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty.
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

            else if ("app.solvotor.terindah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
                // tries again.
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }

        final void broadcastSaved(String fileName) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Fields and/or methods for saving/loading cached files from disk

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The name must not be null; an empty name, or the current name, does nothing. With a current
     * file set, the current map is registered and saved under the old name, and the new file is
     * then switched to without merging. With no current file, the existing entries are merged into
     * the new file's map. With no map at all, the switch happens without merging.
     */
    public final void switchCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    AudioCacheService.putCacheMap(currentFilename, cache);
                    saveCache(currentFilename);
                }
                else {
                    switchCacheFile(filename, true);
                    return;
                }
            }
            switchCacheFile(filename, false);
        }
    }

    /**
     * The name must not be null. Files already recorded as not found, and the current file, are
     * skipped. Otherwise the loader runs with MERGE_AND_DELETE, and its LOADED result merges the
     * current entries into the loaded map and then deletes the loaded file. This load does not set
     * loaderFilename.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(CACHE_SHARED_PREFS, Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean(CACHE_NOT_FOUND_KEY_PREFIX + fileName, false);
            if (notFound) return;
            if (fileName.equals(currentFilename)) return;
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loader.putExtra("app.solvotor.terindah.extra.MERGE_AND_DELETE", true);
            startService(loader);
        }
    }

    /**
     * Merge loads are handled apart from ordinary loads. Ordinary results count only for
     * loaderFilename, or, for LOADED, for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("app.solvotor.terindah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A result without a file name is ignored.
                if (fileName == null || fileName.length() == 0) return;
                boolean merge = intent.getBooleanExtra("app.solvotor.terindah.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    boolean mergeHandled = false;
                    if (fileName != null && fileName.length() > 0 &&
                            !fileName.equals(currentFilename)) {
                        // Nothing is merged, and nothing is broadcast, if no map is registered
                        // under fileName.
                        AudioCacheMap mergeMap = AudioCacheService.getCacheMap(fileName);
                        if (mergeMap != null) {
                            mergeMap.deleteListener = mapDeleteListener;
                            mergeMap.statusListener = cacheStatusListener;
                            // The loaded map absorbs the current entries and becomes the current
                            // map, registered under the current file name.
                            if (mergeMap != cache && cache != null)
                                mergeMap.mergeFrom(cache);
                            cache = mergeMap;
                            AudioCacheService.putCacheMap(currentFilename, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, which is where the merged file is deleted from.
                            File audioCacheFile = getFileStreamPath(fileName);
                            String audioCacheFilePath = audioCacheFile.getAbsolutePath();
                            if (audioCacheFile.exists()) {
                                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean deleted) { }
                                });
                                fileDeleter.execute(audioCacheFilePath);
                            }
                            // Marking the file as not found and dropping its registry entry stops
                            // loadAndMerge from reading it again.
                            markNotFound(AudioCacheService.this, fileName);
                            AudioCacheService.putCacheMap(fileName, null);
                            mergeHandled = true;
                        }
                    }
                    if (mergeHandled) {
                        // The merge changed the current map, so it is stamped as changed and will
                        // be saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    return;
                }
                // An ordinary load counts only if the current file has not changed since. In that
                // case switchCacheFile finds the registered loaded map and merges the in-memory
                // entries into it.
                if (fileName.equals(currentFilename)) {
                    switchCacheFile(fileName, true);
                    if (fileName.equals(queuedFilename))
                        queuedFilename = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Clearing loaderFilename lets the same file be loaded again.
                    loaderFilename = "";
                }
            }

            else if ("app.solvotor.terindah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel only counts for the file being loaded, and it frees the load slot.
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.loaderFilename)) {
                    broadcastCancelled(fileName);
                    loaderFilename = "";
                }
            }

            else if ("app.solvotor.terindah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load, the name is recorded so loadAndMerge does not ask for it
                // again. markNotFound ignores a null or empty name.
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("app.solvotor.terindah.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(AudioCacheService.this.loaderFilename)) {
                    broadcastError();
                    AudioCacheService.this.loaderFilename = "";
                }
            }

            else if ("app.solvotor.terindah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are ignored. Ordinary errors count only for the file
                // being loaded.
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("app.solvotor.terindah.extra.MERGE_AND_DELETE", false);
                if (!merge && fileName != null && fileName.equals(AudioCacheService.this.loaderFilename)) {
                    broadcastError();
                    AudioCacheService.this.loaderFilename = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles results from the updater for downloads of other cache files. A result lowers
     * activeDownloads only if its URI is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("app.solvotor.terindah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("app.solvotor.terindah.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;
                String toPath = intent.getStringExtra("app.solvotor.terindah.extra.PATH");
                // The autoplay extras arrive with the updater result, and a cancelled
                // PendingIntent is ignored.
                boolean autoplay = intent.getBooleanExtra("app.solvotor.terindah.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("app.solvotor.terindah.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try { autoplayIntent.send(); }
                        catch (PendingIntent.CanceledException e) { /* intent gone */ }
                    }
                }
                // A URI that is not pending here still gets a DOWNLOADED broadcast, but the
                // download count does not change.
                if (!AudioCacheService.this.isPending(fromUri)) {
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty())
                        AudioCacheService.this.pendingDownloads = null;
                }
                AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                // Same clamp-and-save step as the downloader receiver, run once the last counted
                // download ends.
                AudioCacheService.this.activeDownloads -= 1;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }

            else if ("app.solvotor.terindah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Same bookkeeping as SAVED but without a broadcast; a URI that is not pending is
                // ignored.
                String fromUri = intent.getStringExtra("app.solvotor.terindah.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;
                if (!AudioCacheService.this.isPending(fromUri)) return;
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty())
                        AudioCacheService.this.pendingDownloads = null;
                }
                AudioCacheService.this.activeDownloads -= 1;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }

            else if ("app.solvotor.terindah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same bookkeeping as CANCELLED: only a pending URI lowers the count.
                String fromUri = intent.getStringExtra("app.solvotor.terindah.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;
                if (!AudioCacheService.this.isPending(fromUri)) return;
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fromUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty())
                        AudioCacheService.this.pendingDownloads = null;
                }
                AudioCacheService.this.activeDownloads -= 1;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
}
