/*
 * Tool error with a machine-readable code and optional JSON details, typed as an
 * IllegalArgumentException.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonObject

internal class AutomationToolException(
    val code: String,
    override val message: String,
    val details: JsonObject? = null,
) : IllegalArgumentException(message)
