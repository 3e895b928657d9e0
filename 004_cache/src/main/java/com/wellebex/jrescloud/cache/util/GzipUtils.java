/*
 * Compresses and decompresses byte arrays with gzip in memory, turning any IOException into
 * BaseCacheException code 2200.
 */
package com.wellebex.jrescloud.cache.util;

import com.wellebex.jrescloud.cache.exception.BaseCacheException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip压缩/解压, used for compressed hash values
 */
public class GzipUtils {

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed before toByteArray; closing writes the gzip trailer, without which
        // the bytes could not be decompressed.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new BaseCacheException(2200, e);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) {
        // Input that is not gzip data fails with an IOException here, and so ends up as code 2200.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new BaseCacheException(2200, e);
        }
    }
}
