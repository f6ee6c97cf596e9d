/*
 * A serializable enum listing the kinds of item that a portable workflow canvas records.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
enum class PortableCanvasItemKind {
    WORKER,
    CONTROL,
    STATIC_FILE,
    STATIC_FOLDER,
    PINNED_ARTIFACT,
}
