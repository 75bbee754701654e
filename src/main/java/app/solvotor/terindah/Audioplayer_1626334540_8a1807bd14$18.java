/*
 * Runnable that fills the outer object's track fields with the item's title and path and blank
 * tags, with no tag lookup, then shows dialog 2.
 */
package app.solvotor.terindah;

final class Audioplayer_1626334540_8a1807bd14$18 implements Runnable {
	
	final Audioplayer_1626334540_8a1807bd14 outer;

	final AudioItem item;
	
	Audioplayer_1626334540_8a1807bd14$18(Audioplayer_1626334540_8a1807bd14 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss waiting dialog
		outer.removeDialog(3);
		
		outer.setDefaultTrackInfo();
		// Unlike the tag callback, onTrackInfoReady runs here before the fields are filled and
		// before hasTrackInfo is true.
		outer.onTrackInfoReady();
		
		outer.trackTitle = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.composer = "";
		outer.imagePath = item.path;
		// Update info menu items if required
		outer.updateTrackInfoMenuItems();
		
		outer.hasTrackInfo = true;
		outer.showDialog(2);
	}
}
