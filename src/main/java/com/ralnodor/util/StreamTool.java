/*
 * Collects a whole InputStream in memory in 4 KB reads, closes it after the last read and decodes
 * the bytes with the named charset.
 */
package com.ralnodor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTool {
    /**
     * Reads the stream to its end and decodes it with the given charset.
     */
    public static String readInputStream(InputStream inputStream, String charset) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outputStream.toString(charset);
    }
}
