package com.wellebex.jrescloud.cache.core;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/** The host's part in the cache tests: a Boot application that picks up the cache auto-configuration. */
@SpringBootConfiguration
@EnableAutoConfiguration
public class CacheTestApp {
}
