package com.quameren.desktop.handoff

/**
 * code is a stable machine identifier (for example "schema" or "cycle"); message is for people.
 */
public data class PlanIssue(val path: String, val code: String, public val message: String)
