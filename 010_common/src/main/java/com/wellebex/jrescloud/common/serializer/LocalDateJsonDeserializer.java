/*
 * Jackson deserializer for LocalDate that uses the formatter of LocalDateJsonSerializer, so
 * writing and reading share one pattern.
 */
package com.wellebex.jrescloud.common.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDate;

/**
 * Reads a LocalDate from text "yyyy-MM-dd"; blank text is null.
 */
public class LocalDateJsonDeserializer extends JsonDeserializer<LocalDate> {

    @Override
    public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        // Null or blank text gives null; other text is trimmed, and text off the pattern throws
        // DateTimeParseException.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return LocalDate.parse(text.trim(), LocalDateJsonSerializer.FORMAT);
    }
}
