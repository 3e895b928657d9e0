package com.wellebex.jrescloud.common.t2.event;

/**
 * The T2 protocol's event: a request (type 0) unless said otherwise, whose body is datasets.
 */
public class CommonEvent_1 extends AbstractEvent {

    public CommonEvent_1() {
        super(0);
    }

    public CommonEvent_1(byte[] data, String charset) {
        super(data, charset);
    }
}
