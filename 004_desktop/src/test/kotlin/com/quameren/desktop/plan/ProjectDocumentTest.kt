package com.quameren.desktop.plan

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ProjectDocumentTest {

    @Test
    fun `the overview reads the summary, the open questions and the remaining details of the document`() {
        val markdown = """
            # Invoice filing

            ## Overview
            Invoices are filed every Monday.

            ## Open questions
            - Which folder holds the scans?
            ### Later
            - Who approves?

            ## Workflows
            ```
            ## Open questions
            ```
        """.trimIndent()

        val document = ProjectDocument.parse(markdown)

        assertEquals("Invoices are filed every Monday.", document.overview)
        // A deeper heading stays in the section; a heading inside a code fence ends nothing.
        assertEquals("- Which folder holds the scans?\n### Later\n- Who approves?", document.questions)
        assertEquals("# Invoice filing\n\n## Workflows\n```\n## Open questions\n```", document.details)
        assertEquals(markdown, document.markdown)
    }

    @Test
    fun `placeholder questions count as none, and a document without the sections is all details`() {
        for (body in listOf("- None.", "No open questions", "", "* none")) {
            val document = ProjectDocument.parse("## Overview\nText\n\n## Open questions\n$body\n")
            assertNull(document.questions, "body '$body'")
            assertEquals("", document.details)
        }

        val plain = ProjectDocument.parse("  Just notes.\n# Open questions\n- A level-1 heading is no section.")
        assertNull(plain.overview)
        assertNull(plain.questions)
        assertEquals("  Just notes.\n# Open questions\n- A level-1 heading is no section.", plain.details)
        assertEquals("", ProjectDocument.parse(null).details)
    }

    @Test
    fun `document links name a recording moment or a project item, and anything else is refused`() {
        assertEquals(
            ProjectDocumentLink(ProjectDocumentLink.LinkKind.RECORDING, "2026-01-01_10-00-00", 42_000),
            ProjectDocumentLink.parse("ipek://recording/2026-01-01_10-00-00?t=42000"),
        )
        assertEquals(
            ProjectDocumentLink(ProjectDocumentLink.LinkKind.WORKFLOW, "wf:1", 0),
            ProjectDocumentLink.parse("ipek://workflow/wf:1"),
        )
        for (refused in listOf(
            "https://recording/abc",
            "ipek://folder/abc",
            "ipek://workflow/wf?t=5",
            "ipek://recording/abc?t=-5",
            "ipek://recording/abc?t=99999999999999999999",
            "ipek://recording/a%2Fb",
            "ipek://recording/rec:1",
            "ipek://user@recording/abc",
            "ipek://recording:8080/abc",
            "ipek://recording/abc#moment",
        )) {
            assertNull(ProjectDocumentLink.parse(refused), refused)
        }
    }
}
