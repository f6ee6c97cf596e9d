package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardRouteState
import com.quameren.dashboard.sdk.PublicationColumn
import com.quameren.dashboard.sdk.PublicationColumnType
import com.quameren.dashboard.sdk.PublicationDataset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** A published dataset is written in its declared shape, and the publication gates refuse what may not leave the machine. */
class PublicationPayloadsTest {
    private val columns = listOf(
        PublicationColumn("order_id", PublicationColumnType.TEXT),
        PublicationColumn("note", PublicationColumnType.TEXT),
        PublicationColumn("total", PublicationColumnType.NUMBER),
    )

    private val entry = PlannedPublicationRoute("index.html", DashboardRouteState("home"), false)

    private fun dataset(vararg rows: Map<String, Any?>) =
        PublicationDataset(id = "orders", title = "Orders", idColumn = "order_id", columns = columns, rows = rows.toList())

    private fun publish(dataset: PublicationDataset, secrets: List<String> = emptyList(), plain: MutableList<String> = mutableListOf()) =
        PublicationPayloads.publishDataset(dataset, secrets, onPlainText = { plain += it }, routeOf = { error("no routes") })

    @Test
    fun `a dataset is written row by row in declared column order and free text is reported`() {
        val plain = mutableListOf<String>()
        val prepared = publish(dataset(mapOf("order_id" to "A-1", "note" to "rush", "total" to 12.5)), plain = plain)
        val rows = Json.parseToJsonElement(prepared.bytes.decodeToString()).jsonObject.getValue("rows").jsonArray
        assertEquals(listOf("_id", "_route", "order_id", "note", "total"), rows.single().jsonObject.keys.toList())
        assertEquals("A-1", rows.single().jsonObject.getValue("_id").jsonPrimitive.content)
        assertEquals(1, prepared.revision)
        // Only the free-text column is reported; the identifier column is not.
        assertEquals(listOf("rush"), plain)
        assertEquals(DashboardStore.digestOf(prepared.bytes), prepared.digest)
    }

    @Test
    fun `secrets, duplicate ids, stray keys and undeclared datasets are refused`() {
        val secret = assertFailsWith<PublicationRejectedException> {
            publish(dataset(mapOf("order_id" to "A-1", "note" to "key sk-123 inside", "total" to 1)), secrets = listOf("", "sk-123"))
        }
        assertTrue("secret" in secret.message.orEmpty())
        assertFailsWith<PublicationRejectedException> {
            publish(dataset(mapOf("order_id" to "A-1", "note" to "x", "total" to 1), mapOf("order_id" to "A-1", "note" to "y", "total" to 2)))
        }
        assertFailsWith<PublicationRejectedException> {
            publish(dataset(mapOf("order_id" to "A-1", "note" to "x", "total" to 1, "email" to "a@b.example")))
        }
        assertFailsWith<PublicationRejectedException> {
            PublicationPayloads.buildDatasets(
                listOf("orders", "customers"), listOf(dataset()), PublicationRouteSet(listOf(entry), entry),
                emptyList(), {}, {},
            )
        }
    }
}
