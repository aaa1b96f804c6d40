/*
 * Stand-in for the libxposed API's XposedInterface (the API is not served by a registry): only
 * the members this project calls. On a device the LSPosed framework supplies the real one.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** How the framework treats a throw from an interceptor. */
    enum ExceptionMode {
        /** A throw from the interceptor reaches the caller. */
        PASSTHROUGH,
        /** A throw from the interceptor is logged and the original method runs instead. */
        PROTECTIVE
    }

    /** One call of a hooked executable, as an interceptor sees it. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        /** Runs the rest of the chain (at its end the original) with the current arguments. */
        Object proceed() throws Throwable;

        /** Runs the rest of the chain with the given arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);

    /** The module's preferences group, written by the module app through the service. */
    SharedPreferences getRemotePreferences(String group);
}
