package app.solvotor.terindah;

final class Audioplayer_1626334823_59bf57871c$16 implements ArtworkLoader.Listener  {
    final AudioItem item;
    
    Audioplayer_1626334823_59bf57871c$16(Audioplayer_1626334823_59bf57871c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onArtworkLoaded(Artwork artwork) {
        Audioplayer_1626334823_59bf57871c.access$3300(outer, item, artwork);
    }

    @Override
    public final void onResult(String url, int status) {
        // Only statuses -3 and -1 store the URL on the outer object; other results leave it
        // unchanged.
        if (status == -3 || status == -1) {
            outer.artworkUrl = url;
        }
    }

	final Audioplayer_1626334823_59bf57871c outer;
}
