package com.quameren.desktop.dashboard

/**
 * What a confirmed dashboard action did: the event summary of its steps and the run ids of the
 * workflows it started, in step order.
 */
data class ActionConfirmation(
    val summary: String,
    val runIds: List<String>,
)
