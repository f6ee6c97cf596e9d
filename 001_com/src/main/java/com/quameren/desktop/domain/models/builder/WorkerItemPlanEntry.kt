package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * One planned item of a worker run.
 */
@Serializable
data class WorkerItemPlanEntry(
    val index: Int,
    val itemId: String,
    val sourceKey: String,
    val displayKey: String,
    val folderName: String,
    val sourcePath: String,
)
