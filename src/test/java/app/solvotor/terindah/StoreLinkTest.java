/*
 * Checks which store link the store-link runner opens on each kind of device, and that it shows a
 * failure toast when no link can be opened. A link counts as opened only if some app is registered
 * for it, so each test registers a fake viewer for chosen links and then reads the activity the
 * runner started. With both links registered, the market link wins over the web link. The
 * manufacturer is set through ShadowBuild, and the store sublink is swapped by wrapping the
 * context's resources.
 */
package app.solvotor.terindah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * Googleplay_1626335092_e7222cef27.runIntent on the devices whose stores StoreLauncher tells
 * apart; only links that a registered app takes can be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    /**
     * Every expected link ends in this id; the runner must produce exactly these strings for the
     * assertions to match.
     */
    private static final String PACKAGE = "app.solvotor.terindah";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowApplication shadowApp;

    @Before
    public void onlyRegisteredAppsOpenLinks() {
        shadowApp = shadowOf(app);
        // With activity checking on, starting an intent that nothing resolves throws instead of
        // being recorded. A link no fake app takes is therefore never returned by openedLink.
        shadowApp.checkActivities(true);
    }

    /**
     * Registers a fake viewer for a VIEW intent on exactly this link. Calls add up within a test,
     * so later links are taken alongside earlier ones.
     */
    private void appTakes(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    private String openedLink() {
        new Googleplay_1626335092_e7222cef27().runIntent(app);
        // getNextStartedActivity removes the intent it returns. Each call therefore sees only what
        // this run started, and gets null when nothing started.
        Intent started = shadowApp.getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void ordinaryDeviceOpensTheMarketLinkElseTheWebLink() {
        appTakes("http://play.google.com/store/apps/details?id=" + PACKAGE);
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, openedLink());
        // The web link is still registered here, so a market result proves the market link is
        // preferred when both resolve.
        appTakes("market://details?id=" + PACKAGE);
        assertEquals("market://details?id=" + PACKAGE, openedLink());
    }

    @Test
    public void amazonDeviceOpensTheAmazonLink() {
        ShadowBuild.setManufacturer("Amazon");
        appTakes("amzn://apps/android?p=" + PACKAGE);
        assertEquals("amzn://apps/android?p=" + PACKAGE, openedLink());
    }

    @Test
    public void huaweiDeviceOpensAppGallery() {
        ShadowBuild.setManufacturer("HUAWEI");
        appTakes("appmarket://details?id=" + PACKAGE);
        assertEquals("appmarket://details?id=" + PACKAGE, openedLink());
    }

    @Test
    public void amazonDeviceWithASublinkItCannotOpenShowsTheFailure() {
        ShadowBuild.setManufacturer("Amazon");
        // A store sublink of the developer form, which has no Amazon path.
        Resources resources = app.getResources();
        // Resources that answer the sublink id with a developer-form path and defer every other id
        // to the app's own.
        Resources developerLink = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1626335092_e7222cef27_sublink
                        ? "developer?id=solvotor" : super.getString(id);
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // The wrapper returns itself as the application context. Code that switches to the
                // application context still reaches the replaced resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return developerLink;
            }
        };
        new Googleplay_1626335092_e7222cef27().runIntent(context);
        // Nothing may start and the toast must carry the app's failure string; both checks need
        // the sublink to have no usable form on this device.
        assertNull(shadowApp.getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
