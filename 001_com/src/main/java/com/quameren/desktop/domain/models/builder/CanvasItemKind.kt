package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * The kinds of thing that can sit on the canvas.
 */
@Serializable
enum class CanvasItemKind {
    /**
     * Serialized by constant name; renaming an entry changes its encoded form.
     */
    WORKER,

    CONTROL,

    STATIC_FILE,

    STATIC_FOLDER,

    PINNED_ARTIFACT,

    OUTPUT_ARTIFACT,

    TRIGGER,
}
