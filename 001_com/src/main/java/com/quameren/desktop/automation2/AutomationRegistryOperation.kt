/*
 * One registry operation on a schedule revision and rules digest, with a string type and status
 * and an optional reason code.
 */
package com.quameren.desktop.automation2

data class AutomationRegistryOperation(
    val operationId: String,
    val projectId: String,
    val scheduleId: String,
    val scheduleRevision: Long,
    val rulesDigest: String,
    val operationType: String,
    val status: String,
    val safeReasonCode: String?,
    val createdAt: Long,
    val updatedAt: Long,
)
