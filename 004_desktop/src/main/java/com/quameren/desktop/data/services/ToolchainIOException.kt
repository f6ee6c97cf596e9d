package com.quameren.desktop.data.services

import java.io.IOException

/**
 * [IOException] thrown when the bundled worker toolchain can't run on this
 * host.
 *
 * Pairs a [WorkerToolsStatus] with the underlying subprocess detail so
 * [summary] can render the full troubleshooting block in one shot.
 */
class ToolchainIOException(
  val toolsStatus: WorkerToolsStatus,
  @JvmField val detail: String,
  cause: Throwable? = null,
) : IOException("${toolsStatus.message}: $detail", cause) {
  /** Renders the troubleshooting block: status message, toolchain, detail and hint. */
  val summary: String get() = "${toolsStatus.message} (toolchain: ${toolsStatus.code}).\n" +
    detail +
    "\n" +
    toolsStatus.hint
}
