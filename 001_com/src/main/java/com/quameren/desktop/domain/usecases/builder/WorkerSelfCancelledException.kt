/*
 * An exception that carries a worker id and is tagged with AnalyticsEventMarker.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.AnalyticsEventMarker

class WorkerSelfCancelledException(
    @JvmField val workerId: String,
    message: String,
) : Exception(message), AnalyticsEventMarker
