/*
 * Runs each of three players' PlaylistManager IntentServices directly with action intents. It
 * checks the broadcasts sent, the playlist kept in memory and in AudioService.playlist, the file
 * written and the status stored in shared preferences. The managers name their static members
 * differently, so the constructor maps the id to that manager's class and to function fields for
 * its setter, getter, load-intent builder, status reader and three state predicates. Tests use
 * only those fields. The Broadcasts receiver is made in the constructor, before any service
 * starts, and the in-memory playlist is then cleared.
 */
package app.solvotor.terindah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Each of the three playlist managers, started with intents and its worker handling them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys share this one prefix for all three managers, while action and broadcast names
     * carry the player id.
     */
    private static final String EXTRA = "app.solvotor.terindah.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The constructor tells these apart by their leading digits.
        return Arrays.asList(new Object[] {"1626331856_d2571f309d"},
                new Object[] {"1626334540_8a1807bd14"}, new Object[] {"1626334823_59bf57871c"});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String prefix;
    private final Class<? extends IntentService> type;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> playlist;
    private final Function<String, Intent> loadIntent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final List<Predicate<ContextWrapper>> loadingSavingExpanding;
    private final Broadcasts broadcasts;
    /**
     * Raised before each command, so the first command gets start id 1 and each later one a new
     * id.
     */
    private int startId;

    public PlaylistManagersTest(String player) {
        // For "1626334540_8a1807bd14" this gives
        // "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.".
        prefix = "app.solvotor.terindah.Audioplayer_" + player + ".PlaylistManager.";
        broadcasts = new Broadcasts(app, prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        if (player.startsWith("1626331856")) {
            type = Audioplayer_1626331856_d2571f309d_PlaylistManager.class;
            setPlaylist = Audioplayer_1626331856_d2571f309d_PlaylistManager::setCurrentPlaylist;
            playlist = Audioplayer_1626331856_d2571f309d_PlaylistManager::getCurrentPlaylist;
            loadIntent = file -> Audioplayer_1626331856_d2571f309d_PlaylistManager.buildLoadIntent(app, file);
            status = Audioplayer_1626331856_d2571f309d_PlaylistManager::getStatus;
            loadingSavingExpanding = Arrays.asList(
                    Audioplayer_1626331856_d2571f309d_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1626331856_d2571f309d_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1626331856_d2571f309d_PlaylistManager::isExpanding);
        } else if (player.startsWith("1626334540")) {
            type = Audioplayer_1626334540_8a1807bd14_PlaylistManager.class;
            setPlaylist = Audioplayer_1626334540_8a1807bd14_PlaylistManager::setCurrentPlaylist;
            playlist = Audioplayer_1626334540_8a1807bd14_PlaylistManager::getCurrentPlaylist;
            loadIntent = file -> Audioplayer_1626334540_8a1807bd14_PlaylistManager.createLoadIntent(app, file);
            status = Audioplayer_1626334540_8a1807bd14_PlaylistManager::getStatus;
            loadingSavingExpanding = Arrays.asList(
                    Audioplayer_1626334540_8a1807bd14_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1626334540_8a1807bd14_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1626334540_8a1807bd14_PlaylistManager::isExpanding);
        } else {
            type = Audioplayer_1626334823_59bf57871c_PlaylistManager.class;
            // This manager keeps a "loaded" playlist and reads status with readStatus, where the
            // other two use "current" and getStatus.
            setPlaylist = Audioplayer_1626334823_59bf57871c_PlaylistManager::setLoadedPlaylist;
            playlist = Audioplayer_1626334823_59bf57871c_PlaylistManager::getLoadedPlaylist;
            loadIntent = file -> Audioplayer_1626334823_59bf57871c_PlaylistManager.createLoadIntent(app, file);
            status = Audioplayer_1626334823_59bf57871c_PlaylistManager::readStatus;
            loadingSavingExpanding = Arrays.asList(
                    Audioplayer_1626334823_59bf57871c_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1626334823_59bf57871c_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1626334823_59bf57871c_PlaylistManager::isExpanding);
        }
        // Every run begins with no playlist in memory, which the save and expand error tests
        // depend on.
        setPlaylist.accept(null);
    }

    private ServiceController<? extends IntentService> start(Intent intent) {
        // Builds a new service instance for each call; only aLoadQueuedAfterCancelIsCancelled
        // sends a second command to one instance.
        return Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
    }

    private Intent action(String name) {
        // Both an action such as prefix + "action.EXPAND" and an explicit component; no data URI.
        return new Intent(prefix + "action." + name, null, app, type);
    }

    private Intent expandAndSave(String file) {
        // Always passes the first player's resource arrays, so all three managers expand into the
        // same tracks; SAVE_AFTER_EXPANDING makes the manager write the file.
        return action("EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1626334540_8a1807bd14_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1626334540_8a1807bd14_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1626334540_8a1807bd14_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1626334540_8a1807bd14_track_types);
    }

    /** Expands a playlist in memory with the first player's tracks and saves it as "list". */
    private Playlist expandedAndSaved() {
        // The seeded id, title, image URL and index let the tests check which fields survive
        // expanding and saving.
        Playlist old = new Playlist("p1", "Mine");
        old.imageUrl = "https://example.com/cover.png";
        old.currentIndex = 1;
        setPlaylist.accept(old);
        start(expandAndSave("list"));
        // SAVED follows EXPANDED, so after it both steps are done.
        broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
        // Returns the manager's playlist after expanding, which need not be the seeded object.
        return playlist.get();
    }

    private String errorStatus(Intent intent) {
        // Cleared so that await returns this command's ERROR and not an earlier one.
        broadcasts.received.clear();
        start(intent);
        return broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsThePlaylistInMemoryAndSavesIt() {
        Playlist expanded = expandedAndSaved();
        assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals("p1", expanded.id);
        // The manager hands the same object to AudioService, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals("Mine", expanded.title);
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1626334540_8a1807bd14_files);
        String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1626334540_8a1807bd14_titles);
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.tracks.get(i).path);
            assertEquals(titles[i], expanded.tracks.get(i).title);
        }
        // Each manager copies its own set of fields: one of these two.
        assertTrue("https://example.com/cover.png".equals(expanded.imageUrl) || expanded.currentIndex == 1);
        // The file "list" is in the app's files directory.
        assertTrue(app.getFileStreamPath("list").exists());
    }

    @Test
    public void loadsTheSavedFile() {
        Playlist saved = expandedAndSaved();
        // Cleared so that the loaded playlist can only come from the file.
        setPlaylist.accept(null);
        start(loadIntent.apply("list"));
        broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = playlist.get();
        assertSame(loaded, AudioService.playlist);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.title, loaded.title);
        // Whichever of these two fields the manager copied when expanding must come back through
        // the file.
        assertEquals(saved.imageUrl, loaded.imageUrl);
        assertEquals(saved.currentIndex, loaded.currentIndex);
        assertEquals(saved.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < saved.tracks.size(); i++) {
            AudioItem track = saved.tracks.get(i);
            AudioItem read = loaded.tracks.get(i);
            // Compared as lists, so a failure shows all four fields of the track at once.
            assertEquals(Arrays.asList(track.title, track.path, track.description, track.type),
                    Arrays.asList(read.title, read.path, read.description, read.type));
        }
    }

    @Test
    public void reportsMissingStaleAndUnnamedFiles() throws InterruptedException {
        start(loadIntent.apply("missing"));
        // A missing file is not an ERROR broadcast but PLAYLIST_NOT_LOADED with status
        // "NOT_FOUND".
        assertEquals("NOT_FOUND", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        expandedAndSaved();
        // The 20 ms pause is longer than the 5 ms maximum age given below, so the file is too old
        // and the load reports "STALE".
        Thread.sleep(20);
        broadcasts.received.clear();
        // Uses the raw LOAD action, as the load-intent builders take no maximum age.
        start(action("LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        // An empty file name gives an ERROR broadcast with "ERROR_LOADING".
        assertEquals("ERROR_LOADING", errorStatus(loadIntent.apply("")));
    }

    @Test
    public void savingOrExpandingNothingIsAnError() {
        // With no playlist in memory, saving fails, and so does expanding, even though resource
        // ids are given.
        assertEquals("ERROR_SAVING", errorStatus(action("SAVE").putExtra(EXTRA + "FILENAME", "list")));
        assertEquals("ERROR_EXPANDING", errorStatus(expandAndSave("list")));
        // Neither failed command may leave a file.
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void aLoadQueuedAfterCancelIsCancelled() {
        // A file is saved first, so the load below would otherwise succeed.
        expandedAndSaved();
        // CANCEL starts the instance, and the load is queued on that same instance afterwards; it
        // reports "CANCELLED_LOADING" as an ERROR.
        ServiceController<? extends IntentService> controller = start(action("CANCEL"));
        controller.withIntent(loadIntent.apply("list")).startCommand(0, ++startId);
        assertEquals("CANCELLED_LOADING", broadcasts.await(prefix + "broadcast.ERROR")
                .getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // Before any command has run, the stored status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status.apply(app));
        errorStatus(expandAndSave("list"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(app));
        // Each row holds a stored status, then the expected results of isLoadingOrExpanding,
        // isSavingOrExpanding and isExpanding; EXPANDING gives true for all three, SAVED for none.
        String[][] cases = {{"LOADING", "true", "false", "false"}, {"SAVING", "false", "true", "false"},
                {"EXPANDING", "true", "true", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] stored : cases) {
            // The preferences file name is the prefix without its trailing dot, and the key is
            // "STATUS"; commit writes at once, before the helpers read it.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
                    .putString("STATUS", stored[0]).commit();
            for (int i = 0; i < 3; i++) {
                // The message names the status and the predicate's index, to show which case
                // failed.
                assertEquals(stored[0] + " " + i, Boolean.parseBoolean(stored[i + 1]),
                        loadingSavingExpanding.get(i).test(app));
            }
        }
    }
}
