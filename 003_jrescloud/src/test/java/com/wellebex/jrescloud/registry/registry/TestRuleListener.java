/*
 * Implements the rule-listener hooks for a test: it is always enabled, watches the ROOT node with
 * a 3000 retry value and a "test-rule" thread prefix, and on each refresh stores the node's parsed
 * JSON in the static last field, which the registration test polls.
 */
package com.wellebex.jrescloud.registry.registry;

import com.fasterxml.jackson.databind.JsonNode;
import com.wellebex.jrescloud.registry.registry.listener.AbstractZookeeperRuleListener;

/**
 * A rule listener as a user writes one: it keeps the JSON rule under its root.
 */
public class TestRuleListener extends AbstractZookeeperRuleListener {

    static final String ROOT = "/test/rules/demo";

    /**
     * Volatile because the listener writes it on its own thread while the test thread polls it.
     */
    static volatile JsonNode last;

    @Override
    protected void initHook() {
    }

    @Override
    protected void readAndUpdateLocalCache() {
        last = getJsonData(null);
    }

    @Override
    protected String getThreadNamePrefix() {
        return "test-rule";
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected String getRootPath() {
        return ROOT;
    }

    @Override
    protected Integer getRetryTime() {
        return 3000;
    }
}
