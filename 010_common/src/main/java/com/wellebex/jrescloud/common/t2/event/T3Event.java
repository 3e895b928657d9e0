package com.wellebex.jrescloud.common.t2.event;

/**
 * The T3 protocol's event: a request (type 2) unless said otherwise, whose body is text (JSON).
 */
public class T3Event extends AbstractEvent {

    public T3Event() {
        super(2);
    }

    public T3Event(byte[] data, String charset) {
        super(data, charset);
    }

    public String getEventBody() {
        return eventBody;
    }

    public void setEventBody(String eventBody) {
        this.eventBody = eventBody;
    }
}
