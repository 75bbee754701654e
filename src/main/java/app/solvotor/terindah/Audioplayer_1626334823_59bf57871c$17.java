package app.solvotor.terindah;

final class Audioplayer_1626334823_59bf57871c$17 implements TrackInfoListener {
    final Audioplayer_1626334823_59bf57871c outer;
    final AudioItem item;
    
    Audioplayer_1626334823_59bf57871c$17(Audioplayer_1626334823_59bf57871c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        outer.removeDialog(3);
        Audioplayer_1626334823_59bf57871c.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoGenre = info.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoUrl = item.url;
        Audioplayer_1626334823_59bf57871c.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1626334823_59bf57871c.access$5500(outer);
        outer.showDialog(2);
    }
}
