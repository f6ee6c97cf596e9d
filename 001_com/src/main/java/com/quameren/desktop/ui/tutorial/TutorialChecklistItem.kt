package com.quameren.desktop.ui.tutorial

/**
 * The id is also the suffix of the stored done-flag key, so renaming an id orphans its saved
 * state.
 */
data class TutorialChecklistItem(
    val id: String,
    val title: String,
    val detail: String,
    val screen: Screen? = null,
    val target: TourTarget? = null,
    /** When true, the item counts as done whenever a project is open. */
    val autoCompletedWhenProjectOpen: Boolean = false,
)
