/*
 * Jackson serializer that writes a LocalTime as one JSON string of hours, minutes and seconds.
 */
package com.wellebex.jrescloud.common.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes a LocalTime as text "HH:mm:ss".
 */
public class LocalTimeJsonSerializer extends JsonSerializer<LocalTime> {

    /**
     * Shared with the deserializer; having no fraction field, it drops nanoseconds on write, so a
     * round trip truncates to the second.
     */
    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    @Override
    public void serialize(LocalTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.format(FORMAT));
    }
}
