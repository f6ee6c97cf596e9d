package com.quameren.workerplugin.sdk

/**
 * Distinguishes a normal workflow run from a standalone worker test.
 */
enum class ExecutionMode {
    /** Normal execution in a workflow */
    WORKFLOW,
    
    /** Test execution of a worker */
    WORKER_TEST
}
