/*
 * Sends one JSON POST per call to the tenant admin server and maps the reply. Each call opens and
 * closes its own connection, so calls share nothing but the timeouts and the ObjectMapper.
 */
package com.wellebex.jrescloud.middleware.tenant.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * JSON over HTTP POST to the tenant admin server.
 */
public class HttpRequestUtil {

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private static final int READ_TIMEOUT_MS = 10000;

    /**
     * Unknown fields in a reply are ignored, so the server may add fields without breaking the
     * mapped types.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Posts body as JSON (no body when null) and reads the answer as type: the text itself for
     * String, JSON otherwise. An empty answer gives null. A connection failure or a non-2xx status
     * is an IOException.
     */
    public static <T> T post(String url, Object body, Class<T> type) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            byte[] payload = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            }
            // Sends a Content-Length of payload.length, which is 0 for a null body; this must be
            // set before getOutputStream.
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }
            // The status is read before getInputStream, which would throw its own IOException on
            // an error status.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("POST " + url + " answered HTTP " + status);
            }
            String text;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // read returns -1 at the end of the stream and, with a non-empty buffer, never
                // returns 0, so the > 0 test ends the loop exactly there.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.write(chunk, 0, n);
                }
                text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            if (text.trim().isEmpty()) {
                return null;
            }
            if (type == String.class) {
                // A String target gets the raw text without JSON parsing, so a quoted JSON string
                // keeps its quotes.
                return type.cast(text);
            }
            return MAPPER.readValue(text, type);
        } finally {
            // Runs on every exit, including the IOException thrown for a bad status.
            conn.disconnect();
        }
    }
}
