/*
 * Two serializable itemization modes a worker can use: BATCH or PER_ITEM.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
enum class WorkerItemizationMode {
    BATCH,
    PER_ITEM,
}
