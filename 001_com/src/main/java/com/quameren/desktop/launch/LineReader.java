/*
 * Reads a single line from a byte stream one byte at a time, stopping at a newline and decoding
 * the collected bytes as UTF-8, with readLine delegating straight to the private loop.
 */
package com.quameren.desktop.launch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

public final class LineReader {

    @Nullable
    public static final String readLine(InputStream input, int maxBytes) throws IOException {
        return readLineUpTo(input, maxBytes);
    }

    /**
     * Reads one UTF-8 line, skipping carriage returns. Returns null when the line exceeds
     * maxBytes, or at end of stream with nothing read.
     */
    private static String readLineUpTo(InputStream input, int maxBytes) throws IOException {
        // Starts with at most 128 bytes of capacity and grows as needed; a negative maxBytes makes
        // this constructor throw.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(maxBytes, 128));
        while (true) {
            // Checked before each read, so a line of exactly maxBytes bytes is still returned;
            // with maxBytes 4, "abcde\n" gives null after five bytes, leaving "\n" unread.
            if (buffer.size() > maxBytes) {
                return null;
            }
            int b = input.read();
            if (b == -1) {
                // A final line without a newline is returned, while an empty remainder gives null,
                // unlike an empty line, which returns "".
                return buffer.size() > 0 ? buffer.toString(StandardCharsets.UTF_8) : null;
            }
            else if (b == '\n') {
                return buffer.toString(StandardCharsets.UTF_8);
            }
            else if (b != '\r') {
                buffer.write(b);
            }
        }
    }
}
