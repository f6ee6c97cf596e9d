/*
 * Serializable record of a pinned artifact reference, whether it resolved, and an optional path
 * state.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import kotlinx.serialization.Serializable

/**
 * Because pathState has a default, decoding accepts input that omits it and yields null.
 */
@Serializable
data class PreparedPinState(
    val ref: PinnedArtifactRef,
    val resolved: Boolean,
    val pathState: PreparedPathState? = null,
)
