package app.solvotor.terindah;

final class Audioplayer_1626334823_59bf57871c$16 implements TrackInfoLoader.Listener  {
    final AudioItem item;
    
    Audioplayer_1626334823_59bf57871c$16(Audioplayer_1626334823_59bf57871c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata artwork) {
        outer.processTrackInfo(item, artwork);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 store the message on the outer object; other results leave it
        // unchanged.
        if (status == -3 || status == -1) {
            outer.errorMessage = url;
        }
    }

	final Audioplayer_1626334823_59bf57871c outer;
}
