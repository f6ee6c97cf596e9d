package com.quameren.desktop.workerplugins.packages

/** What the import decided for one bundled version. */
sealed interface ImportedVersionOutcome {
  val pluginId: String

  /** The bundled version maps onto an existing local version. */
  data class Reused(override val pluginId: String, val bundledVersion: Int, val localVersion: Int) :
      ImportedVersionOutcome

  /** The bundled version was added as a new local version. */
  data class Appended(override val pluginId: String, val bundledVersion: Int, val localVersion: Int) :
      ImportedVersionOutcome

  /**
   * The bundled version gets no local version, and versionMap leaves it out.
   */
  data class Refused(override val pluginId: String, val reason: String) : ImportedVersionOutcome

  companion object {
    /**
     * One value Refused.reason can take.
     */
    const val REASON_RESERVED_NAMESPACE = "reserved_namespace"
  }
}
