/*
 * Fills the outer object's track fields from the tags for one item, then marks track info as
 * available and shows dialog 2.
 */
package app.solvotor.terindah;

final class Audioplayer_1626334540_8a1807bd14$17 implements TrackInfoCallback {
	
	final Audioplayer_1626334540_8a1807bd14 outer;
	
	final AudioItem item;

	Audioplayer_1626334540_8a1807bd14$17(Audioplayer_1626334540_8a1807bd14 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;	
	}

	@Override
	public final void onTrackInfo(TrackTags ti) {
		
		// Dismiss waiting dialog
		outer.removeDialog(3);
		
		// Update display
		outer.setDefaultTrackInfo();
		outer.trackTitle = item.title;
		if (ti != null) {
			outer.artist = ti.artist;
			outer.album =  ti.album;
			outer.genre =  ti.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";			
		}
		outer.composer = "";
		outer.imagePath = item.path;
		// Update info menu items if required
		outer.updateTrackInfoMenuItems();
		
		// hasTrackInfo is set before onTrackInfoReady runs, so that callback sees it as true.
		outer.hasTrackInfo = true;
		outer.onTrackInfoReady();
		outer.showDialog(2);
	}

}
