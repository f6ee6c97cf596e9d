package com.quameren.desktop.automation.model

import kotlinx.serialization.json.Json

/** The JSON settings of the automation model ([JsonConfig]), under the name the callers use. */
object AutomationJsonSerializers {
    val json: Json
        get() = JsonConfig.json

    fun json(): Json = JsonConfig.json
}
