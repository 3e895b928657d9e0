package com.wellebex.jrescloud.registry.entity;

/**
 * Rule-resolution state of a rule listener: idle, resolving, a pass scheduled, or a pass needed
 * after the running one.
 */
public enum State {
    STATE_FREE,
    STATE_RUNNING,
    STATE_QUEUING,
    STATE_WAITING
}
