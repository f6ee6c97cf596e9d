/*
 * Pairs a pending occurrence with a flag that says whether it was inserted.
 */
package com.quameren.desktop.automation.persistence

public data class DeviceOccurrenceInsertResult(
    val occurrence: DevicePendingOccurrence,
    val inserted: Boolean,
)
