/*
 * Three serializable modes for overriding a worker timeout: INHERIT, CUSTOM or DISABLED.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
enum class WorkerTimeoutOverrideMode {
    INHERIT,
    CUSTOM,
    DISABLED
}
