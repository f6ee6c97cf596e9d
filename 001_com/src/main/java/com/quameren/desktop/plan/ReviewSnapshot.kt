package com.quameren.desktop.plan

import kotlinx.serialization.Serializable

/**
 * The signed payload of a project change review token (see ProjectOverviewStore).
 */
@Serializable
internal data class ReviewSnapshot(val projectKey: String, val entries: List<ReviewEntry>)
