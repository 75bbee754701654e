package app.solvotor.terindah;

final class Audioplayer_1626334823_59bf57871c$16 implements TrackInfoLoader.Listener  {
    final AudioItem item;
    
    Audioplayer_1626334823_59bf57871c$16(Audioplayer_1626334823_59bf57871c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.processTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only read and open errors store the message on the outer object; other results leave it
        // unchanged.
        if (code == TrackInfoLoader.ERROR_READ || code == TrackInfoLoader.ERROR_OPEN) {
            outer.errorMessage = message;
        }
    }

	final Audioplayer_1626334823_59bf57871c outer;
}
