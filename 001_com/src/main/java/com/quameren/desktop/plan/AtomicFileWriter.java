package com.quameren.desktop.plan;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Atomically persist text to a file: stage in a temp file then move into place. */
public final class AtomicFileWriter {

    private AtomicFileWriter() {}

    public static void writeAtomically(File target, String content) throws IOException {
        // The target must have a parent path. For a bare file name getParentFile() returns null
        // and mkdirs() throws.
        File dir = target.getParentFile();
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The temp file sits in the target's own directory, so the move stays on one file system
        // and can be a rename.
        Path tempPath = Files.createTempFile(dir.toPath(), target.getName(), ".tmp");
        try {
            Files.writeString(tempPath, content);
            moveIntoPlace(tempPath, target.toPath());
        } finally {
            // After a successful move the temp path no longer exists. This only clears a leftover
            // when the write or the move failed.
            Files.deleteIfExists(tempPath);
        }
    }

    private static void moveIntoPlace(Path source, Path target) throws IOException {
        try {
            Files.move(
                    source,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Atomic move isn't supported here — fall back to a plain replacing move.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
