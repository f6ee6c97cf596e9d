package com.quameren.desktop.datastore

/**
 * Throws a [DatastoreException]; [fail] never returns.
 */
internal fun fail(
    code: ErrorCode,
    message: String,
    details: List<String> = emptyList(),
    retryable: Boolean = false,
    position: Int? = null,
    cause: Throwable? = null,
): Nothing = throw DatastoreException(code, message, details, retryable, position, cause)
