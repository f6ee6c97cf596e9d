package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import java.io.File

/** The texts and file steps the per-item run shares, as the item run code calls them. */
object ErrorMessages {
    /** The error's message (capped), or its type when it has none. */
    fun describe(error: Throwable): String = errorMessageOf(error)

    /** The worker activity that shows a running worker's item counts, e.g. "3/5 done · 1 failed". */
    fun countsText(counts: WorkerItemCounts): WorkerActivitySnapshot = buildActivitySnapshot(counts)

    /** Copies a reused item's output folder into this run's item folder. */
    fun copyOutputs(source: File, target: File) = copyReusableOutput(source, target)
}
