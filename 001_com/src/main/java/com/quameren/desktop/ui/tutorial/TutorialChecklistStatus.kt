/*
 * An item is done if an open project auto-completes it or its id is stored.
 */
package com.quameren.desktop.ui.tutorial

fun isCompleted(
    item: TutorialChecklistItem,
    projectOpen: Boolean,
    completedIds: Set<String>,
): Boolean {
    if (item.autoCompletedWhenProjectOpen && projectOpen) return true
    return item.id in completedIds
}
