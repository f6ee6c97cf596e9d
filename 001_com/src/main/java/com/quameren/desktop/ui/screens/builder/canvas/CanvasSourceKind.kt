package com.quameren.desktop.ui.screens.builder.canvas

/** Where a canvas source or artifact node comes from. */
enum class CanvasSourceKind {
    STATIC_FILE,
    STATIC_FOLDER,
    PINNED_ARTIFACT,
    OUTPUT_ARTIFACT,
}

/** The connection source's name for [CanvasSourceKind]. */
typealias CanvasStaticConnectionSourceKind = CanvasSourceKind

/** The source picker's name for [CanvasSourceKind]. */
typealias CanvasNodeSourceKindUi = CanvasSourceKind

/** The artifact node's name for [CanvasSourceKind]. */
typealias CanvasNodeKind = CanvasSourceKind

/** A port issue is rated like any canvas issue. */
typealias CanvasPortIssueSeverity = IssueSeverity

/** The group of the source picker that an option is listed under. */
enum class CanvasSourcePickerSourceCategory {
    USER_FILES,
    USER_FOLDERS,
    PINNED_ARTIFACTS,
}

/** The canvas labels' name for [CanvasSourceKind]. */
typealias InputSourceKind = CanvasSourceKind
