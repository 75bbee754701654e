/*
 * Failure path for a track-info request: removes the same dialog as the other paths and shows the
 * unable_to_get_track_info message as a long toast.
 */
package app.solvotor.terindah;

import android.widget.Toast;

final class Audioplayer_1626334823_59bf57871c$19  implements Runnable {

    final Audioplayer_1626334823_59bf57871c outer;
    
    Audioplayer_1626334823_59bf57871c$19(Audioplayer_1626334823_59bf57871c outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
