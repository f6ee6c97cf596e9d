/*
 * Holds imported requirements JSON and its sha256 string, and reads title and outcome from it as
 * strings.
 */
package com.quameren.desktop.handoff

import kotlinx.serialization.json.JsonObject

public data class AutomationPlan(public val requirements: JsonObject, public val sha256: String) {
    public val title: String get() = requirements.getString("title")
    public val outcome: String get() = requirements.getString("outcome")
}
