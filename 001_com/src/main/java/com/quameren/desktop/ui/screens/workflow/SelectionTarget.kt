package com.quameren.desktop.ui.screens.workflow

/**
 * The selection is either one control or one worker, each identified by id.
 */
sealed interface SelectionTarget {
    data class Control(val controlId: String) : SelectionTarget
    data class Worker(val workerId: String) : SelectionTarget
}
