/*
 * Runs one real cache refresh before every test and then checks the shared JvmInfoCache state. It
 * first checks what the scan found and that a System.gc() reaches the old deque. It then feeds
 * made-up young GCs to check the warning threshold, the warning queue bound and expiry through
 * JvmHealthChecker.check. The cache is static, so settings changed by one test are still in place
 * for later ones.
 */
package com.wellebex.jrescloud.monitor.health.jvm;

import com.wellebex.jrescloud.monitor.api.health.HealthInfo;
import com.wellebex.jrescloud.monitor.health.jvm.entity.GcDetail;
import com.wellebex.jrescloud.monitor.health.jvm.entity.JvmInfoCache;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The JVM health rules behind the jvm contributor: scanned collectors, GC notifications, slow GCs
 * as warnings, queue sizes and expiry.
 */
class JvmHealthTest {

    static JvmHealthCheckerService service;

    @BeforeAll
    static void scan() {
        // refreshCache fills the cache, including the initialized flag, which the first test
        // asserts.
        service = new JvmHealthCheckerService();
        service.refreshCache();
    }

    @AfterAll
    static void stop() {
        service.shutdown();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> part(Map<String, Object> info, String name) {
        return (Map<String, Object>) info.get(name);
    }

    private static GcDetail gc(long ms, LocalDateTime at) {
        GcDetail detail = new GcDetail();
        detail.setGcCause("Allocation Failure");
        detail.setGcDuration(ms);
        detail.setOccurTime(at);
        return detail;
    }

    @Test
    void scanFindsCollectorsAndNotificationRecordsSystemGc() throws Exception {
        assertThat(JvmInfoCache.isInitialized()).isTrue();
        assertThat(JvmInfoCache.getOldGenName()).isNotEmpty();
        assertThat(JvmInfoCache.getYoungGenNames()).isNotEmpty();
        assertThat(part(JvmInfoCache.toInfoMap(), "old_gc_info").get("collector_name")).isNotNull();

        // The GC record arrives asynchronously, so the test polls up to 50 times 100 ms, which is
        // about 5 s, until recent_gc is no longer empty.
        System.gc();
        Collection<?> recent = null;
        for (int i = 0; i < 50; i++) {
            recent = (Collection<?>) part(JvmInfoCache.toInfoMap(), "old_gc_info").get("recent_gc");
            if (!recent.isEmpty()) {
                break;
            }
            Thread.sleep(100);
        }
        assertThat(recent).isNotEmpty();
        // The first entry of the deque is taken as the System.gc() collection, because the deque
        // is expected to be empty before it.
        assertThat(((GcDetail) recent.iterator().next()).getGcCause()).contains("System.gc()");
    }

    @Test
    void slowGcIsAWarningUntilItExpires() throws Exception {
        // A bound of 2 means the three slow GCs below leave only the last two as warnings.
        JvmInfoCache.setWarnQueueSize(2);
        // 150 is below the default young alert of 200, so this GC is recorded but gives no
        // warning.
        JvmInfoCache.addGcInfo(gc(150, LocalDateTime.now()), false);
        assertThat(new JvmHealthChecker().check().getStatus()).isEqualTo("normal");

        for (int i = 0; i < 3; i++) {
            // 250, 251 and 252 are all at least 200, so each one is also a warning.
            JvmInfoCache.addGcInfo(gc(250 + i, LocalDateTime.now()), false);
        }
        HealthInfo health = new JvmHealthChecker().check();
        assertThat(health.getStatus()).isEqualTo("error");
        assertThat(health.getInfo()).isEqualTo("GC Warning");
        Collection<?> warnings = (Collection<?>) part(health.getDetail(), "young_gc_info").get("warning_young_gc_info");
        assertThat(warnings).hasSize(2);

        // With 0 hours the expiry limit is the moment of the check. The 5 ms sleep makes every
        // occur time strictly earlier, so all warnings expire and the status goes back to normal.
        JvmInfoCache.setRemainHours(0);
        Thread.sleep(5);
        assertThat(new JvmHealthChecker().check().getStatus()).isEqualTo("normal");
        JvmInfoCache.setRemainHours(24);
    }
}
