/*
 * Checks relative publication paths, turns them into output file paths and builds relative links
 * between two output files. outputPath validates through requireSafePath before appending
 * ENTRY_FILE to directory-style paths. relativeUrl does no validation of its own, so both of its
 * arguments should already come from outputPath.
 */
package com.quameren.dashboard.sdk

public object PublicationRules {
    const val CONTRACT_VERSION = 1
    const val ENTRY_FILE = "index.html"
    const val MAX_PARAMETERS = 100
    const val MAX_PARAMETER_CHARS = 2000
    const val MAX_PATH_CHARS = 200
    const val MAX_PATH_SEGMENTS = 6
    const val MAX_DATASETS = 20
    const val MAX_DATASET_ROWS = 10000
    const val MAX_DATASET_COLUMNS = 64
    const val MAX_DATASET_TITLE_CHARS = 120
    const val MAX_DATASET_DESCRIPTION_CHARS = 1000
    const val MAX_COLUMN_DESCRIPTION_CHARS = 500
    const val MAX_UNIT_CHARS = 32
    const val MAX_ROW_ID_CHARS = 200
    const val DATA_CATALOG_ID = "index"

    val RESERVED_DATA_PAGE_IDS: Set<String> = setOf("data", "app")

    val PAGE_ID = Regex("""[A-Za-z0-9_-]{1,80}""")
    val DATASET_ID = Regex("""[a-z0-9][a-z0-9-]{0,63}""")
    val DATASET_COLUMN = Regex("""[a-z][a-z0-9_]{0,63}""")

    private val SEGMENT = Regex("""[a-z0-9][a-z0-9-]{0,79}""")
    private val HTML_FILE = Regex("""[a-z0-9][a-z0-9-]{0,79}\.html""")

    fun requireSafePath(path: String) {
        require(path.isNotBlank() && path.length <= MAX_PATH_CHARS) {
            "A publication path is a bounded non-blank string"
        }
        // Each character is checked on its own, so a single '%', '?' or '#' anywhere rejects the
        // path.
        require(path.none(Char::isISOControl) && '\\' !in path && '?' !in path && '#' !in path && '%' !in path) {
            "A publication path cannot contain control characters, backslashes, queries, fragments, or escapes"
        }
        require(!path.startsWith('/') && !path.endsWith('/')) {
            "A publication path is relative and has no trailing slash"
        }
        val segments = path.split('/')
        require(segments.size <= MAX_PATH_SEGMENTS) { "A publication path has at most $MAX_PATH_SEGMENTS segments" }
        segments.forEachIndexed { index, segment ->
            require(segment != "." && segment != "..") { "A publication path cannot contain '.' or '..'" }
            // Only the final segment may carry ".html": "reports/q1.html" passes, but "q1.html/x"
            // fails because SEGMENT allows no dot.
            val allowsFile = index == segments.lastIndex && HTML_FILE.matches(segment)
            require(SEGMENT.matches(segment) || allowsFile) {
                "Publication path segment '$segment' must use lowercase letters, digits, and dashes"
            }
        }
    }

    fun outputPath(path: String): String {
        requireSafePath(path)
        // For example, "reports/q1" becomes "reports/q1/index.html" and "reports/q1.html" is kept
        // as it is.
        return if (path.endsWith(".html")) path else "$path/$ENTRY_FILE"
    }

    fun relativeUrl(fromOutputPath: String, toOutputPath: String): String {
        val fromDirectory = fromOutputPath.substringBeforeLast('/', "").let {
            if (it.isEmpty()) emptyList() else it.split('/')
        }
        val toSegments = toOutputPath.split('/')

        var common = 0
        // Stopping before the target's last segment always keeps its file name. From
        // "a/b/index.html" to "a/c/index.html": common is 1, one ".." is added, and the result is
        // "../c/index.html".
        while (common < fromDirectory.size && common < toSegments.lastIndex && fromDirectory[common] == toSegments[common]) {
            common++
        }

        return buildList {
            repeat(fromDirectory.size - common) { add("..") }
            addAll(toSegments.drop(common))
        }.joinToString("/").ifEmpty { ENTRY_FILE }
    }
}
