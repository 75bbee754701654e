package app.solvotor.terindah;

/**
 * The tags of a track that the players show: "" where a track has none.
 */
final class TrackTags {

    final String artist;
    final String album;
    final String genre;

    TrackTags(String artist, String album, String genre) {
        // Stored as given. TrackInfoLoader passes "" for a missing tag.
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
