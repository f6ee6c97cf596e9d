package com.quameren.desktop.datastore

/**
 * Typed datastore exception carrying a stable [ErrorCode].
 *
 * [details] holds additional findings; [position], when known, points into the request text.
 */
class DatastoreException(
    val code: ErrorCode,
    message: String,
    val details: List<String> = emptyList(),
    val retryable: Boolean = false,
    val position: Int? = null,
    cause: Throwable? = null,
    /** Optional fix suggestion, carried separately from the message text. */
    val hint: String? = null,
    /** Name of the table, view or column the failing statement referred to but the store lacks. */
    val missingObject: String? = null,
) : Exception(message, cause) {
    /**
     * Exposes the string form of code, the same value that toString prints in its prefix.
     */
    val codeName: String get() = code.code

    override fun toString(): String = "ProjectDatastoreException(${code.code}): $message"
}
