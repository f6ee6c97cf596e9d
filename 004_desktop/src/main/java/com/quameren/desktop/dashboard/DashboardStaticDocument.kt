package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DataAsOf
import com.quameren.dashboard.sdk.FreshnessStatus
import com.quameren.dashboard.sdk.RenderMetadata
import java.time.Instant

data class DashboardStaticDocument(
    val html: String,
    val identity: String,
    val renderedAt: Instant,
    val validation: DashboardValidationResult,
) {
    /**
     * Data age is always Unknown while freshness is always FRESH; the page ran no queries and has
     * no store revisions.
     */
    fun toPage(): DashboardRenderOutput = DashboardRenderOutput(
        html = html,
        metadata = RenderMetadata(
            renderedAt = renderedAt,
            dataAsOf = DataAsOf.Unknown,
            freshness = FreshnessStatus.FRESH,
        ),
        validation = validation,
        queries = emptyList(),
        revisions = null,
    )
}
