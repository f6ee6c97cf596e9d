/*
 * Builder exception that adds a private code and a public detail string.
 */
package com.quameren.desktop.domain.usecases.builder

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
internal class DetailedBuilderException(
  private val code: String,
  val detail: String,
  message: String,
) : BuilderException(message)
