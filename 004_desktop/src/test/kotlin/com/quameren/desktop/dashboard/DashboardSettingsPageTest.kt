package com.quameren.desktop.dashboard

import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The per-dashboard settings page: parameters, secrets and capability grants on this computer. */
class DashboardSettingsPageTest {
    private val projectDir: File = Files.createTempDirectory("ipek-dashboard-settings").toFile()
    private val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
    private val store = DashboardStore("p1", projectDir, settings, "sales")
    private val manifest: DashboardTrustedManifest

    init {
        val jar = File(projectDir, "dashboard.jar").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val unsigned = DashboardTrustedManifest(
            dashboardId = "sales", entryClass = "Dashboard", sourceHash = "s", jarHash = DashboardStore.jarHashOf(jar.readBytes()),
            artifactHash = "", capabilityHash = "c", dependencies = emptyList(), pages = listOf("overview"),
            runsWorkflows = listOf("nightly", "weekly"), networkHosts = listOf("api.example.com"), datastoreWrite = true,
            parameters = listOf(
                DashboardParameterDeclaration("team", required = true),
                DashboardParameterDeclaration("apiToken", secret = true),
            ),
            builtAt = 0,
        )
        manifest = unsigned.copy(artifactHash = DashboardStore.expectedArtifactHash(unsigned))
        store.record(jar, manifest, emptyMap())
    }

    @AfterTest
    fun cleanUp() {
        projectDir.deleteRecursively()
    }

    private fun tokenOf(html: String): String =
        Regex("name=\"_ipek_settings_token\" value=\"([^\"]+)\"|value=\"([^\"]+)\" name=\"_ipek_settings_token\"")
            .find(html)!!.groupValues.drop(1).first { it.isNotEmpty() }

    private fun form(vararg fields: Pair<String, String>): String =
        fields.joinToString("&") { (k, v) -> "${URLEncoder.encode(k, Charsets.UTF_8)}=${URLEncoder.encode(v, Charsets.UTF_8)}" }

    @Test
    fun `saving the form stores values and grants only what was ticked, and the secret is never shown`() {
        val page = DashboardSettingsPage(store)
        val html = page.renderPage()
        assertTrue("May start workflow nightly" in html)
        assertTrue("May request revision-bound Project DB writes" in html)

        val saved = page.saveSettings(
            form(
                "_ipek_settings_token" to tokenOf(html),
                "param.team" to "ops",
                "secret.apiToken" to "s3cret-value",
                "workflow.1" to "on",
                "datastoreWrite" to "on",
            ),
        )

        assertTrue("Dashboard settings saved." in saved)
        assertFalse("s3cret-value" in saved)
        assertEquals("ops", store.settingValue("team", manifest))
        assertEquals("s3cret-value", store.readSecret("apiToken"))
        assertEquals(DashboardActionPermissions(runsWorkflows = setOf("weekly"), datastoreWrite = true), store.grantsFor(manifest))
    }

    @Test
    fun `a form from another page instance or missing a required value changes nothing`() {
        val stale = DashboardSettingsPage(store).renderPage()
        val page = DashboardSettingsPage(store)

        val expired = page.saveSettings(form("_ipek_settings_token" to tokenOf(stale), "param.team" to "ops", "workflow.0" to "on"))
        assertTrue("The settings form expired." in expired)

        val missing = page.saveSettings(form("_ipek_settings_token" to tokenOf(page.renderPage()), "workflow.0" to "on"))
        assertTrue("team is required." in missing)

        assertEquals(null, store.settingValue("team", manifest))
        assertEquals(DashboardActionPermissions(), store.grantsFor(manifest))
    }
}
