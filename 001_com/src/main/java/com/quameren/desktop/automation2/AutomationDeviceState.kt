/*
 * A row of device-level automation state, with nullable runtime identity, heartbeat time and
 * reconciliation cursor.
 */
package com.quameren.desktop.automation2

data class AutomationDeviceState(
    val singletonId: Long,
    val deviceId: String,
    val pauseAll: Long,
    val runtimeInstanceId: String?,
    val heartbeatAt: Long?,
    val reconciliationCursor: String?,
    val updatedAt: Long,
)
