package app.solvotor.terindah;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as the phone does it: finds a player among the launcher entries (the first
 * one, or the one named by -Dplayer), launches it and prints the titles that its list shows.
 * mvn -q test -Dtest=StartExample [-Dplayer=Audioplayer_1626334823_59bf57871c]
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws ClassNotFoundException {
        // With no -Dplayer, the launcher entry named here is the one started.
        String player = System.getProperty("player", "Audioplayer_1626334540_8a1807bd14");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            // Matching on the dot keeps a class whose simple name merely ends in the player name
            // from being taken.
            if (entry.activityInfo.name.endsWith("." + player)) {
                ListActivity activity = PlayersTest.start(
                        Class.forName(entry.activityInfo.name).asSubclass(ListActivity.class),
                        new Broadcasts(RuntimeEnvironment.getApplication()));
                // Each item is printed through its toString.
                for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
                    System.out.println(activity.getListAdapter().getItem(i));
                }
                return;
            }
        }
        // Reached only when no launcher entry of this package ends with the player name.
        throw new AssertionError("no launcher entry for " + player);
    }
}
