/*
 * Holds per-thread span settings (version, span type, charset) that TraceLog copies into every
 * span it creates. Because the ThreadLocal supplies an initial value, getContext never returns
 * null: each thread lazily gets its own instance with the default charset and a null version and
 * span type. remove discards it, so the next getContext on that thread starts over from those
 * defaults.
 */
package com.wellebex.jrescloud.trace.log;

import com.wellebex.jrescloud.trace.log.contants.CharsetEnum;

@Deprecated
public class SpanContext {

    private static final ThreadLocal<SpanContext> LOCAL = new ThreadLocal<SpanContext>() {
        @Override
        protected SpanContext initialValue() {
            return new SpanContext();
        }
    };

    public static SpanContext getContext() {
        return SpanContext.LOCAL.get();
    }

    public static void remove() {
        SpanContext.LOCAL.remove();
    }

    private String version;
    private String spanType;
    private String charset = CharsetEnum.UTF8.getCharset();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSpanType() {
        return spanType;
    }

    public void setSpanType(String spanType) {
        this.spanType = spanType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }
}
