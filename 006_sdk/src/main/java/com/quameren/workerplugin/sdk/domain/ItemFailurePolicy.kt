/*
 * Serializable two-valued setting, CONTINUE or STOP, for item failures.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
public enum class ItemFailurePolicy {
    CONTINUE,
    STOP,
}
