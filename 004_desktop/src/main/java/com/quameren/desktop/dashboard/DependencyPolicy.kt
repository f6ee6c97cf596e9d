/*
 * Checks dashboard dependency coordinates of the form group:artifact:version against a fixed
 * policy. checkDependencies goes through the list in order and throws IllegalArgumentException at
 * the first entry that fails. Each entry is checked in turn for an exact version, a banned
 * keyword, allowlist membership and the pinned version.
 */
package com.quameren.desktop.dashboard

internal object DependencyPolicy {
    val allowedDependencies: Set<String> = setOf(
        "org.jetbrains.kotlinx:kotlinx-serialization-json",
        "org.jetbrains.kotlinx:kotlinx-datetime",
        "org.apache.commons:commons-math3",
        "org.jetbrains.kotlinx:kotlinx-collections-immutable"
    )

    /**
     * Only this entry is pinned. Other allowed entries accept any exact version.
     */
    val pinnedVersions: Map<String, String> = mapOf(
        "org.jetbrains.kotlinx:kotlinx-serialization-json" to "1.7.3"
    )

    val bannedKeywords: List<String> = listOf(
        "chart",
        "plot",
        "image",
        "pdf",
        "template",
        "browser",
        "selenium",
        "playwright",
        "html"
    )

    fun checkDependencies(dependencies: List<String>) {
        dependencies.forEach { dependency ->
            val parts = dependency.split(':')
            // "a:b:1.+", "a:b" and "a:b:c:d" are all rejected here.
            require(parts.size == 3 && parts[2].isNotBlank() && !parts[2].contains('+')) {
                "Dashboard dependency '$dependency' must pin one exact version."
            }
            // This "group" is really group:artifact, the form used by the allowlist and the pins.
            val group = parts.take(2).joinToString(":")
            // Keywords are matched as substrings, ignoring case, so an artifact named
            // "kotlinx-html" is refused here, before the allowlist check.
            require(bannedKeywords.none { group.contains(it, ignoreCase = true) }) {
                "Dashboard dependency '$dependency' is a presentation/browser dependency and is not allowed."
            }
            require(allowedDependencies.contains(group)) {
                "Dashboard dependency '$dependency' is not on Corvin's V1 computation allowlist."
            }
            // For example, "org.jetbrains.kotlinx:kotlinx-serialization-json:1.6.0" passes the
            // steps above but fails here.
            pinnedVersions[group]?.let { expected ->
                require(parts[2] == expected) {
                    "Dashboard dependency '$group' is shared with Corvin and must use host version $expected."
                }
            }
        }
    }
}
