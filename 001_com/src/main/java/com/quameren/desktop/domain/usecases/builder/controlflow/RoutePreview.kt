/*
 * Holds a route preview: revision, optional source fingerprint and evaluation, optional failure
 * code and detail, and a truncation flag.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

data class RoutePreview(
    val routeRevision: String,
    val sourceFingerprint: String?,
    val evaluation: PathOutcome?,
    val sourceFailureCode: String? = null,
    val safeDetail: String? = null,
    val truncated: Boolean = false,
)
