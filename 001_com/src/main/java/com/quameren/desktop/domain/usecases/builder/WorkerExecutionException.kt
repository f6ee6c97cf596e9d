/*
 * Exception with message and optional cause, tagged as an AnalyticsEventMarker.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsEventMarker

class WorkerExecutionException (message: String, cause: Throwable?) : Exception(message, cause), AnalyticsEventMarker
