package com.quameren.desktop.workerplugins.packages

/** Which legacy bundles were adopted and which were removed. */
data class LegacyMigrationResult(
    val adopted: List<String> = emptyList(),
    val removed: List<String> = emptyList(),
) {
  /**
   * With the default empty lists, this is false.
   */
  val changedAnything: Boolean
    get() = adopted.isNotEmpty() || removed.isNotEmpty()
}
