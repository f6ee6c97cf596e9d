package com.quameren.desktop.ui.screens.builder.components

import com.quameren.desktop.domain.models.builder.WorkerItemSummary
import com.quameren.desktop.domain.usecases.builder.itemization.WorkerItemStore
import java.io.File
import kotlinx.coroutines.CoroutineScope

class SummarizeWorkerFile(
    private val path: String,
    private val name: String,
    private val flag: Boolean
) {
    // Any failure while summarizing yields null.
    suspend operator fun invoke(): WorkerItemSummary? {
        // Errors from building the itemizer are caught as well, so callers only need to handle
        // null.
        return try {
            WorkerItemStore(File(path), name).buildSummary(!flag)
        } catch (t: Throwable) {
            null
        }
    }
}
