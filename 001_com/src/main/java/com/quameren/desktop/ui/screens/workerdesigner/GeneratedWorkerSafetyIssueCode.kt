/*
 * Enumerates kinds of safety findings for generated workers: schema, port and format declarations,
 * output paths, SDK version, subprocesses, database and datastore use.
 */
package com.quameren.desktop.ui.screens.workerdesigner

enum class GeneratedWorkerSafetyIssueCode {
    MISSING_SCHEMA,
    MISSING_INPUT_PORTS,
    MISSING_OUTPUT_PORTS,
    BROAD_INPUT_FORMAT,
    BROAD_OUTPUT_FORMAT,
    INVALID_OUTPUT_PATH,
    LEGACY_INPUT_SCAN_WITH_EXPLICIT_PORTS,
    MISSING_SDK_VERSION,
    UNMANAGED_SUBPROCESS,
    PRIVATE_DATABASE_ACCESS,
    UNDECLARED_DATASTORE_USE,
    UNUSED_DATASTORE_DECLARATION,
}
