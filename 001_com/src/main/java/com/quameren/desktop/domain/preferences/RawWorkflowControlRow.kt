/*
 * Carries one raw control row, whose definition JSON may be absent.
 */
package com.quameren.desktop.domain.preferences

data class RawWorkflowControlRow(
    val id: String,
    val kind: String,
    val definitionVersion: Int,
    val definitionJson: String?,
)
