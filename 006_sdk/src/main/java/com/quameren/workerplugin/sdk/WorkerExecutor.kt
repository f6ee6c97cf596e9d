/*
 * Maps an ExecutionContext to an ExecutionResult by suspending; as a fun interface, a lambda can
 * implement it.
 */
package com.quameren.workerplugin.sdk

public fun interface WorkerExecutor {
    public suspend fun execute(context: ExecutionContext): ExecutionResult
}
