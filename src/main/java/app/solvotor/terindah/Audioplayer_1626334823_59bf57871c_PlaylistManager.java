/*
 * Runs playlist work on a background worker. Each started intent is handled in turn by
 * onHandleIntent, which does one of three jobs: load a playlist file, expand the current playlist
 * with tracks from string-array resources, or save it to a file. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. Loaded or expanded playlists are
 * also handed to AudioService and kept in a static field shared with the static accessors. Every
 * status change is written to private shared preferences, so other components can learn through
 * readStatus and the is... helpers what the service is doing. A cancel intent is acted on in
 * onStartCommand, on the main thread, by flagging the running loader or expander.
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

public class Audioplayer_1626334823_59bf57871c_PlaylistManager extends IntentService {

    /**
     * Playlist last loaded, expanded or set from outside. It is static, so it outlives any one
     * service instance, and it is the input to expand and save requests.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Set by a cancel intent in onStartCommand and read by the load and expand branches, which
     * then finish with a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Loader for the current read or write. It is volatile because onStartCommand and onDestroy
     * touch it on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Expander for the current expand request. It is volatile for the same cross-thread cancel as
     * the loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    private static final String PREFERENCES_FILE_NAME = "app.solvotor.terindah.Audioplayer_1626334823_59bf57871c.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Copy of the last status written to preferences. It supplies the status extra of error and
     * not-loaded broadcasts and is checked in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static final String ACTION_LOAD = "app.solvotor.terindah.Audioplayer_1626334823_59bf57871c.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "app.solvotor.terindah.Audioplayer_1626334823_59bf57871c.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "app.solvotor.terindah.Audioplayer_1626334823_59bf57871c.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "app.solvotor.terindah.Audioplayer_1626334823_59bf57871c.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "app.solvotor.terindah.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "app.solvotor.terindah.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "app.solvotor.terindah.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "app.solvotor.terindah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "app.solvotor.terindah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_FILES_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "app.solvotor.terindah.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String ACTION_PLAYLIST_LOADED = "app.solvotor.terindah.Audioplayer_1626334823_59bf57871c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "app.solvotor.terindah.Audioplayer_1626334823_59bf57871c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = "app.solvotor.terindah.Audioplayer_1626334823_59bf57871c.PlaylistManager.broadcast.ERROR";
    static final String ACTION_PLAYLIST_NOT_LOADED = "app.solvotor.terindah.Audioplayer_1626334823_59bf57871c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = "app.solvotor.terindah.Audioplayer_1626334823_59bf57871c.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so the
     * file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1626334823_59bf57871c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1626334823_59bf57871c_PlaylistManager() {
        super("Audioplayer_1626334823_59bf57871c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled. A loader reading or writing at any other time is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Only an expander that is still running or pending is cancelled.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 86400000 ms (24 × 60 × 60 × 1000, that is 24 hours).
            // createLoadIntent always passes 0 instead.
            final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename fails at once with ERROR_LOADING. When the name was
            // null, the error broadcast has no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loaded = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the read because a cancel can arrive through
            // onStartCommand while loadPlaylist blocks. Any one of the three flags turns the
            // outcome into CANCELLED_LOADING, even if a playlist was read.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result here means the file was stale, not found or failed to read. The status
            // extra of the not-loaded broadcast tells which.
            if (loaded != null) {
                broadcastPlaylistLoaded(filename, loaded);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Reads the static field once, so the rest of the branch works on one playlist even if
            // setLoadedPlaylist replaces it meanwhile.
            final Playlist playlist = loadedPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String id = playlist.id;

            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

            // A save follows only when it was asked for and the filename is not empty. A null
            // filename still passes this test, and savePlaylist then ends with ERROR_SAVING.
            final boolean saveRequested =
                    !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;

            // A cancel that arrived before this point ends the request before any resources are
            // read.
            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlist.id);
                return;

            } else if (playlist != null) {

                Resources resources = getResources();
                if (resources != null) {

                    // The expander starts from the loaded playlist's id and title and copies its
                    // artist, album, image URL and genre. It then takes the four string arrays of
                    // track data.
                    expander =
                            new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {

                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.artist = playlist.artist;
                        expander.album = playlist.album;
                        expander.imageUrl = playlist.imageUrl;
                        expander.genre = playlist.genre;

                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // onStartCommand can cancel the expander while addTracks runs. Its flag is therefore
            // checked after building and overrides any result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, id);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService, listeners and loadedPlaylist all get the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);
                broadcastPlaylistExpanded(expanded);

                // Saving runs after the expanded broadcast on the same worker thread, so listeners
                // hear of the expansion before the saved or error broadcast.
                if (saveRequested) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, id);
            }


        } else if (ACTION_SAVE.equals(action))

        {
            // Saves whatever playlist the static field holds. With none loaded, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action))

        {
            // Cancellation is handled in onStartCommand.
        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel
     * reach the loader or expander while onHandleIntent is still busy with an earlier request.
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
        // Every intent, the cancel one included, is passed on to be queued. The cancel branch in
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Error broadcasts always carry the current status name, so listeners can tell a failure from
     * a cancellation. Filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	        i.putExtra(EXTRA_FILENAME, filename);
	    }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Reads the file with a new loader stored in the field, where a cancel can reach it. A
     * playlist is returned only when the read was neither cancelled nor failed and its timestamp
     * is recent enough. Otherwise the status records why and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist loaded = null;
        try {
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {

                long age = now - loader.timestamp;
                // Age is measured from the time taken before the read began. Example: with
                // maxAgeMillis 86400000, a timestamp 90000000 ms old gives STALE. A timestamp in
                // the future gives a negative age and is also STALE, unless maxAgeMillis is 0 or
                // less, which accepts any age.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    loaded = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
	        // Storing the playlist here makes it the input of later expand and save requests.
	        loadedPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
	        loadedPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(i);
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
	    loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes through a new loader held in the field and broadcasts saved
     * on success or an error on IOException.
     */
    private void savePlaylist(Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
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

    /**
     * Each change is committed to preferences synchronously, so readStatus from another component
     * sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Both helpers read the persisted status, so they answer even without a running instance. They
     * reflect the last status written, which stays set if the service stops mid-task.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getKeyPrefix() {
        return PREFERENCES_FILE_NAME + ".";
    }
}
