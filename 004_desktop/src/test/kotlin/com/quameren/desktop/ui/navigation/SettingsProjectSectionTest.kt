package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.use
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.mcp.IpekMcpRuntimeState
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Settings' Project section: the open project's export, as the shell's Settings route lays it out. */
class SettingsProjectSectionTest {
    private fun ImageComposeScene.settle() = repeat(10) { render(System.nanoTime()); Thread.sleep(20) }

    private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }

    private fun ImageComposeScene.tagged(tag: String) = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun ImageComposeScene.shows(text: String) = nodes().any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    private fun ImageComposeScene.click(node: SemanticsNode) {
        sendPointerEvent(PointerEventType.Press, node.boundsInWindow.center)
        sendPointerEvent(PointerEventType.Release, node.boundsInWindow.center)
        settle()
    }

    @Test
    fun `the Project section exports the open project and waits for one when none is open`() {
        val section = mutableStateOf(SettingsTab.MCP)
        val project = mutableStateOf<Project?>(null)
        var exports = 0
        ImageComposeScene(1400, 900, content = {
            ResponsiveSettingsLayout(
                AiConnectionStatus(ConnectionStatus.OFF), IpekMcpRuntimeState(false, false, "127.0.0.1", null, false, false, null),
                { section.value = it }, SettingsPreferenceStore(PropertiesSettings(Properties())), NoopAnalytics, 0L,
                {}, { _, _ -> }, {}, {}, {}, {}, {}, {}, {}, emptyList(), {}, section, project.value, { exports++ },
            )
        }).use { scene ->
            scene.settle()
            val tabs = scene.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag)?.takeIf { tag -> tag.startsWith("settings-tab-") } }
            assertEquals(listOf("settings-tab-project", "settings-tab-mcp", "settings-tab-about"), tabs)
            scene.click(scene.tagged("settings-tab-project"))
            assertTrue(scene.shows("Open a project to export it."))
            assertTrue(SemanticsProperties.Disabled in scene.tagged("project-settings-export").config)

            project.value = Project(name = "Invoices", folderPath = "/tmp/invoices")
            scene.settle()
            assertTrue(scene.shows("Invoices"))
            assertFalse(SemanticsProperties.Disabled in scene.tagged("project-settings-export").config)
            scene.click(scene.tagged("project-settings-export"))
            assertEquals(1, exports)
        }
    }
}
