package com.quameren.desktop.ui.screens.builder

/** The view model's and the Project DB panel's name for a run's [ProjectDataRunEvidence]. */
typealias ProjectRunEvidence = ProjectDataRunEvidence
