package com.quameren.desktop.mcp

/**
 * Returns the name from [available] that best matches [requested], or null
 * when none is close enough.
 *
 * Readable token variants of a multi-token name are tried first. Otherwise
 * the nearest name by edit distance is returned, provided the distance stays
 * within a limit that grows with the length of the request.
 */
internal fun closestIpekName(requested: String, available: Collection<String>): String? {
    if (requested.isBlank()) return null

    val normalizedRequest = requested.trim().lowercase()
    // Split on underscores with blanks dropped, so `a__b` and `b_a` both give {a, b}; a
    // single-token request never takes the token route.
    val requestTokens = normalizedRequest.split('_').filter { it.isNotBlank() }.toSet()

    // A readable variant must preserve every token of a multi-token Ipek name
    // (`rename_file` -> `file_rename`). The variant with the fewest extra
    // tokens wins, then the shortest, then the alphabetically first.
    available.asSequence()
        .map { candidate -> candidate to candidate.lowercase().split('_').filter { it.isNotBlank() }.toSet() }
        .filter { (_, candidateTokens) ->
            requestTokens.size >= 2 &&
                requestTokens.all { it in candidateTokens } &&
                candidateTokens.size - requestTokens.size <= 2
        }
        .sortedWith(
            compareBy(
                { it.second.size - requestTokens.size },
                { it.first.length },
                { it.first },
            ),
        )
        .firstOrNull()
        ?.let { return it.first }

    // Nearest name by edit distance, ties broken alphabetically; an empty [available] gives null.
    return available.asSequence()
        .map { candidate -> candidate to levenshteinDistance(normalizedRequest, candidate.lowercase()) }
        .sortedWith(compareBy({ it.second }, { it.first }))
        .firstOrNull()
        ?.takeIf { (_, distance) ->
            val maxDistance = when {
                // The limit grows with request length: `fiel` (4 chars) against `file` is distance
                // 2, within the limit of 2.
                normalizedRequest.length <= 8 -> 2
                normalizedRequest.length <= 20 -> 4
                else -> 6
            }
            distance <= maxDistance
        }
        ?.first
}

private fun levenshteinDistance(a: String, b: String): Int {
    if (a == b) return 0
    if (a.isEmpty()) return b.length
    if (b.isEmpty()) return a.length

    // Two rows suffice: previous[j] holds the distance from the first i chars of a to the first j
    // chars of b.
    var previous = IntArray(b.length + 1) { it }
    for (i in a.indices) {
        val current = IntArray(b.length + 1)
        current[0] = i + 1
        for (j in b.indices) {
            val insertion = current[j] + 1
            val deletion = previous[j + 1] + 1
            val substitution = previous[j] + if (a[i] == b[j]) 0 else 1
            current[j + 1] = minOf(insertion, deletion, substitution)
        }
        previous = current
    }
    return previous[b.length]
}
