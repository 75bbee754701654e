/*
 * Empties the queue of intents that Robolectric records for startService on the application. Each
 * intent runs on one service instance kept per class name: the first intent for a class builds,
 * creates and starts it, and later ones reuse that controller through withIntent. Tests set it as
 * Broadcasts.whileWaiting, so started services run between idles of the main looper.
 */
package app.solvotor.terindah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the services that the app has started, one instance a class, as the host would.
 */
final class Host implements Runnable {

    /**
     * Keyed by the intent's component class name, so repeated starts of one service reach the same
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();

    @Override
    public void run() {
        Intent intent;
        // Loops until the queue is empty, so services started while another one handles a command
        // are also run in this call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = started.get(name);
            if (controller == null) {
                started.put(name, Robolectric.buildService(serviceClass(name), intent).create().startCommand(0, 1));
            } else {
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            // The class is loaded from the component name; if it is missing, the test fails.
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
