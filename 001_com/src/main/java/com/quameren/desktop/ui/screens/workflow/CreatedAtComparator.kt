package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.builder.WorkflowRunManifest

/**
 * Comparator that sorts workflow run manifests by their creation timestamp.
 */
class CreatedAtComparator : Comparator<WorkflowRunManifest> {
    override fun compare(a: WorkflowRunManifest, b: WorkflowRunManifest): Int {
        // Ascending order: an earlier createdAt sorts first, and equal timestamps compare as zero.
        return a.createdAt.compareTo(b.createdAt)
    }
}
