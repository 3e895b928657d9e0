/*
 * Jackson deserializer for LocalDateTime that parses with the formatter of
 * LocalDateTimeJsonSerializer.
 */
package com.wellebex.jrescloud.common.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * Reads a LocalDateTime from text "yyyy-MM-dd HH:mm:ss"; blank text is null.
 */
public class LocalDateTimeJsonDeserializer extends JsonDeserializer<LocalDateTime> {

    @Override
    public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        // Null or blank text gives null; other text is trimmed. Text with fractional seconds or a
        // 'T' separator does not match the pattern and throws DateTimeParseException.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return LocalDateTime.parse(text.trim(), LocalDateTimeJsonSerializer.FORMAT);
    }
}
