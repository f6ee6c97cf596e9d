package com.quameren.desktop.automation

/**
 * Title and message of a notification that asks for the user's attention about an Automation.
 */
data class AutomationAttentionNotification(val title: String, val message: String)
