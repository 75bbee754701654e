package app.solvotor.terindah;

/**
 * Given the tags of a track, or null when it has none, on the UI thread.
 */
interface TrackInfoCallback {
    /**
     * tags may be null, so check it before reading its fields.
     */
    void onTrackInfo(TrackTags tags);
}
