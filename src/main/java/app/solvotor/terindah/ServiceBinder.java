package app.solvotor.terindah;

import android.os.Binder;

/**
 * What a service's onBind returns: a bound client gets the service from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        // The service stays referenced as long as a client holds this binder.
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
