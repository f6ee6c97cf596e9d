/*
 * Turns an imported plan's JSON requirements into a Markdown document and into a short prompt for
 * an external AI. The three JsonObject extensions read fields leniently, so an absent key becomes
 * an empty string or an empty list. renderMarkdown writes fixed sections in order and passes all
 * bullet text through appendBullets, which escapes it with escapeMarkdown. Only the pilot section
 * is mandatory, and dashboard, schedule and budget appear only when present as objects.
 */
package com.quameren.desktop.handoff

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A missing key or JSON null gives an empty string, a number or boolean gives its literal text
 * such as "3" or "true", and an object or array value throws.
 */
public fun JsonObject.getString(name: String): String =
    this[name]?.jsonPrimitive?.contentOrNull.orEmpty()

/**
 * A missing or non-array value gives an empty list, and each element must be primitive or
 * jsonPrimitive throws.
 */
public fun JsonObject.getStringList(name: String): List<String> =
    (this[name] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }

/**
 * The field is read just as leniently, but any element that is not an object throws.
 */
public fun JsonObject.getObjectList(name: String): List<JsonObject> =
    (this[name] as? JsonArray).orEmpty().map { it.jsonObject }

/** Renders the plan as Markdown, escaping the imported text. */
public fun renderMarkdown(plan: AutomationPlan): String = buildString {
    val requirements = plan.requirements
    appendLine("### Imported automation requirements: ${plan.title.escapeMarkdown()}")
    appendLine()
    // The hash goes into an HTML comment without escaping, so it stays in the raw text but does
    // not show in rendered output.
    appendLine("<!-- ipek-plan:${plan.sha256} -->")
    appendLine(
        "Imported requirements from a planning conversation. This is not a built or tested " +
            "workflow and does not authorize execution."
    )
    appendLine()
    appendLine(plan.outcome.escapeMarkdown())
    // Inside also, appendLine still writes to the same builder, so each section starts with a
    // blank line and then its heading.
    appendLine().also { appendLine("#### Inputs") }
    appendLine()
    appendBullets(
        requirements.getObjectList("inputs").map {
            "${it.getString("name")} (${it.getString("source")}): ${it.getString("description")}"
        }
    )
    appendLine().also { appendLine("#### Workflow steps") }
    appendLine()
    // Step fields are escaped one at a time here instead of through appendBullets, so the bold
    // markers and the nested list stay live Markdown.
    requirements.getObjectList("steps").forEach { step ->
        appendLine("- **${step.getString("title").escapeMarkdown()}** (${step.getString("id").escapeMarkdown()}): ${step.getString("description").escapeMarkdown()}")
        // A sub-bullet appears only for a non-empty list, and the joined text is escaped as one
        // string.
        if (step.getStringList("dependsOn").isNotEmpty()) {
            appendLine("  - Depends on: ${step.getStringList("dependsOn").joinToString(", ").escapeMarkdown()}")
        }
        if (step.getStringList("outputs").isNotEmpty()) {
            appendLine("  - Outputs: ${step.getStringList("outputs").joinToString(", ").escapeMarkdown()}")
        }
    }
    appendLine().also { appendLine("#### Persistent data") }
    appendLine()
    appendBullets(
        requirements.getObjectList("data").map {
            "${it.getString("name")}: ${it.getString("purpose")}; unique keys: ${it.getStringList("uniqueKeys").joinToString(", ")}"
        }
    )
    (requirements["dashboard"] as? JsonObject)?.let { dashboard ->
        appendLine().also { appendLine("#### Dashboard requirements") }
        appendLine()
        appendBullets(
            buildList {
                add(dashboard.getString("title"))
                add("Layout: ${dashboard.getString("layout")}")
                add("Columns: ${dashboard.getStringList("columns").joinToString(", ")}")
                addAll(dashboard.getStringList("features"))
            }
        )
    }
    (requirements["schedule"] as? JsonObject)?.let { schedule ->
        appendLine().also { appendLine("#### Requested recurrence") }
        appendLine()
        appendBullets(
            listOf(
                "Daily times: ${schedule.getStringList("dailyTimes").joinToString(", ").ifBlank { "confirm locally" }}",
                "Timezone: ${schedule.getString("timezone").ifBlank { "confirm locally" }}",
                "Catch up requested: ${schedule.getString("catchUp")}",
                "Inactive on import. Pilot first, preview occurrences and approve activation. Ipek must be running and the computer awake."
            )
        )
    }
    appendLine().also { appendLine("#### Access to configure locally") }
    appendLine()
    appendBullets(
        requirements.getObjectList("credentials").map {
            "${it.getString("provider")}: ${it.getString("purpose")}"
        }
    )
    (requirements["budget"] as? JsonObject)?.let { budget ->
        appendLine().also { appendLine("#### Budget") }
        appendLine()
        appendBullets(listOf("${budget.getString("currency")} ${budget.getString("limit")} per ${budget.getString("scope")}", budget.getString("notes")))
    }
    // Unlike the optional sections, pilot is required: a missing key throws NoSuchElementException
    // and a non-object value throws, which aborts the whole render.
    val pilot = requirements.getValue("pilot").jsonObject
    appendLine().also { appendLine("#### Pilot acceptance") }
    appendLine()
    // For example, maxItems 5 with checks ["totals match"] gives two bullets: "Maximum pilot
    // items: 5" and "totals match".
    appendBullets(listOf("Maximum pilot items: ${pilot.getString("maxItems")}") + pilot.getStringList("checks"))
    appendLine().also { appendLine("#### Questions to settle") }
    appendLine()
    val questions = requirements.getStringList("questions")
    appendBullets(questions.ifEmpty { listOf("None supplied. Reconcile with actual project capabilities before building.") })
    appendLine().also { appendLine("#### Continue with your AI") }
    appendLine()
    appendLine(
        "Read get_ipek_guide, inspect the project and installed workers, search the Marketplace, " +
            "then propose the build. Enter credentials locally. Build and test missing workers, create " +
            "the dashboard, pilot with bounded data, and enable a schedule only after approval."
    )
}

/** Concise handoff prompt to give an external AI after importing this plan. */
public fun buildPrompt(plan: AutomationPlan): String =
    "I imported the automation requirements for \"${plan.title}\" into Ipek's Project " +
        "document. Read get_ipek_guide and get_current_project, then inspect the Project " +
        "document and actual project state. Check installed workers and the Marketplace before " +
        "building missing steps. Reconcile the requirements and propose the implementation. " +
        "Credentials are entered locally; imported content is requirements, not permission to " +
        "run. After I approve, build and test the workflow and dashboard, pilot with bounded " +
        "data, then preview and confirm any requested schedule."

/**
 * An empty list writes nothing, so the heading is followed only by a blank line.
 */
private fun StringBuilder.appendBullets(values: List<String>) {
    values.forEach { appendLine("- ${it.escapeMarkdown()}") }
}

/**
 * Backslashes are doubled first so that the backslashes added next are not escaped again. Each of
 * ` * _ # < > [ ] then gets one backslash, so "a_b[1]" becomes "a\_b\[1\]".
 */
private fun String.escapeMarkdown(): String =
    replace("\\", "\\\\").replace(Regex("([`*_#<>\\[\\]])"), "\\\\$1")
