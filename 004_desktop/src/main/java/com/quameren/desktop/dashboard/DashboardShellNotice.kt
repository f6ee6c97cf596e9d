/*
 * Holds one notice text for the dashboard shell, with kind "warn" unless given.
 */
package com.quameren.desktop.dashboard

data class DashboardShellNotice(val text: String, val kind: String = "warn")
