package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.datastore.ReceiptResolver
import java.io.File

/** Run evidence for one change: run folder, workflow name and receipt file. */
data class ProjectDataRunEvidence(
    val runFolder: File,
    val workflowName: String?,
    val receipt: File? = null,
) {
    /**
     * Returns a copy whose [receipt] is the file resolved for [name] under [runFolder], or this
     * record when [name] is null or cannot be resolved.
     */
    fun withReceiptNamed(name: String?): ProjectDataRunEvidence {
        // A null name keeps any existing receipt instead of clearing it.
        if (name == null) return this
        // An unresolvable name also returns this unchanged, so an earlier receipt survives a
        // failed lookup.
        val resolved = ReceiptResolver.resolveReceipt(runFolder, name) ?: return this
        return copy(receipt = resolved)
    }
}
