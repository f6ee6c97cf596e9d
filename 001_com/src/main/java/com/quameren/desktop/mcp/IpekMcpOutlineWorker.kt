package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A worker entry in the outline. */
@Serializable
data class IpekMcpOutlineWorker(
    /** The ID of the worker. */
    val id: String,
    /** The name of the worker instance. */
    val name: String,
    /** The type name of the worker. */
    val type: String,
    /** The version of the worker. */
    val version: IpekMcpOutlineVersion,
    /** The parameters of the worker. */
    val parameters: JsonObject = JsonObject(mapOf()),
    /** How many parameters were loaded at default values. */
    val parametersAtDefault: Int = 0,
    /**
     * The name of the folder relative to the parent into which the worker will write
     * files.
     */
    val outputFolder: String,
    val runPerItem: JsonElement? = null,
    val executionPolicy: JsonElement? = null,
)
