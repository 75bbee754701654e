/*
 * Shows track info for an item without tags, using only its title and path and blanking the other
 * fields. Unlike the tag callback, it calls onTrackInfoReady before the fields are filled, then
 * refreshes menu items and replaces one dialog with another.
 */
package app.solvotor.terindah;

final class Audioplayer_1626334823_59bf57871c$18  implements Runnable {
    final Audioplayer_1626334823_59bf57871c outer;
    final AudioItem item;
    
    Audioplayer_1626334823_59bf57871c$18(Audioplayer_1626334823_59bf57871c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.setDefaultTrackInfo();
        outer.onTrackInfoReady();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoUrl = item.path;
        outer.updateTrackInfoMenuItems();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
