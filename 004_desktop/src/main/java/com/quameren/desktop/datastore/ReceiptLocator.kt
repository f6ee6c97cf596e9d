package com.quameren.desktop.datastore

import java.io.File

/** Finds the Project DB receipt that a worker's datastore writes left in a run folder. */
object ReceiptLocator {
    private const val RECEIPT_FILE = "datastore-receipt.json"

    /** The receipt under the run's `.ipek/workers/<workerId>` folder, or null when the worker wrote none. */
    fun locate(runDir: File, workerId: String): File? =
        File(File(File(runDir, ".ipek"), "workers"), workerId.replace(Regex("[^a-zA-Z0-9._-]"), "_"))
            .resolve(RECEIPT_FILE)
            .takeIf { it.isFile }
}
