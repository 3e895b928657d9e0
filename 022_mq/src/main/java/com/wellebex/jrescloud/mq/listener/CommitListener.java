/*
 * Empty marker interface that declares no methods to implement.
 */
package com.wellebex.jrescloud.mq.listener;

public interface CommitListener {
}
