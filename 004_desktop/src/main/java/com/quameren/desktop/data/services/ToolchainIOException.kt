package com.quameren.desktop.data.services

import java.io.IOException

/**
 * [IOException] thrown when the bundled worker toolchain can't run on this
 * host.
 *
 * Pairs a [WorkerToolsStatus] with the underlying subprocess detail so
 * [describe] can render the full troubleshooting block in one shot.
 */
class ToolchainIOException(
  val toolchain: WorkerToolsStatus,
  @JvmField val detail: String,
  cause: Throwable? = null,
) : IOException("${toolchain.message}: $detail", cause) {
  /** Renders the troubleshooting block: status message, toolchain, detail and hint. */
  fun describe(): String = "${toolchain.message} (toolchain: ${toolchain.code}).\n" +
    detail +
    "\n" +
    toolchain.hint
}
