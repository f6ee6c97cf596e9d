package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardData
import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.DataContext
import com.quameren.dashboard.sdk.PublicationColumn
import com.quameren.dashboard.sdk.PublicationColumnType
import com.quameren.dashboard.sdk.PublicationDataset
import com.quameren.desktop.datastore.ProjectDb
import com.quameren.desktop.datastore.ProjectDbContext
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.datastore.SchemaMigrator
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A data dashboard's data() runs over the project's Project DB and ships each dataset it can. */
class DashboardDataServiceTest {
    private val projectDir: File = Files.createTempDirectory("ipek-dashboard-data").toFile()
    private val store = ProjectDbStore()

    @AfterTest
    fun cleanUp() {
        projectDir.deleteRecursively()
    }

    private class OrdersView : DashboardView() {
        override fun data(ctx: DataContext): DashboardData {
            val columns = listOf(
                PublicationColumn("id", PublicationColumnType.INTEGER),
                PublicationColumn("status", PublicationColumnType.TEXT),
            )
            val rows = ctx.queryNamed("orders", "SELECT id, status FROM orders ORDER BY id").records()
            return DashboardData(
                listOf(
                    PublicationDataset("orders", "Orders", idColumn = "id", columns = columns, rows = rows),
                    PublicationDataset("leak", "Leak", idColumn = "id", columns = columns, rows = listOf(mapOf("id" to 1L, "status" to "token-s3cret"))),
                    PublicationDataset(
                        "sites", "Sites", idColumn = "id",
                        columns = listOf(PublicationColumn("id", PublicationColumnType.INTEGER), PublicationColumn("url", PublicationColumnType.URL)),
                        rows = listOf(mapOf("id" to 1L, "url" to "https://example.org/a")),
                    ),
                ),
                dataAsOf = null,
            )
        }
    }

    private fun seed() = runBlocking {
        val db = ProjectDb(projectDir, File(projectDir, "datastore.db"))
        db.executeWrite { db.initialize(it) }
        val worker = RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders")
        SchemaMigrator.applyMigrations(
            db, ProjectDbContext(projectDir), worker,
            listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")),
            isCancelled = { false }, onSnapshot = { null },
        )
        db.shutdownGracefully()
        store.executeWrite(projectDir, worker, "INSERT INTO orders(status) VALUES (?), (?)", listOf("open", "done"))
    }

    @Test
    fun `data() reads the Project DB, its URL values are the links the view may open, and a dataset holding a secret is held back`() = runBlocking {
        seed()
        val bundle = DashboardDataService().load(
            projectDir, "sales", OrdersView(), listOf("overview"), "hash-1", store,
            DashboardAvailability.Available(listOf("token-s3cret")), allowEverything = false,
        )
        assertEquals(listOf("orders", "sites"), bundle.assets.map { it.dataset.id })
        assertEquals(setOf("https://example.org/a"), bundle.externalLinkHosts)
        val orders = bundle.findAsset("orders")!!.toString(Charsets.UTF_8)
        assertTrue("\"open\"" in orders && "\"done\"" in orders)
        assertEquals(listOf("leak"), bundle.datasets.map { it.id })
        assertEquals("orders", bundle.diagnostics.single().label)
        assertEquals(2, bundle.diagnostics.single().rowCount)
    }

    @Test
    fun `a project without a Project DB fails data() with the reason`() {
        val error = assertFailsWith<DashboardException> {
            runBlocking {
                DashboardDataService().load(
                    projectDir, "sales", OrdersView(), listOf("overview"), "hash-1", store,
                    DashboardAvailability.Available(emptyList()), allowEverything = true,
                )
            }
        }
        assertEquals("This project has no Project DB yet.", error.message)
    }
}
