/*
 * Serializable record pairing one failed item's name with its error text, convertible from a
 * plugin SDK FileFailure.
 */
package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.FileFailure
import kotlinx.serialization.Serializable

@Serializable
data class WorkerItemFailure(
    val itemName: String,
    val error: String
) {
    companion object {
        /**
         * Maps the SDK failure's fileName to itemName and copies its error text unchanged.
         */
        fun fromFileFailure(fileFailure: FileFailure): WorkerItemFailure {
            return WorkerItemFailure(
                itemName = fileFailure.fileName,
                error = fileFailure.error
            )
        }
    }
}
