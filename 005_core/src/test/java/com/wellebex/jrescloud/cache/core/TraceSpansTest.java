/*
 * Captures what the Trace logger writes by attaching an in-memory appender. Inside a trace opened
 * with TraceUtils, the test runs one put on the default Redis instance and one listPush on the
 * local instance "loc". It then asserts that spans named method-key appear with the client send
 * and receive markers. The appender is detached once up to six lines have been collected, so later
 * tests are not captured.
 */
package com.wellebex.jrescloud.cache.core;

import com.wellebex.jrescloud.cache.api.ICacheService;
import com.wellebex.jrescloud.common.log.trace.TraceLogInfo;
import com.wellebex.jrescloud.trace.util.TraceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Trace spans around cache calls (hs.cache.config.trace=true): inside a trace, a call on the Redis
 * and on the local cache each writes a client span named "method-key" through the JSON trace
 * channel (033) to the Trace logger.
 */
@SpringBootTest(classes = CacheTestApp.class, properties = {
        "hs.cache.config.trace=true",
        "hs.cache.default.type=redis", "hs.cache.default.address=127.0.0.1:6379",
        "hs.cache.loc.type=local", "hs.cache.loc.dataDir=target/lightd-trace",
        "app.name=cache-app", "app.group=g", "app.version=1.0", "rpc.trace.type=json", "rpc.trace.log=true"})
class TraceSpansTest {

    @Autowired
    ICacheService svc;

    @Test
    void cacheCallsInsideATraceBecomeClientSpans() throws Exception {
        // A blocking queue lets the test wait for lines, in case the appender runs on another
        // thread.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Stores only the formatted message of each event.
        AbstractAppender appender = new AbstractAppender("cacheTrace", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // getContext(false) gives the core LoggerContext, whose loggers accept appenders at
        // runtime.
        org.apache.logging.log4j.core.Logger logger = ((LoggerContext) LogManager.getContext(false))
                .getLogger("com.wellebex.jrescloud.common.log.trace.Trace");
        logger.addAppender(appender);
        // INFO makes sure span lines are not filtered out by a stricter configured level.
        logger.setLevel(Level.INFO);
        String k = "traced:" + System.nanoTime();
        // Both cache calls between begin and end run inside this root trace.
        TraceLogInfo root = TraceUtils.beginLogTrace("node", "cache.test");
        svc.put(k, "v");
        svc.getCacheManager("loc").getCache().getCollectionCache().listPush(k, "a");
        TraceUtils.endLogTrace(root, "0");
        // SR, SS and CS/CR for each of the two calls
        List<String> got = new ArrayList<>();
        // Collects at most six lines, waiting up to 5 s for each, and stops early when a wait
        // times out.
        for (String line; got.size() < 6 && (line = lines.poll(5, TimeUnit.SECONDS)) != null; ) {
            got.add(line);
        }
        logger.removeAppender(appender);
        // The surrounding quotes match the whole span name, so a name that only begins with "put-"
        // + k does not count.
        assertTrue(got.stream().anyMatch(l -> l.contains("\"put-" + k + "\"") && l.contains("\"CS\"")), got.toString());
        assertTrue(got.stream().anyMatch(l -> l.contains("\"listPush-" + k + "\"") && l.contains("\"CR\"")), got.toString());
        svc.evict(k);
    }
}
