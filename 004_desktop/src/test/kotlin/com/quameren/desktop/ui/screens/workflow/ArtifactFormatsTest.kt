package com.quameren.desktop.ui.screens.workflow

import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import kotlin.test.Test
import kotlin.test.assertEquals

class ArtifactFormatsTest {

    @Test
    fun `the input file picker describes accepted formats by name and extension, any format as all files`() {
        val pdf = ArtifactFormat("application/pdf", listOf("pdf"), displayName = "PDF")
        val csv = ArtifactFormat("text/csv", listOf("csv"))

        assertEquals("PDF, text/csv (*.pdf, *.csv)", listOf(pdf, csv).describe())
        assertEquals(emptyList(), listOf(pdf, ArtifactFormat.any()).toFilterPatterns())
        assertEquals("All files", emptyList<ArtifactFormat>().describe())
    }
}
