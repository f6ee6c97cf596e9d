package com.quameren.workerplugin.sdk.interfaces

import com.quameren.workerplugin.sdk.domain.WorkerActivitySource

/** Reports real activity (bytes, events, items) of long work that runs outside a managed process. */
interface ActivityReporter {
    fun start(message: String? = null, byteTotal: Long? = null, eventTotal: Long? = null, itemTotal: Long? = null)

    fun recordActivity(
        byteDelta: Long = 0,
        eventDelta: Long = 0,
        source: WorkerActivitySource = WorkerActivitySource.WORKER,
        message: String? = null,
    )

    fun markSilent(message: String? = null)

    fun markStalled(message: String)

    fun complete(message: String? = null)

    fun fail(message: String)

    fun cancel(message: String? = null)
}

/** The reporter of a host that shows no activity: every call is ignored. */
object UnavailableActivityReporter : ActivityReporter {
    override fun start(message: String?, byteTotal: Long?, eventTotal: Long?, itemTotal: Long?) = Unit
    override fun recordActivity(byteDelta: Long, eventDelta: Long, source: WorkerActivitySource, message: String?) = Unit
    override fun markSilent(message: String?) = Unit
    override fun markStalled(message: String) = Unit
    override fun complete(message: String?) = Unit
    override fun fail(message: String) = Unit
    override fun cancel(message: String?) = Unit
}
