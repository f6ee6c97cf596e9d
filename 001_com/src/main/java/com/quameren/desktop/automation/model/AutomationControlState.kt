/*
 * Five serializable automation control states, which kotlinx.serialization encodes by their
 * constant names.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.Serializable

@Serializable
enum class AutomationControlState {
    OFF,
    ACTIVE,
    PAUSED,
    COMPLETED,
    UNKNOWN,
}
