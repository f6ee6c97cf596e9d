/*
 * Exception type for builder failures, carrying only a message, and marked Reportable.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.desktop.analytics.Reportable

@StabilityInferred(parameters = 0)
internal open class BuilderException(
  message: String,
) : Exception(message), Reportable
