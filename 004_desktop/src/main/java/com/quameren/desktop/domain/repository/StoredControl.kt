package com.quameren.desktop.domain.repository

/**
 * A flow-control row as stored; definitionJson stays unparsed and is null when empty.
 */
data class StoredControl(
    val id: String,
    val kind: String,
    val definitionVersion: Int,
    val definitionJson: String?,
)
