package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.datastore.DatastoreException
import com.quameren.workerplugin.sdk.datastore.ProjectDatastoreException

private const val MAX_TX_STREAM_ROWS = 250_000

// converts internal datastore exceptions to sdk-exceptions,
// keeping the original exception as cause
internal fun DatastoreException.toSdkException(): ProjectDatastoreException =
    ProjectDatastoreException(
        category = this.codeName,
        message = this.message.orEmpty(),
        details = this.details,
        isRetryable = this.isRetryable,
        position = this.position,
        cause = this
    )
