/*
 * Two serializable control kinds, ROUTE and JOIN; kotlinx.serialization encodes each by its
 * constant name, so renaming one changes stored data.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
enum class WorkflowControlKind {
    ROUTE,
    JOIN
}
