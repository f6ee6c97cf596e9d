/*
 * Holds the size and count ceilings for a project package, with defaults in bytes (for example 2
 * GiB for the package and 10,000 entries), plus a lookup of tighter per-file caps chosen by path.
 */
package com.quameren.desktop.data.marketplace.projects

data class ProjectPackageLimits(
    val maxPackageBytes: Long = 2L * 1024 * 1024 * 1024,
    val maxListedBytes: Long = 4L * 1024 * 1024 * 1024,
    val maxEntryCount: Int = 10_000,
    val maxEntryBytes: Long = 1024L * 1024 * 1024,
    val maxManifestBytes: Long = 4L * 1024 * 1024,
    val maxNestedEntries: Int = 2_000,
    val maxNestedExpandedBytes: Long = 500L * 1024 * 1024,
) {
    companion object {
        val DEFAULT = ProjectPackageLimits()

        /**
         * Returns null when no per-path cap applies. The branches are tried top to bottom, so a
         * history path ending in /.ipek/run-manifest.json gets 16 MiB before the broader 64 MiB
         * rule for .ipek JSON files can match.
         */
        fun maxBytesFor(path: String): Long? =
            when {
                path == "README.md" -> 256L * 1024
                path == "project/document.md" -> 4L * 1024 * 1024
                path.startsWith("workflows/") && path.endsWith("/workflow.json") -> 16L * 1024 * 1024
                path.startsWith("workflows/") && path.endsWith("/automation.json") -> 64L * 1024
                path.startsWith("dashboards/") -> 4L * 1024 * 1024
                path.startsWith("history/") && path.endsWith("/.ipek/run-manifest.json") -> 16L * 1024 * 1024
                path.startsWith("history/") && path.contains("/.ipek/") && (path.endsWith(".json") || path.endsWith(".jsonl")) -> 64L * 1024 * 1024
                else -> null
            }
    }
}
