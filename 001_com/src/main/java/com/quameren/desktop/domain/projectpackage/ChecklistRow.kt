package com.quameren.desktop.domain.projectpackage

/** One row of the export checklist. */
data class ChecklistRow(val key: String, val section: String, val text: String, val done: Boolean)
