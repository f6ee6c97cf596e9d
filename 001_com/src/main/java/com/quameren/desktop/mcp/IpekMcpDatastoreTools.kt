/*
 * Describes the four Project DB tools offered over MCP as JSON Schemas, and decides which
 * permission each call needs. `definitions()` builds every input schema through `objectSchema`,
 * which runs a `SchemaBuilder` block that fills an ordered property map and a required-key list,
 * then wraps both in a closed object schema. All four tools share one open output schema.
 * `requiredPermissions` picks a permission from the tool name and, for the two tools that can
 * write, from the mode argument. The tool names are repeated as literals in `toolNames`,
 * `definitions` and `requiredPermissions`, so renaming a tool means changing all three.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object IpekMcpDatastoreTools {
    /**
     * Holds the same four names that `definitions()` declares and that `requiredPermissions`
     * matches in its branches.
     */
    val toolNames: Set<String> = setOf(
        "inspect_project_datastore",
        "query_project_datastore",
        "execute_project_datastore",
        "reset_project_datastore_owner",
    )

    /**
     * Builds a new list on each call, with tools in the order declared here.
     */
    fun definitions(): List<IpekMcpToolDefinition> = listOf(
        IpekMcpToolDefinition(
            name = "inspect_project_datastore",
            description =
                "Inspect the open project's Project DB: summary, tables, one table's schema and applied migrations, recent " +
                    "table-level changes, or an integrity check. Read-only and value-free. Call this before writing SQL or " +
                    "before creating or changing a datastore-aware worker.",
            inputSchema = objectSchema {
                // Not passed to `required`, so callers may leave out the action.
                putEnumProperty(
                    "action",
                    listOf("summary", "list_tables", "describe_table", "recent_changes", "integrity"),
                    "What to inspect (default summary).",
                )
                putProperty("table", "string", "Table name, for describe_table and recent_changes.")
                putProperty("includeIpekMetadata", "boolean", "Include Ipek's own _ipek_* tables in list_tables.")
                // The range 1-100 is stated only in the description text; the schema itself
                // carries no minimum or maximum.
                putProperty("limit", "integer", "Maximum change records for recent_changes (1-100).")
            },
            outputSchema = datastoreOutputSchema(),
        ),
        IpekMcpToolDefinition(
            name = "query_project_datastore",
            description =
                "Run one read-only SELECT against the open project's Project DB. Executes on a query-only connection, so " +
                    "it cannot change anything. Results are row- and byte-capped; aggregate in SQL rather than raising " +
                    "maxRows. The returned dataRevision is what you pass to execute_project_datastore's expectedDataRevision.",
            inputSchema = objectSchema {
                putProperty("sql", "string", "One SELECT statement. Bind values as ? parameters.")
                // Each element must match `scalarItems`, so a nested array or object inside params
                // fails the schema.
                putScalarArrayProperty("params", "Bound values: JSON null, string, number, or boolean.")
                // The default and the 2000 cap appear only as text; nothing in this schema limits
                // the value.
                putProperty("maxRows", "integer", "Row cap (default 200, max 2000).")
                required("sql")
            },
            outputSchema = datastoreOutputSchema(),
        ),
        IpekMcpToolDefinition(
            name = "execute_project_datastore",
            description =
                "Change rows in the open project's Project DB. One INSERT/UPSERT/UPDATE/DELETE template, with 'params' " +
                    "for a single execution or 'parameterSets' for a bounded atomic batch. Requires confirmWrite=true and " +
                    "the Project DB write permission. Pass expectedDataRevision when the change is based on rows you just " +
                    "read. DROP and WHERE-less UPDATE/DELETE cannot apply directly: they need mode=\"preview\" first, then " +
                    "the identical request plus the reviewed planToken and confirmDestructive=true; Ipek writes a verified " +
                    "recovery snapshot before applying. Schema changes (CREATE/ALTER/DROP TABLE) can be previewed to " +
                    "explain them but are never applied here: schema belongs in the owning worker's migrations.",
            inputSchema = objectSchema {
                putProperty("sql", "string", "One DML statement. Bind values as ? parameters.")
                putScalarArrayProperty("params", "Bound values for a single execution.")
                // Neither params nor parameterSets is required by the schema, and it does not stop
                // both from being sent together.
                putParameterSetsProperty("parameterSets", "Ordered parameter arrays for an atomic batch (max 1000).")
                // The default named here, apply, matches the fallback that `requiredPermissions`
                // uses for this tool.
                putEnumProperty("mode", listOf("apply", "preview"), "apply (default) or preview.")
                putProperty("confirmWrite", "boolean", "Required to apply.")
                putProperty("confirmDestructive", "boolean", "Required to apply a destructive plan.")
                putProperty("planToken", "string", "Token from a preview, required for high-risk changes.")
                putProperty(
                    "expectedDataRevision",
                    "integer",
                    "Optimistic guard for read-derived updates and deletes.",
                )
                // Only sql is required; because `objectSchema` sets `additionalProperties` to
                // false, any key not declared above falls outside the schema.
                required("sql")
            },
            outputSchema = datastoreOutputSchema(),
            readOnlyHint = false,
            idempotentHint = false,
        ),
        IpekMcpToolDefinition(
            name = "reset_project_datastore_owner",
            description =
                "Drop every Project DB table created by one worker, for iterating on a schema during development. " +
                    "Destroys all of that worker's data. Preview first, then apply with the preview's planToken, " +
                    "confirmDestructive=true, and confirmOwner set to the exact owner. Ipek takes a verified recovery " +
                    "snapshot first and refuses if it cannot. The next run of that worker rebuilds its schema from source.",
            inputSchema = objectSchema {
                putProperty("owner", "string", "Base plugin ID that owns the schema.")
                // Preview is the default here, which matches the preview fallback that
                // `requiredPermissions` uses for this tool.
                putEnumProperty("mode", listOf("preview", "apply"), "preview (default) or apply.")
                putProperty("planToken", "string", "From the preview; required to apply, single-use.")
                putProperty("confirmDestructive", "boolean", "Required to apply.")
                // The schema cannot express equality between two fields, so this rule exists only
                // in the description.
                putProperty("confirmOwner", "string", "Must equal 'owner' exactly.")
                required("owner")
            },
            outputSchema = datastoreOutputSchema(),
            readOnlyHint = false,
            destructiveHint = true,
            idempotentHint = false,
        ),
    )

    /**
     * Chooses permissions by tool, and by mode for the two write-capable tools. For example,
     * `execute_project_datastore` with mode "preview" needs `PROJECT_FILE_IO`, but with no mode it
     * takes the apply fallback and needs `PROJECT_DATASTORE_WRITE`.
     * `reset_project_datastore_owner` with no mode falls back to preview and needs only
     * `PROJECT_FILE_IO`.
     */
    fun requiredPermissions(
        toolName: String,
        arguments: JsonObject,
    ): Set<IpekMcpPermission> = when (toolName) {
        "inspect_project_datastore" -> setOf(IpekMcpPermission.PROJECT_FILE_IO)
        "query_project_datastore" -> setOf(IpekMcpPermission.PROJECT_FILE_IO)
        "execute_project_datastore" -> {
            // Only the exact value "preview" lowers the requirement; any other mode string,
            // including an unexpected one, needs write permission.
            if (datastoreToolMode(arguments, fallback = "apply") == "preview") {
                setOf(IpekMcpPermission.PROJECT_FILE_IO)
            } else {
                setOf(IpekMcpPermission.PROJECT_DATASTORE_WRITE)
            }
        }
        "reset_project_datastore_owner" -> {
            // Here the test is reversed: only the exact value "apply" needs write permission, and
            // every other value needs only file IO.
            if (datastoreToolMode(arguments, fallback = "preview") == "apply") {
                setOf(IpekMcpPermission.PROJECT_DATASTORE_WRITE)
            } else {
                setOf(IpekMcpPermission.PROJECT_FILE_IO)
            }
        }
        else -> emptySet()
    }

    /**
     * Declares no properties and allows any extra ones, so any JSON object result fits all four
     * tools.
     */
    private fun datastoreOutputSchema(): JsonObject = JsonObject(
        buildMap {
            put("type", JsonPrimitive("object"))
            put("additionalProperties", JsonPrimitive(true))
        },
    )

    /**
     * Runs the block on a new builder first and only then reads its properties and required keys,
     * so everything the block adds appears in the schema.
     */
    private fun objectSchema(block: SchemaBuilder.() -> Unit): JsonObject {
        val builder = SchemaBuilder()
        builder.block()
        return JsonObject(
            buildMap {
                put("type", JsonPrimitive("object"))
                put("additionalProperties", JsonPrimitive(false))
                put("properties", JsonObject(builder.properties))
                // Leaves out the "required" key entirely when the block named none, rather than
                // emitting an empty array.
                if (builder.requiredKeys.isNotEmpty()) {
                    // Keeps the order of the `required(...)` calls, and keeps any name that was
                    // passed more than once.
                    put("required", JsonArray(builder.requiredKeys.map(::JsonPrimitive)))
                }
            },
        )
    }

    /**
     * Collects one tool's input properties. Because it uses a linked map, properties keep the
     * order in which they were declared, and putting the same name twice replaces the earlier
     * entry.
     */
    private class SchemaBuilder {
        val properties = linkedMapOf<String, JsonObject>()
        val requiredKeys = arrayListOf<String>()

        fun putProperty(name: String, type: String, description: String) {
            properties[name] = JsonObject(
                mapOf(
                    "type" to JsonPrimitive(type),
                    "description" to JsonPrimitive(description),
                ),
            )
        }

        fun putArrayProperty(name: String, description: String) {
            properties[name] = JsonObject(
                mapOf(
                    "type" to JsonPrimitive("array"),
                    "description" to JsonPrimitive(description),
                ),
            )
        }

        fun putEnumProperty(name: String, values: List<String>, description: String) {
            properties[name] = JsonObject(
                mapOf(
                    "type" to JsonPrimitive("string"),
                    "enum" to JsonArray(values.map(::JsonPrimitive)),
                    "description" to JsonPrimitive(description),
                ),
            )
        }

        /**
         * Uses a JSON Schema type union, so each element may be null, a string, a number or a
         * boolean; `putScalarArrayProperty` and `putParameterSetsProperty` share this one
         * instance.
         */
        private val scalarItems: JsonObject = JsonObject(
            mapOf(
                "type" to JsonArray(listOf("null", "string", "number", "boolean").map(::JsonPrimitive)),
            ),
        )

        fun putScalarArrayProperty(name: String, description: String) {
            properties[name] = JsonObject(
                mapOf(
                    "type" to JsonPrimitive("array"),
                    "items" to scalarItems,
                    "description" to JsonPrimitive(description),
                ),
            )
        }

        /**
         * Declares an array of scalar arrays, such as `[[1,"a"],[2,null]]` for two executions; the
         * outer array is capped at 1000 items, while the inner arrays have no length limit.
         */
        fun putParameterSetsProperty(name: String, description: String) {
            properties[name] = JsonObject(
                mapOf(
                    "type" to JsonPrimitive("array"),
                    "items" to JsonObject(
                        mapOf(
                            "type" to JsonPrimitive("array"),
                            "items" to scalarItems,
                        ),
                    ),
                    "maxItems" to JsonPrimitive(1_000),
                    "description" to JsonPrimitive(description),
                ),
            )
        }

        /**
         * Appends the names without checking that they match a declared property.
         */
        fun required(vararg names: String) {
            requiredKeys += names
        }
    }
}
