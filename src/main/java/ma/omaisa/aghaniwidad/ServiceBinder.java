package ma.omaisa.aghaniwidad;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive. get() returns null
     * once the service is collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
