/*
 * Reads a file's length in bytes without throwing. lengthOf delegates to fileLength, which wraps
 * the lookup in a kotlin Result and falls back to 0.
 */
package com.quameren.desktop.datastore;

import java.io.File;

import kotlin.Result;
import kotlin.ResultKt;

public final class FileSizeReader {
    // Length of the file, or 0 when it is missing or cannot be read.
    private static final long fileLength(File file) {
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            result = Result.constructor_impl(file.exists() ? file.length() : 0L);
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = Result.constructor_impl(ResultKt.createFailure(th));
        }
        Object outcome = result;
        Long fallback = 0L;
        // On failure the 0L fallback is returned, so callers cannot tell an unreadable file from
        // an empty one.
        return ((Number) (Result.isFailure_impl(outcome) ? fallback : outcome)).longValue();
    }

    public static final long lengthOf(File file) {
        return fileLength(file);
    }
}
