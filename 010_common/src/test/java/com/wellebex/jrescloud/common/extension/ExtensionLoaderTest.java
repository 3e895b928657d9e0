/*
 * Exercises ExtensionLoader with two SPI interfaces. Greeter gets a generated adaptive proxy that
 * picks an implementation on every call from the Settings argument, falling back to the @SPI
 * default "plain". Scanner instead supplies its own @Adaptive class, which fans out to the
 * activated scanners. The expected names and the "b,a" order come from the test resource files, so
 * changing those files changes these assertions.
 */
package com.wellebex.jrescloud.common.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellebex.jrescloud.common.extension.annotation.Adaptive;
import com.wellebex.jrescloud.common.extension.annotation.SPI;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Extensions listed in META-INF/jrescloud/ (test resources), chosen by name, by a property of
 * the call's argument, or by the @SPI default.
 */
class ExtensionLoaderTest {

    /**
     * This is the argument type the Greeter proxy inspects. A null loader makes the proxy use the
     * default extension, as the first test asserts.
     */
    public static class Settings {
        private final String loader;

        public Settings(String loader) {
            this.loader = loader;
        }

        public String getLoader() {
            return loader;
        }
    }

    @SPI("plain")
    @Adaptive(parameterType = Settings.class)
    public interface Greeter {
        /**
         * The proxy reads the loader property of the Settings argument on each call. "loud"
         * selects the implementation answering "HELLO", null selects the default, and an unknown
         * name throws IllegalStateException.
         */
        @Adaptive("loader")
        String greet(Settings settings, String who);
    }

    public static class PlainGreeter implements Greeter {
        public String greet(Settings settings, String who) {
            return "hello " + who;
        }
    }

    public static class LoudGreeter implements Greeter {
        public String greet(Settings settings, String who) {
            return "HELLO " + who;
        }
    }

    @SPI
    public interface Scanner {
        String scan();
    }

    @Adaptive
    public static class AllScanners implements Scanner {
        public String scan() {
            // The activated scanners are fetched on each call and their results are joined with
            // commas. The test expects "b,a".
            ExtensionLoader<Scanner> loader = ExtensionLoader.getExtensionLoader(Scanner.class);
            return loader.getActivateExtension().stream().map(Scanner::scan).collect(Collectors.joining(","));
        }
    }

    public static class AScanner implements Scanner {
        public String scan() {
            return "a";
        }
    }

    public static class BScanner implements Scanner {
        public String scan() {
            return "b";
        }
    }

    @Test
    void adaptiveExtensionPicksByPropertyOrDefault() {
        // One proxy serves every call below, since the implementation is chosen per invocation
        // rather than when the proxy is created.
        Greeter greeter = ExtensionLoader.getExtensionLoader(Greeter.class).getAdaptiveExtension();
        assertEquals("HELLO x", greeter.greet(new Settings("loud"), "x"));
        assertEquals("hello x", greeter.greet(new Settings(null), "x"));
        // An unknown name fails rather than falling back to the default.
        assertThrows(IllegalStateException.class, () -> greeter.greet(new Settings("missing"), "x"));
    }

    @Test
    void adaptiveClassAndActivatedExtensions() {
        ExtensionLoader<Scanner> loader = ExtensionLoader.getExtensionLoader(Scanner.class);
        assertTrue(loader.getAdaptiveExtension() instanceof AllScanners);
        assertEquals("b,a", loader.getAdaptiveExtension().scan());
        assertTrue(loader.hasExtension("a"));
        assertFalse(loader.hasExtension("all"));
        // Named extensions are cached, so repeated lookups return the same instance.
        assertSame(loader.getExtension("a"), loader.getExtension("a"));
        // An interface without @SPI, such as Runnable, is refused.
        assertThrows(IllegalArgumentException.class, () -> ExtensionLoader.getExtensionLoader(Runnable.class));
    }
}
