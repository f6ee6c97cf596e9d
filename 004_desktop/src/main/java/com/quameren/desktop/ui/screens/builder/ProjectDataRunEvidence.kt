package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.datastore.ReceiptLocator
import java.io.File

/**
 * Evidence for one linked run.
 *
 * [runFolder] is the run directory; [receipt] is its receipt when one was found,
 * otherwise null.
 */
data class ProjectDataRunEvidence(
    val runFolder: File,
    val workflowName: String? = null,
    val receipt: File? = null,
) {
    /**
     * Returns a copy whose receipt is the one located for [name] under [runFolder],
     * or this instance when [name] is null or no receipt is found.
     */
    fun withWorkflowName(name: String?): ProjectDataRunEvidence {
        if (name == null) return this
        // A failed lookup leaves any existing receipt in place.
        val nameReceipt = ReceiptLocator.locate(runFolder, name) ?: return this
        // Only receipt changes. workflowName keeps its current value even when it differs from
        // name.
        return copy(receipt = nameReceipt)
    }
}
