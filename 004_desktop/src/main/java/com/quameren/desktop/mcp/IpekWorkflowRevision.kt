/*
 * Gives [Workflow] two extension shortcuts that delegate to the shared builder helpers, one
 * returning the full revision and one its string key.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.WorkflowRevision
import com.quameren.desktop.domain.usecases.builder.revisionKeyOf
import com.quameren.desktop.domain.usecases.builder.revisionOf

/**
 * [Workflow] conveniences over the shared revision helpers
 * `revisionOf` / `revisionKeyOf`.
 */
fun Workflow.mcpRevision(): WorkflowRevision = revisionOf(this)

fun Workflow.mcpRevisionToken(): String = revisionKeyOf(this)
