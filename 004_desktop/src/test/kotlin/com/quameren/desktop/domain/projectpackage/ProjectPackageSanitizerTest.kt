package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.workflows.PackageMode
import com.quameren.desktop.data.marketplace.workflows.WorkflowExportOptions
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Host-specific values found in an exported workflow and blanked where chosen. */
class ProjectPackageSanitizerTest {
    private val portable = WorkflowPackageExporter(WorkerTypeRegistry()).exportPackage(
        Workflow(
            id = "wf",
            name = "Mail",
            workers = listOf(
                WorkerInstance(
                    id = "sender", workerTypeId = "com.example.mailer", workerVersion = 1, displayName = "Mailer",
                    config = WorkerConfig(
                        "out",
                        mapOf(
                            "folder" to "/Users/ana/Desktop/in",
                            "recipients" to listOf("ana@corp.example", "team"),
                            "endpoint" to "https://build.internal.corp/hook",
                            "public" to "https://api.stripe.com/v1",
                            "count" to 3,
                        ),
                    ),
                ),
            ),
        ),
        PackageMode.LOCAL_TEMPLATE,
        null,
        WorkflowExportOptions(),
    ).portable

    @Test
    fun `an exported workflow's host-specific values are listed and only the chosen ones blanked`() {
        val rows = ProjectPackageSanitizer.collectWorkflowValues(portable, "mail")
        assertEquals(
            mapOf(
                listOf("folder") to "local_path",
                listOf("recipients", "0") to "email",
                listOf("endpoint") to "url_host",
            ),
            rows.associate { it.key.paramPath to it.reason },
        )

        val chosen = rows.map { it.key }.filter { it.paramPath.first() != "endpoint" }.toSet() +
            ReviewRowKey(workflowSlug = "other", worker = "w1", paramPath = listOf("endpoint"))
        val (blanked, records) = ProjectPackageSanitizer.blankWorkflowSelections(portable, "mail", chosen)
        val params = blanked.workers.single().config.parameters
        assertEquals("", params["folder"])
        assertEquals(listOf("", "team"), params["recipients"])
        assertEquals("https://build.internal.corp/hook", params["endpoint"])
        assertEquals(3, params["count"])
        assertEquals(listOf("Mail · Mailer · folder", "Mail · Mailer · recipients.0"), records.map { it.label }.sorted())
    }

    @Test
    fun `a path later in the text, a public host and a mail address are told apart from handles`() {
        assertNull(ProjectPackageSanitizer.classifyValue("see /Users/ana"))
        assertNull(ProjectPackageSanitizer.classifyValue("https://www.shop.example.com/a"))
        assertEquals("url_host", ProjectPackageSanitizer.classifyValue("http://10.1.2.3:8080/x"))
        assertEquals("email", ProjectPackageSanitizer.classifyValue("write to a@b.io"))
        assertEquals("handle", ProjectPackageSanitizer.classifyValue("ping @ana_b"))
        assertEquals("local_path", ProjectPackageSanitizer.classifyValue("C:\\data"))
    }
}
