package com.quameren.desktop.handoff

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PlanValidatorTest {
    private fun plan(steps: String = """[{"id":"fetch","title":"Fetch","description":"Get invoices","dependsOn":[]},{"id":"sum","title":"Sum","description":"Add them","dependsOn":["fetch"],"outputs":["total"]}]""", extra: String = ""): JsonObject =
        Json.parseToJsonElement(
            """{"title":"Invoice totals","outcome":"A daily total of open invoices","inputs":[{"name":"Invoices","source":"Mail","description":"PDF attachments"}],
               "steps":$steps,"data":[{"name":"invoices","purpose":"Seen invoices","uniqueKeys":["number"]}],
               "credentials":[{"provider":"Mail","purpose":"Read the inbox"}],"pilot":{"maxItems":5,"checks":["Totals match by hand"]},
               "questions":["Which currency?"]$extra}""",
        ).jsonObject

    private fun envelope(plan: JsonObject, digest: String = PlanValidator.digest(plan)): String = buildJsonObject {
        put("format", "ipekplan")
        put("version", 1)
        put("plan", plan)
        put("sha256", digest)
    }.toString()

    @Test
    fun `a valid plan parses and renders as project document markdown with its digest marker`() {
        val requirements = plan(extra = ""","schedule":{"dailyTimes":["07:30"],"timezone":"Europe/Berlin","catchUp":false}""")
        val parsed = PlanValidator.parse(envelope(requirements))
        assertEquals("Invoice totals", parsed.title)
        assertEquals(PlanValidator.digest(requirements), parsed.sha256)
        val markdown = renderMarkdown(parsed)
        assertTrue(markdown.contains("<!-- ipek-plan:${parsed.sha256} -->"))
        assertTrue(markdown.contains("- **Sum** (sum): Add them"))
        assertTrue(markdown.contains("Timezone: Europe/Berlin"))
        // The digest does not depend on key order or number spelling.
        val reordered = Json.parseToJsonElement(requirements.entries.reversed().associate { it.key to it.value }.let(::JsonObject).toString())
        assertEquals(parsed.sha256, PlanValidator.digest(reordered))
    }

    @Test
    fun `envelope, digest and schema faults are rejected`() {
        val requirements = plan()
        assertFailsWith<IllegalArgumentException> { PlanValidator.parse(envelope(requirements, digest = "0".repeat(64))) }
        assertFailsWith<IllegalArgumentException> { PlanValidator.parse(envelope(requirements).replace("\"version\":1", "\"version\":2")) }
        assertFailsWith<IllegalArgumentException> { PlanValidator.parse("[" .repeat(30) + "]".repeat(30)) }
        val missingPilot = JsonObject(requirements - "pilot")
        val issues = PlanValidator.validate(missingPilot).errors
        assertEquals(listOf("schema"), issues.map { it.code }.distinct())
        val extraField = JsonObject(requirements + ("unexpected" to JsonPrimitive(1)))
        assertTrue(PlanValidator.validate(extraField).errors.isNotEmpty())
    }

    @Test
    fun `graph, credential and path checks report their codes`() {
        val cycle = plan(steps = """[{"id":"a","title":"A","description":"","dependsOn":["b"]},{"id":"b","title":"B","description":"","dependsOn":["a"]}]""")
        assertEquals(listOf("cycle"), PlanValidator.validate(cycle).errors.map { it.code }.distinct())
        val unknown = plan(steps = """[{"id":"a","title":"A","description":"","dependsOn":["zzz"]}]""")
        assertEquals(listOf("missing_dependency"), PlanValidator.validate(unknown).errors.map { it.code })
        val duplicate = plan(steps = """[{"id":"a","title":"A","description":"","dependsOn":[]},{"id":"a","title":"A2","description":"","dependsOn":[]}]""")
        assertTrue(PlanValidator.validate(duplicate).errors.any { it.code == "duplicate_id" })
        val secrets = plan(extra = ""","budget":{"currency":"EUR","limit":10,"scope":"day","notes":"key sk-abcdefghijklmnopqrstuvwx in /home/me/keys"}""")
        val codes = PlanValidator.validate(secrets).errors.map { it.path to it.code }
        assertTrue(("/budget/notes" to "credential_literal") in codes)
        assertTrue(("/budget/notes" to "local_path") in codes)
        val badZone = plan(extra = ""","schedule":{"dailyTimes":[],"timezone":"GMT+2","catchUp":true}""")
        val validation = PlanValidator.validate(badZone)
        assertEquals(listOf("/schedule/timezone"), validation.errors.map { it.path })
        assertTrue(validation.warnings.any { it.contains("daily run times") })
    }
}
