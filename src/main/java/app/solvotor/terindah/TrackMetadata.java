package app.solvotor.terindah;

/**
 * What TrackInfoLoader read of a track.
 */
final class TrackMetadata {

    final TrackTags tags;

    TrackMetadata(TrackTags tags) {
        // TrackInfoLoader never passes null here. A failed read yields no TrackMetadata at all.
        this.tags = tags;
    }
}
