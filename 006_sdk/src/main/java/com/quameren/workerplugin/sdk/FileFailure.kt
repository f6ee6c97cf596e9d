/*
 * Describes one failed file, as listed in PartialSuccess.failures; throwable is optional.
 */
package com.quameren.workerplugin.sdk

data class FileFailure(
    val fileName: String,
    val error: String,
    val throwable: Throwable? = null
)
