/*
 * Jackson deserializer for LocalTime that parses with the formatter of LocalTimeJsonSerializer.
 */
package com.wellebex.jrescloud.common.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalTime;

/**
 * Reads a LocalTime from text "HH:mm:ss"; blank text is null.
 */
public class LocalTimeJsonDeserializer extends JsonDeserializer<LocalTime> {

    @Override
    public LocalTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        // Null or blank text gives null; other text is trimmed, and text with fractional seconds
        // or without seconds throws DateTimeParseException.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return LocalTime.parse(text.trim(), LocalTimeJsonSerializer.FORMAT);
    }
}
