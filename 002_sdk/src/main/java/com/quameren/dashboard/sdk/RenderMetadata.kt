/*
 * Bundles the render time with the data's as-of time and freshness.
 */
package com.quameren.dashboard.sdk

import java.time.Instant

public data class RenderMetadata(
    public val renderedAt: Instant,
    public val dataAsOf: DataAsOf,
    public val freshness: FreshnessStatus,
)
