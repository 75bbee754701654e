/*
 * Runs each of the two ListActivity player classes as the launcher would, and checks the track
 * list, the saved playlist file, and the track info dialog or toast. The constructor looks up the
 * player's "_files" and "_titles" string arrays by resource name. It also clears the static
 * playlists of both players' managers, so each run begins with no playlist in memory. start puts a
 * Host into the Broadcasts wait loop, so the PlaylistManager service that the activity starts runs
 * between looper idles until the list adapter has items.
 */
package app.solvotor.terindah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The two player screens as the host starts them, with the playlist manager that each starts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayersTest {

    /**
     * Each run is named after its player class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[] {Audioplayer_1626334540_8a1807bd14.class},
                new Object[] {Audioplayer_1626334823_59bf57871c.class});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends ListActivity> player;
    private final String prefix;
    private final String[] files;
    private final String[] titles;

    public PlayersTest(Class<? extends ListActivity> player) {
        this.player = player;
        // The simple class name is the key for the resource arrays, the broadcast action prefix
        // and the saved file name with ".playlist" added.
        String id = player.getSimpleName();
        // For Audioplayer_1626334540_8a1807bd14 this gives
        // "app.solvotor.terindah.Audioplayer_1626334540_8a1807bd14.PlaylistManager.broadcast.".
        prefix = "app.solvotor.terindah." + id + ".PlaylistManager.broadcast.";
        files = app.getResources().getStringArray(app.getResources().getIdentifier(id + "_files", "array", app.getPackageName()));
        titles = app.getResources().getStringArray(app.getResources().getIdentifier(id + "_titles", "array", app.getPackageName()));
        // Both managers are cleared whatever the parameter; their setters have different names.
        Audioplayer_1626334540_8a1807bd14_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1626334823_59bf57871c_PlaylistManager.setLoadedPlaylist(null);
    }

    /**
     * Starts the player from its launcher entry and runs the manager that it starts until the
     * list shows the playlist's tracks; broadcasts is made first.
     */
    static ListActivity start(Class<? extends ListActivity> player, Broadcasts broadcasts) {
        // Without the Host, the service the activity starts would stay queued and the list would
        // never fill.
        broadcasts.whileWaiting = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), player);
        // setup takes the activity through create, start and resume before it is made visible.
        ListActivity activity = Robolectric.buildActivity(player, launcher).setup().visible().get();
        // Each round of the loop runs the queued services, then idles the main looper, then checks
        // the adapter count.
        broadcasts.until(() -> activity.getListAdapter().getCount() > 0, "no tracks shown");
        return activity;
    }

    private ListActivity started() {
        // A receiver with no actions is still made, for its LocalBroadcastManager reset and its
        // wait loop.
        return start(player, new Broadcasts(app));
    }

    private static void shows(ListActivity activity, String[] titles) {
        // Counts and titles must match in resource order.
        assertEquals(titles.length, activity.getListAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], activity.getListAdapter().getItem(i));
        }
    }

    /** Taps the track and waits until dialog 2 shows, with dialog 3 gone. */
    private ShadowAlertDialog trackInfo(ListActivity activity, int position) {
        shadowOf(activity.getListView()).performItemClick(position);
        // Makes a receiver only for its wait loop; it polls until the latest dialog is shown and
        // is not a ProgressDialog.
        new Broadcasts(app).until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "no track info");
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksAndTheNextLoadsThem() {
        Broadcasts first = new Broadcasts(app);
        shows(start(player, first), titles);
        String file = player.getSimpleName() + ".playlist";
        // Tracks being shown does not yet mean the file has been written, so the test waits for
        // the file itself.
        first.until(() -> app.getFileStreamPath(file).exists(), "playlist not saved");
        // Clearing both in-memory playlists means the second start has to read the saved file.
        Audioplayer_1626334540_8a1807bd14_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1626334823_59bf57871c_PlaylistManager.setLoadedPlaylist(null);
        Broadcasts second = new Broadcasts(app, prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED");
        shows(start(player, second), titles);
        // Only LOADED, with no EXPANDED, shows the second start read the file instead of expanding
        // again.
        assertEquals(Arrays.asList(prefix + "PLAYLIST_LOADED"), second.actions());
    }

    @Test
    public void aFileTrackShowsItsTags() {
        ListActivity activity = started();
        // Metadata is registered by the track's path after start and before the tap that reads it.
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowAlertDialog dialog = trackInfo(activity, 0);
        assertEquals(titles[0], dialog.getTitle());
        assertEquals(activity.getString(R.string.track_info_text, "Ann", "Dawn", "Folk"), dialog.getMessage());
        // The menu as the host prepares it when opened.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Menu.FIRST must be visible once the tags of a file track have been shown.
        assertTrue(menu.findItem(Menu.FIRST).isVisible());
    }

    @Test
    public void aStreamShowsItsTitleAndNoTags() {
        // Position 1 gets its title from the resources and three empty strings for artist, album
        // and genre.
        ShadowAlertDialog dialog = trackInfo(started(), 1);
        assertEquals(titles[1], dialog.getTitle());
        assertEquals(app.getString(R.string.track_info_text, "", "", ""), dialog.getMessage());
    }

    @Test
    public void aTrackThatCannotBeReadIsToldAndItsMessageKept() {
        ListActivity activity = started();
        // Reading this track's data source throws, which the activity turns into a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[0]),
                new IllegalArgumentException("no such track"));
        shadowOf(activity.getListView()).performItemClick(0);
        new Broadcasts(app).until(() -> ShadowToast.getTextOfLatestToast() != null, "no toast");
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The private errorMessage field is read by reflection; it must keep the exception's text.
        assertTrue(ReflectionHelpers.<String>getField(activity, "errorMessage").contains("no such track"));
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
