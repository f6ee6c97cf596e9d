package com.quameren.desktop.handoff

/**
 * Because code is private, callers read only path and message, though equality and toString still
 * include code.
 */
public data class PlanIssue(val path: String, private val code: String, public val message: String)
