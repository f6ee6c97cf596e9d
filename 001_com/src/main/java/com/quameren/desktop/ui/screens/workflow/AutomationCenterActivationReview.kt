/*
 * Pairs an automation configuration with its preview; being private, the class is visible only
 * within this file.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.automation.AutomationPreview
import com.quameren.desktop.automation.persistence.AutomationConfig

private data class AutomationCenterActivationReview(
    val registration: AutomationConfig,
    val preview: AutomationPreview
)
