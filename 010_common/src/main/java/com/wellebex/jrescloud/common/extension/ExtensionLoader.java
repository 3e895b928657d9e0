/*
 * Keeps one loader per @SPI interface and, through it, the classes, singletons and adaptive
 * extension of that interface. Classes load once, lazily, from every resource file of the
 * interface's name on the class path, under double-checked locking. Named instances are then made
 * on demand and cached. The adaptive extension is either the listed class marked @Adaptive or a
 * JDK proxy. On each call, the proxy reads a property of one argument to pick an extension name,
 * falls back to the @SPI default, and forwards the call. Loading the classes must come before
 * adaptiveClass is read, because loading is what sets that field.
 */
package com.wellebex.jrescloud.common.extension;

import com.wellebex.jrescloud.common.extension.annotation.Adaptive;
import com.wellebex.jrescloud.common.extension.annotation.SPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the extensions of an {@link SPI} interface from the class path files
 * {@code META-INF/jrescloud/<interface name>}: one {@code name=class} a line ('#' starts a
 * comment). Each extension is a singleton made with its no-argument constructor. A listed class
 * annotated {@link Adaptive} is the adaptive extension; without one, the loader builds it from
 * the interface's {@link Adaptive} methods.
 */
public class ExtensionLoader<T> {

    private static final Logger logger = LoggerFactory.getLogger(ExtensionLoader.class);

    private static final String DIRECTORY = "META-INF/jrescloud/";

    /**
     * Shared by the whole process and keyed by interface; computeIfAbsent gives concurrent first
     * callers the same loader.
     */
    private static final Map<Class<?>, ExtensionLoader<?>> LOADERS = new ConcurrentHashMap<>();

    private final Class<T> type;

    private final String defaultName;

    /**
     * Null until the first lookup; afterwards a map of name to class in file order, published
     * through volatile for the double-checked read.
     */
    private volatile Map<String, Class<?>> classes;

    private volatile Class<?> adaptiveClass;

    /**
     * Lazily made singletons by name; the adaptive instance is kept apart in adaptiveInstance.
     */
    private final Map<String, T> instances = new ConcurrentHashMap<>();

    private volatile T adaptiveInstance;

    private ExtensionLoader(Class<T> type) {
        this.type = type;
        // Never null here, since the constructor is reached only through getExtensionLoader, which
        // has checked that @SPI is present.
        String value = type.getAnnotation(SPI.class).value().trim();
        this.defaultName = value.isEmpty() ? null : value;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionLoader<T> getExtensionLoader(Class<T> type) {
        if (type == null || !type.isInterface() || !type.isAnnotationPresent(SPI.class)) {
            throw new IllegalArgumentException("Extension type (" + type + ") is not an interface annotated with @SPI");
        }
        // The cast holds because each key maps to a loader built for that same type.
        return (ExtensionLoader<T>) LOADERS.computeIfAbsent(type, ExtensionLoader::new);
    }

    public boolean hasExtension(String name) {
        return name != null && getExtensionClasses().containsKey(name);
    }

    @SuppressWarnings("unchecked")
    public T getExtension(String name) {
        Class<?> clazz = name == null ? null : getExtensionClasses().get(name);
        if (clazz == null) {
            throw new IllegalStateException("No extension named " + name + " of " + type.getName());
        }
        // A constructor that fails throws IllegalStateException and caches nothing, so a later
        // call tries again.
        return instances.computeIfAbsent(name, n -> (T) newInstance(clazz));
    }

    /**
     * Every extension listed for the type (not the adaptive one), in the order of the files.
     */
    public List<T> getActivateExtension() {
        List<T> list = new ArrayList<>();
        // Names come in LinkedHashMap order, so extensions from earlier files and lines come
        // first.
        for (String name : getExtensionClasses().keySet()) {
            list.add(getExtension(name));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public T getAdaptiveExtension() {
        T instance = adaptiveInstance;
        if (instance == null) {
            synchronized (this) {
                instance = adaptiveInstance;
                if (instance == null) {
                    // Loads the classes first, because loading is what sets adaptiveClass; without
                    // this, the first call would build a proxy even when an adaptive class is
                    // listed.
                    getExtensionClasses();
                    instance = adaptiveClass != null ? (T) newInstance(adaptiveClass) : createAdaptiveProxy();
                    adaptiveInstance = instance;
                }
            }
        }
        return instance;
    }

    private T createAdaptiveProxy() {
        Adaptive typeAdaptive = type.getAnnotation(Adaptive.class);
        Class<?> parameterType = typeAdaptive == null ? Object.class : typeAdaptive.parameterType();
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            // A JDK proxy sends only equals, hashCode and toString here, so the default branch is
            // equals, and it compares by identity.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "toString":
                        return "Adaptive " + type.getName();
                    case "hashCode":
                        return System.identityHashCode(p);
                    default:
                        return p == args[0];
                }
            }
            Adaptive adaptive = method.getAnnotation(Adaptive.class);
            // Methods without @Adaptive have no rule for choosing an extension, so calling them
            // through the proxy fails.
            if (adaptive == null) {
                throw new UnsupportedOperationException(method + " is not an adaptive method of " + type.getName());
            }
            String name = selectName(adaptive, parameterType, method, args);
            if (name == null) {
                throw new IllegalStateException("No extension of " + type.getName() + " selected for " + method.getName());
            }
            try {
                // Reflection wraps whatever the extension throws; the catch unwraps it, so callers
                // see the extension's own exception.
                return method.invoke(getExtension(name), args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        });
        return type.cast(proxy);
    }

    private String selectName(Adaptive adaptive, Class<?> parameterType, Method method, Object[] args) {
        Class<?>[] paramTypes = method.getParameterTypes();
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] == null || parameterType == Object.class || !parameterType.isAssignableFrom(paramTypes[i])) {
                continue;
            }
            BeanWrapperImpl wrapper = new BeanWrapperImpl(args[i]);
            for (String property : adaptive.value()) {
                if (wrapper.isReadableProperty(property)) {
                    Object value = wrapper.getPropertyValue(property);
                    if (value != null && !value.toString().trim().isEmpty()) {
                        return value.toString().trim();
                    }
                }
            }
            break;
        }
        return defaultName;
    }

    private Object newInstance(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create extension " + clazz.getName() + " of " + type.getName(), e);
        }
    }

    private Map<String, Class<?>> getExtensionClasses() {
        // Double-checked locking; the volatile field makes the fully built map visible to threads
        // that skip the lock.
        Map<String, Class<?>> loaded = classes;
        if (loaded == null) {
            synchronized (this) {
                loaded = classes;
                if (loaded == null) {
                    loaded = loadExtensionClasses();
                    classes = loaded;
                }
            }
        }
        return loaded;
    }

    private Map<String, Class<?>> loadExtensionClasses() {
        Map<String, Class<?>> map = new LinkedHashMap<>();
        // Bootstrap interfaces report a null class loader, so this loader's own class loader is
        // used for them.
        ClassLoader classLoader = type.getClassLoader() != null ? type.getClassLoader() : ExtensionLoader.class.getClassLoader();
        try {
            // getResources returns every file of that name, one per jar or directory, and their
            // lines are merged into one map.
            Enumeration<URL> urls = classLoader.getResources(DIRECTORY + type.getName());
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int comment = line.indexOf('#');
                        if (comment >= 0) {
                            line = line.substring(0, comment);
                        }
                        line = line.trim();
                        if (line.isEmpty()) {
                            continue;
                        }
                        int eq = line.indexOf('=');
                        // A line "t2=com.x.T2Impl" gives the name "t2"; a line with no '=' keeps
                        // the whole line as the class name and, below, uses the class's simple
                        // name as its key.
                        String name = eq > 0 ? line.substring(0, eq).trim() : null;
                        String className = eq > 0 ? line.substring(eq + 1).trim() : line;
                        // Passing true runs the class's static initializers now, while the
                        // extensions load.
                        Class<?> clazz = Class.forName(className, true, classLoader);
                        if (!type.isAssignableFrom(clazz)) {
                            throw new IllegalStateException(className + " is not a " + type.getName());
                        }
                        // The adaptive class is left out of the map, so getExtension and
                        // getActivateExtension never return it.
                        if (clazz.isAnnotationPresent(Adaptive.class)) {
                            adaptiveClass = clazz;
                        } else {
                            // The first entry for a name wins; later lines or files with the same
                            // name are ignored.
                            map.putIfAbsent(name != null ? name : clazz.getSimpleName(), clazz);
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
            // Rethrown as is, so the loader's own messages are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the extensions of " + type.getName(), e);
        }
        logger.debug("Extensions of {}: {}", type.getName(), map.keySet());
        return map;
    }
}
