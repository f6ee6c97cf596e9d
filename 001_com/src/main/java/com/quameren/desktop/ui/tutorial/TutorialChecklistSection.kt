/*
 * Pairs a section title with the checklist items listed under it.
 */
package com.quameren.desktop.ui.tutorial

data class TutorialChecklistSection(
    val title: String,
    val items: List<TutorialChecklistItem>,
)
