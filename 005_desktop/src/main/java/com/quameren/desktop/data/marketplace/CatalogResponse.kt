/*
 * Holds a status code and raw body, and any 2xx status counts as success.
 */
package com.quameren.desktop.data.marketplace

class CatalogResponse(
    val status: Int,
    val body: ByteArray,
) {
    val isSuccess: Boolean
        get() = status in 200..299
}
