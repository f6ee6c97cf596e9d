/*
 * Serializable text comparison settings, where matchCase defaults to true when absent from the
 * input.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
data class PortableTextComparisonOptions(
  val matchCase: Boolean = true
)
