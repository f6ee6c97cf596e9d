/*
 * Serializable origin of a worker activity; kotlinx.serialization encodes each constant by name.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
enum class WorkerActivitySource {
    WORKER,
    STDOUT,
    STDERR,
    STDIN,
}
