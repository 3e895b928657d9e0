package com.wellebex.jrescloud.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Shared Jackson mappers. The framework mapper keeps Java property names; the "cloud" mappers
 * are the ones the T3 protocol uses for message bodies: with camel case off, properties travel
 * in snake_case ("userName" as "user_name").
 */
public final class JsonUtils {

    private static final ObjectMapper OBJECT_MAPPER = newMapper();

    private static final ObjectMapper CLOUD_CAMEL_CASE_MAPPER = newMapper();

    private static final ObjectMapper CLOUD_SNAKE_CASE_MAPPER = newMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);

    private JsonUtils() {
    }

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    public static ObjectMapper getCloudObjectMapper(boolean camelCase) {
        return camelCase ? CLOUD_CAMEL_CASE_MAPPER : CLOUD_SNAKE_CASE_MAPPER;
    }

    private static ObjectMapper newMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        return mapper;
    }
}
