package com.quameren.desktop.domain.projectpackage

/**
 * One Project DB table of a package in a merge preview: its [rowCount], and whether its rows can
 * be appended to the destination project's table ([append]) or why not ([skipReason], or a table
 * the destination already has under another worker).
 */
data class MergeTable(
    val id: String,
    val rowCount: Long,
    val append: Boolean,
    val skipReason: String? = null,
    val tableClaimedHere: Boolean = false,
    val tableClaimedElsewhere: Boolean = false,
)
