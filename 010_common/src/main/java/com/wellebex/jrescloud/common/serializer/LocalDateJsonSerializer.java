/*
 * Jackson serializer that writes a LocalDate as one JSON string in a fixed four-digit-year,
 * two-digit-month and two-digit-day pattern.
 */
package com.wellebex.jrescloud.common.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Writes a LocalDate as text "yyyy-MM-dd".
 */
public class LocalDateJsonSerializer extends JsonSerializer<LocalDate> {

    /**
     * Package-private so the matching deserializer parses with this very formatter; changing it
     * changes both directions at once.
     */
    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Override
    public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.format(FORMAT));
    }
}
