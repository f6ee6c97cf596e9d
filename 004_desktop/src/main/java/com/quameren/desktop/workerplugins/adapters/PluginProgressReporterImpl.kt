package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.domain.logging.Logger
import com.quameren.workerplugin.sdk.interfaces.ProgressReporter

/**
 * Implementation of ProgressReporter for plugins.
 * Maps plugin progress calls to UI logger updates.
 *
 * @param logger Logger instance that receives the progress updates
 */
class PluginProgressReporterImpl(
    private val logger: Logger
) : ProgressReporter {

    override suspend fun reportProgress(current: Int, total: Int, message: String?) {
        // A null message becomes "Processing...", so the range is always logged with text.
        logger.progress(message ?: "Processing...", current, total)
    }

    override suspend fun reportIndeterminate(message: String) {
        logger.info(message)
    }

    /**
     * Only a debug line; no final range update is sent.
     */
    override suspend fun complete() {
        logger.debug("Processing complete")
    }
}
