/*
 * Serializable enum with two datastore modes, EMPTY and PROJECT_SNAPSHOT.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
enum class WorkerTestDatastoreMode {
    EMPTY,
    PROJECT_SNAPSHOT,
}
