/*
 * Base exception for workflow configuration errors, marked as an analytics event.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsEventMarker

open class WorkflowConfigurationException(
    message: String
) : Exception(message), AnalyticsEventMarker
