package com.quameren.desktop.domain.projectpackage

/**
 * One possibly host-specific value found in a workflow worker's parameters or a dashboard's
 * settings, offered for blanking before export.
 */
data class ReviewRow(
    val key: ReviewRowKey,
    val ownerLabel: String,
    val location: String,
    val value: String,
    val reason: String,
)
