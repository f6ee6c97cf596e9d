/*
 * Orders run manifests by createdAt ascending, so the oldest comes first.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.builder.WorkflowRunManifest

fun compareManifestByCreatedAt(): Comparator<WorkflowRunManifest> = compareBy { it.createdAt }
