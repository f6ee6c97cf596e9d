/*
 * Pairs optional cursor strings for runs and automations, and either may be null.
 */
package com.quameren.desktop.datastore

data class DashboardProjectionCursors(val runs: String?, val automations: String?)
