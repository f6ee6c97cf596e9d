/*
 * Pairs dashboard source with its declaration and revision, and recomputes the fingerprint from
 * the source on each read.
 */
package com.quameren.desktop.dashboard

data class DashboardSourceSnapshot(
    val source: String,
    val declaration: DashboardAuthoringDeclaration,
    val sourceRevision: String,
) {
    val sourceFingerprint: String
        get() = DashboardStore.keyOf(source)
}
