package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import java.io.File

/** Texts and file steps the per-item run shares: error descriptions, item-count lines, output copies. */
object ErrorMessages {
    /** The error's type and message, e.g. "IOException: disk full"; the type alone when it has no message. */
    fun describe(error: Throwable): String {
        val type = error::class.simpleName ?: "Error"
        val message = error.message?.takeIf { it.isNotBlank() } ?: return type
        return "$type: $message"
    }

    /** One line for the item counts of a running worker, e.g. "3 of 10 items done (1 failed, 2 running)". */
    fun countsText(counts: WorkerItemCounts): String = buildString {
        append("${counts.done} of ${counts.total} items done")
        val details = listOfNotNull(
            counts.failed.takeIf { it > 0 }?.let { "$it failed" },
            counts.reused.takeIf { it > 0 }?.let { "$it reused" },
            counts.running.takeIf { it > 0 }?.let { "$it running" },
        )
        if (details.isNotEmpty()) append(details.joinToString(", ", prefix = " (", postfix = ")"))
    }

    /** Copies the folder [source] with everything in it to [target]; files already there are replaced. */
    fun copyOutputs(source: File, target: File) {
        if (!source.copyRecursively(target, overwrite = true)) {
            throw java.io.IOException("Could not copy ${source.name}.")
        }
    }
}
