/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained,
 * using the outer object as the context.
 */
package app.solvotor.terindah;

import android.widget.Toast;

final class Audioplayer_1626334540_8a1807bd14$19 implements Runnable {
	
	final Audioplayer_1626334540_8a1807bd14 outer;

	Audioplayer_1626334540_8a1807bd14$19(Audioplayer_1626334540_8a1807bd14 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dismiss waiting dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		
	}
}
