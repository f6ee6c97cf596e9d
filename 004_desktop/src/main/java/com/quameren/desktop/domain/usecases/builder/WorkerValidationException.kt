/*
 * Reportable validation exception for workers that keeps a private code besides its message.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.desktop.analytics.Reportable

@StabilityInferred(parameters = 0)
class WorkerValidationException(
  private val code: String,
  message: String,
) : Exception(message), Reportable
