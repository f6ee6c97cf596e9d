package com.quameren.desktop.ui.screens.builder

/**
 * The registration whose activation the Automation Center is reviewing; a non-null value shows
 * the review dialog.
 */
internal typealias AutomationDialogTarget = AutomationCenterActivationReview
