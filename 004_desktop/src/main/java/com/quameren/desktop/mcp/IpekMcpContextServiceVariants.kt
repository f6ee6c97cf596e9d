package com.quameren.desktop.mcp

import com.quameren.desktop.redaction.AiConnection

// Second copies of IpekMcpContextService members that stood in its pieces .2, .3 and .9 under the
// same names as the built ones (resource maps keyed by AiConnection kinds, other SDK section lists,
// and a kebab-case tool set with compile/interpreter envelopes). They conflict with the built
// members of IpekMcpContextService.kt, so this file stays out of the build for good.
private object IpekMcpContextServiceVariants {
    /*
     * Holds the two content providers plus per-key envelope maps for compile and interpreter results.
     */
    /**
     * Insertion-ordered so iteration returns envelopes in the order their keys were first stored.
     */
    private val compileEnvelopes = linkedMapOf<String, ProjectCompileEnvelope>()
    private val interpreterEnvelopes = linkedMapOf<String, ProjectCompileEnvelope>()

    // The worker SDK source, built once on first use.
    private val workerSdkSource: KotlinSourceReference by lazy {
        KotlinSourceReference(
            sdkVersion = "3.4.0",
            source = WorkerSdkSource.source
        )
    }

    object Companion {
        /**
         * Matches one to six hashes, then whitespace, then the heading text. The lazy group plus
         * \s*$ drops trailing blanks, so "## Goals  " gives "##" and "Goals".
         */
        val MarkdownHeadingPattern = Regex("""^(#{1,6})\s+(.+?)\s*$""")
        /**
         * Insertion order is kept, so listResources lists these URIs in this order, with
         * current-context first. Every key here must also have entries in resourceNames and
         * resourceDescriptions, or getValue in listResources throws NoSuchElementException. The
         * "worker_catalog", "chat" and "marketplace" kinds are plain strings rather than
         * AiConnection constants.
         */
        private val resourceContextKinds = linkedMapOf(
            "ipek://current-context" to setOf(
                AiConnection.STATE_DIAGNOSIS,
                AiConnection.PROJECT_PLAN,
                AiConnection.PROJECT_DOCUMENT,
                AiConnection.PLUGIN_CANDIDATES,
                AiConnection.PLUGIN_SPECIFICATION,
                AiConnection.TEST_HISTORY,
                "worker_catalog",
                AiConnection.AGENT_STATUS,
                "chat",
            ),
            "ipek://diagnosis" to setOf(AiConnection.STATE_DIAGNOSIS),
            "ipek://plan" to setOf(AiConnection.PROJECT_PLAN),
            "ipek://project-document" to setOf(AiConnection.PROJECT_DOCUMENT),
            "ipek://plugin-candidates" to setOf(AiConnection.PLUGIN_CANDIDATES),
            "ipek://plugin-spec" to setOf(AiConnection.PLUGIN_SPECIFICATION),
            "ipek://test-history" to setOf(AiConnection.TEST_HISTORY),
            "ipek://agent-status" to setOf(AiConnection.AGENT_STATUS),
            "ipek://chat" to setOf("chat"),
            "ipek://marketplace" to setOf("marketplace"),
        )
        /**
         * This map must cover every URI that listResources emits before the guide entries,
         * including worker-sdk-rules.
         */
        private val resourceNames = mapOf(
            "ipek://current-context" to "Current Context",
            "ipek://diagnosis" to "Diagnosis",
            "ipek://plan" to "Plan",
            "ipek://project-document" to "Project Document",
            "ipek://plugin-candidates" to "Plugin Candidates",
            "ipek://plugin-spec" to "Plugin Specification",
            "ipek://test-history" to "Test History",
            "ipek://chat" to "Chat",
            "ipek://marketplace" to "Marketplace",
            "ipek://agent-status" to "SDK Agent Status",
            "ipek://worker-sdk-rules" to "Worker SDK Authoring Rules",
        )
        private val resourceDescriptions = mapOf(
            "ipek://current-context" to "Selected Ipek UI context, redacted before display to the agent.",
            "ipek://diagnosis" to "Structured diagnosis collected by the Ipek workflow.",
            "ipek://plan" to "Persisted workflow plan used to resume a specific checkpoint safely.",
            "ipek://project-document" to "Project-specific Ipek memory used as shared chat and agent context.",
            "ipek://plugin-candidates" to "Generated Worker plugin candidates visible in Ipek after redaction.",
            "ipek://plugin-spec" to "Generated Worker plugin specification visible in Ipek after redaction.",
            "ipek://test-history" to "Recent Ipek Worker test results after redaction.",
            "ipek://chat" to "Current structured chat/checkpoint context.",
            "ipek://marketplace" to "Compact Worker Plugin marketplace and installed-plugin context.",
            "ipek://agent-status" to "Read-only SDK agent status and redacted Worker authoring requirements.",
            "ipek://worker-sdk-rules" to "Read-only SDK-side Worker contract rules and generated-project example from the currently loaded Ipek SDK payload.",
        )
        /**
         * These values become the responseView enum, so adding one here exposes it in the read
         * schema.
         */
        private val ProjectDocumentResponseViews = listOf("index", "section", "full")
    

        // Sections joined into one `section="authoring"` reply.
        private val AuthoringBundleSections = listOf(
            "overview",
            "rules",
            "reference",
            "annotations",
            "example",
            "gradle"
        )
        /**
         * These are the single sections a caller may name directly; they feed the schema enum and
         * the error hint.
         */
        private val SdkSections = listOf("overview", "rules", "reference", "annotations", "example", "gradle")
    }

    // Piece .9's companion members, kept apart from the ones above, whose names they repeat.
    object Piece9Companion {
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
