/*
 * Stand-in for the libxposed service's XposedServiceHelper: the way the module app receives the
 * service. The stand-in framework binds one with bind(); a listener registered before or after
 * the bind is told once.
 */
package io.github.libxposed.service;

import java.util.ArrayList;
import java.util.List;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final List<OnServiceListener> listeners = new ArrayList<>();
    private static XposedService bound;

    private XposedServiceHelper() {
    }

    public static synchronized void registerListener(OnServiceListener listener) {
        listeners.add(listener);
        if (bound != null) listener.onServiceBind(bound);
    }

    /** Called by the stand-in framework (the real one binds over IPC). null unbinds. */
    public static synchronized void bind(XposedService service) {
        XposedService old = bound;
        bound = service;
        for (OnServiceListener l : listeners) {
            if (service != null) l.onServiceBind(service);
            else if (old != null) l.onServiceDied(old);
        }
    }
}
