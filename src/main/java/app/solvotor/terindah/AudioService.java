package app.solvotor.terindah;

/**
 * The players' audio service as far as the playlist managers reach it: the playlist that it
 * serves. It has no playback engine.
 */
final class AudioService {

    /** The playlist served; a load replaces it. */
    static volatile Playlist playlist;
    /** Set when the served playlist has been expanded into a new one. */
    static volatile boolean playlistReplaced;

    /**
     * Holds only static state; never instantiated.
     */
    private AudioService() {
    }

    /**
     * Synchronized so that the two fields change together for any caller that also locks the
     * class.
     */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
        playlistReplaced = false;
    }

    /**
     * Told the expanded playlist, which it then serves.
     */
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
        playlistReplaced = true;
    }
}
