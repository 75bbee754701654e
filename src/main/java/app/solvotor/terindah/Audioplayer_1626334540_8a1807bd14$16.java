package app.solvotor.terindah;

final class Audioplayer_1626334540_8a1807bd14$16 implements TrackInfoLoader.Listener {
	
	final Audioplayer_1626334540_8a1807bd14 outer;
	
	final AudioItem item;

	Audioplayer_1626334540_8a1807bd14$16(Audioplayer_1626334540_8a1807bd14 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata mode) {
		// The listener only forwards the result; all processing happens in the outer class.
		outer.processTrackInfo(item, mode);
	}
	
	@Override
	public final void onError(String prompt, int err) {
		// Keep the message only for error codes -3 and -1
		if (err == -3 ||
				err == -1) {
			outer.errorMessage = prompt;
		}
	}
}
