package com.quameren.desktop.datastore

/**
 * Sealed, so a when over a result must cover both Success and Failure.
 */
sealed interface TokenizeResult {
    data class Success(val tokens: List<SqlToken>) : TokenizeResult

    data class Failure(val reason: String) : TokenizeResult
}
