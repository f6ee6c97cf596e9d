package com.quameren.desktop.dashboard

// True when both versions share a major version and the first is not newer than the second.
fun isOlderVersion(
    minimumSdkVersion: String,
    actualSdkVersion: String,
): Boolean {
    // Anything other than three dot-separated digit groups, or a group too large for Int, gives
    // false.
    val minimum = parseVersion(minimumSdkVersion) ?: return false
    val actual = parseVersion(actualSdkVersion) ?: return false
    if (minimum[0] != actual[0]) return false
    // Only the first differing part decides; equal versions count as not newer.
    return minimum.zip(actual)
        .firstOrNull { (minimumPart, actualPart) -> minimumPart != actualPart }
        ?.let { (minimumPart, actualPart) -> minimumPart < actualPart }
        ?: true
}

private fun parseVersion(value: String): List<Int>? {
    val parts = value.split('.')
    if (parts.size != 3 || parts.any { part -> part.isEmpty() || !part.all(Char::isDigit) }) return null
    return parts.map { part -> part.toIntOrNull() ?: return null }
}
