/*
 * Declares a serializable set of dashboard authoring settings, where every field has a default, so
 * decoding an empty object yields entry class "Dashboard" and the single page "overview".
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Like model, publication is left out of the encoded output whenever it is null.
 */
@Serializable
data class DashboardAuthoringDeclaration(
  val entryClass: String = "Dashboard",
  val pages: List<String> = listOf("overview"),
  val dependencies: List<String> = emptyList(),
  val runsWorkflows: List<String> = emptyList(),
  val networkHosts: List<String> = emptyList(),
  val evidenceLinkHosts: List<String> = emptyList(),
  val datastoreWrite: Boolean = false,
  val parameters: List<DashboardParameterDeclaration> = emptyList(),
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val publication: DashboardPublicationDeclaration? = null,
  /**
   * `"data"` marks a data dashboard (see [isDataDashboard]).
   * Left out of the encoded output when null.
   */
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val model: String? = null,
) {
  /**
   * Computed from model rather than stored, so it is not serialized; it is true only for an exact,
   * case-sensitive "data", and false for null.
   */
  val isDataDashboard: Boolean
    get() = model == "data"
}
