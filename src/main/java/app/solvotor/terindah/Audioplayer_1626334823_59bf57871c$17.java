/*
 * Fills the outer object's track-info fields when a tag lookup for an item finishes: title and
 * path always come from the item, and artist, album and genre come from the tags when they exist.
 * It then refreshes menu items, notifies onTrackInfoReady and replaces one dialog with another.
 */
package app.solvotor.terindah;

final class Audioplayer_1626334823_59bf57871c$17 implements TrackInfoCallback {
    final Audioplayer_1626334823_59bf57871c outer;
    final AudioItem item;
    
    Audioplayer_1626334823_59bf57871c$17(Audioplayer_1626334823_59bf57871c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags info) {
        outer.removeDialog(3);
        // Runs first so the assignments below override its defaults.
        outer.setDefaultTrackInfo();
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
        outer.trackInfoUrl = item.path;
        outer.updateTrackInfoMenuItems();
        outer.showingTrackInfo = true;
        outer.onTrackInfoReady();
        outer.showDialog(2);
    }
}
