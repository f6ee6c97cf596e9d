package com.quameren.desktop.assistant

/**
 * Shapes of well-known credential literals (provider API keys and tokens) that are redacted
 * wherever they appear, whatever name they are assigned to.
 */
object SecretPatterns {
    val tokenPattern: Regex = Regex(
        "\\b(?:sk-ant-[A-Za-z0-9_-]{16,}|sk-proj-[A-Za-z0-9_-]{16,}|sk-[A-Za-z0-9]{20,}|" +
            "gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,}|xox[abpr]-[A-Za-z0-9-]{10,}|" +
            "AIza[0-9A-Za-z_-]{35}|AKIA[0-9A-Z]{16}|glpat-[A-Za-z0-9_-]{20,})",
    )
}
