package app.solvotor.terindah;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records the local broadcasts of the given actions as the main looper delivers them.
 */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();
    /** Run while waiting, as the host would run the services that were started. */
    Runnable whileWaiting = () -> { };

    /**
     * Made before anything else of a test, as it drops the LocalBroadcastManager that earlier
     * tests' receivers are registered with.
     */
    Broadcasts(Context context, String... actions) {
        // getInstance then builds a new manager, so broadcasts reach only this receiver and not
        // those of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category still match; one with no category matches
        // without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Idles the main looper while workers run, until the action has been received. */
    Intent await(String action) {
        until(() -> find(action) != null, "no broadcast " + action);
        return find(action);
    }

    /**
     * Returns the earliest received intent with this action, or null if there is none.
     */
    private Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Idles the main looper while workers run, until done. */
    void until(BooleanSupplier done, String failure) {
        // Twenty seconds from now; past this the wait fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Started services get their intents before the looper idles, so their replies are
            // delivered in this pass.
            whileWaiting.run();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a last look at done, so a condition met late
            // still passes.
            if (System.currentTimeMillis() > end) {
                fail(failure + " among " + actions());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test rather than looping on.
                throw new AssertionError(e);
            }
        }
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
