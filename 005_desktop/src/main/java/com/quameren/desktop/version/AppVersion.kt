package com.quameren.desktop.version

/**
 * A version of **Ipek**: `MAJOR.MINOR.PATCH` with an optional build counter,
 * e.g. `1.2.3` or `1.2.3.1`.
 *
 * Ordered numerically, component by component, so `1.2.10` is newer than `1.2.9`
 * and a missing build part is `0`.
 */
class AppVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val build: Int,
) : Comparable<AppVersion> {
    override fun compareTo(other: AppVersion): Int =
        compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch }, { it.build })

    override fun equals(other: Any?): Boolean =
        other is AppVersion &&
            major == other.major &&
            minor == other.minor &&
            patch == other.patch &&
            build == other.build

    override fun hashCode(): Int = 31 * (31 * (31 * major + minor) + patch) + build

    override fun toString(): String = "$major.$minor.$patch.$build"

    companion object {
        /**
         * Parses `MAJOR.MINOR.PATCH` or `MAJOR.MINOR.PATCH.BUILD`. Any other shape
         * cannot be parsed and yields null.
         */
        fun parse(input: String?): AppVersion? {
            // A null input is treated like an empty one, so it also yields null.
            val text = input?.trim().orEmpty()
            if (text.isEmpty()) return null
            val parts = text.split('.')
            if (parts.size !in 3..4) return null
            val numbers = parts.map { part ->
                if (part.isEmpty() || part.any { !it.isDigit() }) return null
                // A number beyond Int range, like "99999999999", yields null.
                part.toIntOrNull() ?: return null
            }
            return AppVersion(
                major = numbers[0],
                minor = numbers[1],
                patch = numbers[2],
                build = numbers.getOrElse(3) { 0 },
            )
        }
    }
}
