package com.quameren.desktop.mcp

import java.util.LinkedHashMap
import kotlin.text.Regex

/**
 * Holds the two content providers plus per-key envelope maps for compile and interpreter results.
 */
class IpekMcpContextService(
    private val authoringBundleProvider: IpekMcpAuthoringBundleProvider,
    private val sdkReferenceProvider: IpekMcpSdkReferenceProvider,
) {
    /**
     * Insertion-ordered so iteration returns envelopes in the order their keys were first stored.
     */
    private val compileEnvelopes = linkedMapOf<String, ProjectCompileEnvelope>()
    private val interpreterEnvelopes = linkedMapOf<String, ProjectCompileEnvelope>()

    private data class MarkdownSection(
        val title: String,
        val path: String,
        val level: Int,
        val startLine: Int,
        val endLine: Int,
        val content: String,
    )

    private data class MarkdownHeading(
        val lineIndex: Int,
        val level: Int,
        val title: String,
    )

    private data class MarkdownPatchResult(
        val markdown: String,
        val error: MarkdownPatchFailure? = null,
    )

    private data class MarkdownPatchFailure(
        val code: String,
        val message: String,
    )

    companion object {
        // Matches ATX headings with one to six '#' then whitespace; "## Setup" gives level 2,
        // title "Setup". "#Setup" and "####### x" do not match, and trailing '#' stays in the
        // title.
        val MarkdownHeadingPattern = Regex("^(#{1,6})\\s+(.+)$")

        val AuthoringBundleSections = listOf(
            "summary",
            "selector-map",
            "dashboard-authoring-guide",
            "dashboard-layout-contract",
            "dashboard-route-targets",
            "project-schema-reference",
            "bindings-contract",
            "selection-actions-catalog",
            "workflows",
            "api-endpoints",
        )

        val SdkSections = listOf(
            "language-spec",
            "standard-modules",
            "ui-widgets",
            "sql",
            "engine-runtime-modules",
            "project-authoring-contracts",
            "conformance",
        )

        val ProjectDocumentResponseViews = listOf("summary", "selection", "selection-context", "full")

        // Declared as LinkedHashMap so iteration follows declaration order; refine lists both
        // envelope kinds because it covers compile and interpretation.
        val toolContextKinds: LinkedHashMap<String, Set<String>> = linkedMapOf(
            "search-ipek-sdk" to linkedSetOf("sdk"),
            "get-ipek-authoring-bundle" to linkedSetOf("authoring-bundle"),
            "compile-ipek-project" to linkedSetOf("compile-envelope", "diagnostics"),
            "interpret-ipek-project" to linkedSetOf("interpreter-envelope", "diagnostics"),
            "refine-ipek-project" to linkedSetOf("compile-envelope", "interpreter-envelope", "diagnostics"),
        )

        // Uses the same keys as toolContextKinds, so adding a tool means updating both maps.
        val toolDescriptions = mapOf(
            "search-ipek-sdk" to "Search the bundled SDK specification, naming rules, modules, UI widgets, SQL, and conformance docs without loading the full reference at once.",
            "get-ipek-authoring-bundle" to "Retrieve Ipek authoring guidance sections from the filtered project-authoring knowledge slice.",
            "compile-ipek-project" to "Compile an Ipek project from the delivered project payload and return artifacts plus diagnostics.",
            "interpret-ipek-project" to "Interpret bundled Ipek hints and program artifacts from a delivered project payload.",
            "refine-ipek-project" to "Rewrite Ipek project source in a supported compact serialization view, optionally validating in a standalone temp workspace, and return diagnostics, status, document view, selection metadata, and changed selection slices.",
        )

        val resourceContextKinds: LinkedHashMap<String, Set<String>> = linkedMapOf(
            "ipek-sdk" to linkedSetOf("sdk"),
            "ipek-authoring-bundle" to linkedSetOf("authoring-bundle"),
        )

        // Keys mirror resourceContextKinds and resourceDescriptions; keep all three in step.
        val resourceNames = mapOf(
            "ipek-sdk" to "Ipek SDK",
            "ipek-authoring-bundle" to "Ipek Authoring Bundle",
        )

        val resourceDescriptions = mapOf(
            "ipek-sdk" to "The bundled Ipek SDK and language reference.",
            "ipek-authoring-bundle" to "Project authoring guidance for the current Ipek surface.",
        )
    }
}
