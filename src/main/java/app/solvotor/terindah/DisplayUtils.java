package app.solvotor.terindah;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager picks its column count from.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A large or bigger screen layout counts as a tablet.
     */
    static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise with size, so
        // LARGE and XLARGE both pass.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
