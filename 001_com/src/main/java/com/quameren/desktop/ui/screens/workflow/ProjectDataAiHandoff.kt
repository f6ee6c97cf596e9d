package com.quameren.desktop.ui.screens.workflow

/**
 * AI handoff prompt for Project DB. This object only builds the prompt. [table] null means the
 * handoff is about the whole Project DB rather than one selected table.
 */
data class ProjectDataAiHandoff(
    val table: String?,
    val owner: String?,
    val dataRevision: Long,
    val schemaRevision: Long,
) {
    /**
     * With no table the prompt names only the inspect tool and omits owner and revisions, which
     * only describe a single table.
     */
    fun buildHandoffPrompt(): String =
        if (table == null) {
            "I'm looking at Project DB for my open Ipek project. Use inspect_project_datastore to see what's there, then help me understand it."
        } else {
            // A null owner drops the parenthetical entirely rather than printing an empty owner
            // name.
            val ownerSuffix = owner?.let { " (owned by worker '$it')" }.orEmpty()
            "In my open Ipek project I'm looking at the Project DB table '$table'$ownerSuffix at data revision " +
                "$dataRevision, schema revision $schemaRevision" +
                ". Use inspect_project_datastore and query_project_datastore to answer questions about it. Schema changes belong in the owning worker's migrations."
        }
}
