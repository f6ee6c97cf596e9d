package com.quameren.desktop.dashboard

import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.datastore.ProjectDbStore
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** A dashboard that arrives with a project package is written into the project's dashboard files. */
class DashboardImporterTest {
    private val projectDir: File = Files.createTempDirectory("ipek-dashboard-import").toFile()

    @AfterTest
    fun cleanUp() {
        projectDir.deleteRecursively()
    }

    @Test
    fun `import renames aliased workflows and copies only declared settings that are not secret`() {
        val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
        val importer = DashboardImporter(ProjectDbStore(), settings, NoopAnalytics)
        val declaration = """
            {"pages":["overview"],"runsWorkflows":["nightly","weekly"],
             "parameters":[{"propertyName":"team"},{"propertyName":"apiToken","secret":true}]}
        """.trimIndent()

        importer.importDashboard(
            databaseId = "project-1",
            projectRoot = projectDir,
            dashboardId = "sales",
            title = " ",
            sourceText = "class Dashboard : DashboardView()",
            declarationJson = declaration,
            settings = mapOf("team" to "ops", "apiToken" to "s3cret", "stray" to "x"),
            workflowAliases = mapOf("nightly" to "nightly-imported"),
        )

        val store = DashboardStore("project-1", projectDir, settings, "sales")
        val snapshot = store.loadSource()
        assertEquals("class Dashboard : DashboardView()", snapshot.source)
        assertEquals(listOf("nightly-imported", "weekly"), snapshot.declaration.runsWorkflows)
        assertEquals("Dashboard", DashboardCatalogStore(projectDir).findDashboard("sales")?.title)

        val manifest = DashboardTrustedManifest(
            dashboardId = "sales", entryClass = "Dashboard", sourceHash = "", jarHash = "", artifactHash = "",
            capabilityHash = "", dependencies = emptyList(), pages = listOf("overview"), runsWorkflows = emptyList(),
            networkHosts = emptyList(), datastoreWrite = false, parameters = snapshot.declaration.parameters, builtAt = 0,
        )
        assertEquals("ops", store.settingValue("team", manifest))
        assertNull(store.settingValue("apiToken", manifest))
        assertNull(store.settingValue("stray", manifest))
    }
}
