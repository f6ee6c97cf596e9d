package com.quameren.desktop.workerplugins.packages

/** Everything the import of one bundle did to one worker. */
data class ImportedWorkerMerge(
    val pluginId: String,
    val outcomes: List<ImportedVersionOutcome>,
) {
  /** The first refusal among the outcomes, if any. */
  val refused: ImportedVersionOutcome.Refused?
    get() = outcomes.filterIsInstance<ImportedVersionOutcome.Refused>().firstOrNull()

  /** Bundled version to resolved local version; refused outcomes are left out. */
  val versionMap: Map<Int, Int>
    get() =
        outcomes
            .mapNotNull {
              // When two outcomes share a bundled version, toMap keeps the later one.
              when (it) {
                is ImportedVersionOutcome.Reused -> it.bundledVersion to it.localVersion
                is ImportedVersionOutcome.Appended -> it.bundledVersion to it.localVersion
                is ImportedVersionOutcome.Refused -> null
              }
            }
            .toMap()
}

/**
 * Picks the highest version at or below the requested one; failing that, the highest version
 * outright. Returns null when there are no versions.
 */
internal fun resolvedBuiltVersion(builtVersion: Int, versions: Collection<Int>): Int? {
  // Example: builtVersion 3 with versions [1, 2, 5] gives 2; builtVersion 0 with the same versions
  // falls back to 5.
  val atOrBelow = versions.filter { it <= builtVersion }
  return atOrBelow.maxOrNull() ?: versions.maxOrNull()
}
