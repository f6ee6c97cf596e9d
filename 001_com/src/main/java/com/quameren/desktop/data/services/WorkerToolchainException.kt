/*
 * Carries a classified build-tool problem and its detail text, and formatMessage adds the
 * problem's code and hint, which the exception message leaves out.
 */
package com.quameren.desktop.data.services

import java.io.IOException

/** Build-tool failure with a classified [toolchain][BuildToolsProblem]. */
class WorkerToolchainException(
    val toolchain: BuildToolsProblem,
    val detail: String,
    cause: Throwable? = null,
) : IOException("${toolchain.message}: $detail", cause) {
    fun formatMessage(): String =
        "${toolchain.message} (toolchain: ${toolchain.code}).\n$detail\n${toolchain.hint}"
}
