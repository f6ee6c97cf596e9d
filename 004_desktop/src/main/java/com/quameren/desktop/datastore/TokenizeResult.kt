/*
 * Sealed tokenizer outcome: a token list on success, or a reason string on failure.
 */
package com.quameren.desktop.datastore

sealed interface TokenizeResult {
    data class TokenizeSuccess(val tokens: List<SqlToken>) : TokenizeResult

    data class TokenizeFailure(val reason: String) : TokenizeResult
}
