package com.quameren.desktop.lifecycle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class LineReader {
    /**
     * Reads one UTF-8 line, dropping carriage returns. Returns null at end of stream with nothing read,
     * or when the line grows past maxBytes.
     */
    private static final String readLineLimited(InputStream input, int maxBytes) throws IOException {
        // Initial capacity is capped at 128 and grows as needed; a negative maxBytes makes this
        // constructor throw.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxBytes, 128));
        // A line may hold exactly maxBytes bytes; with maxBytes 4, "abcde" gives null after
        // consuming five bytes, and the rest stays in the stream.
        while (out.size() <= maxBytes) {
            int b = input.read();
            switch (b) {
                // The newline is not included; an empty line gives "", not null.
                case 10:
                    return out.toString(StandardCharsets.UTF_8);
                // Every carriage return is dropped, not only one before a newline.
                case 13:
                    continue;
                case -1:
                    return out.size() > 0 ? out.toString(StandardCharsets.UTF_8) : null;
                default:
                    out.write(b);
            }
        }
        return null;
    }

    public static final String readLine(InputStream input, int maxBytes) throws IOException {
        return readLineLimited(input, maxBytes);
    }
}
