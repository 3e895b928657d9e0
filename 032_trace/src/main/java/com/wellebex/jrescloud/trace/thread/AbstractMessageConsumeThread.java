/*
 * Runnable base that holds one message, set before submission, which run passes to processMessage.
 */
package com.wellebex.jrescloud.trace.thread;

public abstract class AbstractMessageConsumeThread implements Runnable {

    protected Object message;

    public void setMessage(Object message) {
        this.message = message;
    }

    public void run() {
        processMessage();
    }

    protected abstract void processMessage();
}
