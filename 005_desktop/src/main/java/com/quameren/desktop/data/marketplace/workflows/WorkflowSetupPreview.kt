package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

/**
 * User-facing summary of what a marketplace workflow needs to run: the credentials it requires and
 * how many sample files and folders it brings along.
 */
@Serializable
data class WorkflowSetupPreview(
    val requiredCredentials: List<PortableRequiredCredential> = emptyList(),
    val sampleFileCount: Int = 0,
    val sampleFolderCount: Int = 0,
)
