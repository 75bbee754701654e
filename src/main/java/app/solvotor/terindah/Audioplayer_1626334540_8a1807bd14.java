/*
 * Lists the tracks of the player's playlist and shows the info read for a tapped track. On
 * creation it listens for the playlist manager's three broadcasts and asks it to load
 * PLAYLIST_FILE; a not-loaded reply makes it request an expansion from four parallel array
 * resources with saving, and any other reply refreshes the list from the manager's current
 * playlist. A tap puts up the waiting dialog 3 and starts the info read; dialog 2, opened from the
 * options menu, shows the fields below.
 */
package app.solvotor.terindah;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio player's screen: the tracks of its playlist, and the info of a track tapped.
 */
public class Audioplayer_1626334540_8a1807bd14 extends ListActivity {

    /**
     * The same name goes into the load request and the expand request.
     */
    static final String PLAYLIST_FILE = "Audioplayer_1626334540_8a1807bd14.playlist";
    private static final int MENU_TRACK_INFO = Menu.FIRST;

    // What dialog 2 shows of the track whose info was asked for.
    String trackTitle = "";
    String artist = "";
    String album = "";
    String genre = "";
    String composer = "";
    String imagePath = "";
    /**
     * Decides whether the info menu item is visible; read in onPrepareOptionsMenu.
     */
    boolean hasTrackInfo;
    /** The message of the last track whose info could not be read. */
    String errorMessage;

    /**
     * Kept in the same order as the titles adapter, so a list position indexes this list directly.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> titles;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are the manager's prefix plus a fixed suffix, so only the suffix is tested;
            // LOADED and EXPANDED both fall through to showing the list.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(titles);
        String prefix = Audioplayer_1626334540_8a1807bd14_PlaylistManager.getPreferencePrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, since LocalBroadcastManager delivers only to
        // receivers registered when a broadcast is sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1626334540_8a1807bd14_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** A new playlist of the player's own tracks, saved once expanded. */
    private void expandPlaylist() {
        // The intent below carries no playlist, only the file name, the save flag and four array
        // resource ids, so an empty playlist with the player's id and title is made current before
        // it is sent.
        Audioplayer_1626334540_8a1807bd14_PlaylistManager.setCurrentPlaylist(new Playlist(
                "Audioplayer_1626334540_8a1807bd14", getString(R.string.Audioplayer_1626334540_8a1807bd14_title)));
        startService(new Intent(Audioplayer_1626334540_8a1807bd14_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1626334540_8a1807bd14_PlaylistManager.class)
                .putExtra(Audioplayer_1626334540_8a1807bd14_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1626334540_8a1807bd14_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audioplayer_1626334540_8a1807bd14_PlaylistManager.EXTRA_FILES_RES_ID,
                        R.array.Audioplayer_1626334540_8a1807bd14_files)
                .putExtra(Audioplayer_1626334540_8a1807bd14_PlaylistManager.EXTRA_TITLES_RES_ID,
                        R.array.Audioplayer_1626334540_8a1807bd14_titles)
                .putExtra(Audioplayer_1626334540_8a1807bd14_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Audioplayer_1626334540_8a1807bd14_descriptions)
                .putExtra(Audioplayer_1626334540_8a1807bd14_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.Audioplayer_1626334540_8a1807bd14_track_types));
    }

    private void showPlaylist() {
        Playlist playlist = Audioplayer_1626334540_8a1807bd14_PlaylistManager.getCurrentPlaylist();
        // Nothing current yet: the list keeps what it showed.
        if (playlist == null) {
            return;
        }
        // Both lists are rebuilt in the playlist's order; clearing first keeps a repeated
        // broadcast from duplicating rows.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        titles.clear();
        for (AudioItem track : tracks) {
            titles.add(track.title);
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // The waiting dialog goes up before either branch starts.
        showDialog(3);
        // Streams take their own branch, as their tags are not read; file tracks go to
        // TrackInfoLoader with their path.
        if (item.isStream()) {
            runOnUiThread(new Audioplayer_1626334540_8a1807bd14$18(this, item));
        } else {
            TrackInfoLoader.load(item.path, new Audioplayer_1626334540_8a1807bd14$16(this, item));
        }
    }

    /** Shows what the loader read of the item, on the UI thread. */
    void processTrackInfo(AudioItem item, final TrackMetadata metadata) {
        // No metadata: the failure runnable is posted to the UI thread and the tags step is
        // skipped.
        if (metadata == null) {
            runOnUiThread(new Audioplayer_1626334540_8a1807bd14$19(this));
            return;
        }
        final TrackInfoCallback callback = new Audioplayer_1626334540_8a1807bd14$17(this, item);
        // The lambda captures metadata, hence final, and hands its tags to the callback on the UI
        // thread.
        runOnUiThread(() -> callback.onTrackInfo(metadata.tags));
    }

    /**
     * Resets all six info fields to the empty string.
     */
    void setDefaultTrackInfo() {
        trackTitle = "";
        artist = "";
        album = "";
        genre = "";
        composer = "";
        imagePath = "";
    }

    void updateTrackInfoMenuItems() {
        // Makes the system run onPrepareOptionsMenu again, which reapplies hasTrackInfo.
        invalidateOptionsMenu();
    }

    /** Drops the old dialog 2, so that the next one shows the new fields. */
    void onTrackInfoReady() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once per id while cached, from the field values at that moment; track_info_text is
        // formatted with artist, album and genre.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info_text, artist, album, genre))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog waiting = new ProgressDialog(this);
            waiting.setIndeterminate(true);
            waiting.setMessage(getString(R.string.loading_track_info));
            return waiting;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added once; whether it shows is decided on each prepare, not here.
        menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(MENU_TRACK_INFO).setVisible(hasTrackInfo);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_TRACK_INFO) {
            showDialog(2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
