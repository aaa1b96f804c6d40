/*
 * Part of the LSPosed stand-in: lets a host stand-in's method, when the host calls it directly
 * (View.draw → onDraw, a view drawing its background drawable), run once through the hooks as
 * ART would after LSPosed hooked it. The original then runs the method body.
 */
package org.lsposed.standin;

import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

public final class HostCall {
    private static final ThreadLocal<Map<Object, Method>> ACTIVE = ThreadLocal.withInitial(IdentityHashMap::new);

    private HostCall() {
    }

    /** The declared method, unchecked (for static finals in host stand-ins). */
    public static Method method(Class<?> owner, String name, Class<?>... params) {
        try {
            return owner.getDeclaredMethod(name, params);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What {@link #result} hands back when the caller is to run its own body. */
    public static final Object BODY = new Object();

    /**
     * Runs {@code m} on {@code self} (null for a static method) through Framework.call unless
     * this call is already that run's original. Routed: the call's result (the caller returns
     * it); else {@link #BODY}, meaning "run the body".
     */
    public static Object result(Method m, Object self, Object... args) {
        Map<Object, Method> active = ACTIVE.get();
        if (m.equals(active.get(self))) return BODY;
        Method outer = active.put(self, m);
        try {
            return Framework.call(m, self, args);
        } finally {
            if (outer != null) active.put(self, outer); else active.remove(self);
        }
    }

    /** {@link #result} for a void method: true when routed (the caller returns). */
    public static boolean route(Method m, Object self, Object... args) {
        return result(m, self, args) != BODY;
    }
}
