/*
 * Runs a caller's block inside a service transaction and hands it a TxAdapter that wraps the raw
 * transaction.
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.workerplugins.adapters.ProjectDatastoreAdapter.TxAdapter

/**
 * Here actor is passed without a cast, and the result is whatever withTransaction returns.
 */
internal suspend fun ProjectDatastoreAdapter.runTransactionBlock(block: suspend (TxAdapter) -> Any?): Any? =
    service.withTransaction(projectRoot, actor) { tx ->
        block(this.TxAdapter(tx, actor))
    }
