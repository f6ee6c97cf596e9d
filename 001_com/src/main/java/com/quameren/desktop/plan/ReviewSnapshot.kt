package com.quameren.desktop.plan

import kotlinx.serialization.Serializable

/**
 * Private to this file, so only code here can build or serialize snapshots.
 */
@Serializable
private data class ReviewSnapshot(val projectKey: String, val entries: List<ReviewEntry>)
