/*
 * Reportable exception for failed worker builds that keeps the message and an optional cause.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.desktop.analytics.Reportable

@StabilityInferred(parameters = 0)
internal class WorkerBuildException(
  message: String,
  cause: Throwable?,
) : Exception(message, cause), Reportable
