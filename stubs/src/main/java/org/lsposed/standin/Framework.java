/*
 * Stand-in for the LSPosed framework: plays the host program that loads the module. It loads the
 * entry named in META-INF/xposed/java_init.list, delivers package-loaded, records every hook, and
 * when a caller invokes a hooked executable through invoke() it runs the interceptors as a chain
 * around the real method. PROTECTIVE: an interceptor's throw is logged and the original runs.
 * Nothing here rewrites bytecode: host stand-ins (or tests) call invoke() where the host would.
 */
package org.lsposed.standin;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.service.XposedServiceHelper;

public final class Framework implements XposedInterface {
    private static final String TAG = "LSPosed-standin";
    private static volatile Framework current;

    /** A hooked executable with its interceptors, outermost first. */
    public static final class Hook {
        public final Executable executable;
        final List<Hooker> hookers = new ArrayList<>();
        final List<ExceptionMode> modes = new ArrayList<>();

        Hook(Executable executable) {
            this.executable = executable;
        }

        public int size() {
            return hookers.size();
        }
    }

    private final Map<Executable, Hook> hooks = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Executable> deoptimized = Collections.synchronizedList(new ArrayList<>());
    private final List<XposedModuleInterface> modules = new ArrayList<>();

    /** A new framework for a new device: empty preferences, the service bound for the module app. */
    public static Framework start() {
        RemotePreferences.resetAll();
        Framework f = new Framework();
        current = f;
        XposedServiceHelper.bind(new StandInService());
        return f;
    }

    public static Framework current() {
        return current;
    }

    /** Loads each entry class listed in META-INF/xposed/java_init.list of the module's class path. */
    public List<XposedModuleInterface> loadModule(ClassLoader moduleLoader, String processName) throws Exception {
        List<XposedModuleInterface> loaded = new ArrayList<>();
        try (InputStream in = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (in == null) throw new IllegalStateException("META-INF/xposed/java_init.list missing");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                String name = line.trim();
                if (name.isEmpty() || name.startsWith("#")) continue;
                Constructor<?> ctor = Class.forName(name, true, moduleLoader).getConstructor(
                        XposedInterface.class, XposedModuleInterface.ModuleLoadedParam.class);
                XposedModuleInterface.ModuleLoadedParam param = () -> processName;
                loaded.add((XposedModuleInterface) ctor.newInstance(this, param));
            }
        }
        modules.addAll(loaded);
        return loaded;
    }

    /** Tells each loaded module that a package of its scope was loaded. */
    public void packageLoaded(String packageName, ClassLoader loader) {
        XposedModuleInterface.PackageLoadedParam param = new XposedModuleInterface.PackageLoadedParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
        for (XposedModuleInterface m : modules) m.onPackageLoaded(param);
    }

    public List<Hook> hooks() {
        synchronized (hooks) {
            return new ArrayList<>(hooks.values());
        }
    }

    public Hook hookOf(Executable executable) {
        return hooks.get(executable);
    }

    public List<Executable> deoptimized() {
        return new ArrayList<>(deoptimized);
    }

    @Override
    public HookBuilder hook(Executable origin) {
        if (origin == null) throw new IllegalArgumentException("origin is null");
        return new HookBuilder() {
            private ExceptionMode mode = ExceptionMode.PASSTHROUGH;

            @Override
            public HookBuilder setExceptionMode(ExceptionMode m) {
                mode = m;
                return this;
            }

            @Override
            public void intercept(Hooker hooker) {
                Hook h = hooks.computeIfAbsent(origin, Hook::new);
                synchronized (h) {
                    h.hookers.add(hooker);
                    h.modes.add(mode);
                }
            }
        };
    }

    @Override
    public boolean deoptimize(Executable executable) {
        deoptimized.add(executable);
        return true;
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return RemotePreferences.of(group);
    }

    /**
     * Calls the executable as the host would: through its interceptors when hooked. For a
     * constructor thisObject is null and the new instance is returned (and is the chain's
     * thisObject once the original has run).
     */
    public Object invoke(Executable executable, Object thisObject, Object... args) throws Throwable {
        Hook h = hooks.get(executable);
        Object[] self = {thisObject};
        Object[] a = args == null ? new Object[0] : args;
        if (h == null) return original(executable, self, a);
        List<Hooker> hookers;
        List<ExceptionMode> modes;
        synchronized (h) {
            hookers = new ArrayList<>(h.hookers);
            modes = new ArrayList<>(h.modes);
        }
        return run(executable, hookers, modes, 0, self, a);
    }

    /** invoke() without checked exceptions, for host stand-ins routing their own calls. */
    public static Object call(Executable executable, Object thisObject, Object... args) {
        try {
            Framework f = current;
            return f != null ? f.invoke(executable, thisObject, args) : original(executable, new Object[]{thisObject}, args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private Object run(Executable e, List<Hooker> hookers, List<ExceptionMode> modes, int i,
                       Object[] self, Object[] args) throws Throwable {
        if (i >= hookers.size()) return original(e, self, args);
        ChainImpl chain = new ChainImpl(e, hookers, modes, i, self, args);
        try {
            return hookers.get(i).intercept(chain);
        } catch (Throwable t) {
            if (modes.get(i) != ExceptionMode.PROTECTIVE) throw t;
            if (chain.thrown != null) throw chain.thrown;
            Log.w(TAG, "interceptor threw on " + e + ", original runs", t);
            return chain.proceeded ? chain.result : run(e, hookers, modes, i + 1, self, args);
        }
    }

    /** The hooked executable's own body, as ART runs it: no virtual dispatch to an override. */
    private static Object original(Executable e, Object[] self, Object[] args) throws Throwable {
        e.setAccessible(true);
        try {
            if (e instanceof Method) {
                Method m = (Method) e;
                if (self[0] == null || Modifier.isStatic(m.getModifiers()) || Modifier.isAbstract(m.getModifiers())) {
                    return m.invoke(self[0], args);
                }
                Class<?> owner = m.getDeclaringClass();
                MethodHandle body = MethodHandles.privateLookupIn(owner, MethodHandles.lookup()).unreflectSpecial(m, owner);
                return body.bindTo(self[0]).invokeWithArguments(args);
            }
            Object created = ((Constructor<?>) e).newInstance(args);
            self[0] = created;
            return created;
        } catch (InvocationTargetException ite) {
            throw ite.getCause();
        }
    }

    private final class ChainImpl implements Chain {
        private final Executable executable;
        private final List<Hooker> hookers;
        private final List<ExceptionMode> modes;
        private final int index;
        private final Object[] self;
        private final Object[] args;
        boolean proceeded;
        Object result;
        Throwable thrown;

        ChainImpl(Executable executable, List<Hooker> hookers, List<ExceptionMode> modes, int index,
                  Object[] self, Object[] args) {
            this.executable = executable;
            this.hookers = hookers;
            this.modes = modes;
            this.index = index;
            this.self = self;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return self[0];
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object getArg(int i) {
            return args[i];
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            proceeded = true;
            try {
                result = run(executable, hookers, modes, index + 1, self, newArgs);
                return result;
            } catch (Throwable t) {
                thrown = t;
                throw t;
            }
        }
    }
}
