/*
 * Serializable record of who published a package, with its type defaulting to vendor.
 */
package com.quameren.desktop.workerplugins.packages

import kotlinx.serialization.Serializable

@Serializable
data class WorkerPackagePublisher(
    val name: String,
    val type: String = TYPE_VENDOR
) {
    /**
     * The type field is a plain String, so these constants are not enforced.
     */
    companion object {
        const val TYPE_VENDOR: String = "vendor"
        const val TYPE_USER: String = "user"
        const val TYPE_COMMUNITY: String = "community"
    }
}
