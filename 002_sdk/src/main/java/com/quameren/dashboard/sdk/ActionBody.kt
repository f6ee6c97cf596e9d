package com.quameren.dashboard.sdk

/**
 * A request body declared as a [mediaType] plus ordered [segments].
 */
data class ActionBody(
    val mediaType: String,
    val segments: List<ActionValue>,
) {
    /**
     * Both checks run on every construction, copy() included, and throw IllegalArgumentException,
     * so an instance always has a media type and a segment.
     */
    init {
        require(mediaType.isNotBlank()) { "An HTTP action body needs a media type" }
        require(segments.isNotEmpty()) { "An HTTP action body needs at least one segment" }
    }
}
