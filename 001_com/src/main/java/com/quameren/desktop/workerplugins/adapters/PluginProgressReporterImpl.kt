/*
 * Sends plugin progress to the Logger. Counted progress goes through logger.progress, using
 * "Processing..." when no message is given, indeterminate progress is logged as info, and
 * completion is logged as a debug line.
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.domain.logging.Logger
import com.quameren.workerplugin.sdk.interfaces.ProgressReporter

class PluginProgressReporterImpl(
    private val logger: Logger
) : ProgressReporter {

    override suspend fun reportProgress(current: Int, total: Int, message: String?) {
        val msg = message ?: "Processing..."
        logger.progress(msg, current, total)
    }

    override suspend fun reportIndeterminate(message: String) {
        logger.info(message)
    }

    override suspend fun complete() {
        logger.debug("Processing complete")
    }
}
