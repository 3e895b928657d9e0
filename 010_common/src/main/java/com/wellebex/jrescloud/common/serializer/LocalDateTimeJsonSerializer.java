/*
 * Jackson serializer that writes a LocalDateTime as one JSON string of date and time to whole
 * seconds.
 */
package com.wellebex.jrescloud.common.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes a LocalDateTime as text "yyyy-MM-dd HH:mm:ss".
 */
public class LocalDateTimeJsonSerializer extends JsonSerializer<LocalDateTime> {

    /**
     * Shared with the deserializer. The pattern has no fraction field, so nanoseconds are dropped
     * on write and the value read back is truncated to the second.
     */
    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.format(FORMAT));
    }
}
