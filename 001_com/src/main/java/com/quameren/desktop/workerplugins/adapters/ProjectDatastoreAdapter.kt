package com.quameren.desktop.workerplugins.adapters

import com.quameren.workerplugin.sdk.datastore.ProjectDatastoreException

/** Row cap for transaction export streams. */
private const val MAX_TX_STREAM_ROWS = 250_000

/**
 * Maps the entity-core [com.quameren.desktop.datastore.ProjectDatastoreException]
 * to the plugin-facing SDK's [ProjectDatastoreException], field for field,
 * keeping the original exception as the cause.
 */
fun com.quameren.desktop.datastore.ProjectDatastoreException.toSdkException(): ProjectDatastoreException =
    ProjectDatastoreException(
        code = code(),
        message = message.orEmpty(),
        category = category(),
        detail = detail(),
        retryable = retryable(),
        cause = this
    )
