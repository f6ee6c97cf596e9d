package com.quameren.desktop.datastore

import java.util.Locale

/**
 * One token of a SQL text, as [SqlTokenizer] produces it: its kind, its text as written, and its
 * start and exclusive end offsets in the SQL. [identifier] is the name a word or quoted identifier
 * stands for (the quotes removed), null for other kinds.
 */
data class SqlToken(
    val kind: SqlTokenType,
    val text: String,
    val start: Int,
    val end: Int,
    val identifier: String? = null,
) {
    /** The upper-cased text of a bare word (a keyword candidate); null for any other kind. */
    val upperText: String?
        get() = if (kind == SqlTokenType.WORD) text.uppercase(Locale.ROOT) else null

    val isWordOrQuotedIdentifier: Boolean
        get() = kind == SqlTokenType.WORD || kind == SqlTokenType.QUOTED_IDENTIFIER

    /** True when this is the bare word [word], compared case-insensitively. */
    fun matchesWord(word: String): Boolean =
        kind == SqlTokenType.WORD && text.equals(word, ignoreCase = true)
}
