/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A load reads
 * a named file through a PlaylistLoader and checks its age. An expand builds a new playlist from
 * the current one plus four string-array resources, and a save writes the current playlist. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through the static helpers, and results go out as local broadcasts. The
 * static currentPlaylist links the steps: a successful load or expand sets it, and expand and save
 * read it, while cancel intents are caught in onStartCommand before they are queued.
 */
package app.solvotor.terindah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, saves, and expands playlists.
 */
public class Audioplayer_1626334540_8a1807bd14_PlaylistManager extends IntentService {
    static final String PREFERENCES_NAME = "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager";
    static final String ACTION_CANCEL = "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "app.solvotor.terindah.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "app.solvotor.terindah.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_STATUS = "app.solvotor.terindah.PlaylistManager.extra.STATUS";
    static final String EXTRA_TRACK_TYPES_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "app.solvotor.terindah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.action.SAVE";
    private static final String EXTRA_MAX_AGE_MILLISECS = "app.solvotor.terindah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String ACTION_EXPAND = "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.action.EXPAND";
    /**
     * Static, so it outlives each service instance; set after a successful load or expand or
     * through setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile; nothing resets it, so every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and save; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
     * send its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audioplayer_1626334540_8a1807bd14_PlaylistManager() {
        super(Audioplayer_1626334540_8a1807bd14_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String file) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1626334540_8a1807bd14_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only if the read was neither cancelled nor failed and the file is young
     * enough; otherwise it returns null and the status set here tells why. Example: maxAge 3600000
     * and a file timestamp 5000000 ms before the read started give age 5000000, over the limit, so
     * the status becomes STALE and null comes back.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before reading, so a cancel arriving during the read reaches this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so age is measured from the start of the load.
                long time = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled load leaves playlist null and the status unchanged, so the caller
                // reports it cancelled; a failed one is ERROR_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        long age = time - loader.timestamp;
                        // A maxAge of zero or less disables the check; a negative age, meaning a
                        // timestamp after the read started, counts as stale.
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // The audio service gets the playlist here, before onHandleIntent
                            // broadcasts it and makes it current.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } 
        return playlist;
    }

    /**
     * Works from any Context without a reference to the service and gives UNKNOWN when nothing has
     * been stored; valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(getPreferencePrefix().substring(0, getPreferencePrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        } 
        return status;
    }

    /**
     * getStatus and putStatus cut the trailing dot off again, so the status lives in a preferences
     * file named exactly PREFERENCES_NAME.
     */
    public static String getPreferencePrefix() {
        return PREFERENCES_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING. On
     * success SAVED is stored before the saved broadcast goes out, so a receiver calling getStatus
     * sees SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it, though onDestroy leaves the loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            } 
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit in putStatus writes synchronously, so the static readers see the new status as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(in);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(getPreferencePrefix().substring(0, getPreferencePrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status name read at call time, so callers set the status first; filename and
     * playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            in.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(in);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast helper can
        // rely on this.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; outside SAVING, a reading or writing loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // If onHandleIntent is still in the expand branch, this makes it report
            // CANCELLED_EXPANDING even when build returned a playlist.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each load, expand and save ends with at least one broadcast, and a
     * successful expand with saving enabled sends two.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents not built by createLoadIntent may omit the extra and get one day in
                // milliseconds.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, and it wins over any result: even a playlist
                    // that loaded, reached AudioService and was marked FRESH is then reported as
                    // CANCELLED_LOADING and not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_LOADED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            in.putExtra(EXTRA_FILENAME, filename);
                            in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(in);
                        } else {
                            // Without cancellation a null playlist means loadPlaylist set
                            // NOT_FOUND, STALE or ERROR_LOADING, and that status is sent so
                            // receivers can tell them apart.
                            final Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra(EXTRA_STATUS, status.name());
                            in.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(in);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; with none it fails as
                // ERROR_EXPANDING with no id in the broadcast.
                final Playlist original = Audioplayer_1626334540_8a1807bd14_PlaylistManager.currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    // All four ids must name string-array resources: a missing extra defaults to
                    // 0, which is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // A cancel received before this point stops the expansion before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the original's id, title, description, creator,
                            // image URL and date; the tracks come from the four resource arrays
                            // and build makes the new playlist.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                expander.description = original.description;
                                expander.creator = original.creator;
                                expander.imageUrl = original.imageUrl;
                                expander.date = original.date;
                                playlist = expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId))
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is tested before the result, so a playlist built while a cancel
                    // arrived is dropped and not made current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is handed the expanded playlist, as the broadcast is.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(in);
                        // Runs only after the expanded broadcast, with the filename from this
                        // intent; the save status then overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever playlist is current, so it must follow a successful load or
                // expand, or a setCurrentPlaylist call.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is how a cancel
     * reaches work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }

        }

        // The intent, a cancel included, still goes to super so IntentService queues it;
        // onHandleIntent then does nothing for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
