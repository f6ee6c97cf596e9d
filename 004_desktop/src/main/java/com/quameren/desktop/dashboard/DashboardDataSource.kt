/*
 * Supplies dashboard pages, hrefs and asset URLs. Implementers must provide the fetch and find
 * members, while action, link, lookup and acknowledgement calls have defaults.
 */
package com.quameren.desktop.dashboard

interface DashboardDataSource {
    val descriptor: DashboardDataDescriptor?
    suspend fun fetchPage(): DashboardBundle?
    fun findPage(page: String): DashboardBundle?
    fun findHref(href: String): String?
    fun findAssetUrl(name: String): String?
    suspend fun runAction(name: String, payload: String, confirmed: Boolean): ActionOutcome = ActionOutcome.MessageOutcome("Action not available", "Actions run only in the Corvel app.", false, false)
    suspend fun runActionWithData(action: String, data: DashboardDataActionRequest): ActionOutcome = ActionOutcome.MessageOutcome("Action not available", "Actions run only in the Corvel app.", false, false)
    /**
     * By default the link is reported as not opened.
     */
    suspend fun openLink(url: String, context: String): ActionOutcome = ActionOutcome.OpenedOutcome(false, "Links open only in the Corvel app.")
    /**
     * Null by default, meaning no page is found.
     */
    fun lookupPage(page: String): DashboardBundle? = null
    fun acknowledgeNotice(report: DashboardViewReport) {}
}
