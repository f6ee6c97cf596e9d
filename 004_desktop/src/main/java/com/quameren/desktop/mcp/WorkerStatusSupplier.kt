package com.quameren.desktop.mcp

import com.quameren.desktop.data.services.WorkerToolchain

/**
 * Supplies the worker toolchain's current status on each call.
 */
internal class WorkerStatusSupplier(
    private val receiver: WorkerToolchain,
) : () -> WorkerToolchain.Status {
    /**
     * Status is queried on every call and nothing is cached here.
     */
    override fun invoke(): WorkerToolchain.Status = receiver.status()
}
