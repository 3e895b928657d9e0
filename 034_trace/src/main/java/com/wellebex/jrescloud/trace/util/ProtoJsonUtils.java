/*
 * Converts protobuf messages to compact single-line JSON and merges JSON text back into message
 * builders, logging failures instead of throwing them.
 */
package com.wellebex.jrescloud.trace.util;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoJsonUtils {

    private static final Logger log = LoggerFactory.getLogger(ProtoJsonUtils.class);

    public static String toJson(Message source) {
        if (source == null) {
            return null;
        }

        // This initial value is returned if printing or cleanup throws; null comes back only for
        // null input.
        String message = "";
        try {
            // Fields holding default values are still printed, and original proto field names are
            // kept instead of lowerCamelCase.
            message = JsonFormat.printer().
                    includingDefaultValueFields().
                    preservingProtoFieldNames().
                    print(source);
            // Removes newlines and runs of two or more whitespace characters, which also applies
            // inside string values.
            message = message.replaceAll("\\\n", "")
                    .replaceAll("\\s{2,}", "")  // remove multiple space
                    .replaceAll("\\" + "\" ,", "") // remove double quote followed by " ,"
                    .replaceAll(": \\" +"\"", ":\\" + "\""); // remove space between colon and double quote
        } catch (Exception e) {
            log.error("Failed to convert protobuf message to json. {}", e.getMessage());
        }

        return message;
    }

    public static void toProto(String jsonStr, Message.Builder builder) {
        try {
            // Merging adds the parsed fields to whatever the builder already holds; a parse error
            // is only logged.
            JsonFormat.parser().merge(jsonStr, builder);
        } catch (Exception e) {
            log.error("Failed to convert json message to protobuf. {}", e.getMessage());
        }
    }
}
