package com.wellebex.jrescloud.common.log.bizerr;

import com.wellebex.jrescloud.common.util.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes business-error records, one JSON object a line, to the logger
 * "com.wellebex.jrescloud.common.log.bizerr.Bizerr" (route it to its own file in the logging
 * configuration).
 */
public final class BizerrLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.wellebex.jrescloud.common.log.bizerr.Bizerr");

    private BizerrLog() {
    }

    public static void error(BizerrLogInfo info) {
        error(info, null);
    }

    public static void error(BizerrLogInfo info, Throwable t) {
        if (!LOGGER.isErrorEnabled()) {
            return;
        }
        String line;
        try {
            line = JsonUtils.getObjectMapper().writeValueAsString(info);
        } catch (Exception e) {
            line = String.valueOf(info);
        }
        if (t == null) {
            LOGGER.error(line);
        } else {
            LOGGER.error(line, t);
        }
    }
}
