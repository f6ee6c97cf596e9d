package com.quameren.desktop.domain.usecases.builder

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Writes a file so that readers see either the old or the new content, never a partial one. */
internal object AtomicFileWriter {
    fun writeTextAtomically(target: File, text: String) {
        target.parentFile?.mkdirs()
        // The temporary file sits beside the target, so the move stays on one file system.
        val temp = File.createTempFile(".${target.name}.", ".tmp", target.parentFile)
        try {
            temp.writeText(text)
            try {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            temp.delete()
        }
    }
}
