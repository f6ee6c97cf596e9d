/*
 * Builds and parses runtime ids shaped pluginId@vN, and turns free-form version names into
 * numbers. Parsing splits at the last separator, so a pluginId may itself contain "@v".
 */
package com.quameren.desktop.workerplugins.models

/** Runtime namespace for one worker version; [runtimeId] combines the logical pluginId and the version number. */
data class WorkerVersionKey(
    val pluginId: String,
    val versionNumber: Int
) {
    val runtimeId: String get() = runtimeId(pluginId, versionNumber)
    val label: String get() = "v$versionNumber"

    companion object {
        private const val VERSION_SEPARATOR = "@v"

        fun runtimeId(pluginId: String, versionNumber: Int): String = "$pluginId$VERSION_SEPARATOR$versionNumber"

        fun parseRuntimeId(id: String): WorkerVersionKey? {
            val separatorIndex = id.lastIndexOf(VERSION_SEPARATOR)
            // Index 0 would leave an empty pluginId, so it is rejected like a missing separator.
            if (separatorIndex <= 0) return null
            val basePluginId = id.substring(0, separatorIndex)
            val versionNumber = id.substring(separatorIndex + VERSION_SEPARATOR.length).toIntOrNull() ?: return null
            return WorkerVersionKey(basePluginId, versionNumber)
        }

        /**
         * An id without a valid version suffix is returned unchanged.
         */
        fun basePluginId(id: String): String = parseRuntimeId(id)?.pluginId ?: id
        fun versionNumber(id: String): Int? = parseRuntimeId(id)?.versionNumber

        fun parseVersionNumber(versionName: String?): Int? {
            val clean = versionName?.trim()?.removePrefix("v")?.removePrefix("V")?.takeIf { it.isNotBlank() } ?: return null
            // A plain integer is kept but raised to at least 1, e.g. "v7" gives 7 and "0" gives 1.
            clean.toIntOrNull()?.let { return it.coerceAtLeast(1) }
            val parts = clean.split('.')
            if (parts.size >= 3) {
                // A dotted name uses its third part plus one, e.g. "1.2.3" gives 4; fewer than
                // three parts yield null.
                parts[2].toIntOrNull()?.let { return (it + 1).coerceAtLeast(1) }
            }
            return null
        }
    }
}
