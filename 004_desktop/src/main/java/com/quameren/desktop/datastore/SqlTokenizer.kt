/*
 * Splits SQL text into a flat list of tokens, each with its raw text and start and end offsets,
 * and skips whitespace and comments. tokenize walks the string once with an index and tests each
 * character against rules in a fixed order. The first rule that matches consumes its span, and the
 * loop then goes on. findClosingQuote closes quoted spans, scanNumber measures numbers, and
 * unquoteIdentifier unescapes identifiers in double quotes or backticks. An unterminated comment,
 * literal or quoted identifier ends the scan with a failure, and the tokens found so far are
 * dropped.
 */
package com.quameren.desktop.datastore

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
internal object SqlTokenizer {

    fun tokenize(sql: String): TokenizeResult {
        val tokens = mutableListOf<SqlToken>()
        var i = 0
        val n = sql.length
        while (i < n) {
            val c = sql[i]

            // Whitespace
            if (c.isWhitespace()) { i++; continue }

            // Line comment: --
            if (c == '-' && i + 1 < n && sql[i + 1] == '-') {
                // The comment runs to the next newline or to the end of input, so an unterminated
                // line comment is accepted; the newline itself is left for the whitespace rule.
                i += 2
                while (i < n && sql[i] != '\n') i++
                continue
            }

            // Block comment: /* */
            if (c == '/' && i + 1 < n && sql[i + 1] == '*') {
                val end = sql.indexOf("*/", i + 2)
                if (end < 0) return TokenizeResult.TokenizeFailure("Unterminated block comment.")
                i = end + 2
                continue
            }

            // Blob literal: X'...
            if ((c == 'x' || c == 'X') && i + 1 < n && sql[i + 1] == '\'') {
                // This rule must run before the word rule, or X'0A' would split into the word X
                // and a string; the token text keeps the X prefix and both quotes.
                val end = findClosingQuote(sql, i + 1, '\'', doubled = true)
                if (end == null) return TokenizeResult.TokenizeFailure("Unterminated blob literal.")
                val text = sql.substring(i, end + 1)
                tokens += SqlToken(SqlTokenType.BLOB_LITERAL, text, i, end + 1)
                i = end + 1
                continue
            }

            // String literal: '...'
            if (c == '\'') {
                // A doubled quote is an escape, not an end: in 'it''s' the pair at offsets 3 and 4
                // is skipped, and the token closes at offset 6. The text is kept raw, with its
                // quotes and without unescaping.
                val end = findClosingQuote(sql, i, '\'', doubled = true)
                if (end == null) return TokenizeResult.TokenizeFailure("Unterminated string literal.")
                val text = sql.substring(i, end + 1)
                tokens += SqlToken(SqlTokenType.STRING_LITERAL, text, i, end + 1)
                i = end + 1
                continue
            }

            // Quoted identifier: "..." or `...`
            if (c == '"') {
                val end = findClosingQuote(sql, i, '"', doubled = true)
                if (end == null) return TokenizeResult.TokenizeFailure("Unterminated quoted identifier.")
                val text = sql.substring(i, end + 1)
                // Only quoted identifiers get an unescaped name as the extra argument; "a""b"
                // yields a"b.
                val inner = unquoteIdentifier(text)
                tokens += SqlToken(SqlTokenType.QUOTED_IDENTIFIER, text, i, end + 1, inner)
                i = end + 1
                continue
            }
            if (c == '`') {
                val end = findClosingQuote(sql, i, '`', doubled = true)
                if (end == null) return TokenizeResult.TokenizeFailure("Unterminated quoted identifier.")
                val text = sql.substring(i, end + 1)
                val inner = unquoteIdentifier(text)
                tokens += SqlToken(SqlTokenType.QUOTED_IDENTIFIER, text, i, end + 1, inner)
                i = end + 1
                continue
            }

            // Bracket identifier: [...]
            if (c == '[') {
                // Brackets have no escape rule: the first ']' closes the identifier, and the inner
                // text is used unchanged.
                val end = sql.indexOf(']', i + 1)
                if (end < 0) return TokenizeResult.TokenizeFailure("Unterminated quoted identifier.")
                val text = sql.substring(i, end + 1)
                val inner = text.substring(1, text.length - 1)
                tokens += SqlToken(SqlTokenType.QUOTED_IDENTIFIER, text, i, end + 1, inner)
                i = end + 1
                continue
            }

            // Word (keyword or identifier): letter/_ start
            if (c.isLetter() || c == '_') {
                var j = i + 1
                // After the first letter or underscore, digits and '$' may follow, so a1$b is one
                // word; keywords are not told apart from identifiers here.
                while (j < n && (sql[j].isLetterOrDigit() || sql[j] == '_' || sql[j] == '$')) j++
                val text = sql.substring(i, j)
                tokens += SqlToken(SqlTokenType.WORD, text, i, j, text)
                i = j
                continue
            }

            // Number: 12, 12.5, 1e3, 0xff, .5e-2
            if (c.isDigit() || (c == '.' && i + 1 < n && sql[i + 1].isDigit())) {
                // A '.' starts a number only when a digit follows it, so .5 is a number while a
                // lone '.' falls through to punctuation.
                val end = scanNumber(sql, i)
                val text = sql.substring(i, end)
                tokens += SqlToken(SqlTokenType.NUMBER, text, i, end)
                i = end
                continue
            }

            // Parameters: ?, ?NNN, :name, @name, $name
            if (c == '?' || c == ':' || c == '@' || c == '$') {
                var j = i + 1
                // Only letters, digits and underscores may follow the sigil: a bare ? gives
                // one-character text, and ?12 or :name keep the sigil in the text. '$' reaches
                // this rule because the word rule doesn't accept it as a first character.
                while (j < n && (sql[j].isLetterOrDigit() || sql[j] == '_')) j++
                val text = sql.substring(i, j)
                tokens += SqlToken(SqlTokenType.PARAMETER, text, i, j)
                i = j
                continue
            }

            // Semicolon
            if (c == ';') {
                tokens += SqlToken(SqlTokenType.SEMICOLON, ";", i, i + 1)
                i++
                continue
            }

            // Other punctuation (but NOT string/ident quotes which are handled above)
            tokens += SqlToken(SqlTokenType.PUNCTUATION, c.toString(), i, i + 1)
            // Each remaining character becomes its own one-character token, so <= yields '<' and
            // '='. Only whitespace and comments are dropped from the input.
            i++
        }
        return TokenizeResult.TokenizeSuccess(tokens)
    }

    private fun findClosingQuote(sql: String, start: Int, quote: Char, doubled: Boolean): Int? {
        // Scanning starts just after the opening quote at start. When doubled is set, a pair of
        // quote characters is skipped as an escape, so the first lone quote closes the span. If
        // input ends first, the result is null.
        var i = start + 1
        while (i < sql.length) {
            if (sql[i] == quote) {
                if (doubled && i + 1 < sql.length && sql[i + 1] == quote) {
                    i += 2
                    continue
                }
                return i
            }
            i++
        }
        return null
    }

    private fun scanNumber(sql: String, start: Int): Int {
        var i = start
        val n = sql.length
        // Hex
        if (sql[i] == '0' && i + 1 < n && (sql[i + 1] == 'x' || sql[i + 1] == 'X')) {
            // Any run of hex digits is taken; "0x" with no digits after it still ends at start +
            // 2.
            i += 2
            while (i < n && (sql[i].isDigit() || sql[i] in "abcdefABCDEF")) i++
            return i
        }
        // Decimal / float / exponent
        var sawExponent = false
        // Digits and dots are taken without counting, so 1.2.3 is one number. One exponent marker
        // with an optional sign is allowed: 1.5e-3 ends after the 3, and in 1e3e4 the scan stops
        // at the second e.
        while (i < n) {
            val ch = sql[i]
            when {
                ch.isDigit() -> i++
                ch == '.' -> i++
                (ch == 'e' || ch == 'E') && !sawExponent -> {
                    sawExponent = true
                    i++
                    if (i < n && (sql[i] == '+' || sql[i] == '-')) i++
                }
                else -> return i
            }
        }
        return i
    }

    private fun unquoteIdentifier(quoted: String): String {
        val quote = quoted.first()
        // The first and last characters are dropped, and each doubled quote collapses to one:
        // `a``b` gives a`b.
        val inner = quoted.substring(1, quoted.length - 1)
        // Doubled-quote escaping: "" → "
        return inner.replace("$quote$quote", quote.toString())
    }
}
