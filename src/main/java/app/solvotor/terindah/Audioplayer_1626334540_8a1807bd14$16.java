/*
 * Adapts track-info loader callbacks for one audio item: metadata goes to the outer object's
 * processTrackInfo, and some error messages are recorded on it.
 */
package app.solvotor.terindah;

final class Audioplayer_1626334540_8a1807bd14$16 implements TrackInfoLoader.Listener {
	
	final Audioplayer_1626334540_8a1807bd14 outer;
	
	final AudioItem item;

	Audioplayer_1626334540_8a1807bd14$16(Audioplayer_1626334540_8a1807bd14 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		outer.processTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Keep the message only for read and open errors
		if (code == TrackInfoLoader.ERROR_READ ||
				code == TrackInfoLoader.ERROR_OPEN) {
			// Other error codes leave errorMessage untouched, so an earlier message survives.
			outer.errorMessage = message;
		}
	}
}
