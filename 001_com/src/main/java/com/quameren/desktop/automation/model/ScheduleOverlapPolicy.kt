/*
 * Serializable enum with two overlap options, encoded by constant name unless configured
 * otherwise.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.Serializable

@Serializable
enum class ScheduleOverlapPolicy {
    QUEUE_ONE_LATEST,
    SKIP_NEW,
}
