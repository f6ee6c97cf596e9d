package com.quameren.desktop.data.workflow

import java.io.File

/**
 * Validates a proposed project name segment before it is used to build a
 * filesystem path. Uses the Windows illegal-character set and reserved names
 * so the same check applies on every platform.
 */
object DestinationValidator {
    /**
     * Windows-reserved device names. Lookup uppercases the input.
     */
    private val reservedNames =
        setOf("CON", "PRN", "AUX", "NUL") +
            (1..9).map { "COM$it" } +
            (1..9).map { "LPT$it" }

    // -----------------------------------------------------------------------
    // Public entry point
    // -----------------------------------------------------------------------

    /**
     * Validates a project name segment.
     *
     * @return `null` if the name is valid, or a human-readable error string if invalid.
     */
    @Suppress("CyclomaticComplexMethod", "ReturnCount")
    fun validateName(name: String): String? {
        // Blank input stops here, so first() and last() below always have a character.
        if (name.isBlank()) {
            return "Project name cannot be empty"
        }
        if (name == "." || name == "..") {
            return "Project name cannot be '.' or '..'"
        }
        if (File(name).isAbsolute) {
            return "Project name must not be an absolute path"
        }
        if (name.contains('/') || name.contains('\\')) {
            return "Project name cannot contain path separators"
        }
        // Characters Windows forbids in file names
        val offending = name.filter { it in "<>:\"|?*" }
        if (offending.isNotEmpty()) {
            // The message lists every forbidden character, not only the ones found in the name.
            return "Project name cannot contain any of: " +
                "<>:\"|?*".toList()
                    .joinToString(" ")
        }
        // Control characters (U+0000–U+001F cover all ASCII control codes)
        if (name.any { it.code < 0x20 }) {
            return "Project name contains an invalid character"
        }
        // Leading/trailing space (rejected, not trimmed)
        if (name.first() == ' ' || name.last() == ' ') {
            return "Project name cannot start or end with a space"
        }
        // Trailing dot
        if (name.last() == '.') {
            return "Project name cannot end with a dot"
        }
        // Windows reserved names (compare case-insensitively)
        // Also catch reserved names with a suffix: "CON.txt" on Windows maps to CON
        val root = name.substringBefore('.').uppercase()
        // Only the part before the first dot is compared, so "con.backup" is rejected but
        // "CONSOLE" and "COM10" pass.
        if (root in reservedNames) {
            return "'$name' is a reserved name on Windows — choose a different name"
        }
        // Length counts UTF-16 chars. A name that also breaks an earlier rule gets that rule's
        // message instead of this one.
        if (name.length > 100) {
            return "Project name is too long (max 100 characters)"
        }
        return null
    }
}
