/*
 * An IllegalStateException that carries the worker ids listed as pending, plus control ids that
 * default to empty, and implements Reportable.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.analytics.Reportable

internal class PendingStateException(
    val pendingWorkerIds: List<String>,
    val pendingControlIds: List<String> = emptyList(),
    message: String,
) : IllegalStateException(message), Reportable
