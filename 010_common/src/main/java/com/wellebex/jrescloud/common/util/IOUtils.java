package com.wellebex.jrescloud.common.util;

import java.io.IOException;
import java.io.Reader;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads the reader to its end; the reader is left open.
     */
    public static String toString(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }
}
