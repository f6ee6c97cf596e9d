/*
 * Wraps a PortableWorkflow under a slug, with automation JSON that may be null.
 */
package com.quameren.desktop.data.marketplace.projects

import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow

data class DraftWorkflow(
    val slug: String,
    val workflow: PortableWorkflow,
    val automationJson: String?,
)
