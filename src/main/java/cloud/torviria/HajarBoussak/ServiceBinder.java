package cloud.torviria.HajarBoussak;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind; clients take the service from serviceRef.
 */
public class ServiceBinder<T extends Service> extends Binder {

    /**
     * Weak, so a client holding the binder does not keep the service alive; get() may then return
     * null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
