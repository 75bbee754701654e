package app.solvotor.terindah;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens app store links in the store of the device: Amazon's on Amazon devices, AppGallery on
 * Huawei devices, which have no Google Play, and Google Play elsewhere.
 */
final class StoreLauncher {

    private static final String DETAILS_PREFIX = "details?id=";

    private StoreLauncher() {
    }

    static boolean isAmazonStore() {
        // Picks the store by the device's manufacturer, compared ignoring case, not by which
        // stores are installed.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isAlternativeStore() {
        // Compared the same way, ignoring case.
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Turns a "details?id=PKG" sublink into Amazon's "android?p=PKG"; "" for a form Amazon can't
     * open.
     */
    static String getAmazonPath(String sublink) {
        if (sublink != null && sublink.startsWith(DETAILS_PREFIX)) {
            // "details?id=com.example.app" becomes "android?p=com.example.app".
            return "android?p=" + sublink.substring(DETAILS_PREFIX.length());
        }
        return "";
    }

    /**
     * The AppGallery link for a "details?id=PKG" sublink, "" for any other form.
     */
    static String getAlternativeStoreLink(Context context, String sublink) {
        if (sublink != null && sublink.startsWith(DETAILS_PREFIX)) {
            return "appmarket://" + sublink;
        }
        return "";
    }

    /**
     * Views the link, else the fallback, and tells the user when neither can be opened.
     */
    static void openMarketLink(Context context, String link, String fallback) {
        // The fallback is tried only when no activity handles the link. The toast shows only when
        // both fail.
        if (!view(context, link) && !view(context, fallback)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean view(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
