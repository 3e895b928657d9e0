/*
 * Jackson serializer that writes a LocalDateTime as a JSON string in the text form made by
 * JvmUtil.toFormattedDate.
 */
package com.wellebex.jrescloud.monitor.health.jvm.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.wellebex.jrescloud.monitor.util.JvmUtil;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * Writes a LocalDateTime as text, e.g. "2024-03-01 12:30:05.123".
 */
public class LocalDateTimePrintSerializer extends JsonSerializer<LocalDateTime> {

    @Override
    public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // By default Jackson sends null values to its own null serializer rather than to this
        // method.
        gen.writeString(JvmUtil.toFormattedDate(value));
    }
}
