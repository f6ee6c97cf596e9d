/*
 * Serializable enumeration of the four kinds of input source.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
public enum class InputSourceKind {
    USER_FILE,
    USER_FOLDER,
    WORKER_OUTPUT,
    PINNED_ARTIFACT,
}
