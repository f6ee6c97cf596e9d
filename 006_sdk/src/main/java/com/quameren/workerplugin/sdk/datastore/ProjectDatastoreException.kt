package com.quameren.workerplugin.sdk.datastore

/**
 * Thrown by [ProjectDatastore] operations that cannot be serviced.
 *
 * [code] is machine-readable.
 */
class ProjectDatastoreException(
    /** Machine-readable code (a `CODE_*` constant below). */
    val code: String,
    message: String,
    /** Optional recovery steps surfaced to the user. */
    val nextActions: List<String> = emptyList(),
    /** Hint that the caller may retry once the cause clears. */
    val retriable: Boolean = false,
    /** For `executeBatch` bind-set failures: the failing parameter-set index. */
    val failedParameterSetIndex: Int? = null,
    /** When known, the offset in the SQL text that the failure points at. */
    val position: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Puts the machine-readable code beside the message, so logs show both without reading fields.
     */
    override fun toString(): String = "ProjectDatastoreException($code): $message"

    companion object {
        /**
         * Every member of the sentinel datastore and sentinel KV store throws with this code.
         */
        const val CODE_UNAVAILABLE = "unavailable"
        const val CODE_UNDECLARED_CAPABILITY = "undeclared_capability"
    }
}
