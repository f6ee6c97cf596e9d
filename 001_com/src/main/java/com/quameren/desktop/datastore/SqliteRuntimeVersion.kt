/*
 * Three-part SQLite version with numeric ordering by major, then minor, then patch, so 3.51.3
 * sorts above 3.9.9, unlike a string comparison. parse turns reported text into this type, or into
 * null when it cannot.
 */
package com.quameren.desktop.datastore

internal data class SqliteRuntimeVersion(
    @JvmField val major: Int,
    @JvmField val minor: Int,
    @JvmField val patch: Int,
) : Comparable<SqliteRuntimeVersion> {

    fun compareVersions(other: SqliteRuntimeVersion): Int {
        if (major != other.major) {
            return major.compareTo(other.major)
        }

        if (minor != other.minor) {
            return minor.compareTo(other.minor)
        }

        return patch.compareTo(other.patch)
    }

    override fun compareTo(other: SqliteRuntimeVersion): Int = compareVersions(other)

    override fun toString(): String = "$major.$minor.$patch"

    companion object {

        fun parse(reportedVersion: String?): SqliteRuntimeVersion? {
            val normalized = reportedVersion?.trim().orEmpty()
            if (normalized.isEmpty()) {
                return null
            }

            val segments = normalized.split('.')
            if (segments.size < 3) {
                return null
            }

            // The patch segment may carry a non-numeric suffix; only its leading digits count.
            return SqliteRuntimeVersion(
                major = segments[0].toIntOrNull() ?: return null,
                minor = segments[1].toIntOrNull() ?: return null,
                patch = segments[2].takeWhile(Char::isDigit).toIntOrNull() ?: return null,
            )
        }
    }
}
