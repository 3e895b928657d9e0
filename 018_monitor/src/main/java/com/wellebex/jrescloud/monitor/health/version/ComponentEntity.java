package com.wellebex.jrescloud.monitor.health.version;

import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A component and its version, for the version endpoint.
 */
public class ComponentEntity {

    /** version of a built-in component whose class is not on the classpath */
    static final String ABSENT = "";

    /** version of a component on the classpath whose jar names no version */
    static final String UNKNOWN = "unknown";

    private final String name;

    private final String version;

    /**
     * A built-in component, known by one of its classes: its version is that of the jar holding
     * the class (Implementation-Version, else the Maven pom.properties in the jar); ABSENT when
     * the class is not on the classpath.
     */
    public ComponentEntity(String name, String className) {
        this.name = name;
        this.version = versionOf(className);
    }

    /**
     * A component with its version as configured.
     */
    public ComponentEntity(String name, Object version) {
        this.name = name;
        this.version = String.valueOf(version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    private static String versionOf(String className) {
        Class<?> type;
        try {
            type = Class.forName(className, false, ComponentEntity.class.getClassLoader());
        } catch (Throwable e) {
            return ABSENT;
        }
        Package pkg = type.getPackage();
        if (pkg != null && pkg.getImplementationVersion() != null) {
            return pkg.getImplementationVersion();
        }
        String fromPom = versionFromPomProperties(type);
        return fromPom != null ? fromPom : UNKNOWN;
    }

    private static String versionFromPomProperties(Class<?> type) {
        try {
            CodeSource source = type.getProtectionDomain().getCodeSource();
            URL location = source == null ? null : source.getLocation();
            if (location == null || !location.getPath().endsWith(".jar")) {
                return null;
            }
            try (JarFile jar = new JarFile(new java.io.File(location.toURI()))) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().startsWith("META-INF/maven/") && entry.getName().endsWith("/pom.properties")) {
                        Properties props = new Properties();
                        try (InputStream in = jar.getInputStream(entry)) {
                            props.load(in);
                        }
                        return props.getProperty("version");
                    }
                }
            }
        } catch (Exception e) {
            // no readable jar: the version stays unknown
        }
        return null;
    }
}
