/*
 * A serializable holder of file and folder string lists, each empty by default.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
data class WorkerTestInputBinding(
    val files: List<String> = emptyList(),
    val folders: List<String> = emptyList(),
) {
    /**
     * False if either list has entries.
     */
    val isEmpty: Boolean
        get() = files.isEmpty() && folders.isEmpty()
}
