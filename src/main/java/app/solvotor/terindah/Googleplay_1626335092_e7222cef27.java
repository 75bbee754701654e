/*
 * Opens the store page named by a string resource: an Amazon link, an alternative store link, or a
 * Google Play link, as StoreLauncher decides.
 */
package app.solvotor.terindah;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1626335092_e7222cef27
{
    public void runIntent(final Context c) {
        String s = c.getApplicationContext().getResources().getString(R.string.Googleplay_1626335092_e7222cef27_sublink);
        // The label lets a non-Amazon build break out to the later store checks.
        amazonStore: {
            if (!StoreLauncher.isAmazonStore()) {
                break amazonStore;
            }
            final String amazonPath = StoreLauncher.getAmazonPath(s);
            // An empty Amazon path leaves no target, so a toast is shown instead.
            if (amazonPath.length() > 0) {
                StoreLauncher.openMarketLink(c, "amzn://apps/" + amazonPath, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
                return;
            }
            Toast.makeText(c, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            return;
        }
        if (StoreLauncher.isAlternativeStore()) {
            final String storeLink = StoreLauncher.getAlternativeStoreLink(c, s);
            // No alternative link means nothing opens.
            if (storeLink == null || storeLink.equals("")) {
                return;
            }
            StoreLauncher.openMarketLink(c, storeLink, storeLink);
            return;
        }
        else {
            StoreLauncher.openMarketLink(c, "market://" + s, ((s.startsWith("details?") || s.startsWith("developer?")) ? "http://play.google.com/store/apps/" : (s.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/")) + s);
        }
    }
}
