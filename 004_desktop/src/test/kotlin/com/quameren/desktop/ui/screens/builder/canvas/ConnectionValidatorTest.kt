package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ConnectionValidatorTest {

    private val pdf = ArtifactFormat("application/pdf", listOf("pdf"))
    private val csv = ArtifactFormat("text/csv", listOf("csv"))

    private fun output(worker: String, kind: ArtifactKind = ArtifactKind.FILE, formats: List<ArtifactFormat> = listOf(pdf)) =
        CanvasConnectionSource(worker, "out", "Out", kind, ArtifactCardinality.SINGLE, formats)

    private fun input(
        worker: String,
        cardinality: ArtifactCardinality = ArtifactCardinality.SINGLE,
        kind: ArtifactKind = ArtifactKind.FILE,
        formats: List<ArtifactFormat> = listOf(pdf),
        connections: Int = 0,
        bindings: Int = 0,
    ) = CanvasConnectionTarget(worker, "in", "Document", kind, cardinality, formats, connections, bindings)

    @Test
    fun `an output can be connected to a matching input of another worker`() {
        assertNull(validateConnection(output("reader"), input("summarizer"), emptyList()))
    }

    @Test
    fun `structural faults are refused before type and format checks`() {
        assertEquals("A worker cannot connect to itself.", validateConnection(output("a"), input("a", formats = listOf(csv)), emptyList()))
        assertEquals(
            "This exact port connection already exists.",
            validateConnection(output("a"), input("b"), listOf(CanvasConnectionRef("a", "out", "b", "in"))),
        )
        assertEquals(
            "Input 'Document' accepts one source. Unlink the current one first.",
            validateConnection(output("a"), input("b", bindings = 1), emptyList()),
        )
        // b already feeds c and c feeds a, so a -> b would close a loop.
        assertEquals(
            "This connection would create a cycle in the workflow.",
            validateConnection(
                output("a"),
                input("b", ArtifactCardinality.MANY),
                listOf(CanvasConnectionRef("b", "out", "c", "in"), CanvasConnectionRef("c", "out", "a", "in")),
            ),
        )
    }

    @Test
    fun `kind and format mismatches are refused, unknown formats pass`() {
        assertEquals(
            "Output is folder but input expects file.",
            validateConnection(output("a", kind = ArtifactKind.FOLDER), input("b"), emptyList()),
        )
        assertEquals(
            "Output format text/csv cannot satisfy application/pdf.",
            validateConnection(output("a", formats = listOf(csv)), input("b"), emptyList()),
        )
        assertNull(validateConnection(output("a", formats = listOf(ArtifactFormat("application/octet-stream"))), input("b"), emptyList()))
    }

    @Test
    fun `static sources are checked by kind, format and pin state`() {
        fun source(kind: CanvasSourceKind, artifactKind: ArtifactKind = ArtifactKind.FILE, format: ArtifactFormat? = pdf, pinned: String? = null) =
            CanvasStaticConnectionSource("s", kind, artifactKind, format, "notes", pinned, isBroken = false)

        assertNull(validateSource(source(CanvasSourceKind.STATIC_FILE), input("b")))
        assertEquals(
            "Source 'notes' has a format that 'Document' does not accept.",
            validateSource(source(CanvasSourceKind.STATIC_FILE, format = csv), input("b")),
        )
        assertEquals(
            "Pinned source 'notes' is missing its reusable artifact ID.",
            validateSource(source(CanvasSourceKind.PINNED_ARTIFACT), input("b")),
        )
        // A pinned folder may feed a file input.
        assertNull(validateSource(source(CanvasSourceKind.PINNED_ARTIFACT, ArtifactKind.FOLDER, pinned = "p1"), input("b")))
        assertEquals(
            "Generated outputs must be pinned before they can be reused as inputs.",
            validateSource(source(CanvasSourceKind.OUTPUT_ARTIFACT), input("b")),
        )
    }
}
