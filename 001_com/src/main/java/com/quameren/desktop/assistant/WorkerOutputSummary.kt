/*
 * Describes one worker's output folder: whether it exists, its file and folder counts, and sample
 * child names.
 */
package com.quameren.desktop.assistant

data class WorkerOutputSummary(
    val workerId: String,
    val workerDisplayName: String,
    val relativePath: String,
    val exists: Boolean,
    val fileCount: Int,
    val folderCount: Int,
    val sampleChildren: List<String>,
)
